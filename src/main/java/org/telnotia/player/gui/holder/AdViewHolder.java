/*
 * Row holder for MediaWrapper items. The generic bindHolder call from BaseViewHolder is forwarded
 * to bindMedia, which has no statements, so binding leaves the inflated row as it is.
 */
package org.telnotia.player.gui.holder;

import android.view.View;

import org.telnotia.player.media.MediaWrapper;

public class AdViewHolder extends BaseViewHolder<MediaWrapper> {
    public AdViewHolder(View itemView) {
        super(itemView, true);
    }

    /**
     * Called once per bind with the row's item and adapter position. It holds no statements, so
     * the row view is not changed.
     */
    public void bindMedia(MediaWrapper mediaWrapper, final int position) {

    }

    @Override
    public void bindHolder(MediaWrapper item, int position) {
        bindMedia(item, position);
    }
}
