/*
 * toOvalBitmap makes the round result of an oval crop. It draws an opaque oval on a transparent
 * canvas of the same size, then draws the picture through it.
 */
package com.cydezo.user.UserProfileCropHelper.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

/**
 * Helpers for cropped pictures.
 */
object CropImage {

    /**
     * A copy of the bitmap with everything outside the inscribed oval transparent.
     */
    @JvmStatic
    fun toOvalBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawOval(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), paint)
        // SRC_IN keeps the picture only where the oval was painted, so pixels outside it stay
        // fully transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }
}
