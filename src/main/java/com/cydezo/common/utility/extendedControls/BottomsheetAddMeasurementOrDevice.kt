/*
 * Bottom sheet that offers adding a measurement or adding a device, plus a close icon. Once the
 * layout is inflated, onViewCreated finds the three views and sends their clicks to onClick. Each
 * add button calls the matching method on the listener set through setMeasurementClickListener, if
 * there is one, and then dismisses the sheet, while the close icon only dismisses.
 */
package com.cydezo.common.utility.extendedControls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.elmetix.healthcoach.R

class BottomsheetAddMeasurementOrDevice : SHCBottomSheetDialogFragment(), View.OnClickListener {
    private var ivCloseAddMeasurementDeviceSheet: ImageView? = null
    private var btnAddMeasurementSheet: SHCButton? = null
    private var btnAddDeviceSheet: SHCButton? = null
    private var bottomsheetAddMeasurementOrDevice: View? = null
    private var addMeasurementAndDeviceListener: OnAddMeasurementorDeviceClickListener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        bottomsheetAddMeasurementOrDevice = inflater.inflate(
            R.layout.bottomsheet_add_measurement_device, container,
            false
        )
        return bottomsheetAddMeasurementOrDevice
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        // initListeners relies on initViews having found all three views, since it dereferences
        // them with !!.
        initListeners()
    }

    private fun initViews(view: View) {
        btnAddMeasurementSheet = view.findViewById(R.id.btnAddMeasurementSheet)
        btnAddDeviceSheet = view.findViewById(R.id.btnAddDeviceSheet)
        ivCloseAddMeasurementDeviceSheet = view.findViewById(R.id.ivCloseAddMeasurementDeviceSheet)
    }

    private fun initListeners() {
        btnAddMeasurementSheet!!.setOnClickListener(this)
        btnAddDeviceSheet!!.setOnClickListener(this)
        ivCloseAddMeasurementDeviceSheet!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnAddDeviceSheet -> {
                // The listener is called before dismiss, and the sheet still closes when no
                // listener is set.
                if (addMeasurementAndDeviceListener != null) addMeasurementAndDeviceListener!!.onAddDeviceClicked()
                dismiss()
            }
            R.id.btnAddMeasurementSheet -> {
                if (addMeasurementAndDeviceListener != null) addMeasurementAndDeviceListener!!.onAddMeasurementClicked()
                dismiss()
            }
            R.id.ivCloseAddMeasurementDeviceSheet -> {
                dismiss()
            }
        }
    }

    /**
     * onClick reads this field at click time, so it can be set before or after the sheet is shown;
     * passing null stops the callbacks.
     */
    fun setMeasurementClickListener(addMeasurementOrDeviceClickListener: OnAddMeasurementorDeviceClickListener?) {
        addMeasurementAndDeviceListener = addMeasurementOrDeviceClickListener
    }

    interface OnAddMeasurementorDeviceClickListener {
        fun onAddMeasurementClicked()
        fun onAddDeviceClicked()
    }

    companion object {
        const val TAG = "BottomsheetAddMeasurementOrDevice"
    }
}
