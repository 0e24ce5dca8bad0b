package com.cydezo.common.utility.helperClass.callbacks;

/**
 * This is the ViewHolder Interface used to implement the touch
 * feedback for swiping dismissal in the recycler view.
 */

public interface ItemTouchHelperViewHolder {

    /**
     * Called when a drag or swipe starts on this holder.
     */
    void onItemSelected();

    /**
     * Called when the interaction ends, after the view's alpha has been reset to full.
     */
    void onItemClear();
}
