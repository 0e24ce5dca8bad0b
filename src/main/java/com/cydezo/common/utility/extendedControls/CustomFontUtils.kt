/*
 * Maps a font name to a Typeface loaded from the fonts asset folder and falls back to the regular
 * font for empty or unknown names. selectTypeface picks a key, getTypefacePath turns it into an
 * asset path, and a FontCache loads the file.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils

class CustomFontUtils {
    fun selectTypeface(
        context: Context?,
        fontTypefaceName: String?
    ): Typeface? {
        return if (!TextUtils.isEmpty(fontTypefaceName)) {
            // Only the four listed names are recognized; any other name, such as "inter_bold",
            // ends in the else branch and gets the regular font.
            when (fontTypefaceName) {
                "inter_regular" -> {
                    FontCache().getTypeface(getTypefacePath("inter_regular"), context)
                }
                "inter_semi_bold" -> {
                    FontCache().getTypeface(getTypefacePath("inter_semi_bold"), context)
                }
                "inter_medium" -> {
                    FontCache().getTypeface(getTypefacePath("inter_medium"), context)
                }
                "inter_light" -> {
                    FontCache().getTypeface(getTypefacePath("inter_light"), context)
                }
                else -> {
                    FontCache().getTypeface(getTypefacePath("inter_regular"), context)
                }
            }
        } else {
            FontCache().getTypeface(getTypefacePath("inter_regular"), context)
        }
    }

    private fun getTypefacePath(fontTypefaceName: String?): String {
        return if (!TextUtils.isEmpty(fontTypefaceName)) {
            // The regular case matches "InterRegular", so "inter_regular" reaches the else branch,
            // which returns the same regular path.
            when (fontTypefaceName) {
                "InterRegular" -> {
                    "fonts/inter_regular.ttf"
                }
                "inter_semi_bold" -> {
                    "fonts/inter_semi_bold.ttf"
                }
                "inter_medium" -> {
                    "fonts/inter_medium.ttf"
                }
                "inter_light" -> {
                    "fonts/inter_light.ttf"
                }
                else -> {
                    "fonts/inter_regular.ttf"
                }
            }
        } else {
            "fonts/inter_regular.ttf"
        }
    }
}
