/*
 * Bottom sheet that asks the user to confirm deleting a medication entry or a measurement.
 * getInstance stores the category and an optional handler on a new instance. Once the layout is
 * inflated, onViewCreated looks up the views, sets the prompt text from the category and routes
 * all three clickable views to onClick. Cancel and close only dismiss the sheet, while the delete
 * button dismisses it and then notifies the handler.
 */
package com.cydezo.common.utility.extendedControls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.elmetix.healthcoach.R

class BottomSheetDeleteMeasurement : SHCBottomSheetDialogFragment(), View.OnClickListener {
    private var ivCloseDeleteMeasurementSheet: ImageView? = null
    private var btnCancelMeasurementSheet: SHCButton? = null
    private var btnDeleteMeasurement: SHCButton? = null
    private var tvDeleteCategoryData: SHCTextView? = null
    private var bottomSheetDeleteMeasurement: View? = null
    private var deleteCategory: DeleteCategory? = null
    private var deleteEventHandler: DeleteEventHandler? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        bottomSheetDeleteMeasurement =
            inflater.inflate(R.layout.bottomsheet_delete_measurement, container, false)
        return bottomSheetDeleteMeasurement
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initVariables and initListeners dereference the views found by initViews
        // with !!, so they would throw if they ran first.
        initViews(view)
        initVariables()
        initListeners()
    }

    private fun initViews(view: View) {
        btnDeleteMeasurement = view.findViewById(R.id.btnDeleteMeasurement)
        btnCancelMeasurementSheet = view.findViewById(R.id.btnCancelMeasurementSheet)
        ivCloseDeleteMeasurementSheet = view.findViewById(R.id.ivCloseDeleteMeasurementSheet)
        tvDeleteCategoryData = view.findViewById(R.id.tvDeleteCategoryData)
    }

    private fun initVariables() {
        // Only MEDICATION gets the medication text; every other category gets the measurement
        // text.
        tvDeleteCategoryData!!.setText(
            if (deleteCategory === DeleteCategory.MEDICATION) resources.getString(
                com.dalnenor.bleapi.R.string.Medication_lbl_delete
            ) else resources.getString(com.dalnenor.bleapi.R.string.Measurement_lbl_delete)
        )
    }

    private fun initListeners() {
        btnDeleteMeasurement!!.setOnClickListener(this)
        btnCancelMeasurementSheet!!.setOnClickListener(this)
        ivCloseDeleteMeasurementSheet!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancelMeasurementSheet -> {
                dismiss()
            }
            R.id.btnDeleteMeasurement -> {
                // Without a handler the delete button does nothing, and the sheet is not dismissed
                // either.
                deleteEventHandler?.let {
                    dismiss()
                    it.onDeleteClick()
                }
            }
            R.id.ivCloseDeleteMeasurementSheet -> {
                dismiss()
            }
        }
    }

    enum class DeleteCategory(var category: Int) {
        MEDICATION(0), BLOOD_PRESSURE(1), ACTIVITY(2), SCALE(3), SLEEP(4);
    }

    interface DeleteEventHandler {
        fun onDeleteClick()
    }

    companion object {
        /**
         * The handler defaults to null, which leaves the delete button with no effect.
         */
        fun getInstance(deleteCategory: DeleteCategory, deleteEventHandler: DeleteEventHandler? = null): BottomSheetDeleteMeasurement {
            val bottomSheetDeleteMeasurement = BottomSheetDeleteMeasurement()
            bottomSheetDeleteMeasurement.deleteCategory = deleteCategory
            bottomSheetDeleteMeasurement.deleteEventHandler = deleteEventHandler
            return bottomSheetDeleteMeasurement
        }
    }
}
