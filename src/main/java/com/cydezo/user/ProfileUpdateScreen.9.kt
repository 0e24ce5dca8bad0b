package com.cydezo.user

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.obbetia.connect.healthmanager.core.controls.OnDateCancelListener
import com.obbetia.connect.healthmanager.core.controls.OnDateSetListener
import com.obbetia.connect.healthmanager.core.json.UserProfilePicture
import com.obbetia.connect.healthmanager.core.util.Constants
import com.obbetia.connect.healthmanager.core.util.Enumeration
import com.obbetia.connect.healthmanager.core.util.Utilities
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper
import com.cydezo.common.utility.extendedControls.SHCEditText
import com.cydezo.common.utility.extendedControls.SHCStringPickerDialog
import com.cydezo.common.utility.extendedControls.SHCTextView
import com.cydezo.deviceClass.dashboard.BaseActivity

import de.elmetix.healthcoach.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.joda.time.LocalDate
import org.joda.time.Period
import org.joda.time.PeriodType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProfileUpdateScreen : BaseActivity(), View.OnClickListener, OnDateSetListener,
    OnDateCancelListener, SHCStringPickerDialog.DataSet {

    private val log: Logger = LoggerFactory.getLogger(ProfileUpdateScreen::class.java)
    private val TAG: String = ProfileUpdateScreen::class.java.simpleName
    private var isSetProfile: Boolean = false


    private var ivProfileImage: ImageView? = null
    private var tvTitleInitial: SHCTextView? = null
    private var insertedId: Int = 0
    private var commonDataHelper: CommonDataHelper? = null


    private var spGender: SHCEditText? = null
    private var spBiologicalGender: EditText? = null
    private var lastActiveGenderField: EditText? = null


    private var tvBiologicalGender: SHCTextView? = null
    private var tvBiologicalGenderInfo: SHCTextView? = null


    private var strGender: ArrayList<String> = ArrayList()
    private var strGenderWithoutBiological: ArrayList<String> = ArrayList()
    private var biologicalGender: String? = null

    private var updatedBiologicalGender: Int = 0

    private var updatedGender: Int = 0

    // to check profile is empty or not
    private var isProfileTrue: Boolean = false
    private var isDeleteImageConfirmed: Boolean = false

    var imgeinbase64: String? = null


    override fun onActivityResult(requestCode : Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            when (requestCode) {
                GALLERY_PICTURE -> {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        startCropImageActivity(data.dataString, null)
                    }
                }
                // The inner requestCode check always holds inside this branch; only the result
                // code and data presence actually decide.
                CAMERA_PICTURE -> if (requestCode == CAMERA_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
                    ivProfileImage!!.visibility = View.VISIBLE
                    tvTitleInitial!!.visibility = View.GONE
                    val extras = data.extras
                    // The camera intent returns only a small thumbnail in the "data" extra; it is
                    // re-encoded at quality 100 so the crop step starts from the least lossy
                    // bytes.
                    val imageBitmap = extras!!["data"] as Bitmap?
                    startCropImageActivity(null, getByteArrayImage(imageBitmap))
                }
                UCROP_REQUEST -> {
                    if (requestCode == UCROP_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
                        // Only an absolute file path in the "CroppedImageUriString" extra is used;
                        // a missing value ends handling silently, leaving the old picture and
                        // flags unchanged.
                        val extras = data.extras!!.getString("CroppedImageUriString")
                            ?: return
                        val imageUri = Uri.fromFile(File(extras))

                        ivProfileImage!!.visibility = View.VISIBLE
                        tvTitleInitial!!.visibility = View.GONE
                        try {
                            val out = ByteArrayOutputStream()
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = false
                            options.inSampleSize = 4
                            options.inPurgeable = true
                            // The options built above are never passed to this call, so the bitmap
                            // is loaded at full size; the sample size and purgeable flag have no
                            // effect here.
                            val bitmap = MediaStore.Images.Media.getBitmap(
                                contentResolver, imageUri
                            )
                            // This compressed copy in out is never read; the string stored later
                            // is produced separately by bitMapToString at the same quality 50.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)
                            // May be null if encoding threw a non-memory exception;
                            // storeProfilePicture then skips storing because it returns early on
                            // null.
                            imgeinbase64 = bitMapToString(bitmap)
                            ivProfileImage!!.setImageBitmap(bitmap)
                             // to show camera picture
                            isSetProfile = true // this is for profile picture set or not
                            isDeleteImageConfirmed = false
                            isProfileTrue = true  // this is for profile updated or not

                        } catch (e: Exception) {
                            log.error(e.message)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log.error(e.message)
        }
    }

    /**
     * Does nothing until a cropped picture has been encoded in onActivityResult; otherwise it
     * inserts one record and records history only for a positive inserted id.
     */
    fun storeProfilePicture() {
        if (imgeinbase64 == null) return
        try {
            // Convert the Base64 encoded string to byte[]
            val byteArray = imgeinbase64!!.toByteArray(charset("UTF-8"))

            // Build the UserProfilePicture record (imageData, blob, source)
            val picture = UserProfilePicture()
            picture.imageData = imgeinbase64
            picture.userId = Constants.USER_ID
            picture.imageBlob = byteArray
            // The source tag is formed from app type and version, device id, the literal "UPP" and
            // a record number, which keeps it distinct per record.
            picture.source =
                (Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "UPP" + Utilities.getRecordNumber(
                    0
                ))

            // store the profile picture in database and get the inserted id
            insertedId = commonDataHelper!!.insertUserprofilepicture(picture)
            if (insertedId > 0) {
                commonDataHelper!!.manageHistory(insertedId)
            }
        } catch (e: UnsupportedEncodingException) {
            log.error(TAG + "onActivityResult: UnsupportedEncodingException" + e)
        }
    }

    //Convert bitmap into String
    private fun bitMapToString(bitmap: Bitmap): String? {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b = baos.toByteArray()
        var temp: String? = null
        try {
            System.gc()
            temp = Base64.encodeToString(b, Base64.DEFAULT)
        } catch (e: Exception) {
            log.error(" $TAG bitMapToString$e")
            return null
        } catch (e: OutOfMemoryError) {
            val baos1 = ByteArrayOutputStream()
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                30,
                baos1
            ) // retry with lower quality
            val b1 = baos1.toByteArray()
            temp = Base64.encodeToString(b1, Base64.DEFAULT)
            log.error(" $TAG bitMapToString Out of memory error catched$e")
        }

        return temp
    }

    //Convert bitmap into String
    private fun encodeImage(bm: Bitmap?): String {
        val baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    private fun getByteArrayImage(bm: Bitmap?): ByteArray {
        val baos = ByteArrayOutputStream()
        bm!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    private fun showGenderPicker() {

        SHCStringPickerDialog(this@ProfileUpdateScreen, this, strGender, spGender!!,
            false, 0).showDataPicker(spGender!!)
    }

    private fun showBiologicalGenderPicker() {
        SHCStringPickerDialog(this, this, strGenderWithoutBiological,
            spBiologicalGender!!, false, 0).showDataPicker(spBiologicalGender!!)

    }


    /**
     * Appends on every call, so calling it twice duplicates entries; it must run once before the
     * picker is shown.
     */
    private fun getGenderWithBiological(): ArrayList<String> {
        strGender.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male))
        strGender.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Female))
        strGender.add(getString(com.dalnenor.bleapi.R.string.gender_lbl_divers))
        return strGender
    }

    /**
     * Same append-only rule as getGenderWithBiological: call once, or the picker lists Male and
     * Female twice.
     */
    private fun getGenderWithoutBiological(): ArrayList<String> {
        strGenderWithoutBiological.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male))
        strGenderWithoutBiological.add(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Female))
        return strGenderWithoutBiological
    }

    override fun onDataSetConfirm(selectedValue: String?, selectedValuePosition: Int) {
    }


    /**
     * Called for both pickers. Any field other than spGender is the biological-gender field, whose
     * choice also forces the gender to Diverse.
     */
    override fun onDataSetConfirmWithTextView(
        selectedValue: String?,
        selectedValuePosition: Int,
        textView: TextView
    ) {
        textView.text = selectedValue

        // Update the gender values based on the user selection
        if (textView.id != R.id.spGender) {
            // Handle the case where textView doesn't match the specified ID
            spBiologicalGender!!.visibility = View.GONE
            tvBiologicalGender!!.visibility = View.GONE
            tvBiologicalGenderInfo!!.visibility = View.GONE

            // Determine the gender status
            updatedGender = Enumeration.Gender.Diverse.gender
            // Written to shared Constants as well as this screen, so the home screen sees the
            // choice before anything is saved.
            Constants.Gender = updatedGender // to set the changed value at home screen

            // handling for female or male
            if (textView.text.toString().equals(getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male), ignoreCase = true)) {
                spBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGenderInfo!!.visibility = View.VISIBLE
                updatedBiologicalGender = Enumeration.BiologicalGender.Male.biologicalGender
                Constants.BiologicalGender = updatedBiologicalGender // to set the changed value at home screen

            } else {
                spBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGender!!.visibility = View.VISIBLE
                tvBiologicalGenderInfo!!.visibility = View.VISIBLE
                updatedBiologicalGender = Enumeration.BiologicalGender.Female.biologicalGender
                Constants.BiologicalGender = updatedBiologicalGender // to set the changed value at home screen

            }
        } else if (textView.id == R.id.spGender) {
            // This is the specific view for gender selection
            when {
                textView.text.toString().equals(
                    getString(com.dalnenor.bleapi.R.string.PersonalInfo_Segment_Male),
                    ignoreCase = true
                ) -> {

                    spBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGenderInfo!!.visibility = View.GONE
                    updatedGender = Enumeration.Gender.Male.gender
                    Constants.Gender = updatedGender // to set the changed value at home screen
                    updatedBiologicalGender = 0
                    Constants.BiologicalGender = updatedBiologicalGender
                }

                textView.text.toString().equals(
                    getString(com.dalnenor.bleapi.R.string.gender_lbl_divers),
                    ignoreCase = true
                ) -> {
                    spBiologicalGender!!.visibility = View.VISIBLE
                    tvBiologicalGender!!.visibility = View.VISIBLE
                    tvBiologicalGenderInfo!!.visibility = View.VISIBLE

                    updatedGender = Enumeration.Gender.Diverse.gender
                    Constants.Gender = updatedGender // to set the changed value at home screen
                    // Diverse starts with biological gender Female, while the field shows the text
                    // held in biologicalGender, which may be null.
                    updatedBiologicalGender = Enumeration.BiologicalGender.Female.biologicalGender
                    Constants.BiologicalGender = updatedBiologicalGender
                    spBiologicalGender!!.setText(biologicalGender)
                }

                else -> {
                    spBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGender!!.visibility = View.GONE
                    tvBiologicalGenderInfo!!.visibility = View.GONE
                    updatedGender = Enumeration.Gender.Female.gender
                    Constants.Gender = updatedGender // to set the changed value at home screen
                    updatedBiologicalGender = 0
                    Constants.BiologicalGender = updatedBiologicalGender
                }
            }
        }

    }

    override fun onDataSetCancel() {
        // Nothing to do, user chose to not set the given value
    }


    /**
     * A position of -1 means nothing is selected and the field is left alone. The else branch also
     * runs when lastActiveGenderField is null, which throws there.
     */
    override fun onRefreshed(refreshedValue: String?, refreshedValuePosition: Int) {
        // Only change the string contents of the correct field
        if (refreshedValuePosition != -1) {
            if (lastActiveGenderField != null && refreshedValue != null) {
                lastActiveGenderField!!.setText(refreshedValue)
            } else {
                lastActiveGenderField!!.setText(refreshedValue)
            }
        }
    }


    /**
     * Returns false for unparsable or null dates and on any error, so bad input counts as under
     * 16.
     */
    private fun isUserAtLeast16YearsOld(userBirthdate: String): Boolean {
        val currentDate: Calendar = Calendar.getInstance()
        try {
            val date: Date? = try {
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.dateFormat?.parse(userBirthdate)
            } catch (e: Exception) {
                log.error(TAG, "Error parsing birthdate: $userBirthdate", e)
                return false
            }
            if (date != null) {
                val userBirthdateCalendar = Calendar.getInstance(
                    com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.centralLocale
                )
                userBirthdateCalendar.time = date

                // Create LocalDate objects from the Calendar instances
                val userBirthdateLocalDate = LocalDate(
                    userBirthdateCalendar[Calendar.YEAR],
                    userBirthdateCalendar[Calendar.MONTH] + 1, // Calendar.MONTH is 0-indexed
                    userBirthdateCalendar[Calendar.DAY_OF_MONTH]
                )

                val currentDateLocalDate = LocalDate(
                    currentDate[Calendar.YEAR],
                    currentDate[Calendar.MONTH] + 1, // Calendar.MONTH is 0-indexed
                    currentDate[Calendar.DAY_OF_MONTH]
                )

                // Calculate the difference in years
                val period: Period = Period(
                    userBirthdateLocalDate,
                    currentDateLocalDate,
                    PeriodType.yearMonthDay()
                )
                val ageInYears = period.getYears()

                // Return true if age in years is at least 16
                return ageInYears >= 16
            } else {
                // Handle invalid date format
                log.error(TAG, "Invalid birthdate format: $userBirthdate")
                return false
            }
        } catch (e: Exception) {
            log.error(TAG, "Error in isUserAtLeast16YearsOld : ${e.message}")
            return false
        }
    }

    private fun showAlert(errorMsg: String?) {
        val alertDialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
        alertDialogBuilder.setTitle(com.dalnenor.bleapi.R.string.Alert_Header)
        alertDialogBuilder.setMessage(errorMsg)
        alertDialogBuilder.setNeutralButton(
            com.dalnenor.resourceslibrary.R.string.lbl_OK
        ) { di, _ -> di.dismiss() }
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    companion object {
        /**
         * Request codes used to tell apart the gallery, camera and crop results in
         * onActivityResult; they must stay distinct.
         */
        private const val GALLERY_PICTURE = 1030
        private const val CAMERA_PICTURE = 1031
        private const val UCROP_REQUEST = 1034
    }
}
