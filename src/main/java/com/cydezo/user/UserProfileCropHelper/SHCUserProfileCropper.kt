/*
 * Activity that lets the user crop an image handed over in its launching Intent, either as a URI
 * string or as encoded bitmap bytes. onCreate reads both extras before initVariables, so the
 * CropImageView is loaded and given default options before the toolbar and button listeners are
 * set up. Done starts an asynchronous crop; the view reports back through onCropImageComplete, and
 * handleCropResult returns the cropped file path with RESULT_OK and finishes. Rotate and flip
 * change the image in the view, while cancel and the toolbar back button close the screen without
 * setting a result, so the caller receives RESULT_CANCELED.
 */
package com.cydezo.user.UserProfileCropHelper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import com.obbetia.connect.healthmanager.core.util.Constants
import com.google.android.material.card.MaterialCardView
import com.cydezo.common.utility.extendedControls.SHCButton
import com.cydezo.common.utility.extendedControls.ToolbarManagement
import com.cydezo.common.utility.helperClass.callbacks.ToolBarClickCallBack
import com.cydezo.deviceClass.dashboard.BaseActivity
import com.cydezo.user.UserProfileCropHelper.common.CropImage
import com.cydezo.user.UserProfileCropHelper.common.SOptionsDomain
import de.elmetix.healthcoach.R

class SHCUserProfileCropper : BaseActivity(), CropImageView.OnCropImageCompleteListener {

    private var options: SOptionsDomain? = null
    private var cropImageView: CropImageView? = null
    private lateinit var croppingDone: SHCButton
    private lateinit var toolbar: Toolbar
    private lateinit var croppingCancel: SHCButton
    private var imageUriString: String? = null
    /**
     * Holds the decoded Bitmap; it stays null when the extra is absent or BitmapFactory cannot
     * decode the bytes.
     */
    private var imageBitmapString: Bitmap? = null
    private lateinit var cvRotate: MaterialCardView
    private lateinit var cvFlip: MaterialCardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_user_profile_cropper)
        intent.getStringExtra("ImageUriString")?.let {
            imageUriString = intent.getStringExtra("ImageUriString")
        }
        intent.getByteArrayExtra("ImageBitmapString")?.let { bitmapArray ->
            imageBitmapString = BitmapFactory.decodeByteArray(
                bitmapArray,
                0,
                bitmapArray.size
            )
        }
        // The order matters: initVariables loads whichever image extra was read above, then the
        // toolbar and listeners are set up.
        initVariables()
        displayToolbar()
        initListeners()
    }

    private fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        val toolbarManagement = ToolbarManagement(this)
        val toolBarClickCallBack = object : ToolBarClickCallBack {
            override fun clickBackButton() {
                finish()
            }

            override fun clickInfoButton() {
                // No action required
            }

            override fun clickSaveButton() {
                // No action required
            }
        }
        // The title is the app name when Constants.IS_UPDATE_SITE_USER is true, otherwise the user
        // settings label.
        toolbarManagement.showToolbar(
            this,
            toolbar,
            true,
            true,
            true,
            if (Constants.IS_UPDATE_SITE_USER) this.resources.getString(R.string.app_name) else this.resources.getString(
                R.string.Settings_lbl_UserSettings
            ),
            false,
            false,
            toolBarClickCallBack
        )
    }

    private fun initVariables() {
        croppingDone = findViewById(R.id.croppingDone)
        cropImageView = findViewById(R.id.cropImageView)
        croppingCancel = findViewById(R.id.croppingCancel)
        cvRotate = findViewById(R.id.cvRotate)
        cvFlip = findViewById(R.id.cvFlip)
        // Registered before any crop can start, so every crop completion reaches
        // onCropImageComplete.
        cropImageView!!.setOnCropImageCompleteListener(this@SHCUserProfileCropper)
        // The URI is decoded by the view asynchronously, while a bitmap extra is set directly on
        // the next line.
        imageUriString?.let { cropImageView!!.setImageUriAsync(Uri.parse(it)) }
        imageBitmapString?.let { cropImageView!!.setImageBitmap(it) }
        options = defaultOptions()
        // Any exception while applying the options is caught, so the view keeps the settings
        // applied before the failing call.
        try {
            cropImageView!!.let { cropView ->
                options!!.let {
                    cropView.setScaleType(it.scaleType)
                    cropView.setCropShape(it.cropShape)
                    cropView.setGuidelines(it.guidelines)
                    // A null ratio leaves the crop frame free-form; a ratio such as Pair(1, 1)
                    // locks it through setAspectRatio(1, 1) to a square.
                    if (it.ratio == null) {
                        cropView.setFixedAspectRatio(false)
                    } else {
                        cropView.setFixedAspectRatio(true)
                        cropView.setAspectRatio(it.ratio!!.first, it.ratio!!.second)
                    }
                    cropView.setMultiTouchEnabled(it.multiTouch)
                    cropView.setCenterMoveEnabled(it.centerMove)
                    cropView.setShowCropOverlay(it.showCropOverlay)
                    cropView.setShowProgressBar(it.showProgressBar)
                    cropView.setAutoZoomEnabled(it.autoZoom)
                    cropView.setMaxZoom(it.maxZoomLvl)
                    cropView.setFlippedHorizontally(it.flipHorizontal)
                    cropView.setFlippedVertically(it.flipVertically)
                }
            }
        } catch (e: Exception) {
            Log.e("", "")
        }
    }

    private fun initListeners() {
        croppingDone.setOnClickListener {
            // Nothing is returned here; the crop runs in the background and its outcome arrives in
            // onCropImageComplete.
            cropImageView!!.croppedImageAsync()
        }
        cvRotate.setOnClickListener {
            // Each tap turns the image another 90 degrees, so four taps bring it back to its
            // start.
            cropImageView!!.rotateImage(90)
        }
        cvFlip.setOnClickListener {
            // Each tap mirrors the image again, so two taps undo each other.
            cropImageView!!.flipImageHorizontally()
        }
        croppingCancel.setOnClickListener {
            // No result is set on this path, so the launching screen gets RESULT_CANCELED.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun defaultOptions(): SOptionsDomain {
        return SOptionsDomain(
            CropImageView.ScaleType.FIT_CENTER,
            CropImageView.CropShape.RECTANGLE,
            CropImageView.Guidelines.ON, Pair(1, 1), 2,
            true, false, true, true, true,
            false, false
        )
    }

    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        handleCropResult(result)
    }

    private fun handleCropResult(result: CropImageView.CropResult?) {
        // On a null or failed result the error is logged and the activity stays open, so the user
        // can try again.
        if (result == null || result.error != null) {
            Log.e("AIC", "Failed to crop image", result?.error)
            return
        }
        if (cropImageView!!.cropShape == CropImageView.CropShape.OVAL) {
            result.bitmap?.let { CropImage.toOvalBitmap(it) }
        } else {
            result.bitmap
        }
        val intent = Intent()
        // The caller reads the outcome under "CroppedImageUriString", which holds the result's
        // file path, not the bitmap.
        intent.putExtra("CroppedImageUriString", result.getUriFilePath(this).toString())
        // The result must be set before finish so that it is delivered to the launching screen.
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        /**
         * Constant name of this activity.
         */
        const val TAG = "SHCUserProfileCropper"
    }
}
