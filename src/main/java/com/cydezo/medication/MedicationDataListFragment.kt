/*
 * Shows the user's stored medication records as a list, where each row gives the name, strength,
 * dose and reason, with unit codes turned into localized display text. A tapped row opens the edit
 * screen and the add button opens the same screen for a new record. onCreateView finds the views,
 * loads the unit lookup table and creates the progress dialog, then onActivityCreated binds the
 * adapter once and posts the first load. getTableDataTask reads records on a background thread,
 * then on the main thread refills the shared listData, refreshes the adapter, may start a sync
 * upload and switches between the list and the empty-state views. onResume reloads when global
 * Constants flags report changes, and while resumed the fragment listens on the BLE notification
 * bus for events that also trigger reloads.
 */
package com.cydezo.medication

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.obbetia.connect.healthmanager.core.events.UpdateMedicationDataTableEvent
import com.obbetia.connect.healthmanager.core.events.UpdateOtherScreenEvent
import com.obbetia.connect.healthmanager.core.json.MedicationLocalization
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier
import com.obbetia.connect.healthmanager.data.datahelper.LookupDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.Medication
import com.obbetia.connect.healthmanager.data.datahelper.MedicationDataHelper
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.configureWindow
import com.cydezo.deviceClass.dashboard.TabbedActivity
import com.squareup.otto.Subscribe

import de.elmetix.healthcoach.R

import java.util.ArrayList
import java.util.concurrent.Executors

import org.slf4j.LoggerFactory

class MedicationDataListFragment : Fragment(), View.OnClickListener {
    private val log = LoggerFactory.getLogger(MedicationDataListFragment::class.java)

    var toolbar: androidx.appcompat.widget.Toolbar? = null
    private var medicationDataScreen: RelativeLayout? = null
    private var lstDataList: ListView? = null
    private var btnAddMedication: Button? = null

    private var tvInstructionConfirmRegistration : TextView? = null
    private var ivConfirmRegistration : ImageView? = null

    /**
     * Guards the one-time adapter and click setup in onActivityCreated; onPause clears it so that
     * a later onActivityCreated builds them again.
     */
    private var mIsViewInitiated = false
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * This exact list instance backs the adapter, so it is cleared and refilled in place rather
     * than reassigned; it is changed only inside the main-thread post in getTableDataTask.
     */
    private val listData: MutableList<Medication> = ArrayList()
    private var medicationDataHelper: MedicationDataHelper? = null
    /**
     * Written on the executor thread and then read in the main-thread post that follows it.
     */
    private var medicationList: ArrayList<Medication>? = null
    /**
     * Lookup table matching a stored unit value (medValue) to its display text (medDisplayText);
     * getView needs it to be non-null for every row.
     */
    var arrMedicationLocalizationData: ArrayList<MedicationLocalization>? = null

    private var lookupDataHelper :  LookupDataHelper? = null
    private var progressBar: SHCProgressDialog? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast requires the layout's root view to be a RelativeLayout.
        medicationDataScreen = inflater.inflate(R.layout.medication_list_item, container, false) as RelativeLayout
        // Must run before onActivityCreated, which uses the views and the progress dialog set up
        // here.
        initVariables()
        displayToolbar()
        configureWindow(
                requireContext(),
                activity?.window,
                Enumeration.WindowColor.MAIN_BG_BLUEGRAY
        )

