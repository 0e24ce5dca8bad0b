/*
 * Button that styles itself from XML attributes when it is inflated. It applies a base text
 * appearance, then an optional custom typeface and pixel text size, and picks a petrol or orange
 * rounded background from the buttonType attribute. setButtonType applies the same background rule
 * later at run time. Errors while reading attributes are logged, not thrown.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import de.elmetix.healthcoach.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SHCButton(context: Context, attributeSet: AttributeSet) :
    AppCompatButton(context, attributeSet) {
    private var context: Context? = null

    private val log: Logger = LoggerFactory.getLogger(SHCButton::class.java)

    init {
        init(context, attributeSet)
    }

    fun init(cntxt: Context?, attrs: AttributeSet?) {
        context=cntxt
        try {
            val typedArray =
                cntxt!!.obtainStyledAttributes(attrs, R.styleable.CommonViewAttributes)
            // The text appearance goes first so that the typeface and size set below override its
            // values.
            this.setTextAppearance(R.style.ButtontxtStyle)
            if (!TextUtils.isEmpty(typedArray.getString(R.styleable.CommonViewAttributes_fontTypeface))) this.setTypeface(
                CustomFontUtils().selectTypeface(this.context, typedArray.getString(R.styleable.CommonViewAttributes_fontTypeface))
            )
            // -1 marks a missing fontSize attribute, which leaves the size from the text
            // appearance in place.
            if (typedArray.getDimensionPixelSize(R.styleable.CommonViewAttributes_fontSize, -1) != -1) this.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                typedArray.getDimensionPixelSize(R.styleable.CommonViewAttributes_fontSize, -1)
                    .toFloat()
            )
            // Only a buttonType equal to the petrol string gives the petrol background; any other
            // value, or a missing one, gives orange.
            this.background =
                if (typedArray.getString(R.styleable.CommonViewAttributes_buttonType) == resources.getString(
                        com.dalnenor.bleapi.R.string.button_secondary_petrol
                    )
                ) ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.round_corner_bg_button_pertol,
                    null
                ) else ResourcesCompat.getDrawable(
                    resources, R.drawable.round_corner_bg_button_orange,
                    null
                )
            typedArray.recycle()
        } catch (e: Exception) {
            log.error(TAG+" init error:"+e.message+", "+e.cause)
        }
    }

    /**
     * btnType is compared with the same resource string as the buttonType attribute, so both paths
     * pick the same backgrounds.
     */
    fun setButtonType(btnType: String) {
        this.setBackground(if (btnType == resources.getString(com.dalnenor.bleapi.R.string.button_secondary_petrol)) ResourcesCompat.getDrawable(
            resources,
            R.drawable.round_corner_bg_button_pertol, null
        ) else ResourcesCompat.getDrawable(
            resources, R.drawable.round_corner_bg_button_orange,
            null
        ))
    }

    companion object {
        const val TAG = "SHCButton"
    }
}
