/*
 * Customizes a SwitchCompat using layout attributes from the CommonViewAttributes styleable. Every
 * constructor ends in init, which applies a fixed text appearance, an optional font, the initial
 * checked state and one of two thumb/track drawable pairs. Any exception thrown inside init is
 * caught and dropped, so the steps after the one that threw are not applied.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import de.elmetix.healthcoach.R

class SHCSwitchButton : SwitchCompat {
    private var savedContext: Context? = null
    private var isDefaultSwitch: Boolean = false

    /**
     * With no attributes this delegates to the two-argument constructor, so init still runs and
     * every attribute read falls back to its default.
     */
    constructor(context: Context) : this(context, null as AttributeSet?)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(cntxt: Context, attrs: AttributeSet?, defStyle: Int) {
        val array: TypedArray?
        this.savedContext = cntxt
        this.isDefaultSwitch = true

        try {
            // When an attribute is absent, each getter below returns the default it is given;
            // recycle releases the array once all reads are done.
            array = cntxt.obtainStyledAttributes(attrs, R.styleable.CommonViewAttributes)
            this.setTextAppearance(R.style.App_SwitchLayoutStyle)

            if (!TextUtils.isEmpty(array!!.getString(R.styleable.CommonViewAttributes_textFontStyle))) {
                this.typeface =
                    CustomFontUtils().selectTypeface(this.savedContext, array.getString(R.styleable.CommonViewAttributes_textFontStyle))
            }

            this.isDefaultSwitch = array.getBoolean(R.styleable.CommonViewAttributes_isDefaultSwitch, true)
            // If these attributes are absent, isDefaultSwitch is true and the switch starts
            // unchecked.
            this.isChecked = array.getBoolean(R.styleable.CommonViewAttributes_isCheckedOn, false)

            // If hasRoundCornerBtn is true, the switch uses round_switch_thumb and
            // round_switch_track; if it is false or absent, it uses round_corner_oval_switch and
            // round_corner_rectangle_switch. A drawable is replaced only when the switch already
            // has one, so a null thumb or track stays null.
            if (array.getBoolean(R.styleable.CommonViewAttributes_hasRoundCornerBtn, false)) {
                if (this.thumbDrawable != null) {
                    this.thumbDrawable = ResourcesCompat.getDrawable(
                        this.savedContext!!.resources,
                        R.drawable.round_switch_thumb,
                        null
                    )
                }

                if (this.trackDrawable != null) {
                    this.trackDrawable = ResourcesCompat.getDrawable(
                        this.savedContext!!.resources,
                        R.drawable.round_switch_track,
                        null
                    )
                }
            } else {
                if (this.thumbDrawable != null) {
                    this.thumbDrawable = ResourcesCompat.getDrawable(
                        this.savedContext!!.resources,
                        R.drawable.round_corner_oval_switch,
                        null
                    )
                }

                if (this.trackDrawable != null) {
                    this.trackDrawable = ResourcesCompat.getDrawable(
                        this.savedContext!!.resources,
                        R.drawable.round_corner_rectangle_switch,
                        null
                    )
                }
            }

            array.recycle()
        } catch (e: Exception) {
        }
    }
}
