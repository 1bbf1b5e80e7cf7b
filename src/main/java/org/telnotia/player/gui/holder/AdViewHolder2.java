/*
 * Row holder for PlaylistEntity items. BaseViewHolder's generic bindHolder is routed to
 * bindPlaylist, which has no statements, so binding leaves the row view exactly as inflated.
 */
package org.telnotia.player.gui.holder;

import android.view.View;

import org.telnotia.player.gui.audio.PlaylistEntity;

public class AdViewHolder2 extends BaseViewHolder<PlaylistEntity> {
    public AdViewHolder2(View itemView) {
        super(itemView, true);
    }

    /**
     * Receives each bound playlist and its position. It holds no statements, so nothing on the row
     * changes.
     */
    public void bindPlaylist(PlaylistEntity playlist, final int position) {

    }

    @Override
    public void bindHolder(PlaylistEntity item, int position) {
        bindPlaylist(item, position);
    }
}
