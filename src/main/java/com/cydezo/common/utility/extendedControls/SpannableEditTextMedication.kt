/*
 * Renders a list of Medication entries as picture tokens inside one non-editable text view. The
 * caller passes a list to addTxtValues and then calls format. For each entry, format appends the
 * name to a SpannableStringBuilder and builds a horizontal layout with a checked text view through
 * createTokenView. convertViewToDrawable renders that layout into a bitmap, and an ImageSpan of
 * the bitmap then covers the appended name. init runs from the constructor and sets focus,
 * selection and font before any formatting.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.obbetia.connect.healthmanager.data.datahelper.Medication
import com.dalnenor.bleapi.R

import org.slf4j.LoggerFactory

/**
 * Read-only text view that shows medications as image-span tokens
 */
class SpannableEditTextMedication @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    val separator = " "
    private var contexts: Context? = null
    /**
     * addTxtValues replaces this reference with the caller's own list, so clear() empties that
     * same list object.
     */
    var txtValues = ArrayList<Medication>()
    var txtIds = ArrayList<String>()
    /**
     * Replaced on each createTokenView call, so it refers only to the text view of the most
     * recently built token.
     */
    var tvTitleButton = TextView(context)
    private val log = LoggerFactory.getLogger(SpannableEditTextMedication::class.java)

    companion object {
        const val TAG = "SpannableEditTextMedication"
    }

    /**
     * Null until init obtains it from the constructor attributes; its values are then read by
     * fixed index.
     */
    var attributeArray: TypedArray? = null

    init {
        init(context, attrs)
    }

    /**
     * Resets both lists and turns off focus, click and long click so the view only displays. It
     * then applies the default font, followed by any font, size and text from XML attributes. An
     * exception is logged and keeps whatever settings were applied before it.
     */
    fun init(context: Context, attrs: AttributeSet? = null) {
        movementMethod = LinkMovementMethod.getInstance()
        txtValues = ArrayList<Medication>()
        txtIds = ArrayList<String>()
        isFocusable = false
        isClickable = false

        this.contexts = context
        try {
            //disables copy paste, paste & define
            customSelectionActionModeCallback = object : ActionMode.Callback {
                // Returning false here stops the selection action mode from starting at all.
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return false
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    return false
                }

                override fun onDestroyActionMode(mode: ActionMode) {}
            }
            // Together with the callback above, this blocks the long press that would start text
            // selection.
            isLongClickable = false; // <- **important**
            setTypeface(
                CustomFontUtils().selectTypeface(
                    contexts, resources.getString(
                        R.string.fontName_inter_medium
                    )
                )
            )
            attributeArray = contexts!!.obtainStyledAttributes(
                attrs, de.elmetix.healthcoach.R.styleable.CommonViewAttributes
            )
            if (attributeArray != null) {
                // index 9: font name
                if (!TextUtils.isEmpty(attributeArray!!.getString(9))) {
                    typeface =
                        CustomFontUtils().selectTypeface(
                            contexts,
                            attributeArray!!.getString(9)
                        )
                }
                // index 8: font size
                if (attributeArray!!.getDimensionPixelSize(8, -1) != -1
                ) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        attributeArray!!.getDimensionPixelSize(8, -1).toFloat()
                    )
                }

                // index 24: text
                if (attributeArray!!.getString(24) != null) {
                    setText(attributeArray!!.getString(24))
                }
            }
            typeface = getTypeface()
        } catch (e: Exception) {
            log.error(" SpannableEditTextMedication Exception init", getError())

        }
    }


    //Sets the list of medications
    fun addTxtValues(arrmedicationList: ArrayList<Medication>) {
        this.txtValues = arrmedicationList
    }

    //to clear the values
    fun clear() {
        txtValues.clear()
        txtIds.clear()
    }

    //to convert the bitmap to Drawable
    fun bitmapToDrawable(bitmap: Bitmap): Drawable {
        return BitmapDrawable(context.getResources(), bitmap)
    }

    // shows each medication as an image token
    fun format() {
        try {
            var builder = SpannableStringBuilder()
            for (i in txtValues.indices) {
                // A null name makes the method throw before setText, so the error is logged and
                // the previously shown text stays.
                val formattedToken: String? = txtValues.get(i).getMedicationName()

                builder.append(formattedToken)
                val mBitmap: Bitmap =
                    convertViewToDrawable(
                        createTokenView(
                            formattedToken,
                            txtValues.get(i).getMedicationColor(),
                            txtValues.get(i).isSelectedMedication()
                        )
                    )
                val mDrawble: Drawable = bitmapToDrawable(mBitmap)
                // ImageSpan draws with the drawable's bounds, and a new BitmapDrawable has empty
                // bounds, so they are set to the bitmap's full size.
                mDrawble.setBounds(0, 0, mDrawble.intrinsicWidth, mDrawble.intrinsicHeight)
                val span =
                    ImageSpan(
                        mDrawble
                    )
                // The span covers exactly the name just appended. Example: after "A" and then
                // "Bc", length is 3 and the range is 3-2=1 up to 3.
                builder.setSpan(
                    span,
                    builder.length - formattedToken!!.length,
                    builder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            setText(builder)
        } catch (e: Exception) {
            log.error(" SpannableEditTextMedication Exception init format", getError())
        }

    }


    //Builds the token view for one medication
    fun createTokenView(text: String?, symtomsColor: Int?, selectedSymptom: Boolean): View {

        //linear layout bckground set
        val layout = LinearLayout(contexts)
        layout.orientation = LinearLayout.HORIZONTAL;
        // The value is passed as a resource id to setBackgroundResource, not as a color value, and
        // null throws here.
        layout.setBackgroundResource(symtomsColor!!);

        // A new text view is made for each token, so each bitmap is drawn from its own view.
        tvTitleButton = AppCompatTextView(context)

        //add the text view to the linear layout
        layout.addView(tvTitleButton)

        //text add in symptoms layout
        tvTitleButton.typeface = typeface
        tvTitleButton.text = text
        // Every token gets the check icon on its left, with compoundDrawablePadding between the
        // icon and the name.
        tvTitleButton.setCompoundDrawablesWithIntrinsicBounds(
            de.elmetix.healthcoach.R.drawable.baseline_check_circle_24,
            0, 0, 0
        );
        tvTitleButton.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.shc_8pt)
        tvTitleButton.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._12ssp).toFloat()
        )
        tvTitleButton.setTextColor(resources.getColor(R.color.black, null))
        // Order is left, top, right, bottom: a top gap and a wider right gap, with none on the
        // left or bottom.
        tvTitleButton.setPadding(
            0, resources.getDimensionPixelSize(R.dimen.shc_10pt), resources.getDimensionPixelSize(
                R.dimen.shc_25pt
            ), 0
        )
        tvTitleButton.requestLayout()
        tvTitleButton.setGravity(Gravity.CENTER);

        return layout
    }


    //Used to render the view into a bitmap
    private fun convertViewToDrawable(view: View): Bitmap {
        val spec = MeasureSpec.makeMeasureSpec(
            MeasureSpec.UNSPECIFIED,
            MeasureSpec.UNSPECIFIED
        )
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight);
        val b = Bitmap.createBitmap(
            view.measuredWidth, view.measuredHeight,
            Bitmap.Config.ARGB_8888
        );
        val c = Canvas(b);
        c.translate(view.scrollX.toFloat(), view.scrollY.toFloat());
        view.draw(c);
        return b
    }

}
