/*
 * Shows the device class names returned by CommonDataHelper.getDeviceClasses as a vertical list,
 * and sets the hosting activity's toolbar to a titled screen whose back button goes through the
 * activity's back dispatcher. When a row is tapped, the adapter calls onRecyclerItemClick, which
 * stores the tapped name and has redirectToClass open a FragmentDevices with that name in its
 * arguments. onViewCreated must create the helper before prepareSectionList reads it, and the list
 * must be filled before the adapter is built, because both are read with non-null assertions.
 */
package com.cydezo.settings

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.cydezo.common.adapters.CategoryAndDeviceAdapter
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.io.Serializable

class FragmentDevicesCategory : Fragment(),  CategoryAndDeviceAdapter.OnRecyclerItemClick {

    /**
     * Set just before redirectToClass runs and cleared inside it, so a tap is ignored only while a
     * redirect is already being built.
     */
    private var isClickedDevice = false
    private var commonDataHelper: CommonDataHelper? = null
    private var categoryView : View? = null
    private var listData: ArrayList<String>? = null

    private var deviceInfoListAdapter: CategoryAndDeviceAdapter? = null
    private lateinit var toolbar: Toolbar

    private lateinit var rvMyDeiceCategory: RecyclerView
    private var fragmentTransaction: FragmentTransaction? = null

    private var selectedDevice: String? = null
    private var parentActivity : Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        categoryView =  inflater.inflate(R.layout.fragment_my_devices_category, container, false)
        return categoryView
    }

    override fun onViewCreated(deviceCategoryView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(deviceCategoryView, savedInstanceState)
        // Must exist before prepareSectionList, which dereferences it with !!.
        commonDataHelper = CommonDataHelper(activity as Context?)
        rvMyDeiceCategory = deviceCategoryView.findViewById(R.id.rvcategory)
        displayToolbar()
        prepareSectionList()
        // The fragment passes itself as the OnRecyclerItemClick listener, so row taps come back to
        // onRecyclerItemClick.
        deviceInfoListAdapter = CategoryAndDeviceAdapter(listData!!, null, requireActivity(), this)
        rvMyDeiceCategory.adapter = deviceInfoListAdapter
        rvMyDeiceCategory.layoutManager = LinearLayoutManager(requireContext())
     }

    private fun displayToolbar() {
        // The toolbar belongs to the hosting activity's layout, not to this fragment's view, so it
        // is looked up on requireActivity().
        toolbar = requireActivity().findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(requireContext())
        val toolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                // Going through the activity's dispatcher lets it pop a FragmentDevices pushed by
                // redirectToClass before leaving the activity.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            override fun clickInfoButton() {

            }
            override fun clickSaveButton() {

            }
        }

        toolbarManagement.showToolbar(requireContext(),toolbar,true, true,true,
            this.resources.getString(R.string.lbl_adddevice_cockpit_title),false,false, toolBarClickCallBack)
    }

    private fun prepareSectionList() {
        // Replaces the list each time the view is created, so the adapter always gets the helper's
        // current device classes.
        listData = commonDataHelper!!.getDeviceClasses()
     }

    override fun onDestroy() {
        // Closing this screen also finishes the whole hosting activity, so no other screen there
        // outlives this fragment; a configuration change only recreates it.
        if (activity?.isChangingConfigurations != true && !isRemoving) {
            activity?.finish()
        }
        super.onDestroy()
    }

    // For bundle purpose when user clicks on device.
    private lateinit var fragmentDevices: FragmentDevices
    /**
     * Readable from outside but set only here; from copies its value when the fragment is
     * constructed, so from is 0.
     */
    var FROM_PERSONAL_INFO = 0
        private set
    private val from = FROM_PERSONAL_INFO
    override fun onRecyclerItemClick(position: Int) {
        // -1 is the RecyclerView.NO_POSITION value reported for a row that is no longer bound, so
        // such taps are dropped.
        if (position != -1) {
            val title = listData?.get(position)
            if (!isClickedDevice) {
                isClickedDevice = true
                selectedDevice = title
                redirectToClass(false)
            }

        }
    }

    /**
     * Class implements Serializable, so the class object itself can be put into the Bundle under
     * "selectedClass".
     */
    private val selectedClass: Class<*> = FragmentDevices::class.java
    private fun redirectToClass(isFromOnActivityResult: Boolean) {
            fragmentDevices = FragmentDevices()
            val bundle = Bundle()
            bundle.putSerializable("selectedClass", selectedClass as Serializable)
            // The tapped device class name travels under "deviceScreenClass"; FragmentDevices
            // reads it from its arguments.
            bundle.putSerializable("deviceScreenClass", selectedDevice as Serializable?)
            bundle.putInt("From", from) //For indentifing the called fragment
            isClickedDevice = false
            fragmentDevices.arguments = bundle
            (context as BaseActivity).supportFragmentManager.beginTransaction().apply {
                fragmentTransaction = this
                this!!.replace(R.id.flDeviceCategory, fragmentDevices!!)
                // Keeping the replace on the back stack lets Back bring this list back instead of
                // closing the activity.
                this.addToBackStack(null)
                this.commit()
        }
    }

    companion object {
        /**
         * The activity passed here, which defaults to null, is only stored in parentActivity.
         */
        fun getInstance(activity: Activity? = null) = FragmentDevicesCategory().apply {
            this.parentActivity = activity
        }

        const val TAG = "FragmentDevicesCategory"
    }

}