        return medicationDataScreen
    }

       private fun initVariables() {
        // Locks the host activity to portrait while this fragment's view exists.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        lstDataList = medicationDataScreen!!.findViewById(R.id.lstMedicationLandscape)
        btnAddMedication = medicationDataScreen!!.findViewById(R.id.btnAddMedication)
        tvInstructionConfirmRegistration = medicationDataScreen!!.findViewById(R.id.tvInstructionConfirmRegistration)
        ivConfirmRegistration = medicationDataScreen!!.findViewById(R.id.ivConfirmRegistration)

        medicationDataHelper = MedicationDataHelper(activity)
        lookupDataHelper = LookupDataHelper()
        // Loaded once per view creation and reused for every row that getView draws.
        arrMedicationLocalizationData = lookupDataHelper!!.dataMedicationLocalization(requireContext())

        progressBar = SHCProgressDialog().getInstance()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        btnAddMedication!!.setOnClickListener(this)

        if (!mIsViewInitiated) {
            mIsViewInitiated = true
            // Stays visible until checkMedicationData dismisses it after the load, or onPause
            // dismisses it.
            progressBar!!.show(childFragmentManager, "", false)
            adapter = DataListAdapter(requireActivity(), R.layout.layout_medication_list_item, listData)
            lstDataList!!.adapter = adapter
            lstDataList!!.onItemClickListener =
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val selectedMedication = listData[position]
                        // Stores the current activity in a global before the edit screen is
                        // launched.
                        Constants.activityContext = activity
                        val intent = Intent(activity, MedicationUpdateData::class.java)
                        intent.putExtra("isUpdatedRecord", true)
                        intent.putExtra("id", selectedMedication.medicationId)
                        intent.putExtra("orientation", 0)
                        // Request code MEDICATION_UPDATE_RECORD marks an edit of an existing
                        // record, passing its medicationId; MEDICATION_ADD_RECORD is used for a new
                        // record.
                        startActivityForResult(intent, RequestIdentifier.MEDICATION_UPDATE_RECORD)
                    }
            // The first load runs 300 ms later with status false, so it only reads and shows
            // records and never starts a sync upload.
            mHandler.postDelayed({ getTableDataTask(false) }, 300)
        }
    }

    private fun displayToolbar() {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        // Looks the toolbar up again to set its background colour before it is handed to the
        // action bar setup.
        requireActivity().findViewById<Toolbar>(R.id.toolbar)
                .setBackgroundColor(resources.getColor(com.dalnenor.bleapi.R.color.common_BlueGray, null))
        Utility.setSupportActionBarWithOptions(requireActivity(), toolbar, false, false, null)

        // Of the three callbacks, only the back button does anything: it forwards to the
        // activity's back handling.
        ToolbarManagement(requireActivity()).showToolbar(
                requireActivity(),
                toolbar!!,
                true,
                true,
                true,
                resources.getString(com.dalnenor.bleapi.R.string.title_Medication),
                false,
                false,
                object : ToolBarClickCallBack {
                    override fun clickInfoButton() {

                    }

                    override fun clickBackButton() {
                        activity?.onBackPressed()
                    }

                    override fun clickSaveButton() {

                    }
                }
        )
    }

    private var adapter: DataListAdapter? = null

    /**
     * With status true, a sync upload is also requested after the refresh when the host is online
     * and the user is not a guest. Each call creates its own single-thread executor for the
     * database read.
     */
    private fun getTableDataTask(status: Boolean) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute { // load the medication records off the main thread
            // Runs on the executor thread, off the main thread.
            medicationList = medicationDataHelper!!.medicationData
            // The list and view updates go back to the main looper because adapters and views must
            // only be touched there.
            handler.post {
                listData.clear()
                listData.addAll(medicationList!!)
                adapter!!.notifyDataSetChanged()
                // Skipped when the fragment is detached or the user is a guest; the cast assumes
                // the host activity is a TabbedActivity.
                if (activity != null && !Constants.IS_GUEST) {
                    if ((activity as TabbedActivity?)!!.haveInternet() && status) {
                        // hit api for sync
                        (activity as TabbedActivity?)!!.callSyncUploadRequest(
                                activity
                        )
                    }
                }

                // Runs after the adapter refresh so the visible views match the new contents of
                // listData.
                checkMedicationData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Any one of the three flags causes a reload with sync; the flags are set elsewhere when
        // records or date/time formats change.
        if (Constants.isMedicationRecordAddedOrUpdated || Constants.isMedicationDataActivityUpdate || Constants.isDateTimeFormatChange) {
            // Shown only when not already visible, so a dialog still open from onActivityCreated
            // is not shown twice.
            if (progressBar != null && !progressBar!!.isShowing) progressBar!!.show(childFragmentManager, "", false)
            Constants.isMedicationRecordAddedOrUpdated = false
            Constants.isMedicationDataActivityUpdate = false
            // Delayed by one second and run with status true, so the reload may be followed by a
            // sync upload.
            mHandler.postDelayed({ getTableDataTask(true) }, 1000)
        }
        // Recreates the helper if it is missing, so later loads have one to call.
        if (medicationDataHelper == null) {
            medicationDataHelper = MedicationDataHelper(activity)
        }
        // Registering lets the @Subscribe methods below receive bus events; onPause undoes it so
        // no events arrive while paused.
        BleApi.getNotificationInstance().register(this)
    }
    @Subscribe
    fun onUpdateDataTableHeader(responseEvent: UpdateOtherScreenEvent?) {
        // Otto delivers events on the posting thread, so the delayed reload is scheduled from the
        // UI thread, one second later and with sync.
        requireActivity().runOnUiThread(Runnable { mHandler.postDelayed({ getTableDataTask(true) }, 1000) })
    }

    override fun onPause() {
        super.onPause()
        mIsViewInitiated = false
        BleApi.getNotificationInstance().unregister(this)
        // Prevents the dialog from staying up if the fragment pauses before a load finishes.
        if (progressBar!!.isShowing) progressBar!!.dismiss()
    }
    /**
     * Database data update event
     */
    @Subscribe
    fun onUpdateDataTable(responseEvent: UpdateMedicationDataTableEvent?) {
        // Reloads at once with sync and clears the added/updated flag, so the next onResume does
        // not reload again for the same change.
        requireActivity().runOnUiThread {
            getTableDataTask(true)
            Constants.isMedicationRecordAddedOrUpdated = false
        }
    }


    /**
     * Caches one row's TextViews in the row view's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        var tvMedicationName: TextView? = null
        var tvMedicationStrength: TextView? = null
        var tvMedicationReason: TextView? = null
        var tvMedicationDoes: TextView? = null
    }

    /**
     * Renders rows from the same list passed as objects, which is listData in this fragment.
     */
    private inner class DataListAdapter(context: Context, resource: Int, objects: List<Medication>) :
            ArrayAdapter<Medication>(context, resource, objects) {
        private val data: List<Medication> = objects
        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, mConvertView: View?, parent: ViewGroup): View {
            var convertView = mConvertView
            val holder: ViewHolder
            val listItem = data[position]
            // A null convertView means a fresh row must be inflated; otherwise the recycled row's
            // holder is reused.
            if (convertView == null) {
                holder = ViewHolder()
                convertView = inflater.inflate(R.layout.layout_medication_list_item, null)
                holder.tvMedicationName = convertView.findViewById(R.id.tvMedicationName)
                holder.tvMedicationStrength = convertView.findViewById(R.id.tvMedicationStrength)
                holder.tvMedicationReason = convertView.findViewById(R.id.tvMedicationReason)
                holder.tvMedicationDoes = convertView.findViewById(R.id.tvMedicationDoes)

                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            holder.tvMedicationName!!.text = listItem.medicationName

            var strengthUnitDisplayTextValues = ""
            // Example: if strengthUnit equals the medValue of the entry at index 2, that entry's
            // medDisplayText is appended; with no match the index is -1 and the unit text stays
            // empty.
            val indexStrengthUnit = getIndexUnitValues(listItem.strengthUnit, arrMedicationLocalizationData!!)
            if (indexStrengthUnit >= 0) {
                strengthUnitDisplayTextValues = (arrMedicationLocalizationData!![indexStrengthUnit].medDisplayText!!)
            }
            // add unit with value
            val strengthText =
                    FORMATTER_HELPER.decimalFormatHastag!!.format(listItem.strength) + " " + strengthUnitDisplayTextValues
            // A strength of zero or less shows a single space instead of the formatted value and
            // unit.
            if (listItem.strength > 0) {
                holder.tvMedicationStrength!!.text = strengthText
            } else {
                holder.tvMedicationStrength?.text = " "
            }

            // The reason is shown as stored, with no formatting or unit lookup.
            holder.tvMedicationReason?.text = listItem.reasonForTaking

            var doseUnitDisplayTextValues = ""
            val indexDoseValueUnit = getIndexUnitValues(listItem.doseUnit, arrMedicationLocalizationData!!)
            if (indexDoseValueUnit >= 0) {
                doseUnitDisplayTextValues = (arrMedicationLocalizationData!![indexDoseValueUnit].medDisplayText!!)
            }

            // add unit with value
            val doseText = FORMATTER_HELPER.decimalFormatHastag!!.format(listItem.doseValue) + " " + doseUnitDisplayTextValues
            // A dose of zero or less shows an empty string, unlike the single space used for
            // strength.
            if (listItem.doseValue > 0) {
                holder.tvMedicationDoes?.text = doseText
            } else {
                holder.tvMedicationDoes?.text = ""
            }
            return convertView
        }

        /**
         * Linear search that returns the index of the first entry whose medValue equals the given
         * unit, or -1 when none matches or the table is empty.
         */
        fun getIndexUnitValues(listItemUnit: String, arrMedicationLocalizationData: ArrayList<MedicationLocalization>): Int {
            var index = 0
            for (item in arrMedicationLocalizationData) {
                if (item.medValue.equals(listItemUnit)) {
                    return index
                }
                index++
            }
            return -1
        }
    }
    companion object {
        /**
         * Tag string for this fragment, held in the companion object.
         */
        const val TAG = "MedicationDataListFragment"
    }

    /**
     * Opens the same edit screen as a row click, but for a new record.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btnAddMedication) {
            Constants.activityContext = activity
            val intent = Intent(activity, MedicationUpdateData::class.java)
            intent.putExtra("isUpdatedRecord", false)
            intent.putExtra("orientation", 0)
            // The add flow uses request code MEDICATION_ADD_RECORD and passes no id, with
            // isUpdatedRecord set to false.
            startActivityForResult(intent, RequestIdentifier.MEDICATION_ADD_RECORD)
        }
    }
    /**
     * A non-empty list shows the list and hides the instruction text and image; an empty list does
     * the reverse. The progress dialog is dismissed in both cases, and any exception is only
     * logged.
     */
    private fun checkMedicationData() {
        try {
            if (listData != null && !listData.isEmpty() && listData.size >= 1) {
                lstDataList!!.visibility = View.VISIBLE
                progressBar!!.dismiss()
                tvInstructionConfirmRegistration!!.visibility = View.GONE
                ivConfirmRegistration!!.visibility = View.GONE
            } else {
                lstDataList!!.visibility = View.GONE
                progressBar!!.dismiss()
                tvInstructionConfirmRegistration!!.visibility = View.VISIBLE
                ivConfirmRegistration!!.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            log.error("MedicationDataListFragment checkMedicationData() - ", e.message)
        }
    }
}
