/*
 * Keeps its own copy of the videos in mVideos, filled by addAll and update, and binds each row
 * through BaseViewHolder.bindHolder; the view type follows the media type, 6 for ads and 0 for
 * every other type. The first row also shows the count and total size of the non-ad rows. The
 * fragment given to the constructor supplies the context for starting the player, and mScrolling,
 * set from outside, decides whether covers are fetched from CoverLoader while binding. Click
 * handling lives in VideoViewHolder and reads rows by adapter position at click time.
 */
package org.telnotia.player.gui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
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
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.holder.AdViewHolder;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.FileSizeFormatter;

/**
 * The rows of a list of videos (the all-videos page and a folder's videos): type 0 rows are video
 * cards, type 6 rows ads. Tapping a card plays the video from where it stopped, or drops it with a
 * message when its file is gone, and then tells the listener; the "more" icon and a long press ask
 * the listener for the row's menu.
 */
public class VideoListAdapter extends RecyclerView.Adapter<BaseViewHolder<MediaWrapper>> {

    public interface IVideoListListener {
        void onItemClick(View v, int position, MediaWrapper item);

        void popupMenu(View v, int position, MediaWrapper item);
    }

    private final Fragment mFragment;
    private final ArrayList<MediaWrapper> mVideos = new ArrayList<>();
    private IVideoListListener mListener;
    /** While the list scrolls, rows keep the default cover instead of loading thumbnails. */
    private boolean mScrolling = false;

    public VideoListAdapter(Fragment fragment) {
        mFragment = fragment;
    }

    public void setScrolling(boolean scrolling) {
        mScrolling = scrolling;
    }

    public void setVideoListener(IVideoListListener listener) {
        mListener = listener;
    }

