package com.cydezo.user

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat

import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager
import com.obbetia.connect.healthmanager.helperclasses.Constants as HelperConstants
import com.dalnenor.bleapi.R as BleApiR
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.deviceClass.ble.BleApi
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.user.UserProfileCropHelper.SHCUserProfileCropper

import de.elmetix.healthcoach.R
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.Date

import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(),
    View.OnClickListener, OnDateSetListener, OnDateCancelListener, SHCStringPickerDialog.DataSet {

    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)

    private var btnSaveProfile: Button? = null
    private var ivProfileImage: ImageView? = null
    private var etFirstName: SHCEditText? = null
    private var etSureName: SHCEditText? = null
    private var tvFirstNameValidation: SHCTextView? = null
    private var tvLastNameValidation: SHCTextView? = null
    private var commonDataHelper: CommonDataHelper? = null
    private var isDeleteImageConfirmed = false
    private var isSetProfile = false
    private var isProfileTrue = false

    // Inserts the default time periods for both device classes and returns the id of the last inserted row.
    private fun insertDeviceClassDurationSettingsDetails():Int {
        val calendar = Calendar.getInstance()
        var maxDeviceClassDurationSettingId:Int = 0
        var isGlobalTime: Boolean = false
        val databaseManager: DatabaseManager = DatabaseManager.getInstance()
        val db: SQLiteDatabase = databaseManager.openDatabase()
        // getDeviceClassDurationSettingsForGuest reads DEVICE_CLASS_ID, DURATION, START_TIME and
        // END_TIME from the shared Constants fields. All four must be set before each insert, or
        // the row takes values left over from the previous period.
        Constants.DEVICE_CLASS_ID = 1
        Constants.DURATION = "Morning"
        // The calendar keeps today's date and only the time fields are set. Each stored start and
        // end is therefore today's date at the given time, for example 05:00:00 to 08:59:59.
        calendar.set(HOUR_OF_DAY, 5)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        var startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 8)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        var endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        // Each row's Source id is built from the previous row id: the first from the current max
        // id in the table, each later one from the row id returned by the insert before it. So the
        // inserts must stay in this order, and they must run on this db handle.
        val cursor: Cursor? = db.rawQuery(
            "select max(DeviceClassDurationSettingId) from DeviceClassDurationSettings", null
        )
        if (cursor != null) {
            cursor.moveToFirst()
            maxDeviceClassDurationSettingId = cursor.getInt(0)
        }
        // This runs outside the null check, so a null cursor throws here rather than being
        // skipped. A table with no rows gives a null MAX, which getInt reads as 0, so the first
        // Source id is built from 0.
        cursor!!.close()
        var maxDeviceClassDurationSettingID: Int =
            db.insert(
                "DeviceClassDurationSettings",
                null,
                getDeviceClassDurationSettingsForGuest(
                    Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                        maxDeviceClassDurationSettingId
                    )
                )
            ).toInt()

        Constants.DEVICE_CLASS_ID = 1
        Constants.DURATION = "Evening"
        calendar.set(HOUR_OF_DAY, 17)
        calendar.set(MINUTE, 32)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 20)
        calendar.set(MINUTE, 12)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()

        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Breakfast"
        calendar.set(HOUR_OF_DAY, 4)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 9)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings",
            null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()

        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Lunch"
        calendar.set(HOUR_OF_DAY, 10)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 15)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()


        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Dinner"
        calendar.set(HOUR_OF_DAY, 16)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        calendar.set(HOUR_OF_DAY, 21)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()


        Constants.DEVICE_CLASS_ID = 2
        Constants.DURATION = "Bedtime"
        calendar.set(HOUR_OF_DAY, 22)
        calendar.set(MINUTE, 0)
        calendar.set(SECOND, 0)
        startTime = calendar.time
        Constants.START_TIME = Constants.getDateFormatting(
            startTime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        // End hour 3 falls before start hour 22 on the same calendar date, so this period runs
        // past midnight. Only the time-of-day parts say so; the stored dates do not.
        calendar.set(HOUR_OF_DAY, 3)
        calendar.set(MINUTE, 59)
        calendar.set(SECOND, 59)
        endtime = calendar.time
        Constants.END_TIME = Constants.getDateFormatting(
            endtime,
            HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSS_DASH(),
            isGlobalTime
        )
        maxDeviceClassDurationSettingID = db.insert(
            "DeviceClassDurationSettings", null,
            getDeviceClassDurationSettingsForGuest(
                Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "DDS" + Utilities.getRecordNumber(
                    maxDeviceClassDurationSettingID
                )
            )
        ).toInt()
        // The database is closed only on the normal path. An exception from rawQuery or insert
        // skips this close.
        databaseManager.closeDatabase()
        // db.insert returns -1 on failure, and toInt passes that through. A failed insert
        // therefore both feeds -1 into the next Source id and can be the value returned here.
        return maxDeviceClassDurationSettingID
    }

    /**
     * Builds one DeviceClassDurationSettings row from the current Constants fields and the given
     * source id. CreatedDate is taken at call time.
     */
    private fun getDeviceClassDurationSettingsForGuest(source:String):ContentValues {
        val initialValue = ContentValues()
        var currentDate = Date()
        var isDeleted: Boolean = false
        initialValue.put("UserId", Constants.USER_ID)
        initialValue.put("DeviceClassId", Constants.DEVICE_CLASS_ID)
        initialValue.put("Duration", Constants.DURATION)
        initialValue.put("StartTime", Constants.START_TIME)
        initialValue.put("EndTime", Constants.END_TIME)
        initialValue.put("isDeleted", isDeleted)
        initialValue.put("GlobalTime", Constants.GLOBAL_TIME)
        initialValue.put("Source", source)
        initialValue.put(
            "CreatedDate", Constants.getDateFormatting(
                currentDate,
                HelperConstants.FORMATTER_HELPER.getDF_YMDTHMSSS_DASH(),
                isDeleted
            )
        )
        return initialValue
    }

    /**
     * Registration is paired with onResume, so the screen receives BLE notifications only while it
     * is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        BleApi.unRegisterForNotifications(this)
    }

    override fun onResume() {
        super.onResume()
        BleApi.registerForNotifications(this)
    }

    /**
     * Shows the picture options dialog. Delete is offered only while isProfileTrue is set. Every
     * option dismisses the dialog first, so it never stays open behind the next screen.
     */
    private fun uploadNewImage() {

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.profile_picture_upload_dailog) //layout for dialog
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        val tvSelectOptionGallary =
            dialog.findViewById(R.id.tvSelectOptionGallary) as TextView
        val tvCaptureCamera = dialog.findViewById(R.id.tvCaptureCamera) as TextView
        val tvDelete = dialog.findViewById<TextView>(R.id.tvDelete)
        val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)
        val lineView = dialog.findViewById<View>(R.id.tvCaptureDelete)
        if(isProfileTrue)
        {
            tvDelete.visibility = VISIBLE
            lineView.visibility = VISIBLE
        }
        else
            tvDelete.visibility = GONE

        tvSelectOptionGallary.setOnClickListener {
            dialog.dismiss()
            startIntentLoadImage(this@ProfileUpdateScreen)
        }
        tvCaptureCamera.setOnClickListener {
            dialog.dismiss()
            val pictureIntent = Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
            )

            this@ProfileUpdateScreen.startActivityFromChild(
                this@ProfileUpdateScreen,
                pictureIntent,
                START_ACTIVITY_RESULT_IMAGE_CAPTURE

            )
        }

        // This only clears the in-memory state and the preview. isDeleteImageConfirmed marks that
        // the stored picture should be removed later; deleteImageFromDb does that work.
        tvDelete.setOnClickListener {
            isProfileTrue = false
            ivProfileImage!!.setImageResource(R.drawable.profile_round_background)
            imgeinbase64 = null
            isDeleteImageConfirmed = true
            isSetProfile = false
            dialog.dismiss()
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

    }



    /**
     * The picture id is read before the row is deleted so that manageHistory still gets it
     * afterwards.
     */
    fun deleteImageFromDb() {
        val userProfilePicture = commonDataHelper!!.geUserProfilePictureDataForUser(Constants.USER_ID)
        val id = userProfilePicture.userProfilePictureId
        commonDataHelper!!.deleteProfileimagebyUser(userProfilePicture)
        commonDataHelper!!.manageHistory(id)
    }

    /**
     * An empty surname counts as invalid except for site users being updated
     * (IS_UPDATE_SITE_USER). On failure the save button is disabled. On success checkButtonState
     * enables it only if the first name is valid too.
     */
    private fun lastNameValidation(): Boolean {
        // The trim drops every character at or below space, control characters included, so
        // whitespace-only input counts as empty.
        val s: String = etSureName!!.text.toString().trim{it <= ' '}

        if (s.isEmpty() && !Constants.IS_UPDATE_SITE_USER) {
            etSureName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_Orange,
                    null
                )
            )
            etSureName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
            tvLastNameValidation!!.text = getString(BleApiR.string.please_Enter_Surname)
            tvLastNameValidation!!.visibility = VISIBLE
            setButtonEnableDisable(false)
            return false
        } else {
            etSureName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_darkGray,
                    null
                )
            )
            etSureName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
            tvLastNameValidation!!.visibility = GONE
            checkButtonState()
        }
        return true
    }

    /**
     * This mirrors lastNameValidation for the first name, with the same site-user exemption and
     * the same button handling.
     */
    private fun fistNameValidation(): Boolean {
        val s: String = etFirstName!!.text.toString().trim{it <= ' '}

        if (s.isEmpty() && !Constants.IS_UPDATE_SITE_USER) {
            etFirstName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_Orange,
                    null
                )
            )
            etFirstName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.border_round_corner_bg_edit_text,
                    null
                )
            tvFirstNameValidation!!.text = getString(BleApiR.string.please_Enter_FirstName)
            tvFirstNameValidation!!.visibility = VISIBLE
            setButtonEnableDisable(false)
            return false
        } else {
            etFirstName!!.setTextColor(
                resources.getColor(
                    BleApiR.color.common_darkGray,
                    null
                )
            )
            etFirstName!!.background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
            tvFirstNameValidation!!.visibility = GONE
            checkButtonState()
        }
        return true
    }



    private fun setButtonEnableDisable(isButtonEnable: Boolean) {
        btnSaveProfile!!.background =
            ResourcesCompat.getDrawable(
                resources,
                if (isButtonEnable)
                    R.drawable.round_corner_bg_button_orange else R.drawable.round_corner_bg_button_lightorange,
                null
            )
        btnSaveProfile!!.isEnabled = isButtonEnable
    }

    /**
     * The save button is enabled only when both validation labels are GONE. Visibility is used as
     * the record of validity, so the labels must be hidden exactly when their field passes.
     */
    private fun checkButtonState() {
        val btnSate = if (tvFirstNameValidation!!.visibility == GONE) {
            tvLastNameValidation!!.visibility == GONE
        } else false
        setButtonEnableDisable(btnSate)
    }

    /**
     * Does nothing when neither a uri nor image bytes are given. The cropper receives whichever
     * extras are present; a null extra stays null.
     */
    private fun startCropImageActivity(imageUri: String?, imageBitmap: ByteArray?) {
        if (imageUri == null && imageBitmap == null) {
            return
        }
        try {
            // The cropper starts after a 100 ms delay on the main looper. The try only covers
            // posting the runnable, so an exception inside the delayed block is not caught here.
            val mHandler: Handler = Handler(mainLooper)
            mHandler.postDelayed({
                val userProfileCropperIntent =
                    Intent(this@ProfileUpdateScreen, SHCUserProfileCropper::class.java)
                userProfileCropperIntent.putExtra(IMAGE_URI_STRING, imageUri)
                userProfileCropperIntent.putExtra(IMAGE_BITMAP_STRING, imageBitmap)
                startActivityForResult(
                    userProfileCropperIntent,
                    START_ACTIVITY_RESULT_USER_PROFILE_CROPPER
                )
            }, 100)
        } catch (e: Exception) {
            log.error(e.message)
        }

    }

    companion object {
        const val IMAGE_BITMAP_STRING = "ImageBitmapString"
        const val IMAGE_URI_STRING = "ImageUriString"
        /**
         * These request codes tell camera results apart from cropper results when results come
         * back to this activity.
         */
        const val START_ACTIVITY_RESULT_IMAGE_CAPTURE = 1031
        const val START_ACTIVITY_RESULT_USER_PROFILE_CROPPER = 1034

    }

}
