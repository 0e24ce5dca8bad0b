package com.cydezo.common.utility.helperClass.callbacks;

/**
 * Adapter side of the touch helper; positions passed in are adapter positions taken from the view
 * holders at the time of the gesture.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Callback to notify when an item has been dismissed
     * @param position - The position of the dismissed data
     */
    void onItemDismiss(int position);

    /**
     * Callback to notify when an item has been moved
     * @param fromPosition - The previous position of the item
     * @param toPosition - The new position of the item
     */

    void onItemMove(int fromPosition, int toPosition);
}
