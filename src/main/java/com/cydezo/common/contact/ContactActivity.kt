/*
 * Runs a contact screen where the user picks one of three problem categories, types a message and
 * can attach logs, then hands a prepared email to another app through ACTION_SEND. Pressing send
 * starts ExportLogTask, which decrypts the database and checks the category flags off the main
 * thread, then checks connectivity and message length. On success it chains ExportLogHelperTask,
 * which copies the database to external storage before sendLogFiles builds the intent. Both tasks
 * share one progress dialog, which stays up until the branch that ends the chain dismisses it.
 * When the share activity returns, the screen finishes and sets Constants.IS_NEW_TASK.
 */
package com.cydezo.common.contact

import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetia.connect.healthmanager.core.json.ContactModel
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.cydezo.common.adapters.ContactListAdapter
import com.cydezo.common.adapters.DividerItemDecorator
import com.cydezo.common.utility.Utilities
import com.cydezo.common.utility.Utility
import com.cydezo.common.utility.extendedControls.SHCInformationDialog
import com.cydezo.common.utility.extendedControls.SHCProgressDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.common.utility.extendedControls.SHCThreading
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.DialogClickCallBacks
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import de.elmetix.healthcoach.R
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements View.OnClickListener itself, so the send button, the log-file label and the
 * detailed-logging label all route through onClick.
 */
class ContactActivity : BaseActivity(), View.OnClickListener {

    /**
     * Logger
     */
    private val log: Logger = LoggerFactory.getLogger(ContactActivity::class.java)
    var toolbar: Toolbar? = null
    var temp: String? = null
    private var btnSendFeedback: Button? = null
    private lateinit var etContactMessage: EditText
    private var tvMessageCharCount: SHCTextView? = null
    private var tvTitleYesSendLogfile: SHCTextView? = null
    private var tvMyActivityDetailed: SHCTextView? = null
    private lateinit var chkSendLog: CheckBox
    private lateinit var utilities: Utilities
    /**
     * Tag passed along with the log messages this screen writes.
     */
    private val fileTAG = ContactActivity::class.java.simpleName
    /**
     * Shared buffer that showSelectedDevices appends to and deviceInformation clears before each
     * refill.
     */
    private val displayedDevices = ArrayList<String>()
    private var rvContactCategory: RecyclerView? = null
    /**
     * Category rows shown in the list; their isCategorySelected flags are read by
     * deviceInformation and ExportLogTask.
     */
    private var arrContactList: ArrayList<ContactModel>? = null
    /**
     * Single dialog instance shared by both export tasks, so the second task can reuse the one the
     * first one opened.
     */
    private var progressDialog: SHCProgressDialog? = null

    /**
     * onInit must run before onInitClick and onLoadData, because both touch the lateinit
     * etContactMessage, which throws UninitializedPropertyAccessException if read before
     * assignment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imprint)
        displayToolbar()
        onInit()
        onInitClick()
        onLoadData()
    }

    /**
     * Method to initialize layout and object of view
     */
    private fun onInit() {
        btnSendFeedback = findViewById(R.id.btnSendFeedback)
        chkSendLog = findViewById(R.id.chkSendLog)
        rvContactCategory = findViewById(R.id.rvExportCategory)
        tvMessageCharCount = findViewById(R.id.tvMessageCharCount)
        tvTitleYesSendLogfile = findViewById(R.id.tvTitleYesSendLogfile)
        etContactMessage = findViewById(R.id.etContactMessage)
        tvMyActivityDetailed = findViewById(R.id.tvMyActivityDetailed)
        arrContactList = ArrayList()
        // All three categories start unselected, so the send check fails until one is chosen.
        arrContactList?.add(ContactModel(resources.getString(R.string.contact_lbl_app), false))
        arrContactList?.add(ContactModel(resources.getString(R.string.contact_lbl_devices), false))
        arrContactList?.add(ContactModel(resources.getString(R.string.contact_lbl_other), false))
        rvContactCategory?.setHasFixedSize(true)
        rvContactCategory?.layoutManager = LinearLayoutManager(this)
        var divider: Drawable? = ContextCompat.getDrawable(this, R.drawable.common_devider_line)
        // The !! throws if the divider drawable cannot be resolved.
        val dividerItemDecoration = DividerItemDecorator(divider!!)
        rvContactCategory?.addItemDecoration(dividerItemDecoration)
        val adapter = ContactListAdapter(arrContactList!!, this)
        rvContactCategory?.adapter = adapter
        utilities = Utilities()
        // Runs a database query synchronously on the main thread during setup.
        selectImprintData()
        utilities.writeDetailLogs(log, this, fileTAG, "Start onCrate", false)
    }

