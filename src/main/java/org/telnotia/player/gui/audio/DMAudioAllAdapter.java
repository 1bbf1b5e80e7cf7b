/*
 * Backs a RecyclerView list of MediaWrapper items. Type 1 items are shown as audio rows and type 6
 * items as ad rows. The list is sorted in place by one shared comparator, and its mode is
 * persisted under "sort_by_audio". mCurrentIndex marks the playing row, which bindHolder
 * highlights, and setCurrentLocation, sortListBy and remove keep it aligned with the list. Tapping
 * a row plays the whole list from that entry and notifies the static refresh listeners 500 ms
 * later; a row whose file no longer exists is removed from the list and the database instead.
 */
package org.telnotia.player.gui.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import java.util.Collections;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.PreferenceStore;
import org.telnotia.player.gui.cover.CoverLoader;
import org.telnotia.player.gui.holder.AdViewHolder;
import org.telnotia.player.gui.holder.BaseViewHolder;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.media.MediaWrapperComparator;
import org.telnotia.player.widget.MusicVisualizer;

public class DMAudioAllAdapter extends RecyclerView.Adapter<BaseViewHolder<MediaWrapper>> {
	private static String TAG = "DMAudioAllAdapter";
	/**
	 * These are requests for sortListBy, not comparator modes; sortListBy maps each to a
	 * MediaWrapperComparator type.
	 */
	public static final int SORT_BY_TITLE = 100;
	public static final int SORT_BY_LENGTH = 101;
	public static final int SORT_BY_DATE = 102;

	private ArrayList<MediaWrapper> mAudioList = new ArrayList<MediaWrapper>();
	private Context mContext;
	private IAudioAllPlayer mAudioPlayer;
	private PlaybackService mService;
	/**
	 * The comparator mode currently applied; setList reads it from preferences and sortListBy
	 * writes it back.
	 */
	private int mSortBy = -11; //default value
    /**
     * Shared comparator. Its mCompareType is overwritten before every sort, so the value passed
     * here only matters if a sort runs before that.
     */
    private MediaWrapperComparator mComparator = new MediaWrapperComparator(mSortBy);
	/**
	 * Position in mAudioList of the playing row, or -1 when there is none; bindHolder highlights
	 * only this row.
	 */
	private int mCurrentIndex = -1;
	private String mCurrentLocation = null;
	/**标记当前RecyclerView是否正在滚动*/
	private boolean isScrolling;

	MediaWrapper adMedia = new MediaWrapper(6);
	
	/**刷新播放列表接口*/
	private static List<IDMRefrshable> mPlaylistUpdateListener = new ArrayList<IDMRefrshable>();

	/**
	 * 添加监听器
	 * @param playlistUpdateListener
	 */
	public static void setPlaylistUpdate(IDMRefrshable playlistUpdateListener){
		// The list is static, so all adapter instances share it; the contains check stops a
		// listener from being added twice and so called twice per refresh.
		if(!mPlaylistUpdateListener.contains(playlistUpdateListener)){
            mPlaylistUpdateListener.add(playlistUpdateListener);
        }
	}

	/**
	 * 移除监听器
	 */
	public static void removePlaylistUpdate(IDMRefrshable playlistUpdateListener){
		// Removing a listener that was never added leaves the list unchanged.
		mPlaylistUpdateListener.remove(playlistUpdateListener);
	}
	
	/**
	 *更新播放列表
	 */
	private void updatePlaylistFragment(){
		if(mPlaylistUpdateListener != null){
			// Each registered listener gets DMRefresh with the code 10011.
			for(int i=0;i<mPlaylistUpdateListener.size(); i++) {
				mPlaylistUpdateListener.get(i).DMRefresh(10011);
			}
		}
	}
	
	public DMAudioAllAdapter(Context context){
		this.mContext = context;
	}
	
	public List<MediaWrapper> getDataList(){
		return mAudioList;
	}
	
	@Override
	public int getItemCount() {
		return mAudioList != null ? mAudioList.size() : 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The view type is the item's own getType(); onCreateViewHolder maps type 1 and type 6 to
		// layouts.
		return position >= 0 ? mAudioList.get(position).getType() : super.getItemViewType(position);
	}

