/*
 * Extends an edit field so that its look comes from CommonViewAttributes in XML. Only the
 * constructor that takes an AttributeSet exists, and it calls init. init applies a fixed text
 * appearance and minimum height, then the optional font, text size, color, background and
 * single-line settings. It can also attach a watcher that recolors the hint once the text is
 * emptied. Any exception while reading attributes is logged, and the view keeps whatever was
 * applied before the failure.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.content.res.TypedArray
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat

import de.elmetix.healthcoach.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SHCEditText : AppCompatEditText {
    private val log: Logger = LoggerFactory.getLogger(SHCEditText::class.java)
    private var context: Context? = null

    companion object {

        const val TAG = "SHCEditText"
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context, attributeSet, -1)
    }

    fun init(cntxt: Context?, attrs: AttributeSet?, defStyle: Int) {
        context = cntxt
        try {
            val attr: TypedArray =
                cntxt!!.obtainStyledAttributes(attrs, R.styleable.CommonViewAttributes)
            // The text appearance is applied first, so the size and color set below override it.
            setTextAppearance(R.style.EditTxtStyle)
            // Uses index 19 of the styleable if it was given, otherwise the _33sdp dimension.
            val minHeight: Int =
                if (attr.getDimensionPixelSize(
                        19,
                        -1
                    ) != -1
                ) attr.getDimensionPixelSize(
                    19,
                    -1
                ) else resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._33sdp)
            setMinHeight(minHeight)
            // A font name at index 9 is resolved by CustomFontUtils; an empty or missing name
            // keeps the default typeface.
            if (!TextUtils.isEmpty(attr.getString(9))) typeface =
                CustomFontUtils().selectTypeface(context, attr.getString(9))
            // Sizes are read as pixel dimensions, so setTextSize uses COMPLEX_UNIT_PX to avoid
            // scaling them a second time.
            if (attr.getDimensionPixelSize(
                    8,
                    -1
                ) != -1
            ) setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                attr.getDimensionPixelSize(8, -1)
                    .toFloat()
            )
            // The color applies only if index 7 is present and its value is not -1.
            if (attr.hasValue(7)) {
                val color = attr.getColor(7, -1)
                if (color != -1) setTextColor(color)
            }
            // The rounded background applies by default and is skipped only when index 16 is
            // explicitly false.
            if (attr.getBoolean(16, true)) background =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_edit_text,
                    null
                )
            // Reaching the assignment requires index 18 to be true, so it always sets single-line
            // to true.
            if (attr.getBoolean(18, false)) isSingleLine =
                attr.getBoolean(
                    18,
                    true
                )
            // With index 17 set, the hint turns orange whenever the text becomes empty. Nothing in
            // this watcher sets the hint color back.
            if (attr.getBoolean(17, false)) addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                    override fun afterTextChanged(editable: Editable) {
                        val text = editable.toString()
                        if (text.isEmpty()) {
                            setHintTextColor(
                                ResourcesCompat.getColor(
                                    resources,
                                    com.dalnenor.bleapi.R.color.common_Orange,
                                    null
                                )
                            )
                        }
                    }
                })
            // recycle is skipped if an earlier step throws, because it sits inside the same try
            // block.
            attr.recycle()
        } catch (e: Exception) {
            log.error("SHCEditText init error:" + e.message + ", " + e.cause)
        }
    }
}
