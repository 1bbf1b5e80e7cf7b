/*
 * Binds a list of MediaWrapper rows, audio items of type 1 and ad items of type 6, through
 * BaseViewHolder subclasses chosen by each row's own type. mCurrentIndex marks the playing row;
 * setCurrentLocation finds it by location and setCurrentIndex stores it and optionally redraws.
 * Tapping an audio row builds a queue of every non-ad row and opens it at the tapped item, starts
 * AudioPlayer, and sends the playing location to every registered IDMRefrshable. If the tapped
 * file no longer exists, its row is removed from the list and from MediaDatabase instead.
 * setDataList also computes the item count and total size shown in row 0 on the folder-browsing
 * fragment.
 */
package org.telnotia.player.gui.audio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.holder.AdViewHolder;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.widget.MusicVisualizer;

class DMAudioPlayListSecondAdapter extends RecyclerView.Adapter<BaseViewHolder<MediaWrapper>> {
    private static String TAG = "DMAudioPlayListSecondAdapter";
    private final List<MediaWrapper> mList = new ArrayList<>();
    /**
     * -1 means no row is marked as playing; otherwise it is a position in mList, with ad rows
     * counted.
     */
    private int mCurrentIndex = -1;
    private final Fragment mFragment;
    private boolean isScrolling;
    private IAudioItemClickListener mItemClickListener;
    private PlaybackService mService;
    /**
     * Static, so registered listeners are shared by every instance and outlive any one adapter;
     * a screen removes itself with removeCurrentPlayIndexListener when it is destroyed.
     */
    private static List<IDMRefrshable> mDmRefreshListener = new ArrayList<>();
    private int mAudioTotalNum;
    private long mAudioTotalSize;

    public DMAudioPlayListSecondAdapter(Fragment fragment) {
        this.mFragment = fragment;
    }

    /**
     * Each listener receives the playing row's location; if mCurrentIndex is -1 or past the end of
     * mList, no listener is called.
     */
    private void doRefreshListener() {
        if (mDmRefreshListener != null) {
            for (int i = 0; i < mDmRefreshListener.size(); i++) {
                if (mList != null && mCurrentIndex >= 0 && mCurrentIndex < mList.size()) {
                    mDmRefreshListener.get(i).setCurrentPlayIndex(mList.get(mCurrentIndex).getLocation());
                }
            }
        }
    }

    public static void addCurrentPlayIndexListener(IDMRefrshable iDMRefresh) {
        // contains() keeps a listener from being registered twice, so each refresh calls it at
        // most once.
        if (!mDmRefreshListener.contains(iDMRefresh)) {
            mDmRefreshListener.add(iDMRefresh);
        }
    }

    public static void removeCurrentPlayIndexListener(IDMRefrshable iDMRefresh) {
        mDmRefreshListener.remove(iDMRefresh);
    }

    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    public int getItemViewType(int position) {
        // The type comes from the wrapper, so onCreateViewHolder must build a holder for every
        // type the list can hold.
        return position >= 0 ? mList.get(position).getType() : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<MediaWrapper> baseViewHolder, int position) {
        if (getItemCount() == 0 || position < 0) {
            return;
        }
        MediaWrapper mediaWrapper = this.mList.get(position);
        if (mediaWrapper == null) {
            return;
        }
        baseViewHolder.bindHolder(mediaWrapper, position);
    }

