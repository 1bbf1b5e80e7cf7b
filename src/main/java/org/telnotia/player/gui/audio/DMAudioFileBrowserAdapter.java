/*
 * Feeds a RecyclerView with FolderEntity rows, choosing the folder layout or the native-ad layout
 * from each entity's type. A folder row shows the folder's name, song count and size. Row 0 also
 * shows overall totals, which must be set through setAudioTotalNum and setAudioTotalSize before it
 * binds. Tapping a folder collects the locations of its media and hands them to
 * MainActivity.openFolderList. The more button and a long press forward the row position to the
 * IFileBrowserListener.
 */
package org.telnotia.player.gui.audio;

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
import org.telnotia.player.gui.holder.AdFolderViewHolder;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.gui.video.FolderEntity;
import org.telnotia.player.media.MediaWrapper;

public class DMAudioFileBrowserAdapter extends RecyclerView.Adapter<BaseViewHolder<FolderEntity>> {

    /**
     * setList copies entries into this list, so later changes to the caller's list do not show
     * here.
     */
    private List<FolderEntity> mList = new ArrayList<FolderEntity>();
    private IFileBrowserListener mListener;
    private DMAudioFileBrowserFragment mFragment;
    /**
     * Shown only in row 0; the setters do not notify, so new totals appear at the next bind.
     */
    private int mAudioTotalNum = 0;
    private long mAudioTotalSize = 0L;
    
    public void setAudioTotalNum(int audioTotalNum) {
		this.mAudioTotalNum = audioTotalNum;
	}
    
    public void setAudioTotalSize(long audioTotalSize) {
		this.mAudioTotalSize = audioTotalSize;
	}

	public DMAudioFileBrowserAdapter(DMAudioFileBrowserFragment fragment){
    	mFragment = fragment;
    }

