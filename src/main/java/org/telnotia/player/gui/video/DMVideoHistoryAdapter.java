/*
 * Fills a RecyclerView with a video play history kept in an ArrayList of MediaWrapper, and shows a
 * date header above the first row of each run of equal formatted played dates. The fragment hands
 * in a list through setList, which copies it and calls reCreateList to recompute the header
 * positions before notifying. remove and update edit the list in place. Rows of type 0 get
 * HisViewHolder and rows of type 6 get AdViewHolder. HisViewHolder turns a tap into playback of
 * the list, or into a fragment switch for a group, and turns a long press or the more icon into a
 * popup through the listener, which setVideoHistoryListener must have supplied first.
 */
package org.telnotia.player.gui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.cover.ViewUtils;
import org.telnotia.player.gui.holder.AdViewHolder;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaGroup;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileSizeFormatter;

public class DMVideoHistoryAdapter extends RecyclerView.Adapter<BaseViewHolder<MediaWrapper>> {
    public static final String TAG = "DMVideoHistoryAdapter";
    /**
     * Supplies the context for inflating rows and the activity used to open a group list; long
     * press and more clicks do nothing while it is null.
     */
    private DMVideoHistoryFragment mFragment;
    /**
     * Only stored and read back through setListMode and isListMode in this class.
     */
    private boolean mListMode = false;
    private IVideoHistoryListener mListener;
    private ArrayList<MediaWrapper> mVideos;
    /**
     * Adapter positions that show the date header, filled by reCreateList; bindHolder checks it
     * with contains, a linear scan on every bind.
     */
    private ArrayList<Integer> playedDateIndex;
    private boolean isScrolling;

    /**
     * Receives the anchor view, adapter position and item when a row asks for its popup menu,
     * either by long press or by the more icon.
     */
    public interface IVideoHistoryListener {
        void onPopupMenu(View v, int position, MediaWrapper item);
    }