    /**
     * Method to initialize click of view
     */
    fun onInitClick() {
        btnSendFeedback?.setOnClickListener(this)
        tvTitleYesSendLogfile?.setOnClickListener(this)
        tvMyActivityDetailed?.setOnClickListener(this)
        // Keeps the character counter in step with the message as the user types.
        etContactMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Counts trimmed text, so leading and trailing spaces never count toward the
                // minimum.
                val textlength = s.toString().trim().length
                var check = s.toString().trim()
                var strLenth = ""
                // While the count is at or below the minimum it is shown against the limit, then
                // alone; for example, were the limit 20, 12 characters show "12/20" and 25 show
                // "25".
                strLenth =
                    if (textlength <= Constants.CONTACT_CHAR_MIN_LIMIT) (textlength.toString() + "/" + Constants.CONTACT_CHAR_MIN_LIMIT) else textlength.toString()
                tvMessageCharCount!!.text = String.format(
                    ("$strLenth" + " %s"), resources.getString(
                        R.string.contact_lbl_characters
                    )
                )
            }
        })
    }

    /**
     * Method to load Data
     */
    fun onLoadData() {
        etContactMessage.setOnTouchListener { v, event ->
            // Disallow the touch request for parent scroll view to intercept it as there are no link in edittext therefore blocking
            // it for click or any scrolling for parent scroll view
            v.parent.requestDisallowInterceptTouchEvent(true)
            // Returning false lets the EditText still handle the touch itself after the parent is
            // told not to intercept it.
            false
        }
        // Initial label before any typing; the watcher replaces it with the count/limit form on
        // the first edit.
        tvMessageCharCount?.text =
            ("0 " + resources.getString(R.string.contact_lbl_characters)).toString()
    }

    /**
     * Method to display title bar.
     */
    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        toolbarManagement.showToolbar(
            this, toolbar!!, true, true, true,
            resources.getString(R.string.menu_lbl_contact), false, false,
            object : ToolBarClickCallBack {
                // Only the back button acts; the info and save callbacks are left empty.
                override fun clickBackButton() {
                    onBackPressed()
                }

                override fun clickInfoButton() {}
                override fun clickSaveButton() {}
            }
        )
    }

    /**
     * Method to fetch imprint data from DB
     */
    fun selectImprintData() {
        // Columns to be returned
        val columns = arrayOf("Info")
        // Every openDatabase here is matched by closeDatabase at the end of the method.
        val db = DatabaseManager.getInstance().openDatabase()
        // WHERE clause
        val selection = "Lower(Culture)=? AND Type=? AND IsDeleted=?"
        // Culture is compared lowercased on both sides using the central locale, and only
        // non-deleted rows of type "Imprint" match.
        val selectionArgs =
            arrayOf(
                Constants.LANGUAGE.lowercase(com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.centralLocale),
                "Imprint",
                "0"
            )
        // Newest row first, and the limit of one means at most one row comes back.
        val sortOrder: String? = "CreatedDate DESC"
        var strImprintTxt = ""
        val limit = "1"
        val c = db.query(
            "LegalInformation",
            columns,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder,
            limit
        )
        if (c != null && c.count > 0) {
            c.moveToFirst()
            while (!c.isAfterLast) {
                // Appends the Info column of each row, which with the limit of one is a single
                // value.
                strImprintTxt = strImprintTxt + c.getString(
                    c.getColumnIndex(
                        "Info"
                    )
                )
                c.moveToNext()
            }
            c.close()
        }
        DatabaseManager.getInstance().closeDatabase()
    }

    /**
     * Method to delete old file if old file is exist
     *
     * @param fileName is the name of the file.
     * @return return the file object.
     */
    private fun deleteOldFile(fileName: String): File {
        // The !! makes an unavailable external files directory throw NullPointerException.
        val dir = File(this.getExternalFilesDir(null)!!.absolutePath)
        val zipFile = File(dir, fileName)
        // The delete result is ignored; the File object is returned whether or not a file existed.
        if (zipFile.exists()) {
            zipFile.delete()
        }
        return zipFile
    }

    /**
     * Method is used to send the log and database file to specific developer team email address
     */
    protected fun sendLogFiles() {
        // The same directory path, with a trailing slash, is later passed to createZip as both
        // source arguments.
        val dir = this.getExternalFilesDir(null)!!.absolutePath + "/"
        val zipFilePath = this.getExternalFilesDir(null)!!.absolutePath + "/HealthCoachLogs.zip"
        // Removes any archive from an earlier send before a new one is written to the same path,
        // and does so even when no log is attached.
        deleteOldFile("HealthCoachLogs.zip")
        val deviceInformation = this.deviceInformation
        val intent = Intent(
            Intent.ACTION_SEND
        )
        // EXTRA_EMAIL expects an array of addresses, hence the single-element array.
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf(getResources().getString(R.string.Text_email))
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.Text_EmailSubject))
        intent.putExtra(Intent.EXTRA_TEXT, deviceInformation)
        intent.type = getResources().getString(R.string.Txt_DocType)
        // Only a checked box zips the files and adds the attachment; otherwise the mail carries
        // just the text body.
        if (chkSendLog.isChecked) {
            createZip(dir, dir, zipFilePath)
            val uri = Utility.getUri(this, zipFilePath)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        // REQUEST_SHARE is matched in onActivityResult, which closes this screen once the
        // mail chooser returns, whatever the result.
        startActivityFromChild(this, intent, RequestIdentifier.REQUEST_SHARE)
        // This is logged as soon as the share intent is launched, not when any mail is actually
        // sent.
        utilities.writeDetailLogs(log, this, fileTAG, "Sent LogFile successfully", true)
    }

    /*
    * It overrides the base method
    */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestIdentifier.REQUEST_SHARE) {
            finish()
        }
    }

    /**
     * Method is used to create the zip file of log file and database file
     *
     * @param sourcePathDb  contains the path of database
     * @param sourcePathLogDb contains the path of the log files
     * @param destinationPath contains the destination path of the zip file
     */
    private fun createZip(sourcePathDb: String, sourcePathLogDb: String, destinationPath: String) {
        // Exceptions are logged and not rethrown, so sendLogFiles carries on with the same zip
        // path.
        try {
            utilities.writeDetailLogs(log, this, fileTAG, "create zip successfully", true)
            val zipArchive = ZipArchive()
            zipArchive.zip(sourcePathDb, destinationPath, "ZIP_PASSWORD")
        } catch (e: Exception) {
            log.error("$fileTAG createZip - error:", e)
        }
    }

    /**
     * Method to get all device information
     *
     * @return Contains all the device information
     */
    val deviceInformation: String
        get() {
            var operatingSystemVersion: String?
            val OperatingSystemName = Build.VERSION.RELEASE
            // Falls back to an empty version when the package lookup throws NameNotFoundException.
            val VersionName: String = try {
                val pInfo = this.packageManager.getPackageInfo(packageName, 0)
                pInfo.versionName!!
            } catch (e1: PackageManager.NameNotFoundException) {
                log.error("$fileTAG - getDeviceInformation$e1")
                ""
            }

            // Clearing first matters because showSelectedDevices appends; without it repeated
            // sends would pile up earlier entries.
            displayedDevices.clear()
            showSelectedDevices()

            // Joins the selected category names with ", ", adding the separator only before the
            // second and later names.
            var strSelectedCategory = StringBuilder("")
            for (i in arrContactList?.indices!!) {
                if (arrContactList!![i].isCategorySelected) {
                    if (strSelectedCategory.isNotEmpty()) strSelectedCategory.append(", ")
                    strSelectedCategory?.append(arrContactList!![i].categoryName)
                }
            }
            val sbConnectedDevices = StringBuilder("")
            if (displayedDevices.size > 0) {
                // For ["SBF70", "SBM37"] this yields "SBF70, SBM37", with no separator after the
                // last entry.
                for (i in displayedDevices.indices) {
                    sbConnectedDevices.append(displayedDevices[i])
                    if (i != displayedDevices.size - 1) sbConnectedDevices.append(", ")
                }
            }

            // The raw string keeps the indentation of its continuation lines as literal spaces in
            // the mail body.
            operatingSystemVersion = """${resources.getString(R.string.Feedback_mail_body)}
            --- ${resources.getString(R.string.Feedback_mail_body_version_hc)} V$VersionName
            ${resources.getString(R.string.Feedback_mail_body_operatin_system)} Android $OperatingSystemName
            ${resources.getString(R.string.Feedback_mail_body_smartphone)} $deviceName
            ${resources.getString(R.string.Feedback_mail_body_connected_device)} $sbConnectedDevices
            ---${resources.getString(R.string.Feedback_mail_ProblemType)}: ${strSelectedCategory.toString().trim { it <= ' ' }}
            ---${resources.getString(R.string.Feedback_mail_body_end)}"""
            // The user's message is appended directly after the end marker line.
            operatingSystemVersion += etContactMessage.text
            return operatingSystemVersion
        }

    /*
    * Get connected devices list
    * */
    fun showSelectedDevices(): ArrayList<String> {
        val db = DatabaseManager.getInstance().openDatabase()
        // Selects distinct devices linked to the current user through DeviceClientRelationship
        // where IsTrusted is 1, with a null IsTrusted treated as 0.
        var pairedDeviceDb: String =
            "SELECT Distinct D.DeviceID, D.DeviceName, D.DeviceClassId, D.Unit, D.NoOfSupportedUsers FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID"
        val devicesCursor: Cursor?
        devicesCursor = db.rawQuery(pairedDeviceDb, null)
        if (devicesCursor != null && devicesCursor.moveToFirst()) {
            while (!devicesCursor.isAfterLast) {
                val deviceName = devicesCursor.getString(devicesCursor.getColumnIndex("DeviceName"))
                if (deviceName != null) {
                    // Only the listed model names are reported; any other device name is skipped.
                    when (deviceName) {
                        "SAS75", "SBC53", "SBF70",
                        "SBF72", "SBF73",
                        "SBM37", "SBM67" -> displayedDevices.add(
                            deviceName
                        )
                        else -> {
                        }
                    }
                }
                devicesCursor.moveToNext()
            }
        }
        // An activity sensor with a non-empty MAC address adds SAS75 even when no database row
        // supplied it.
        if (Constants.currentUserActivitySensorSettings.macAddress != null  && Constants.currentUserActivitySensorSettings.macAddress != "") {
            displayedDevices.add("SAS75")
        }
        // The !! assumes rawQuery returned a cursor.
        devicesCursor!!.close()
        DatabaseManager.getInstance().closeDatabase()
        // Returns the same shared list instance, not a copy.
        return displayedDevices
    }

    /**
     * Method to get device name
     *
     * @return  return the name of the device .
     */
    val deviceName: String
        get() {
            // For manufacturer "acme" and model "acme X1" the model already starts with the maker,
            // giving "Acme X1"; for model "X1" the result is "Acme X1" as well.
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer)) {
                capitalize(model)
            } else {
                capitalize(manufacturer) + " " + model
            }
        }

    /**
     * Returns "" for null or empty input and upper-cases only the first character, leaving an
     * already upper-case string untouched.
     */
    private fun capitalize(str: String?): String {
        if (str == null || str.length == 0) {
            return ""
        }
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first).toString() + str.substring(1)
        }
    }

    /**
     * Every path that closes this screen through finish sets IS_NEW_TASK first.
     */
    override fun finish() {
        Constants.IS_NEW_TASK = true
        super.finish()
    }
    /**
     * Click method for the view with animation click effect
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSendFeedback -> ExportLogTask().execute()
            R.id.tvMyActivityDetailed -> moveToNextScreen(ActivityDetailedLogging::class.java)
            // Tapping the label toggles the checkbox, so the label works as part of the checkbox.
            R.id.tvTitleYesSendLogfile -> chkSendLog.isChecked = !chkSendLog.isChecked
        }
    }

    /**
     * Any failure to start the target activity is logged, and the user stays on this screen.
     */
    private fun moveToNextScreen(moveToScreen: Class<*>) {
        try {
            val intent = Intent(this, moveToScreen)
            startActivity(intent)
        } catch (e: Exception) {
            log.error("$fileTAG moveToNextScreen - error:", e)
        }
    }

    /**
     * First stage of sending: it shows progress, prepares the database in the background and
     * decides on the main thread whether to continue.
     */
    inner class ExportLogTask : SHCThreading<Void?, Void?, Void?>() {
        var isOneOptionSelected = false
        override fun onPreExecute() {
            showProgress()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            try {
                // A decryption failure is only logged, so the category check and the later steps
                // still run.
                DatabaseHelper.decryptDataBase(this@ContactActivity)
            } catch (e: Exception) {
                log.error("$fileTAG sendLogfile - error: $e")
            }
            // Stops at the first selected category; one is enough to pass the later check.
            for (i in arrContactList?.indices!!) {
                if (arrContactList!![i].isCategorySelected) {
                    isOneOptionSelected = true
                    break
                }
            }
            return null
        }

        override fun onPostExecute(unused: Void?) {
            try {
                // With no connection the progress dialog is closed and the internet message is
                // shown instead of sending.
                if (haveInternet(false)) {
                    // Sending is refused when the trimmed message is empty or shorter than
                    // CONTACT_CHAR_MIN_LIMIT, or when no category is selected; for example, were
                    // the limit 20, a 15-character message shows the failure dialog.
                    if (etContactMessage.text.toString().trim { it <= ' ' }.isEmpty() || etContactMessage.text.toString()
                            .trim { it <= ' ' }.length < Constants.CONTACT_CHAR_MIN_LIMIT || !isOneOptionSelected
                    ) {
                        val alertdialog = SHCInformationDialog()
                        alertdialog.showInformationSingleButtonDialog(
                            this@ContactActivity,
                            resources.getString(R.string.contact_title_sendingFailed),
                            resources.getString(R.string.contact_msg_emptyCharacters),
                            false,
                            resources.getString(R.string.lbl_OK),
                            object : DialogClickCallBacks {
                                override fun clickDialogButtonYes() {
                                    println("Data data")
                                }

                                override fun clickDialogButtonCancel() {
                                }
                            })
                        // The failure path must close the progress dialog itself, since no later
                        // task runs.
                        dialogDismiss()
                    } else {
                        // The progress dialog is left open here; the next task's showProgress sees
                        // it still showing and returns without opening a second one.
                        ExportLogHelperTask().execute()
                    }
                } else {
                    dialogDismiss()
                    val utilities = Utilities()
                    utilities.showInternetMSG(this@ContactActivity, object : DialogClickCallBacks {
                        override fun clickDialogButtonYes() {
                        }

                        override fun clickDialogButtonCancel() {
                        }
                    })
                }
            } catch (e: Exception) {
                log.error("$fileTAG sendLogfile - error:", e)
            }
        }
    }

    inner class ExportLogHelperTask : SHCThreading<Void?, Void?, Void?>() {
        override fun onPreExecute() {
            showProgress()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            // Copies the database to external storage before sendLogFiles zips that directory.
            com.obbetia.connect.healthmanager.core.util.Utilities.copyDatabaseToSdCard(this@ContactActivity, "Healthcoach", "HealthCoach")
            return null
        }

        override fun onPostExecute(unused: Void?) {
            // Runs on the main thread after the copy, then closes the shared progress dialog.
            sendLogFiles()
            dialogDismiss()
        }
    }

    /**
     * The isShowing guard keeps the chained tasks from stacking two dialogs; errors from showing
     * it are logged only.
     */
    fun showProgress() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                return
            }
            progressDialog = SHCProgressDialog().getInstance()
            progressDialog!!.show(supportFragmentManager, "", true)
        } catch (e: java.lang.Exception) {
            log.error("$fileTAG showProgress - ", e)
        }
    }

    /**
     * Safe to call when no dialog exists; errors from dismissing it are logged only.
     */
    private fun dialogDismiss() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (e: java.lang.Exception) {
            log.error("$fileTAG dialogDismiss - ", e)
        }
    }
}
