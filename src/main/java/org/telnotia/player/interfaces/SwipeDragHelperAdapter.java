package org.telnotia.player.interfaces;

/**
 * An adapter whose rows can be dragged to another place and swiped away (SwipeDragCallback).
 */
public interface SwipeDragHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