	public PlaybackService getService() {
		return mService;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder<MediaWrapper> holder,
			int position) {
		if(position < 0 || mAudioList.size() == 0){
			return;
		}
		holder.bindHolder(mAudioList.get(position),position);
	}

	@Override
	public BaseViewHolder<MediaWrapper> onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
		BaseViewHolder<MediaWrapper> baseViewHolder = null;
		// Type 1 inflates the audio row layout and type 6 inflates the ad layout.
		if(itemViewType == 1){//audio type
			View view = LayoutInflater.from(mContext).inflate(R.layout.dm_audio_all_item, viewGroup, false);
			baseViewHolder = new AudioViewHolder(view);
		}else if(itemViewType == 6){
			View view = LayoutInflater.from(mContext).inflate(R.layout.ad_in_list_item_audio, viewGroup, false);
			baseViewHolder = new AdViewHolder(view);
		}
			
		return baseViewHolder;
	}
	
    /**
     * Binds title, artist, cover and playing highlight; its listeners look up mAudioList at the
     * layout position and act only on type 1 items.
     */
    class AudioViewHolder extends BaseViewHolder<MediaWrapper>{
    	private TextView audioTitle;
    	private TextView audioArtist;
    	public RoundedImageView audioCover;
    	private ImageView audioMore;
    	private RelativeLayout audioItemLayout; 
    	MusicVisualizer audioPlayingFlag;
    	public AudioViewHolder(View view) {
    		super(view, false);
    		audioTitle = (TextView) view.findViewById(R.id.audio_title);
            audioArtist = (TextView) view.findViewById(R.id.audio_artist);
            audioCover = (RoundedImageView) view.findViewById(R.id.audio_cover);
            audioMore = (ImageView)view.findViewById(R.id.audio_more);
            audioItemLayout = (RelativeLayout) view.findViewById(R.id.audio_item_layout);
            audioPlayingFlag = (MusicVisualizer) view.findViewById(R.id.audio_playing_flag);
            
            audioMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getLayoutPosition() is -1 when the holder has no position, so the tap is
					// dropped.
					int position = getLayoutPosition();
					if(position >= 0){
						MediaWrapper mediaWrapper = mAudioList.get(position);
						if(mediaWrapper != null && mediaWrapper.getType() == 1){
							onMoreClick(v, position, mediaWrapper);
						}
					}
				}
			});
            
            audioItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = getLayoutPosition();
					if(position >= 0){
						MediaWrapper mediaWrapper = mAudioList.get(position);
						if(mediaWrapper != null && mediaWrapper.getType() == 1){
							onItemClick(v, position, mediaWrapper);
						}
					}
				}
			});
            
            // A long press opens the same popup as the more button; returning true consumes the
            // event so no click follows.
            audioItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int position = getLayoutPosition();
					if(position >= 0){
						MediaWrapper mediaWrapper = mAudioList.get(position);
						if(mediaWrapper != null && mediaWrapper.getType() == 1){
							onMoreClick(v, position, mediaWrapper);
						}
					}
					return true;
				}
			});
		}
    	
		private void onItemClick(final View v, int position, MediaWrapper mediaWrapper){
			if(position >= 0 && mediaWrapper != null){
				String audioLocation = mediaWrapper.getLocation();
				File f = new File(audioLocation);
				// Missing file: drop the row and its database entry, and stop playback if it is
				// the playing file. The callback still gets the original position.
				if(!f.exists()){
					Toast.makeText(DMApplication.getAppContext(), mediaWrapper.getLocation() + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
					remove(position);
					MediaDatabase.getInstance().removeMedia(mediaWrapper.getUri());
					if(mService != null && mService.isPlaying()){
						String currentLocation = mService.getCurrentMediaLocation();//current playing audio path
						//file has been deleted and is the playing one, so stop it
						if(mediaWrapper.getLocation().equals(currentLocation))
							mService.stop();
					}
					if(mAudioPlayer != null) mAudioPlayer.onItemClick(v,position);
				}else{
					int localPosition = position;
					if(mService != null){
							// Finds the first entry whose location matches ignoring case, so with
							// duplicate paths playback starts at the earliest one.
							for (int i = 0; i < mAudioList.size(); i++) {
								MediaWrapper mw = mAudioList.get(i);
								if(mw != null && mw.getLocation().equalsIgnoreCase(mediaWrapper.getLocation())){
									localPosition = i;
									break;
								}
							}
							// The whole mAudioList becomes the play queue, so the queue follows
							// the current sort order and starts at localPosition.
							MediaUtils.openList(DMApplication.getAppContext(), mAudioList, localPosition);
							AudioPlayer.start(mContext);
							// Listeners are refreshed 500 ms after openList and start have been
							// issued.
							v.postDelayed(new Runnable(){
	                            @Override
	                            public void run(){
	                                updatePlaylistFragment();
	                            }
	                        },500L);
					}
					// Called even without a service, in which case localPosition is still the
					// tapped position.
					if(mAudioPlayer != null) mAudioPlayer.onItemClick(v,localPosition);
				}
			}
		}
		
		private void onMoreClick(View v, int position, MediaWrapper mediaWrapper){
			// Requires setAudioPlayer to have been called first.
			mAudioPlayer.onPopupMenu(v, position, mediaWrapper);
		}
		
		@Override
		public void bindHolder(MediaWrapper model, int position) {
			if(model != null && model.getType() == 1){
				//title,artist,cover
				String audioName = model.getTitle();
				// A null or empty title or artist is shown as "<unknown>".
				audioName = TextUtils.isEmpty(audioName) ? "<unknown>" : audioName;
				String artist = model.getArtist();
				artist = TextUtils.isEmpty(artist) ? "<unknown>" : artist;
				audioTitle.setText(audioName);
				audioArtist.setText(artist);
				// The default cover is set first so that a recycled row does not keep the previous
				// item's bitmap when CoverLoader returns null.
				audioCover.setImageResource(R.drawable.dm_ic_audio_cover_default);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					Bitmap bitmap = CoverLoader.getCover(model);
					if(bitmap != null) audioCover.setImageBitmap(bitmap);
				}
				// The else branch restores normal colours because holders are reused for other
				// rows.
				if(mCurrentIndex >= 0 && mCurrentIndex == position){
					audioPlayingFlag.setVisibility(View.VISIBLE);
					audioTitle.setTextColor(Color.parseColor("#fd4459"));
					audioArtist.setTextColor(Color.parseColor("#fd4459"));
					audioPlayingFlag.setColor(Color.parseColor("#fd4459"));
				}else{
					audioPlayingFlag.setVisibility(View.GONE);
					audioTitle.setTextColor(Color.parseColor("#de000000"));
					audioArtist.setTextColor(Color.parseColor("#8a000000"));
				}
			}
		}
    }
    
	public void remove(int position) {
    	if(position >= 0){
    		if(mAudioList != null && mAudioList.size() != 0){
    			// Throws if position >= size. Callers must pass a position that is currently
    			// valid. The playing row's index follows the removal.
    			if(position < mCurrentIndex) mCurrentIndex--;
    			else if(position == mCurrentIndex) mCurrentIndex = -1;
    			mAudioList.remove(position);
    			// Only this row is animated out, and later rows shift up by one.
    			notifyItemRemoved(position);
    		}
    	}
    }
	
	public void setAudioPlayer(IAudioAllPlayer audioPlayer){
		this.mAudioPlayer = audioPlayer;
	}
    
	public void setCurrentIndex(int currentIndex, boolean notify) {
		mCurrentIndex = currentIndex;
		// With notify false the highlight changes only when rows are next rebound.
		if(notify) notifyDataSetChanged();
	}
	
	public void setCurrentLocation(String currentLocation, boolean notify) {
		mCurrentLocation = currentLocation;//当前正在播放的音频路径
		// Searches for the first non-ad entry whose path matches ignoring case. Example: index 3
		// with path "/a.mp3" and currentLocation "/A.MP3" gives 3. If nothing matches, the
		// previous index is kept, and a null or empty location gives -1.
		if (!TextUtils.isEmpty(currentLocation)){
            int localPosition = mCurrentIndex;
				for (int i = 0; i < mAudioList.size(); i++) {
					MediaWrapper mw = mAudioList.get(i);
					if(mw.getType() != 6 && mw.getLocation().equalsIgnoreCase(currentLocation)){
						localPosition = i;
						break;
					}
				}
			mCurrentIndex = localPosition;
        }else
            mCurrentIndex = -1;
		setCurrentIndex(mCurrentIndex,notify);
	}
	
	public void setList(ArrayList<MediaWrapper> audioList, boolean notify) {
		// The caller's list is adopted as is and sorted in place below.
		this.mAudioList = audioList;
		// Lists of zero or one item are not sorted, and mCurrentIndex is not recomputed here;
		// setCurrentLocation does that.
		if(mAudioList.size() > 1){
			mSortBy = PreferenceStore.getInt("sort_by_audio", MediaWrapperComparator.COMPARE_TYPE_FILENAME_UP);//默认标题排序
            mComparator.mCompareType = mSortBy;
			try {
				Collections.sort(mAudioList, mComparator);
			} catch (Exception e) {
				e.printStackTrace();
				// If sorting throws, the change notification is skipped.
				notify = false;
			}
		}
		if(notify){
			notifyDataSetChanged();
		}
	}
	
	public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}
	
	public void setService(PlaybackService service) {
		this.mService = service;
	}
	
	public void sortListBy(int sortBy){
		int tempSort = mSortBy;
		switch (sortBy) {
		case SORT_BY_TITLE:
			// Choosing the criterion that is already active multiplies the mode by -1. Example:
			// the mode is FILENAME_UP and SORT_BY_TITLE is requested, so the mode becomes
			// -FILENAME_UP. Any other current mode switches to FILENAME_UP.
			if(tempSort == MediaWrapperComparator.COMPARE_TYPE_FILENAME_UP || tempSort == MediaWrapperComparator.COMPARE_TYPE_FILENAME_DOWN)
				tempSort *= -1;
			else
				tempSort = MediaWrapperComparator.COMPARE_TYPE_FILENAME_UP;
			break;
		case SORT_BY_LENGTH:
			if(tempSort == MediaWrapperComparator.COMPARE_TYPE_FILE_SIZE_UP || tempSort == MediaWrapperComparator.COMPARE_TYPE_FILE_SIZE_DOWN)
				tempSort *= -1;
			else
				tempSort = MediaWrapperComparator.COMPARE_TYPE_FILE_SIZE_UP;
			break;
		case SORT_BY_DATE:
			if(tempSort == MediaWrapperComparator.COMPARE_TYPE_LAST_MODIFY_DATE_UP || tempSort == MediaWrapperComparator.COMPARE_TYPE_LAST_MODIFY_DATE_DOWN)
				tempSort *= -1;
			else
				tempSort = MediaWrapperComparator.COMPARE_TYPE_LAST_MODIFY_DATE_UP;
			break;
		}
		
		mSortBy = tempSort;
		mComparator.mCompareType = mSortBy;
		if(mAudioList.size() > 1){
			Collections.sort(mAudioList, mComparator);
		}
		
		String currentLocation = null;
		if(mService != null && mService.hasMedia())
			currentLocation = mService.getCurrentMediaLocation();
		// Looks up the playing row again after sorting, this time with a case-sensitive path
		// match. If the path is not found, the old index is kept.
		if (currentLocation != null ) {
			int localPosition = -1;
			for (int i = 0; i < mAudioList.size(); i++) {
				MediaWrapper mw = mAudioList.get(i);
				if(mw.getLocation().equals(currentLocation)){
					localPosition = i;
					break;
				}
			}
			if (localPosition >= 0) {
				mCurrentIndex = localPosition;
			}
		}
		// Saved so that the next setList sorts the same way.
		PreferenceStore.saveInt("sort_by_audio", mSortBy);
		notifyDataSetChanged();
	}
	
	/**
	 * Callbacks to the hosting screen for taps, popups and list updates.
	 */
	public interface IAudioAllPlayer{
		public void onItemClick(View v, int position);
		public void onPopupMenu(View anchor, int position, MediaWrapper mediaWrapper);
		public void updateList();
		public void onSelectionSet(int position);
	}
	
}