    /**
     * Initialize ViewHolder
     */
    @Override
    public BaseViewHolder<FolderEntity> onCreateViewHolder(ViewGroup viewGroup, int type) {
    	BaseViewHolder<FolderEntity> baseViewHolder = null;
        // TYPE_FOLDER inflates the folder row layout and TYPE_NATIVE_AD inflates the ad layout.
        if(type == FolderEntity.TYPE_FOLDER){
        	View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_browser_item, viewGroup, false);
        	baseViewHolder = new VideoFileViewHolder(itemView);
        }else if(type == FolderEntity.TYPE_NATIVE_AD){
        	View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_in_list_item_pf, viewGroup, false);
        	baseViewHolder = new AdFolderViewHolder(itemView);
        }
        return baseViewHolder;
    }

    /**
     * bind ViewHolder
     */
    @Override
    public void onBindViewHolder(BaseViewHolder<FolderEntity> viewHolder, int position) {
    	if(getItemCount() == 0){
    		return;
    	}
    	// Positions outside the list are ignored, and null entities leave the row unbound.
    	if(position < 0 || position >= mList.size()){
			return;
		}
    	FolderEntity folderEntity = mList.get(position);
    	if(folderEntity != null){
    		viewHolder.bindHolder(folderEntity,position);
    	}
    }

    /**
     * Return the size of your data
     */
    @Override
    public int getItemCount() {
        return mList != null? mList.size() : 0;
    }

    /**
     * multiType need, view type
     *
     * @param position data position
     */
    @Override
    public int getItemViewType(int position) {
        // The view type is the entity's own getType().
        return position >= 0 ? mList.get(position).getType() : super.getItemViewType(position);
    }

    /**
     * Binds folder name, count and size. Its listeners read mList at the holder's position and
     * call out to the listener or the activity.
     */
    class VideoFileViewHolder extends BaseViewHolder<FolderEntity>{
    	ImageView folderCover;
    	ImageView folderMore;
    	TextView folderName;
    	TextView folderVideoNumSize;
    	RelativeLayout folderItemLayout;
    	LinearLayout folderInfoLayout;
    	TextView folderTotalNum;
    	TextView folderTotalSize;
    	public VideoFileViewHolder(View itemView) {
    		super(itemView, false);
    		folderCover = (ImageView) itemView.findViewById(R.id.folder_cover);
    		folderMore = (ImageView) itemView.findViewById(R.id.folder_more);
    		folderName = (TextView) itemView.findViewById(R.id.folder_name);
    		folderVideoNumSize = (TextView) itemView.findViewById(R.id.folder_video_num_size);
    		folderItemLayout = (RelativeLayout) itemView.findViewById(R.id.folder_item_layout);
    		
    		folderTotalNum = (TextView) itemView.findViewById(R.id.folder_item_num);
    		folderTotalSize = (TextView) itemView.findViewById(R.id.folder_item_size);
    		folderInfoLayout = (LinearLayout) itemView.findViewById(R.id.folder_info);
            
            folderMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = getLayoutPosition();
					// Requires setFileBrowserListener first; the position is passed as returned,
					// which can be -1.
					mListener.onPopupMenu(v, position);
				}
			});
            
            folderItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition() returns -1 during a pending change; such a tap is ignored.
					int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION)
						return;
					FolderEntity folderEntity = mList.get(position);
                    // The cast requires the fragment to be attached to a MainActivity.
                    MainActivity activity = (MainActivity) mFragment.getActivity();
                    String name = folderEntity.getFolderName();
                    List<MediaWrapper> wrappers =  folderEntity.getMediaList();
                    List<String> pathList = new ArrayList<String>();
                    // Paths are collected in the order of the folder's media list.
                    for (MediaWrapper mediaWrapper : wrappers) {
						pathList.add(mediaWrapper.getLocation());
					}
                    activity.openFolderList("audio_file_browser",name, pathList);
                    // pathList is emptied as soon as openFolderList returns, so the callee must
                    // not keep this list for later use.
                    pathList.clear();
				}
			});
            
            folderItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int position = getLayoutPosition();
					mListener.onPopupMenu(v, position);
					return true;
				}
			});
		}
    	
    	
		@Override
		public void bindHolder(FolderEntity model, int position) {
			if(model == null || position < 0)
				return;
			// Row 0 carries the summary header. Example: totals of 12 and 3 MB show "12 Audios"
			// and the formatted size.
			if(position == 0){
				folderInfoLayout.setVisibility(View.VISIBLE);
				String size = FileSizeFormatter.formatFileSize(mAudioTotalSize);
				folderTotalSize.setText(size);
				folderTotalNum.setText(mAudioTotalNum + " Audios");
			}else{
				folderInfoLayout.setVisibility(View.GONE);
			}
			folderName.setText(model.getFolderName());
			//<num> Songs <size>
			StringBuffer sb = new StringBuffer();
			// Example: 3 songs of 4 MB give "3 Songs " plus the formatted size, while an empty
			// folder gives "0 Song 0 B".
			if(model.getTotalMediaNum() > 0)
				sb.append(model.getTotalMediaNum()).append(" Songs ");
			else
				sb.append("0 Song ");
			if(model.getTotalMediaSize() > 0L){
				sb.append(FileSizeFormatter.formatFileSize(model.getTotalMediaSize()));
			}else{
				sb.append("0 B");
			}
			folderVideoNumSize.setText(sb.toString());
		}
    }


    public void setList(List<FolderEntity> list,boolean notify) {
        // list must not be null; the old contents are discarded before the new ones are copied in.
        mList.clear();
        mList.addAll(list);
        if(notify) notifyDataSetChanged();
    }

    public void setFileBrowserListener(IFileBrowserListener listener){
        mListener = listener;
    }

    public void clear(){
        // Does not notify, so the view keeps showing the old rows until the next notify.
        mList.clear();
    }

    public FolderEntity getItemAt(int position){
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return mList.get(position);
    }


    public interface IFileBrowserListener{
        void onPopupMenu(View view, int position);
    }
}
