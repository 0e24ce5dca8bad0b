/*
 * Lists the device classes as rows, opens an add screen for the tapped one, and tells the overview
 * what changed when this screen closes. onCreate builds the helper, the toolbar and the row list
 * before it wires up the adapter. A row tap starts one of four add activities for a result,
 * onActivityResult turns each successful result into a flag, and finish reads those flags to post
 * one OverviewDataUpdateEvent on the bus from BleApi. The flags last for the whole life of the
 * activity, so several adds before leaving still produce a single event.
 */
package com.cydezo.deviceClass.dashboard

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.cydezo.common.adapters.CategoryAndDeviceAdapter
import com.cydezo.common.adapters.CategoryAndDeviceAdapter.OnRecyclerItemClick
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.OverviewDataUpdateEvent
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.activity.ActivityUpdateData
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.bloodPressure.BloodPressureAddUpdateDataActivity
import com.cydezo.deviceClass.scale.WeightUpdateData
import com.cydezo.deviceClass.sleep.SleepUpdateData
import com.squareup.otto.Bus
import de.elmetix.healthcoach.R

class ActivityAddMeasurement : BaseActivity(), OnRecyclerItemClick {

    /**
     * Created first in onCreate, because prepareSectionList dereferences it with !! and would
     * throw if it were still null.
     */
    private var commonDataHelper: CommonDataHelper? = null
    private lateinit var toolbar: Toolbar
    /**
     * These four flags are set only by a RESULT_OK reply in onActivityResult and are never reset,
     * so each one records whether any add of that type succeeded while this screen was open.
     */
    private var isWeightDataUpdated = false
    private var isBloodPressureDataUpdated = false
    private var isActivityDataUpdated = false
    private var isSleepDataUpdated = false

    private lateinit var rvAddMeasurementCategory: RecyclerView
    private var measurementInfoListAdapter: CategoryAndDeviceAdapter? = null
    /**
     * Filled by prepareSectionList from the helper's deviceClasses; the adapter is built with
     * listData!!, so the list must be loaded before that.
     */
    private var listData: ArrayList<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_masurement)

        commonDataHelper = CommonDataHelper(this@ActivityAddMeasurement)
        rvAddMeasurementCategory = findViewById(R.id.rvcategory)

        // The order matters here: the row list has to exist before the adapter below reads it.
        displayToolbar()
        prepareSectionList()

        measurementInfoListAdapter = CategoryAndDeviceAdapter(
            listData!!,
            null,
            this@ActivityAddMeasurement,
            this
        )

        rvAddMeasurementCategory.adapter = measurementInfoListAdapter
        rvAddMeasurementCategory.layoutManager = LinearLayoutManager(this@ActivityAddMeasurement)
    }

    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolBarManagement = ToolbarManagement(this@ActivityAddMeasurement)
        val toolBarClickCallBack: ToolBarClickCallBack = object : ToolBarClickCallBack {
            // Sends the toolbar back button through finish, so the update event is also posted
            // when the user leaves this way.
            override fun clickBackButton() {
                finish()
            }

            override fun clickSaveButton() {
            }

            override fun clickInfoButton() {
            }
        }
        toolBarManagement.showToolbar(this@ActivityAddMeasurement,
            toolbar,
            true,
            true,
            true,
            resources.getString(com.dalnenor.bleapi.R.string.lbl_AddManualData),
            false,
            false,
            toolBarClickCallBack)
    }

    // ========== Section List Prepare Method ==========
    private fun prepareSectionList() {
        listData = commonDataHelper!!.deviceClasses
    }

    // ========== Recycler Item Click ==========
    override fun onRecyclerItemClick(position: Int) {
        // Positions 0 to 3 each open a different add screen, passing isUpdatedRecord as false and
        // using their own request code; any other position does nothing.
        when (position) {
            0 -> {
                intent = Intent(this@ActivityAddMeasurement, WeightUpdateData::class.java)
                intent.putExtra("isUpdatedRecord", false)
                startActivityForResult(intent, RequestIdentifier.SCALE_ADD_RECORD)
            }
            1 -> {
                val intent = Intent(this@ActivityAddMeasurement, BloodPressureAddUpdateDataActivity::class.java)
                intent.putExtra("isUpdatedRecord", false)
                startActivityForResult(intent, RequestIdentifier.BLOOD_PRESSURE_ADD_RECORD)
            }
            2 -> {
                intent = Intent(this@ActivityAddMeasurement, ActivityUpdateData::class.java)
                intent.putExtra("isUpdatedRecord", false)
                startActivityForResult(intent, RequestIdentifier.ACTIVITY_SENSOR_ADD_RECORD)
            }
            3 -> {
                intent = Intent(this@ActivityAddMeasurement, SleepUpdateData::class.java)
                intent.putExtra("isUpdatedRecord", false)
                startActivityForResult(intent, RequestIdentifier.SLEEP_ADD_RECORD)
            }
        }
    }

    // ========== on Activity Result Method ==========
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Cancelled or failed replies leave every flag as it was, and a RESULT_OK reply with an
        // unknown request code is ignored as well.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                RequestIdentifier.SCALE_ADD_RECORD -> {
                    isWeightDataUpdated = true
                }
                RequestIdentifier.BLOOD_PRESSURE_ADD_RECORD -> {
                    isBloodPressureDataUpdated = true
                }
                RequestIdentifier.ACTIVITY_SENSOR_ADD_RECORD -> isActivityDataUpdated = true

                RequestIdentifier.SLEEP_ADD_RECORD -> {
                    isSleepDataUpdated = true
                }
            }

        }
    }

    // ========== On Finish Notify Overview of Updated Data ==========
    override fun finish() {
        val overviewDataUpdateEvent = OverviewDataUpdateEvent()
        // The checks run in the order weight, blood pressure, activity, sleep and stop at the
        // first true flag, so one event is posted with only that field set; for example, after
        // adding a weight record and a sleep record, only scaleDataUpdated is true.
        if (isWeightDataUpdated) {
            overviewDataUpdateEvent.scaleDataUpdated = true
            // If BleApi returns no bus, the safe call skips the post and nothing is reported.
            val busInstance : Bus? = BleApi.getNotificationInstance()
            busInstance?.post(overviewDataUpdateEvent)
        } else if (isBloodPressureDataUpdated) {
            overviewDataUpdateEvent.bloodPressureDataUpdated = true
            val busInstance : Bus? = BleApi.getNotificationInstance()
            busInstance?.post(overviewDataUpdateEvent)
        } else if (isActivityDataUpdated) {
            overviewDataUpdateEvent.activityDataUpdated = true
            val busInstance : Bus? = BleApi.getNotificationInstance()
            busInstance?.post(overviewDataUpdateEvent)
        } else if (isSleepDataUpdated) {
            overviewDataUpdateEvent.sleepDataUpdated = true
            val busInstance : Bus? = BleApi.getNotificationInstance()
            busInstance?.post(overviewDataUpdateEvent)
        }


        // Runs in every case, so the screen closes whether or not an event was posted.
        super.finish()
    }

    // ========== Logger Tag ==========
    companion object {
        const val TAG = "ActivityAddMeasurement"
    }

}
