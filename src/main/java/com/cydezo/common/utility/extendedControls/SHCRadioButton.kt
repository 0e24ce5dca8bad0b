/*
 * Styles a radio button from CommonViewAttributes. Every constructor calls init, which applies the
 * optional custom font and pixel text size. By default it also replaces the button graphic with
 * the custom_radio_btn drawable. Errors while reading attributes are logged rather than thrown.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RadioButton

import androidx.core.content.res.ResourcesCompat

import de.elmetix.healthcoach.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SHCRadioButton : RadioButton {
    private val log: Logger = LoggerFactory.getLogger(SHCRadioButton::class.java)
    private var context: Context? = null

    companion object {

        const val TAG = "SHCRadioButton"
    }

    /**
     * Passes a null AttributeSet, so init reads only theme defaults and the default values given
     * to each getter.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs, defStyle)
    }

    private fun init(cntxt: Context?, attrs: AttributeSet?, defStyle: Int) {
        context = cntxt
        try {
            val attr: TypedArray =
                context!!.obtainStyledAttributes(attrs, R.styleable.CommonViewAttributes)
            val customFont: String? =
                attr.getString(9)
            // An empty or missing name at index 9 keeps the default typeface.
            if (!TextUtils.isEmpty(customFont)) typeface = customFont?.let {
                CustomFontUtils().selectTypeface(context, it)
            }
            // Index 8 is a pixel dimension, so the size is set in COMPLEX_UNIT_PX; -1 means not
            // given.
            if (attr.getDimensionPixelSize(8, -1) != -1) setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                attr.getDimensionPixelSize(8, -1)
                    .toFloat()
            )
            // The custom drawable applies by default and is skipped only when index 23 is
            // explicitly false.
            if (attr.getBoolean(23, true)) setButtonDrawable(
                ResourcesCompat.getDrawable(context!!.resources, R.drawable.custom_radio_btn, null)
            )
            attr.recycle()
        } catch (e: Exception) {
            log.error("SHCRadioButton loadData error:" + e.message + ", " + e.cause)
        }
    }
}
