/*
 * Lists video folders in a RecyclerView whose rows are either folder rows or ad rows, chosen by
 * each FolderEntity's type. setList copies the data into the adapter's own list, and the total
 * video count and size are shown in a header inside the first row. Tapping a folder collects the
 * locations of its media and asks MainActivity to open them as a video list. A long press or the
 * "more" icon sends the row position to IFileBrowserListener.
 */
package org.telnotia.player.gui.video;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.R;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.gui.holder.FolderHolder;
import org.telnotia.player.media.MediaWrapper;

public class DMVideoFileBrowserAdapter extends RecyclerView.Adapter<BaseViewHolder<FolderEntity>> {

    /**
     * The adapter's own list. setList clears and refills it, so callers keep their own list
     * objects.
     */
    private List<FolderEntity> mList = new ArrayList<>();
    private DMVideoFileBrowserFragment mFragment;
    private IFileBrowserListener mListener;
    /**
     * Totals shown only in row 0's header. The setters do not notify, so new values appear on the
     * next bind.
     */
    private int mVideoTotalNum = 0;
    private long mVideoTotalSize = 0;

    public DMVideoFileBrowserAdapter(DMVideoFileBrowserFragment fragment) {
        mFragment = fragment;
    }

    public void clear() {
        mList.clear();
    }

    public FolderEntity getItemAt(int position) {
        return mList.get(position);
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from each entity, so folder rows and ad rows can be mixed freely in
        // one list.
        if (position >= 0) {
            return mList.get(position).getType();
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<FolderEntity> holder, int position) {
        if (getItemCount() > 0 && position >= 0 && position < mList.size()) {
            FolderEntity folder = mList.get(position);
            if (folder != null) {
                holder.bindHolder(folder, position);
            }
        }
    }

    @Override
    public BaseViewHolder<FolderEntity> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 2 (folder) and type 1 (ad) get a holder.
        BaseViewHolder viewHolder = null;
        View view;
        // 2: folder item, 1: ad item
        if (viewType == FolderEntity.TYPE_FOLDER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_item, parent, false);
            viewHolder = new VideoFileViewHolder(view);
        } else if (viewType == FolderEntity.TYPE_NATIVE_AD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_in_list_item_pf, parent, false);
            viewHolder = new FolderHolder(view);
        }
        return viewHolder;
    }

    public void setFileBrowserListener(IFileBrowserListener listener) {
        mListener = listener;
    }

    /**
     * Empty data just empties the list. When refreshAnim is false, no notify call is made, so the
     * RecyclerView is not told about the change from here.
     */
    public void setList(List<FolderEntity> data, boolean refreshAnim) {
        mList.clear();
        if (data.size() > 0) {
            mList.addAll(data);
        }
        if (refreshAnim) {
            notifyDataSetChanged();
        }
    }

    public void setVideoTotalNum(int videoTotalNum) {
        mVideoTotalNum = videoTotalNum;
    }

    public void setVideoTotalSize(long videoTotalSize) {
        mVideoTotalSize = videoTotalSize;
    }

    class VideoFileViewHolder extends BaseViewHolder<FolderEntity> {
        ImageView folderCover;
        ImageView folderMore;
        TextView folderName;
        TextView folderVideoNumSize;
        RelativeLayout folderItemLayout;
        TextView folderTotalNum;
        TextView folderTotalSize;
        LinearLayout videoFolderInfoLayout;

        public VideoFileViewHolder(View itemView) {
            super(itemView, false);

            folderCover = (ImageView) itemView.findViewById(R.id.folder_cover);
            folderMore = (ImageView) itemView.findViewById(R.id.folder_more);
            folderName = (TextView) itemView.findViewById(R.id.folder_name);
            folderVideoNumSize = (TextView) itemView.findViewById(R.id.folder_video_num_size);
            folderItemLayout = (RelativeLayout) itemView.findViewById(R.id.folder_item_layout);
            folderTotalNum = (TextView) itemView.findViewById(R.id.folder_item_num);
            folderTotalSize = (TextView) itemView.findViewById(R.id.folder_item_size);
            videoFolderInfoLayout = (LinearLayout) itemView.findViewById(R.id.folder_info);
            folderMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the layout position, which can differ from the adapter position while
                    // updates are pending. mListener must be set through setFileBrowserListener
                    // before this click.
                    int position = getLayoutPosition();
                    if (position >= 0) {
                        mListener.onPopupMenu(v, position);
                    }
                }
            });
            folderItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position indexes mList directly. It is -1 while the row is being
                    // removed, and then the tap is ignored.
                    int position = getAdapterPosition();
                    if (position >= 0) {
                        FolderEntity folderEntity = mList.get(position);
                        List<String> locations = new ArrayList<>();
                        for (MediaWrapper media : folderEntity.getMediaList()) {
                            locations.add(media.getLocation());
                        }
                        ( (MainActivity) mFragment.getActivity()).openVideoList("video_file_browser",
                                folderEntity.getFolderName(), locations);
                        locations.clear();
                    }
                }
            });
            folderItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getLayoutPosition();
                    if (position >= 0) {
                        mListener.onPopupMenu(v, position);
                    }
                    // Returning true consumes the long press, so no click event follows it.
                    return true;
                }
            });
        }

        @Override
        public void bindHolder(FolderEntity folder, int position) {
            if (folder != null && position >= 0) {

                // Example: with mVideoTotalNum 12, row 0 shows "12 Videos" plus the formatted
                // total size; every other row hides that header.
                if (position == 0) {
                    videoFolderInfoLayout.setVisibility(View.VISIBLE);
                    folderTotalSize.setText(FileSizeFormatter.formatFileSize(mVideoTotalSize));
                    folderTotalNum.setText(mVideoTotalNum + " Videos");
                } else {
                    videoFolderInfoLayout.setVisibility(View.GONE);
                }

                folderName.setText(folder.getFolderName());

                StringBuffer buffer = new StringBuffer();

                // Example: 3 videos with size 0 gives "3 Videos 0 B", and 0 videos gives "0 Video
                // " followed by the size.
                if (folder.getTotalMediaNum() > 0) {
                    buffer.append(folder.getTotalMediaNum()).append(" Videos ");
                } else {
                    buffer.append("0 Video ");
                }

                if (folder.getTotalMediaSize() > 0) {
                    buffer.append(FileSizeFormatter.formatFileSize(folder.getTotalMediaSize()));
                } else {
                    buffer.append("0 B");
                }

                folderVideoNumSize.setText(buffer.toString());
            }
        }
    }

    /**
     * Implemented by the owner of the adapter. It receives the view to anchor the popup to and the
     * row's layout position.
     */
    public interface IFileBrowserListener {

        void onPopupMenu(View anchor, int position);
    }
}