    /** Replaces the rows with a copy of list; notifies the view only when notify is true. */
    public void addAll(List<MediaWrapper> list, boolean notify) {
        mVideos.clear();
        if (list != null) {
            mVideos.addAll(list);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** Refreshes the row of this video (matched by location), or appends it. */
    public void update(MediaWrapper item) {
        int index = mVideos.indexOf(item);
        if (index != -1) {
            mVideos.set(index, item);
            notifyItemChanged(index);
        } else {
            mVideos.add(item);
            notifyItemInserted(mVideos.size() - 1);
        }
    }

    /** The adapter's own list. */
    public ArrayList<MediaWrapper> getAll() {
        // Callers that change the returned list must notify the adapter themselves.
        return mVideos;
    }

    public MediaWrapper getItem(int position) {
        // Out-of-range positions, such as NO_POSITION (-1) during a click on a leaving row, give
        // null, which bindHolder and both click handlers treat as nothing to do.
        return position >= 0 && position < mVideos.size() ? mVideos.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every media type other than 6 becomes 0, so only two view types reach
        // onCreateViewHolder.
        return mVideos.get(position).getType() == 6 ? 6 : 0;
    }

    @Override
    public BaseViewHolder<MediaWrapper> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 6) {
            return new AdViewHolder(inflater.inflate(R.layout.ad_in_list_item_video, parent, false));
        }
        return new VideoViewHolder(inflater.inflate(R.layout.video_list_card, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<MediaWrapper> holder, int position) {
        // getItem may return null here, and VideoViewHolder.bindHolder then leaves the row as it
        // was.
        holder.bindHolder(getItem(position), position);
    }

    /** Sum of the sizes of the video rows. */
    private long totalSize() {
        long size = 0;
        for (MediaWrapper mw : mVideos) {
            // Ad rows carry no file, so they are left out of both the size and the count.
            if (mw.getType() != 6) {
                size += mw.getSize();
            }
        }
        return size;
    }

    private int videoCount() {
        int count = 0;
        for (MediaWrapper mw : mVideos) {
            if (mw.getType() != 6) {
                count++;
            }
        }
        return count;
    }

    class VideoViewHolder extends BaseViewHolder<MediaWrapper> implements View.OnClickListener, View.OnLongClickListener {
        TextView title;
        TextView size;
        TextView lastModified;
        TextView totalTime;
        ImageView thumbnail;
        ImageView more;
        ImageView newFlag;
        RelativeLayout itemLayout;
        RelativeLayout folderInfo;
        TextView folderNum;
        TextView folderSize;

        VideoViewHolder(View v) {
            super(v, false);
            title = (TextView) v.findViewById(R.id.ml_item_title);
            size = (TextView) v.findViewById(R.id.ml_item_size);
            lastModified = (TextView) v.findViewById(R.id.ml_item_lastmodify_time);
            totalTime = (TextView) v.findViewById(R.id.tv_video_total_time);
            thumbnail = (ImageView) v.findViewById(R.id.ml_item_thumbnail);
            more = (ImageView) v.findViewById(R.id.item_more);
            newFlag = (ImageView) v.findViewById(R.id.new_video_flag);
            itemLayout = (RelativeLayout) v.findViewById(R.id.layout_item);
            folderInfo = (RelativeLayout) v.findViewById(R.id.folder_info);
            folderNum = (TextView) v.findViewById(R.id.folder_item_num);
            folderSize = (TextView) v.findViewById(R.id.folder_item_size);
            itemLayout.setOnClickListener(this);
            itemLayout.setOnLongClickListener(this);
            more.setOnClickListener(this);
        }

        @Override
        public void bindHolder(MediaWrapper item, int position) {
            if (item == null) {
                return;
            }
            // The first row carries the list's totals, as the folder page does.
            if (position == 0) {
                folderInfo.setVisibility(View.VISIBLE);
                // Recomputed on each bind of row 0 by walking all rows, e.g. three videos and one
                // ad show "3 Videos" and the three files' summed size.
                folderNum.setText(videoCount() + " Videos");
                folderSize.setText(FileSizeFormatter.formatFileSize(totalSize()));
            } else {
                folderInfo.setVisibility(View.GONE);
            }
            title.setText(item.getFileName());
            size.setText(FileSizeFormatter.formatFileSize(item.getSize()));
            lastModified.setText(FileSizeFormatter.formatDate("yyyy/MM/dd", item.getLastModified()));
            totalTime.setText(FileSizeFormatter.formatDuration(item.getLength()));
            // The default cover is set first so a reused holder never keeps the previous row's
            // picture while scrolling or when the loader returns null.
            thumbnail.setImageResource(R.drawable.dm_default_video_cover);
            if (!mScrolling) {
                Bitmap cover = CoverLoader.getCover(item);
                if (cover != null) {
                    thumbnail.setImageBitmap(cover);
                }
            }
            // 0: not played yet, 1: played
            newFlag.setVisibility(item.getPlayedFlag() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // May be -1 for a row being removed; getItem then gives null and the click is dropped.
            int position = getAdapterPosition();
            final MediaWrapper item = getItem(position);
            // Ad rows and a missing listener ignore clicks, so the listener is always set below.
            if (item == null || item.getType() == 6 || mListener == null) {
                return;
            }
            if (v.getId() == R.id.item_more) {
                mListener.popupMenu(v, position, item);
                return;
            }
            // Checked on each tap because the file can be deleted outside the app after the list
            // was loaded.
            if (!new File(item.getLocation()).exists()) {
                // The file is gone: drop the row and its media entry.
                Toast.makeText(DMApplication.getAppContext(), item.getLocation()
                        + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
                // The row is dropped here at once, while the database entry is removed through
                // DMApplication.runBackground; item is final so the runnable can use it.
                mVideos.remove(position);
                notifyDataSetChanged();
                DMApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        MediaDatabase.getInstance().removeMedia(item.getUri());
                    }
                });
                return;
            }
            if (item.hasFlag(8)) {
                item.removeFlags(8);
            }
            // A detached fragment has no activity, so the clicked view's context starts the player
            // instead.
            Context context = mFragment.getActivity() != null ? mFragment.getActivity() : v.getContext();
            VideoPlayerActivity.start(context, item.getUri(), false);
            // The listener is told after the player has been started.
            mListener.onItemClick(v, position, item);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            MediaWrapper item = getItem(position);
            if (item == null || item.getType() == 6 || mListener == null) {
                return false;
            }
            // Returning true consumes the long press, so no click follows it.
            mListener.popupMenu(v, position, item);
            return true;
        }
    }
}
