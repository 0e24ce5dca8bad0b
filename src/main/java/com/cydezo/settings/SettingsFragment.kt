package com.cydezo.settings

import android.app.AlertDialog
import android.content.ContentValues
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER
import com.obbetia.connect.healthmanager.helperclasses.Constants.SHC_LOCALE
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.configureWindow
import de.elmetix.healthcoach.R
import org.slf4j.LoggerFactory
import java.util.Date
import com.obbetia.connect.healthmanager.helperclasses.Constants as HelperConstants

/**
 * The settings screen of the drawer: units, date format, time format, first day of week, language and the
 * automatic synchronization of the current user. Each choice is written to the user's Settings (or
 * UserSyncSettings) row, queued in SynchronizationQueue for the next sync run and put into the Constants
 * the other screens read.
 * The choices come from LookupDetails in the user's language (4 date formats, 5 time formats, 6 units,
 * 9 languages); the first day of week is Sunday (0) or Monday (1).
 */
class SettingsFragment : Fragment() {
    private val log = LoggerFactory.getLogger(SettingsFragment::class.java)
    private lateinit var settingsView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        settingsView = inflater.inflate(R.layout.fragment_settings, container, false)
        configureWindow(requireContext(), activity?.window, Enumeration.WindowColor.MAIN_BG_BLUEGRAY)
        displayToolbar()
        settingsView.findViewById<View>(R.id.llUnitSelection).setOnClickListener {
            chooseFromLookup(6, R.string.Settings_lbl_UnitSelection, Constants.METRIC_FORMAT) { storeSetting("MetricFormat", it) }
        }
        settingsView.findViewById<View>(R.id.llDateFormat).setOnClickListener {
            chooseFromLookup(4, R.string.Settings_lbl_DateFormat, HelperConstants.DATE_FORMAT) { storeSetting("DateFormat", it) }
        }
        settingsView.findViewById<View>(R.id.llTimeFormat).setOnClickListener {
            chooseFromLookup(5, R.string.Settings_lbl_TimeFormat, HelperConstants.TIME_FORMAT) { storeSetting("TimeFormat", it) }
        }
        settingsView.findViewById<View>(R.id.llLanguage).setOnClickListener {
            chooseFromLookup(9, R.string.Settings_lbl_Languages, Constants.LANGUAGE) { storeSetting("Language", it) }
        }
        settingsView.findViewById<View>(R.id.llFirstDayOfWeek).setOnClickListener {
            choose(R.string.Settings_lbl_FirstDayOfWeek, listOf("0", "1"), listOf(getString(R.string.sunday), getString(R.string.monday)),
                Constants.FIRST_DAY_OF_WEEK.toString()) { storeSetting("FirstDayOfWeek", it) }
        }
        // Guests do not synchronize, so they get no synchronization settings.
        settingsView.findViewById<View>(R.id.llSyncSettings).visibility = if (Constants.IS_GUEST) View.GONE else View.VISIBLE
        val sync = SettingsDataHelper(requireContext()).automaticSynchronizationSettingsForUser
        bindSyncSwitch(R.id.swAutoSync, "IsAutoSync", sync.isIsAutoSync)
        bindSyncSwitch(R.id.swSyncWifi, "Wireless", sync.isWireless)
        bindSyncSwitch(R.id.swSyncMobileData, "MobileDataConnection", sync.isMobileDataConnection)
        try {
            val version = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
            settingsView.findViewById<TextView>(R.id.tvAppVersion).text = getString(R.string.app_version_text) + version
        } catch (e: Exception) {
            log.error("SettingsFragment app version - ", e)
        }
        showCurrentSettings()
        return settingsView
    }

    private fun displayToolbar() {
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(resources.getColor(com.dalnenor.bleapi.R.color.common_BlueGray, null))
        Utility.setSupportActionBarWithOptions(requireActivity(), toolbar, false, false, null)
        ToolbarManagement(requireActivity()).showToolbar(requireActivity(), toolbar, true, true, true,
            resources.getString(R.string.action_settings), false, false,
            object : ToolBarClickCallBack {
                override fun clickBackButton() {
                    activity?.onBackPressed()
                }

                override fun clickInfoButton() {}
                override fun clickSaveButton() {}
            })
    }

    /** Value and display text of the LookupDetails rows of one list in the user's language. */
    private fun lookupOptions(lookupMasterId: Int): List<Pair<String, String>> {
        val options = ArrayList<Pair<String, String>>()
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.query("LookupDetails", arrayOf("Value", "DisplayText"),
            "LookupMasterId=? AND IsDeleted=0 AND UPPER(Culture)=UPPER(?)",
            arrayOf(lookupMasterId.toString(), Constants.LANGUAGE), null, null, "Sequence ASC")
        while (cursor.moveToNext()) {
            options.add(Pair(cursor.getString(0), cursor.getString(1)))
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
        return options
    }

    private fun textOf(lookupMasterId: Int, value: String?): String =
        lookupOptions(lookupMasterId).firstOrNull { it.first == value }?.second ?: (value ?: "")

    private fun showCurrentSettings() {
        settingsView.findViewById<TextView>(R.id.tvUnitSelectionValue).text = textOf(6, Constants.METRIC_FORMAT)
        settingsView.findViewById<TextView>(R.id.tvDateFormatValue).text = textOf(4, HelperConstants.DATE_FORMAT)
        settingsView.findViewById<TextView>(R.id.tvTimeFormatValue).text = textOf(5, HelperConstants.TIME_FORMAT)
        settingsView.findViewById<TextView>(R.id.tvLanguageValue).text = textOf(9, Constants.LANGUAGE)
        settingsView.findViewById<TextView>(R.id.tvFirstDayOfWeekValue).text =
            getString(if (Constants.FIRST_DAY_OF_WEEK == 0) R.string.sunday else R.string.monday)
    }

    private fun chooseFromLookup(lookupMasterId: Int, title: Int, current: String?, onChosen: (String) -> Unit) {
        val options = lookupOptions(lookupMasterId)
        choose(title, options.map { it.first }, options.map { it.second }, current, onChosen)
    }

    private fun choose(title: Int, values: List<String>, texts: List<String>, current: String?, onChosen: (String) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setSingleChoiceItems(texts.toTypedArray(), values.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                if (values[which] != current) onChosen(values[which])
            }
            .setNegativeButton(R.string.Btn_Cancel, null)
            .show()
    }

    /**
     * Writes one column of the user's Settings row (keeping the record's "SET" number in UpdatedSource),
     * queues the row for upload and applies the value to the Constants the screens format with.
     */
    private fun storeSetting(column: String, value: String) {
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.query("Settings", arrayOf("Source"), "UserId=?", arrayOf(Constants.USER_ID.toString()), null, null, null)
        var updated = 0
        if (cursor.moveToFirst()) {
            var source = cursor.getString(0)
            if (source == null) {
                source = "SET" + Utilities.getRecordNumber(SettingsDataHelper(requireContext()).maxCountOfSettings)
            }
            source = source.replace("undefined", "SET")
            val date = Date()
            val values = ContentValues()
            if (column == "FirstDayOfWeek") values.put(column, value.toInt()) else values.put(column, value)
            values.put("UpdatedDate", Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDTHMSSS_DASH, false))
            values.put("GlobalTime", Constants.getDateFormatting(date, FORMATTER_HELPER.dF_YMDTHMSSS_DASH, true))
            if (source.contains("SET")) {
                values.put("UpdatedSource", Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("SET")))
            }
            updated = db.update("Settings", values, "UserId=?", arrayOf(Constants.USER_ID.toString()))
        }
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
        if (updated > 0) manageHistory()

        when (column) {
            "MetricFormat" -> {
                Constants.METRIC_FORMAT = value
                Constants.isMetricUnit = value == "Metric"
                Constants.isUnitFormatChanged = true
                Constants.isActivityGraphNeedToUpdate = true
            }
            "DateFormat" -> {
                HelperConstants.DATE_FORMAT = value
                FORMATTER_HELPER.updateDateFormatter()
                Constants.isDateFormatChanged = true
            }
            "TimeFormat" -> {
                HelperConstants.TIME_FORMAT = value
                Constants.isTimeFormatChanged = true
            }
            "FirstDayOfWeek" -> Constants.FIRST_DAY_OF_WEEK = value.toInt()
            "Language" -> {
                Constants.LANGUAGE = value
                SHC_LOCALE!!.setLocale(value, requireContext(), Utilities.getSeparator(requireContext()), Utilities.getStringMeridian(requireContext()))
                Constants.IS_LANGUAGE = true
                Constants.isLanguageChanged = true
                Constants.isGewichtDataFragmentUpdate = true
                Constants.isBlutDruckDataFragmentUpdate = true
                Constants.isMedicationDataActivityUpdate = true
                Constants.isActivityDataFragmentUpdate = true
                Constants.isSleepDataFragmentUpdate = true
                Constants.isOverviewScreenUpdate = true
            }
        }
        Constants.isDateTimeFormatChange = true
        showCurrentSettings()
    }

    private fun bindSyncSwitch(id: Int, column: String, isOn: Boolean) {
        val switch = settingsView.findViewById<SwitchCompat>(id)
        switch.isChecked = isOn
        switch.setOnCheckedChangeListener { _, isChecked ->
            val values = ContentValues()
            values.put(column, isChecked)
            DatabaseManager.getInstance().openDatabase()
                .update("UserSyncSettings", values, "UserId=?", arrayOf(Constants.USER_ID.toString()))
            DatabaseManager.getInstance().closeDatabase()
            when (column) {
                "IsAutoSync" -> {
                    Constants.isAutomaticSyncStart = isChecked
                    Constants.BACKGROUND_SYNC = isChecked
                }
                "Wireless" -> Constants.isAutomaticSyncWifiSelected = isChecked
                else -> Constants.isAutomaticSyncMobileDataSelected = isChecked
            }
        }
    }

    /**
     * Queues the current user's Settings row in SynchronizationQueue for upload. Needs no view, so the
     * re-queueing in Utilities calls it on a new instance.
     */
    fun manageHistory() {
        val db = DatabaseManager.getInstance().openDatabase()
        val cursor = db.rawQuery("Select * from Settings Where UserId=?", arrayOf(Constants.USER_ID.toString()))
        val values = ContentValues()
        values.put("UserId", Constants.USER_ID)
        values.put("TableName", "Settings")
        values.put("RecordData", CommonDataHelper.getJSONString(context, cursor))
        db.insert("SynchronizationQueue", null, values)
        cursor.close()
        DatabaseManager.getInstance().closeDatabase()
    }
}
