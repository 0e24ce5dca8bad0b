package com.cydezo.user.UserProfileCropHelper.common

import com.cydezo.user.UserProfileCropHelper.CropImageView

/**
 * The settings SHCUserProfileCropper applies to its CropImageView; ratio null means a free-form crop box.
 */
data class SOptionsDomain(
    val scaleType: CropImageView.ScaleType,
    val cropShape: CropImageView.CropShape,
    val guidelines: CropImageView.Guidelines,
    val ratio: Pair<Int, Int>?,
    val maxZoomLvl: Int,
    val multiTouch: Boolean,
    val centerMove: Boolean,
    val showCropOverlay: Boolean,
    val showProgressBar: Boolean,
    val autoZoom: Boolean,
    val flipHorizontal: Boolean,
    val flipVertically: Boolean
)
