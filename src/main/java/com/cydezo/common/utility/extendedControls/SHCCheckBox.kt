/*
 * A CheckBox that styles itself once during construction from the CommonViewAttributes styleable.
 * It reads a font name, a text size and a type string from the typed array, sets the typeface and
 * size, and picks one of two button drawables. Every constructor path runs init exactly once.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.CheckBox
import androidx.core.content.res.ResourcesCompat
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SHCCheckBox : CheckBox {
    private var context: Context? = null
    private val log: Logger = LoggerFactory.getLogger(SHCCheckBox::class.java)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, -1)
    }

    /**
     * With attrs null, none of the attributes has a value, so the custom_checkbox drawable is
     * used.
     */
    constructor(context: Context) : this(context, null)

    private fun init(cntxt: Context, attrs: AttributeSet?, defStyle: Int) {
        this.context = cntxt
        var csa: Drawable? = null


        try {
            val a = cntxt.obtainStyledAttributes(attrs,
                    R.styleable.CommonViewAttributes)

            // CustomFont
            if (!TextUtils.isEmpty(a.getString(9))) {
                val customFont = CustomFontUtils().selectTypeface(context, a.getString(9))
                typeface = customFont
            }


            // hasValue tests whether index 8 is set, then getDimensionPixelSize supplies the
            // size already converted to pixels,
            // so it is applied with COMPLEX_UNIT_PX and not scaled again.
            if (a.hasValue(8)) {
                val dimensionSize = a.getDimensionPixelSize(8, -1).toFloat()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize)
            }

            // If index 1 is unset, getString returns null and this comparison is false, so the
            // else branch runs.
            if (a.getString(1) == resources.getString(com.dalnenor.bleapi.R.string.type_overview)) {
                csa = ResourcesCompat.getDrawable(context!!.resources, R.drawable.drawable_overview_category_state, null)
                setButtonDrawable(csa)
            } else {
                csa = ResourcesCompat.getDrawable(context!!.resources, R.drawable.custom_checkbox, null)
                setButtonDrawable(csa)
            }

            a.recycle()
        } catch (e: Exception) {
            log.error( "SHCCheckBox init error:" + e.message + ", " + e.cause)
        }

    }

    companion object {
        const val TAG = "SHCCheckBox"
    }
}
