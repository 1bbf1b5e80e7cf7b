package org.telnotia.player.gui.holder;

import android.view.View;

import org.telnotia.player.gui.video.FolderEntity;

/**
 * Holder for the ad row in the folder list, typed on FolderEntity. bindHolder forwards to
 * bindFolder with the same arguments.
 */
public class AdFolderViewHolder extends BaseViewHolder<FolderEntity> {
    public AdFolderViewHolder(View itemView) {
        super(itemView, true);
    }

    public void bindFolder(FolderEntity folder, final int position) {

    }

    @Override
    public void bindHolder(FolderEntity item, int position) {
        bindFolder(item, position);
    }
}