    // view type 1 is an audio item, 6 an ad item
    public BaseViewHolder<MediaWrapper> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder playListSecondViewHolder = null;
        if (viewType == 1) {
            playListSecondViewHolder = new PlayListSecondViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playlist_second_item, viewGroup, false));
        } else if (viewType == 6) {
            playListSecondViewHolder = new AdViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_in_list_item_audio, viewGroup, false));
        }
        return playListSecondViewHolder;
    }

    /**
     * An index of -1 is ignored. mCurrentIndex follows the playing row: it moves up one when an
     * earlier row goes, and is cleared when the playing row itself goes.
     */
    public void remove(int position) {
        if (position != -1) {
            // Example: with row 4 playing, removing row 2 moves the index to 3, removing row 4
            // sets it to -1, and removing row 6 leaves it at 4.
            if (position < mCurrentIndex) mCurrentIndex--;
            else if (position == mCurrentIndex) mCurrentIndex = -1;
            this.mList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * With notify false the index is stored but no row redraws until the next notify.
     */
    public void setCurrentIndex(int currentIndex, boolean notify) {
        this.mCurrentIndex = currentIndex;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * The match ignores case, skips ad rows, and takes the first hit; if no row matches,
     * mCurrentIndex keeps its previous value.
     */
    public void setCurrentLocation(String location, boolean notify) {
        if (!TextUtils.isEmpty(location)) {
            if (mList != null) {
                for (int i = 0; i < mList.size(); i++) {
                    MediaWrapper mediaWrapper = mList.get(i);
                    if (mediaWrapper != null && mediaWrapper.getType() != 6 && mediaWrapper.getLocation().equalsIgnoreCase(location)) {
                        this.mCurrentIndex = i;
                        break;
                    }
                }
            }
        } else {
            this.mCurrentIndex = -1;
        }
        // Sending the result through setCurrentIndex means redrawing is decided in one place,
        // whichever way the index was found.
        setCurrentIndex(this.mCurrentIndex, notify);
    }

    /**
     * When list is empty the totals keep their old values, since they are only reset inside the
     * size check. The count leaves out ad rows (type 6), e.g. 3 audios and 1 ad give "3 Audios".
     */
    public void setDataList(List<MediaWrapper> list, boolean notify) {
        this.mList.clear();
        if (list.size() > 0) {
            mAudioTotalSize = 0;
            mAudioTotalNum = 0;
            this.mList.addAll(list);
            for (int i = 0; i < list.size(); i++) {
                // The size total includes ad rows' getSize values, while the count on the next
                // line skips them.
                mAudioTotalSize += list.get(i).getSize();
                if (list.get(i).getType() != 6) mAudioTotalNum++;
            }

        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(IAudioItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    public void setService(PlaybackService playbackService) {
        this.mService = playbackService;
    }

    /**
     * Implemented by the host screen to show a row's menu; it is reached from the more icon and
     * from a long press on an audio row.
     */
    public interface IAudioItemClickListener {
        void popupMenu(View view, int position, MediaWrapper mediaWrapper);
    }

    /**
     * Each handler looks up its row with getAdapterPosition when the event arrives, so after a
     * remove it acts on the row's current item, not the one it was bound with.
     */
    class PlayListSecondViewHolder extends BaseViewHolder<MediaWrapper> implements View.OnClickListener {
        TextView audioArtist;
        TextView audioTitle;
        MusicVisualizer audioPlayingFlag;
        ImageView audioItemMore;
        LinearLayout audioItemLayout;
        public RoundedImageView audioCover;
        LinearLayout folderInfoLayout;
        TextView folderTotalNum;
        TextView folderTotalSize;

        public PlayListSecondViewHolder(View view) {
            super(view, false);
            audioArtist = (TextView) view.findViewById(R.id.audio_artist);
            audioTitle = (TextView) view.findViewById(R.id.audio_title);
            audioPlayingFlag = (MusicVisualizer) view.findViewById(R.id.audio_playing_flag);
            audioItemMore = (ImageView) view.findViewById(R.id.audio_more);
            audioItemLayout = (LinearLayout) view.findViewById(R.id.audio_item_layout);
            audioCover = (RoundedImageView) view.findViewById(R.id.audio_cover);
            folderTotalNum = (TextView) view.findViewById(R.id.folder_item_num);
            folderTotalSize = (TextView) view.findViewById(R.id.folder_item_size);
            folderInfoLayout = (LinearLayout) view.findViewById(R.id.folder_info);
            audioItemLayout.setOnClickListener(this);
            audioItemMore.setOnClickListener(this);
            audioItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press even when nothing runs, so no click
                    // follows it.
                    int index = getAdapterPosition();
                    if (index >= 0 && mList != null) {
                        MediaWrapper mediaWrapper = mList.get(index);
                        if (mediaWrapper != null && mediaWrapper.getType() == 1) {
                            onMoreClick(view, index, mediaWrapper);
                        }
                    }
                    return true;
                }
            });
        }

        private void onItemClick(View view, int index, MediaWrapper mediaWrapper) {
            if (index < 0 || mediaWrapper == null) {
                return;
            }
            File f = new File(mediaWrapper.getLocation());
            if (!f.exists()) {
                Toast.makeText(DMApplication.getAppContext(), mediaWrapper.getLocation() + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
                remove(index);
                MediaDatabase.getInstance().removeMedia(mediaWrapper.getUri());
                // Playback stops only when the missing file is the one the service is playing now.
                if (mService != null && mService.isPlaying() && mediaWrapper.getLocation().equals(mService.getCurrentMediaLocation())) {
                    mService.stop();
                }
            } else if (mService != null) {
                // Example: for rows [A, ad, B, C], tapping C at position 3 builds the queue [A, B,
                // C] and sets index to 2, so playback starts at C even though the ad shifted
                // positions.
                ArrayList<MediaWrapper> arrayList = new ArrayList<>();
                // Passing false marks the tapped row as playing without redrawing any rows here.
                setCurrentLocation(mediaWrapper.getLocation(), false);
                for (int i = 0; i < mList.size(); i++) {
                    MediaWrapper tempWrapper = mList.get(i);
                    if (tempWrapper != null && tempWrapper.getType() != 6) {
                        if (tempWrapper.getLocation().equalsIgnoreCase(mediaWrapper.getLocation())) {
                            index = arrayList.size();
                        }
                        arrayList.add(tempWrapper);
                    }
                }
                MediaUtils.openList(mFragment.getContext(), arrayList, index);
                AudioPlayer.start(mFragment.getContext());
                // Runs after setCurrentLocation, so listeners receive the location just chosen.
                doRefreshListener();
            }
        }

        private void onMoreClick(View view, int position, MediaWrapper mediaWrapper) {
            if (position >= 0) {
                // mItemClickListener must be set through setItemClickListener before the menu can
                // open.
                mItemClickListener.popupMenu(view, position, mediaWrapper);
            }
        }

        public void bindHolder(MediaWrapper mediaWrapper, int position) {
            if (mediaWrapper != null && mediaWrapper.getType() == 1) {
                // Folder totals show only in row 0 on the file-browser fragment and are hidden on
                // the playlist fragment; under any other fragment the view keeps whatever state
                // the recycled row had.
                if (mFragment instanceof DMAudioFileBrowserSecondFragment) {
                    if (position == 0) {
                        folderInfoLayout.setVisibility(View.VISIBLE);
                        folderTotalNum.setText(mAudioTotalNum + " Audios");
                        folderTotalSize.setText(FileSizeFormatter.formatFileSize(mAudioTotalSize));
                    } else {
                        folderInfoLayout.setVisibility(View.GONE);
                    }

                } else if (mFragment instanceof DMAudioPlayListSecondFragment) {
                    folderInfoLayout.setVisibility(View.GONE);
                }
                String fileName = TextUtils.isEmpty(mediaWrapper.getFileName()) ? "<unknown>" : mediaWrapper.getFileName();
                String artist = TextUtils.isEmpty(mediaWrapper.getArtist()) ? "<unknown>" : mediaWrapper.getArtist();
                audioTitle.setText(fileName);
                audioArtist.setText(artist);
                // The default cover is set first, so a recycled row does not keep another item's
                // cover when CoverLoader returns null.
                audioCover.setImageResource(R.drawable.dm_ic_audio_cover_default);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Bitmap bitmap = CoverLoader.getCover(mediaWrapper);
                    if (bitmap != null) {
                        audioCover.setImageBitmap(bitmap);
                    }
                }
                // Both branches set the text colors because recycled rows keep the styling of
                // their last bind; the visualizer only needs recoloring when it is shown.
                if (mCurrentIndex >= 0 && mCurrentIndex == position) {
                    audioPlayingFlag.setVisibility(View.VISIBLE);
                    audioTitle.setTextColor(Color.parseColor("#fd4459"));
                    audioArtist.setTextColor(Color.parseColor("#fd4459"));
                    audioPlayingFlag.setColor(Color.parseColor("#fd4459"));
                } else {
                    audioPlayingFlag.setVisibility(View.GONE);
                    audioTitle.setTextColor(Color.parseColor("#de000000"));
                    audioArtist.setTextColor(Color.parseColor("#8a000000"));
                }
            }
        }

        public void onClick(View view) {
            // The position is read at tap time; a negative value means the row is no longer in the
            // adapter.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition >= 0 && mList != null) {
                MediaWrapper mediaWrapper = mList.get(adapterPosition);
                if (mediaWrapper != null && mediaWrapper.getType() == 1) {
                    switch (view.getId()) {
                        case R.id.audio_item_layout:
                            onItemClick(view, adapterPosition, mediaWrapper);
                            break;
                        case R.id.audio_more:
                            onMoreClick(view, adapterPosition, mediaWrapper);
                            break;
                    }
                }
            }
        }
    }
}
