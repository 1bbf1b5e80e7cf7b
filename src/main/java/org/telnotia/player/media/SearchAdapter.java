/*
 * Shows search results as one scrolling list of audio and video items, with a header row before
 * each run of items of the same type. setList copies the caller's items into mList and inserts
 * separator items, and getItemViewType passes each entry's type to onCreateViewHolder, which picks
 * a video card (0), an audio row (1) or a separator header (-1 or -2). Each click handler reads
 * the entry from mList by its adapter position and ignores separators. Playback starts directly,
 * while the "more" icon and long presses go to SearchAdapterListener. setListener is expected to
 * have been called before any such click, since mListener is used unchecked, and audio rows only
 * start playback once setService has supplied a service.
 */
package org.telnotia.player.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.gui.audio.AudioPlayer;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.video.VideoPlayerActivity;
import org.telnotia.player.widget.MusicVisualizer;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder>{
    private Context mContext;
    private ArrayList<MediaWrapper> mList;
    private PlaybackService mService;
    private SearchAdapterListener mListener;
    /**
     * The separator types are negative so they never collide with the media types 0 and 1 that
     * onCreateViewHolder also switches on.
     */
    private static final int SEPARATOR_AUDIO = -1;
    private static final int SEPARATOR_VIDEO = -2;


    public SearchAdapter(Context context) {
        this.mContext = context;
        mList = new ArrayList<MediaWrapper>();
    }

    /**
     * Only empties the backing list and does not notify the RecyclerView, so displayed rows change
     * only at a later notify, such as the one in setList.
     */
    public void clear() {
        mList.clear();
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Separator entries carry their separator type here, so header rows get their own holder
        // through the same lookup as media rows.
        return mList.get(position).getType();
    }

    @Override
    public void onBindViewHolder(SearchViewHolder viewHolder, int position) {
        viewHolder.bindHolder(mList.get(position));
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        SearchViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new SearchViewHolderVideo(LayoutInflater.from(mContext).inflate(R.layout.video_list_card,
                        viewGroup, false));
                break;
            case 1:
                viewHolder = new SearchViewHolderAudio(LayoutInflater.from(mContext).inflate(R.layout.dm_audio_all_item,
                        viewGroup, false));
                break;
            case SEPARATOR_AUDIO:
                viewHolder = new SearchViewHolderSeparator(LayoutInflater.from(mContext).inflate(R.layout.search_separator,
                        viewGroup, false), SEPARATOR_AUDIO);
                break;
            case SEPARATOR_VIDEO:
                viewHolder = new SearchViewHolderSeparator(LayoutInflater.from(mContext).inflate(R.layout.search_separator,
                        viewGroup, false), SEPARATOR_VIDEO);
                break;
        }
        return viewHolder;
    }

    /**
     * Rebuilds mList from scratch, adding a separator before the first item and wherever the type
     * changes. For example, [audio, audio, video] becomes [SEPARATOR_AUDIO, audio, audio,
     * SEPARATOR_VIDEO, video].
     */
    public void setList(ArrayList<MediaWrapper> list) {
        this.mList.clear();
        // The starting value is never compared, because the first item is handled by the i == 0
        // branch. Grouping follows adjacent runs only, so [audio, video, audio] yields three
        // separators.
        int previousType = 0;
        for (int i = 0; i < list.size(); i++) {
            MediaWrapper item = list.get(i);
            int currentType = item.getType();
            if (i == 0) {
                // A separator is a placeholder MediaWrapper whose type is overwritten to the
                // matching negative constant.
                MediaWrapper separator_item = new MediaWrapper(null, 0);
                if (currentType == 1) {
                    separator_item.setType(SEPARATOR_AUDIO);
                } else if (currentType == 0){
                    separator_item.setType(SEPARATOR_VIDEO);
                }
                this.mList.add(separator_item);
            }
            if (i > 0) {
                if (currentType != previousType) {
                    MediaWrapper separator_item = new MediaWrapper(null, 0);
                    if (currentType == 1) {
                        separator_item.setType(SEPARATOR_AUDIO);
                    } else if (currentType == 0){
                        separator_item.setType(SEPARATOR_VIDEO);
                    }
                    this.mList.add(separator_item);
                }
            }
            this.mList.add(item);
            previousType = currentType;
        }
        // One full refresh after the rebuild, since positions of every row may have shifted with
        // the inserted separators.
        notifyDataSetChanged();
    }

    public void setListener(SearchAdapterListener mListener) {
        this.mListener = mListener;
    }

    public void setService(PlaybackService mService) {
        this.mService = mService;
    }

    /**
     * Common base so onBindViewHolder can bind any row the same way, and each subclass finds its
     * own views and handles its own clicks.
     */
    abstract class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SearchViewHolder(View itemView) {
            super(itemView);
        }
        public abstract void bindHolder(MediaWrapper item);
    }

    class SearchViewHolderAudio extends SearchViewHolder {
        private TextView audioTitle;
        private TextView audioArtist;
        private RoundedImageView audioCover;
        private ImageView audioMore;
        private RelativeLayout audioItemLayout;
        private MusicVisualizer playingFlag;

        public SearchViewHolderAudio(View itemView) {
            super(itemView);
            audioTitle = (TextView) itemView.findViewById(R.id.audio_title);
            audioArtist = (TextView) itemView.findViewById(R.id.audio_artist);
            audioCover = (RoundedImageView) itemView.findViewById(R.id.audio_cover);
            audioMore = (ImageView) itemView.findViewById(R.id.audio_more);
            audioItemLayout = (RelativeLayout) itemView.findViewById(R.id.audio_item_layout);
            playingFlag = (MusicVisualizer) itemView.findViewById(R.id.audio_playing_flag);
            // Both the row and the more icon share this holder's onClick, which tells them apart
            // by view id.
            audioMore.setOnClickListener(this);
            audioItemLayout.setOnClickListener(this);
            audioItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A press while the list is changing has no position and is ignored.
                    int position = getAdapterPosition();
                    if (position < 0 || position >= mList.size()) return true;
                    MediaWrapper item = mList.get(position);
                    if (item.getType() != SEPARATOR_AUDIO && item.getType() != SEPARATOR_VIDEO) {
                        // A long press opens the same popup menu as the more icon.
                        mListener.popupMenuAudio(v, item);
                    }
                    return true;
                }
            });
            // The playing indicator is hidden when the row is created and nothing in this adapter
            // shows it again.
            playingFlag.setVisibility(View.GONE);
        }

        /**
         * Plays only the tapped track, as a one-item list starting at index 0, then opens the
         * audio player screen. When no service has been set, the tap does nothing.
         */
        private void onItemClick(MediaWrapper item) {
            if (mService != null) {
                List<MediaWrapper> list = new ArrayList<MediaWrapper>();
                list.add(item);
                MediaUtils.openList(mContext, list, 0);
                AudioPlayer.start(mContext);
            }
        }

        @Override
        public void bindHolder(MediaWrapper item) {
            //Title
            String title = item.getTitle();
            // An empty title or artist clears the text, so a reused row never keeps the previous
            // item's.
            if (!TextUtils.isEmpty(title)) {
                audioTitle.setText(title);
            } else {
                audioTitle.setText("");
            }

            //Artist
            String artistDetail = item.getArtist();
            if (!TextUtils.isEmpty(artistDetail)) {
                audioArtist.setText(artistDetail);
            } else {
                audioArtist.setText("");
            }

            //Cover
            audioCover.setImageResource(R.drawable.dm_ic_audio_cover_default);
            // The default cover is set first so a reused row never shows the previous item's art.
            // A loaded cover replaces it only on API 14 and above and only when one exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Bitmap cover = CoverLoader.getCover(item);
                if (cover != null) {
                    audioCover.setImageBitmap(cover);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // As for video rows, a click while the list is changing is ignored.
            int position = getAdapterPosition();
            if (position < 0 || position >= mList.size()) return;
            MediaWrapper item = mList.get(position);
            if (item.getType() != SEPARATOR_AUDIO && item.getType() != SEPARATOR_VIDEO) {
                switch (v.getId()) {
                    case R.id.audio_item_layout:
                        onItemClick(item);
                        break;
                    case R.id.audio_more:
                        mListener.popupMenuAudio(v, item);
                        break;
                }
            }
        }
    }

    class SearchViewHolderVideo extends SearchViewHolder {
        public ImageView ml_item_thumbnail;
        public TextView ml_item_title;
        public TextView videoSize;
        public TextView lastModifyTime;
        public TextView videoTotalTime;
        public ImageView item_more;
        public RelativeLayout itemLayout;
        public ImageView new_video_flag;
        RelativeLayout videoFolderInfoLayout;

        public SearchViewHolderVideo(View itemView) {
            super(itemView);
            ml_item_title = (TextView) itemView.findViewById(R.id.ml_item_title);
            videoSize = (TextView) itemView.findViewById(R.id.ml_item_size);
            lastModifyTime = (TextView) itemView.findViewById(R.id.ml_item_lastmodify_time);
            videoTotalTime = (TextView) itemView.findViewById(R.id.tv_video_total_time);
            ml_item_thumbnail = (ImageView) itemView.findViewById(R.id.ml_item_thumbnail);
            item_more = (ImageView) itemView.findViewById(R.id.item_more);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.layout_item);
            new_video_flag = (ImageView) itemView.findViewById(R.id.new_video_flag);
            videoFolderInfoLayout = (RelativeLayout) itemView.findViewById(R.id.folder_info);
            // The shared video card layout has a folder info area that search results do not use.
            videoFolderInfoLayout.setVisibility(View.GONE);

            item_more.setOnClickListener(this);
            itemLayout.setOnClickListener(this);
            // Like the audio rows, a long press on a separator is ignored and returns true so the
            // event is consumed.
            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position < 0 || position >= mList.size()) return true;
                    MediaWrapper item = mList.get(position);
                    if (item.getType() != SEPARATOR_AUDIO && item.getType() != SEPARATOR_VIDEO) {
                        mListener.popupMenuVideo(v, item);
                    }
                    return true;
                }
            });
        }

        /**
         * If the file at the item's location no longer exists, shows a toast and removes the item
         * from mList with a full refresh instead of playing it. Otherwise it clears flag 8 when
         * set and opens the video player with the item's URI.
         */
        private void onItemClick(MediaWrapper item) {
            if (item != null) {
                if (!(new File(item.getLocation())).exists()) {
                    Toast.makeText(DMApplication.getAppContext(), item.getLocation() + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
                    // remove(Object) drops the first entry equal to the item. Any separator around
                    // it stays in place.
                    mList.remove(item);
                    notifyDataSetChanged();
                } else {
                    if (item.hasFlag(8)) {
                        item.removeFlags(8);
                    }
                    VideoPlayerActivity.start(mContext, item.getUri(), false);
                }
            }
        }

        @Override
        public void bindHolder(MediaWrapper item) {
            ml_item_title.setText(item.getFileName());
            videoSize.setText(FileSizeFormatter.formatFileSize(item.getSize()));
            // The date is shown with the pattern yyyy/MM/dd, for example 2019/03/07.
            lastModifyTime.setText(FileSizeFormatter.formatDate("yyyy/MM/dd", item.getLastModified()));
            // The duration text is built from item.getLength() by
            // FileSizeFormatter.formatDuration.
            videoTotalTime.setText(FileSizeFormatter.formatDuration(item.getLength()));
            ml_item_thumbnail.setImageResource(R.drawable.dm_default_video_cover);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Bitmap screenshot = CoverLoader.getCover(item);
                if (screenshot != null) {
                    ml_item_thumbnail.setImageBitmap(screenshot);
                }
            }

            // 0: not played yet, 1: already played
            int playedFlag = item.getPlayedFlag();
            // Played-flag values other than 0 and 1 leave the marker as the previous binding of
            // this reused row left it.
            if (playedFlag == 0) {
                new_video_flag.setVisibility(View.VISIBLE);
            } else if (playedFlag == 1) {
                new_video_flag.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Clicks are ignored while the list is changing (no position) and on separator rows,
            // the same guard used by the audio holder.
            if (position >= 0 && position < mList.size()) {
                MediaWrapper item = mList.get(position);
                if (item.getType() != SEPARATOR_AUDIO && item.getType() != SEPARATOR_VIDEO) {
                    switch (v.getId()) {
                        case R.id.layout_item:
                            onItemClick(item);
                            break;
                        case R.id.item_more:
                            mListener.popupMenuVideo(v, item);
                            break;
                    }
                }
            }
        }
    }

    /**
     * One holder class serves both header types, and mType records which one it was created for.
     */
    class SearchViewHolderSeparator extends SearchViewHolder {
        public TextView separatorName;
        public int mType;

        public SearchViewHolderSeparator(View itemView) {
            super(itemView);
        }

        /**
         * onCreateViewHolder always uses this constructor, which is the only one that looks up
         * separatorName. It passes the view type so bindHolder can choose the label without
         * reading the placeholder item.
         */
        public SearchViewHolderSeparator(View itemView, int type) {
            this(itemView);
            this.mType = type;
            separatorName = (TextView) itemView.findViewById(R.id.separator_name);
        }

        @Override
        public void bindHolder(MediaWrapper item) {
            // Any type other than SEPARATOR_AUDIO is labelled "Video".
            if (mType == SEPARATOR_AUDIO) {
                separatorName.setText("Audio");
            } else {
                separatorName.setText("Video");
            }
        }

        /**
         * Separators react to nothing, and no view of theirs has this listener registered.
         */
        @Override
        public void onClick(View v) {

        }
    }


    /**
     * Implemented by the screen that hosts the results. Each callback gets the tapped view as an
     * anchor for a popup menu, plus the media item it belongs to.
     */
    public interface SearchAdapterListener {
        void popupMenuVideo(View view, MediaWrapper item);
        void popupMenuAudio(View view, MediaWrapper item);
    }
}
