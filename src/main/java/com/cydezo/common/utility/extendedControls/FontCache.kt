/*
 * Loads typefaces from assets by path and keeps them in a per-instance map, so repeated requests
 * on one instance reuse the first load.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Typeface
import java.util.HashMap

class FontCache {
    private val fontCache: HashMap<String, Typeface?> = HashMap()

    fun getTypeface(fontName: String, context: Context?): Typeface? {
        var typeface = fontCache[fontName]
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context?.assets, fontName)
            } catch (e: Exception) {
                return null
            }
            fontCache[fontName] = typeface
        }
        return typeface
    }

    companion object
}
