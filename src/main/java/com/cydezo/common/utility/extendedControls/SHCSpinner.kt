/*
 * Extends Spinner to record the last position passed to setSelection. When
 * requireOnItemSelectedForEver is true, choosing the same position again calls the selection
 * listener again. That flag starts false, and only init sets it, also to false. The view is
 * created only from XML, through the AttributeSet constructor.
 */
package com.cydezo.common.utility.extendedControls

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

class SHCSpinner : Spinner {
    private var context: Context? = null
    private var prevSelectionSelected = 0
    private var requireOnItemSelectedForEver = false

    companion object {
        const val TAG = "SHCSpinner"
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context, attributeSet, -1)
    }

    fun init(cntxt: Context?, attrs: AttributeSet?, defStyle: Int) {
        context = cntxt
        prevSelectionSelected = 0
        requireOnItemSelectedForEver = false
    }

    /**
     * The first call with a new position only records it. A second call with the same position
     * reaches the branch below.
     */
    override fun setSelection(position: Int) {
        super.setSelection(position)
        if (prevSelectionSelected != position) {
            prevSelectionSelected = position
        } else if (requireOnItemSelectedForEver && onItemSelectedListener != null) {
            // Re-selecting the same position notifies the listener again
            onItemSelectedListener!!.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    /**
     * Reports the click as handled whatever the superclass returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
