/*
 * Extends AppCompatTextView with styling read from the CommonViewAttributes styleable and two text
 * rewrites: a trailing asterisk and inline drawables from [img src=name/] markers. The constructor
 * runs init and then turns off font padding. init applies the attributes in order, so the image
 * step sees the text after any asterisk has been added. setDynamicFont depends on the context that
 * init saved. Errors in init are logged, not rethrown.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.content.res.TypedArray
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import de.elmetix.healthcoach.R
import java.util.regex.Pattern
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class SHCTextView : AppCompatTextView {
    private var savedContext: Context? = null

    private var value: String? = null
    private val spannableFactory: Spannable.Factory = Spannable.Factory.getInstance()
    private val log: Logger = LoggerFactory.getLogger(SHCTextView::class.java)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        this.init(context, attributeSet, -1)
        includeFontPadding = false
    }

    fun init(cntxt: Context, attrs: AttributeSet?, defStyle: Int) {
        val array: TypedArray?
        this.savedContext = cntxt

        try {
            setTextAppearance(R.style.TxtViewStyle)
            array = this.savedContext!!.obtainStyledAttributes(attrs, R.styleable.CommonViewAttributes)
            this.setTextAppearance(R.style.TxtViewStyle)

            if (!TextUtils.isEmpty(array.getString(R.styleable.CommonViewAttributes_textFontStyle))) {
                this.typeface =
                    CustomFontUtils().selectTypeface(this.savedContext, array.getString(R.styleable.CommonViewAttributes_textFontStyle))
            }

            // -1 means the size attribute is absent. The value is already in pixels (for example,
            // 16dp on a 2x screen gives 32), so it is applied with COMPLEX_UNIT_PX to avoid a
            // second scaling.
            if (array.getDimensionPixelSize(R.styleable.CommonViewAttributes_textSize, -1) != -1) {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    array.getDimensionPixelSize(R.styleable.CommonViewAttributes_textSize, -1).toFloat()
                )
            }

            // hasValue is checked first, so the color from the text appearance stays when no color
            // is given.
            if (array.hasValue(R.styleable.CommonViewAttributes_textColor)) {
                this.setTextColor(
                    array.getColor(
                        R.styleable.CommonViewAttributes_textColor,
                        -1
                    )
                )
            }

            // The attribute must be present and true; its string form is empty when it is not set.
            if (!TextUtils.isEmpty(array.getString(R.styleable.CommonViewAttributes_setAsterik)) && array.getBoolean(
                    R.styleable.CommonViewAttributes_setAsterik,
                    false
                )
            ) {
                setAsterisk(text)
            }

            if (!TextUtils.isEmpty(array.getString(R.styleable.CommonViewAttributes_hasImage))) {
                if (array.getBoolean(
                        R.styleable.CommonViewAttributes_hasImage,
                        false
                    )
                ) {
                    setText(
                        getTextWithImages(this.savedContext!!, text),
                        TextView.BufferType.SPANNABLE
                    )
                }
            }

            array.recycle()
        } catch (e: Exception) {
            log.error("SHCTextView init error:${e.message}, ${e.cause}")
        }
    }

    private fun setAsterisk(newText: CharSequence) {
        // Appends " *" unless the text already ends in '*'. For example, "Name" becomes "Name *"
        // and "Name*" is left unchanged. Empty text gives lastIndex -1, so the index access
        // throws, and init's catch logs it.
        if (newText[newText.lastIndex] != '*') {
            val requiredText = SpannableStringBuilder(newText)
            requiredText.append(" *")
            text = requiredText
        }
    }

    fun getValue(): String {
        return this.value ?: text.toString()
    }

    fun setDynamicFont(typeFc: String) {
        this.typeface = CustomFontUtils().selectTypeface(savedContext, typeFc)
    }

    fun setDynamicTextSize(textSize: Float) {
        // Unlike the one-argument setTextSize, which takes sp, this treats the size as raw pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    companion object {
        const val TAG = "SHCTextView"
    }

    private fun getTextWithImages(context: Context, text: CharSequence): Spannable {
        // Copies the text into a new Spannable so addImages can attach spans to it; init then sets
        // it with BufferType.SPANNABLE.
        val spannable = spannableFactory.newSpannable(text)
        addImages(context, spannable)
        return spannable
    }

    // Replaces "[img src=name/]" markers with ImageSpans of the named drawable
    private fun addImages(context: Context, spannable: Spannable): Boolean {
        var hasImages = false
        // \Q...\E quote the literal brackets and "img src=". Group 1 captures the drawable name,
        // made of letters, digits and underscores.
        val refImg = Pattern.compile("""\Q[img src=\E([a-zA-Z0-9_]+?)\Q/]\E""")
        val matcher = refImg.matcher(spannable)
        while (matcher.find()) {
            var set = true
            // ImageSpans lying wholly inside the marker are removed and replaced. If one extends
            // outside the marker, the marker gets no new span.
            for (span in spannable.getSpans(matcher.start(), matcher.end(), ImageSpan::class.java)) {
                if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                    spannable.removeSpan(span)
                } else {
                    set = false
                    break
                }
            }
            val resname = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim { it <= ' ' }
            // Looks up the name as a drawable in this app's package; the result is 0 when no such
            // drawable exists.
            val id = context.resources.getIdentifier(resname, "drawable", context.packageName)
            if (set) {
                hasImages = true
                // The span covers the whole marker. In "Tap [img src=ic_heart/] now", characters 4
                // to 23 are drawn as the ic_heart image.
                spannable.setSpan(
                    ImageSpan(context, id),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return hasImages
    }
}