    /**
     * A non-static inner class, so it reads mVideos, playedDateIndex, mFragment and mListener of
     * the adapter that created it.
     */
    public class HisViewHolder extends BaseViewHolder<MediaWrapper> implements View.OnClickListener,
            View.OnLongClickListener, View.OnFocusChangeListener {

        public TextView playedDate;
        public TextView videoSize;
        public TextView videoTitle;
        public TextView videoTotalTime;
        public RelativeLayout itemLayout;
        public ImageView menuMore;
        public ImageView videoPicture;

        public HisViewHolder(View v) {
            super(v,false);
            playedDate = (TextView)v.findViewById(R.id.tv_played_time);
            videoSize = (TextView)v.findViewById(R.id.tv_video_size);
            videoTitle = (TextView)v.findViewById(R.id.tv_video_title);
            videoTotalTime = (TextView)v.findViewById(R.id.tv_video_total_time);
            itemLayout = (RelativeLayout)v.findViewById(R.id.history_item_layout);
            menuMore = (ImageView)v.findViewById(R.id.history_img_more);
            videoPicture = (ImageView)v.findViewById(R.id.ml_item_thumbnail);

            // The whole row handles click, long press and focus, while the more icon only clicks;
            // both clicks arrive in onClick, which dispatches on view id.
            itemLayout.setOnClickListener(this);
            itemLayout.setOnLongClickListener(this);
            itemLayout.setOnFocusChangeListener(this);
            menuMore.setOnClickListener(this);
        }

        @Override
        public void bindHolder(MediaWrapper item, int position) {
            if(item != null) {
                videoTitle.setText(item.getFileName());
                videoTotalTime.setText(item.getVideoTotalTime());
                videoSize.setText(FileSizeFormatter.formatFileSize(item.getSize()));

                // Holders are recycled, so the default cover is set first; without it a row with
                // no cover would keep the bitmap of the row it last showed. CoverLoader is only
                // asked from API 14 up.
                videoPicture.setImageResource(R.drawable.dm_default_video_cover);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    Bitmap coverBitmap = CoverLoader.getCover(item);
                    if (coverBitmap != null){
                        videoPicture.setImageBitmap(coverBitmap);
                    }
                }
                // Date headers are keyed by adapter position, so playedDateIndex must be rebuilt
                // by reCreateList whenever mVideos changes; setList and remove() rebuild it,
                // update() does not.
                if(playedDateIndex.contains(position)) {
                    playedDate.setVisibility(View.VISIBLE);
                    playedDate.setText(DateFormatter.format(item.getPlayedDate()));
                } else {
                    playedDate.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.history_img_more:
                    onMoreClick(v);
                    break;
                case R.id.history_item_layout:
                    onItemClick(v);
                    break;
            }
        }

        /**
         * Gives the row a grey background while it holds focus, as with key navigation, and clears
         * it when focus leaves.
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus){
                itemView.setBackgroundColor(ViewUtils.grey200Color);
            }else{
                itemView.setBackgroundColor(ViewUtils.transparentColor);
            }
        }

        /**
         * getAdapterPosition is negative while the holder is detached or its removal is pending,
         * so such taps are dropped. Nothing happens unless AppUtils.isKeepActivitiesEnabled
         * returns true for the context.
         */
        public void onItemClick(final View v) {
            int position = this.getAdapterPosition();
            if (position >= 0) {
                Context context = v.getContext();
                if (AppUtils.isKeepActivitiesEnabled(context)) {

                    final MediaWrapper item = getItem(position);
                    if (item == null || item.getType() == 6) {
                        return;
                    }

                    if (item instanceof MediaGroup) {
                        String mediaGroupName = item.getTitle();
                        // A leading article and its space are dropped, e.g. "The Matrix" becomes
                        // "Matrix". The check is case-insensitive; "Theory" and "The" stay as they are.
                        if (mediaGroupName.toLowerCase().startsWith("the ")) {
                            mediaGroupName = mediaGroupName.substring(4);
                        }
                        ((MainActivity) (mFragment.getActivity())).showFragment("videoGroupList",
                                mediaGroupName);
                    } else {
                        // The file is gone: drop it from the list and the history database
                        if (!new File(item.getLocation()).exists()) {
                            Toast.makeText(DMApplication.getAppContext(), item.getLocation()
                                    + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
                            // remove rebuilds the headers and notifies the view; the database
                            // delete runs through runBackground, and if the service is playing
                            // this same location it is stopped.
                            remove(position);
                            DMApplication.runBackground(new Runnable() {
                                @Override
                                public void run() {
                                    MediaDatabase.getInstance().deleteHistoryUri(item.getUri().toString());
                                }
                            });
                            PlaybackService service = PlaybackService.getInstance();
                            if (service != null) {
                                if (service.isPlaying() && item.getLocation().equals(service.getCurrentMediaLocation())) {
                                    service.stop();
                                }
                            }
                            return;
                        }

                        // Builds a play queue of every non-null, non-type-6 entry in list order
                        // and finds the tapped entry's index inside that queue, comparing
                        // locations case-insensitively. Example: list [A, ad, B, C] with C tapped
                        // at position 3 gives queue [A, B, C] and idx 2. The tapped item always
                        // matches itself, and if several entries share its location the last one
                        // sets idx.
                        ArrayList<MediaWrapper> allVideoList = new ArrayList<>();
                        int idx = position;
                        for (int i = 0; i < mVideos.size(); i++) {
                            MediaWrapper mw = mVideos.get(i);
                            if (null != mw && mw.getType() != 6) {
                                if (mw.getLocation().equalsIgnoreCase(item.getLocation())) {
                                    idx = allVideoList.size();
                                }
                                // Flag 8 is cleared on each queued entry before the queue goes to
                                // MediaUtils.openList.
                                if (mw.hasFlag(8)) {
                                    mw.removeFlags(8);
                                }

                                allVideoList.add(mw);
                            }
                        }
                        MediaUtils.openList(DMApplication.getAppContext(), allVideoList, idx);
                    }
                }
            }
        }

        /**
         * Returns true only when the popup was requested, which consumes the long press; a null
         * item, a type 6 item or a missing fragment leaves the event unconsumed.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mFragment != null) {
                int position = this.getAdapterPosition();
                if (position >= 0) {
                    final MediaWrapper item = getItem(position);
                    if (item == null || item.getType() == 6) {
                        return false;
                    }
                    mListener.onPopupMenu(v, position, item);
                    return true;
                }
            }
            return false;
        }

        /**
         * Same checks as onLongClick, but anchored on the more icon and with no result to return.
         */
        public void onMoreClick(View v) {
            if (mFragment != null) {
                int position = this.getAdapterPosition();
                if (position >= 0) {
                    MediaWrapper item = getItem(position);
                    if (item == null || item.getType() == 6) return;
                    mListener.onPopupMenu(v, position, item);
                }
            }
        }
    }


    public DMVideoHistoryAdapter(DMVideoHistoryFragment fragment) {
        this.mFragment = fragment;
        this.mVideos = new ArrayList<>();
        this.playedDateIndex = new ArrayList<>();
    }

    // Collects the positions where the played date changes, so a date header is shown there
    private void reCreateList() {
        playedDateIndex.clear();
        if(mVideos.size() != 0) {
            playedDateIndex.add(0);
            for (int j = 1; j < mVideos.size(); j++) {
                MediaWrapper item = mVideos.get(j);
                if (item.getType() != 6) {
                    MediaWrapper previous = mVideos.get(j - 1);
                    if (previous.getType() != 6) {
                        String playedDate = DateFormatter.format(item.getPlayedDate());
                        String previousPlayedDate = DateFormatter.format(previous.getPlayedDate());
                        if (!previousPlayedDate.equals(playedDate)) {
                            playedDateIndex.add(j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the contents without rebuilding headers or notifying; setList pairs it with both.
     */
    public void addAll(Collection<MediaWrapper> mws) {
        mVideos.clear();
        mVideos.addAll(mws);
    }

    public void clear() {
        this.mVideos.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches with indexOf, so it depends on MediaWrapper.equals.
     */
    public boolean contains(MediaWrapper media) {
        return mVideos.indexOf(media) != -1;
    }

    /**
     * Returns the live backing list, so changes made through it bypass header rebuilding and
     * notifications.
     */
    public ArrayList<MediaWrapper> getAll() {
        return mVideos;
    }

    /**
     * Out-of-range positions give null, which bindHolder skips.
     */
    public MediaWrapper getItem(int position) {
        return (position >= 0 && position < mVideos.size()) ? mVideos.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.mVideos == null ? 0 : this.mVideos.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type serves as the view type, so onCreateViewHolder has to handle every
        // type present in the list; it returns null for types other than 0 and 6.
        return position >= 0 ? this.mVideos.get(position).getType() : super.getItemViewType(position);
    }

    public boolean isEmpty() {
        return this.mVideos.size() == 0;
    }

    public boolean isListMode() {
        return this.mListMode;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<MediaWrapper> holder, int position) {
        holder.bindHolder(getItem(position), position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder = null;
        if (viewType == 0) {
            baseViewHolder = new HisViewHolder(LayoutInflater.from(this.mFragment.getContext()).inflate(
                    R.layout.dm_video_history_list_item, parent, false));
        } else if (viewType == 6) {
            baseViewHolder = new AdViewHolder(LayoutInflater.from(this.mFragment.getContext()).inflate(
                    R.layout.ad_in_list_item_video, parent, false));
        }
        return baseViewHolder;
    }

    /**
     * -1 is ignored, while any other out-of-range index throws from ArrayList.remove. The full
     * notifyDataSetChanged after notifyItemRemoved rebinds every row, because a removal can move
     * where the dates change and so which rows show a header.
     */
    public void remove(int position) {
        if (position != -1) {
            this.mVideos.remove(position);
            reCreateList();
            notifyItemRemoved(position);
            notifyDataSetChanged();
        }
    }

    /**
     * With notify false the list and headers are replaced but the view is not told, leaving the
     * refresh to the caller.
     */
    public void setList(ArrayList<MediaWrapper> itemList,boolean notify) {
        addAll(itemList);
        reCreateList();
        if(notify){
            notifyDataSetChanged();
        }
    }

    public void setListMode(boolean isListMode) {
        this.mListMode = isListMode;
    }

    public void setScrolling(boolean scrolling){
        this.isScrolling = scrolling;
    }

    /**
     * A null listener is ignored and the previous one stays in place.
     */
    public void setVideoHistoryListener(IVideoHistoryListener listener){
        if (listener != null) {
            this.mListener = listener;
        }
    }

    /**
     * Items are matched with indexOf, so it relies on MediaWrapper.equals. An existing MediaGroup
     * entry is kept and only refreshed. A new item is appended and notified as an insert of that
     * single last row.
     */
    public void update(MediaWrapper item) {
        int i = this.mVideos.indexOf(item);
        if (i != -1) {
            if (!(this.mVideos.get(i) instanceof MediaGroup)) {
                this.mVideos.set(i, item);
            }
            notifyItemChanged(i);
            return;
        }
        this.mVideos.add(item);
        notifyItemInserted(this.mVideos.size() - 1);
    }

}
