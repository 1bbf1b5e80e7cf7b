/*
 * Row holder for VideoDownLoadInfo items. BaseViewHolder's typed bindHolder call is passed
 * straight to bindDownload, which has no statements, so each bind leaves the inflated row view
 * unchanged.
 */
package org.telnotia.player.gui.holder;

import android.view.View;

import org.telnotia.player.gui.video.online.videoinfo.VideoDownLoadInfo;

public class AdViewHolder3 extends BaseViewHolder<VideoDownLoadInfo> {
    public AdViewHolder3(View itemView) {
        super(itemView, true);
    }

    /**
     * Receives each bound download entry and its position. It holds no statements, so the row
     * keeps its layout defaults.
     */
    public void bindDownload(VideoDownLoadInfo downLoadInfo, final int position) {

    }

    @Override
    public void bindHolder(VideoDownLoadInfo item, int position) {
        bindDownload(item, position);
    }
}
