package org.telnotia.player.gui.cover;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import org.telnotia.player.interfaces.SwipeDragHelperAdapter;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private final SwipeDragHelperAdapter adapter;

    public SwipeDragCallback(SwipeDragHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //drag up and down
        int dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        //swipe towards start or end
        int swipeFlag = ItemTouchHelper.START | ItemTouchHelper.END;

        return makeMovementFlags(dragFlag, swipeFlag);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Positions come from the holders' current adapter positions, and returning true tells
        // ItemTouchHelper that the move was taken.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping either way dismisses the item, so the direction is not passed on.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
