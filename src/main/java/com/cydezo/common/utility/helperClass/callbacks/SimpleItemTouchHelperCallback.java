/*
 * Connects RecyclerView's ItemTouchHelper gestures to an ItemTouchHelperAdapter for data changes
 * and to the row's ItemTouchHelperViewHolder for visual feedback. Moves and swipes are passed on
 * as adapter positions. While a row is swiped it fades in proportion to its horizontal offset, and
 * when the gesture ends its opacity is restored and the holder is told to clear its selected look.
 */
package com.cydezo.common.utility.helperClass.callbacks;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that handles drag and drop as well as swipe dismissal
 * and forwards the events to an ItemTouchHelperAdapter.
 */

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {


    private final ItemTouchHelperAdapter mAdapter;
    public static final float ALPHA_FULL = 1.0f;

    public SimpleItemTouchHelperCallback(final ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Returning false means a drag starts only when ItemTouchHelper.startDrag is called
     * explicitly, for example from a drag handle.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * Likewise, swipes start only through ItemTouchHelper.startSwipe, but the swipe flags below
     * still decide which directions are allowed.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Rows drag vertically and swipe horizontally, with START and END following the layout
        // direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was accepted, so the adapter must reorder
        // its data and notify, or the rows and data drift apart.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Fade out the view as it is swiped out of the parent's bounds
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            final View view = viewHolder.itemView;
            // For example, with a width of 400 and dX of -100, alpha is 1 - 100/400 = 0.75. The
            // absolute value makes left and right swipes fade alike.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            view.setAlpha(alpha);
        }
    }

    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        // We only want the active item, so call onItemSelected()
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // The unchecked cast requires every ViewHolder used with this callback to implement
            // ItemTouchHelperViewHolder, or a ClassCastException is thrown.
            final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A swiped row keeps its faded alpha, so full opacity is restored before the view can be
        // reused.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
        itemViewHolder.onItemClear();
    }
}
