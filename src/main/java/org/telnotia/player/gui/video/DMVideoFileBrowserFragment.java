/*
 * Lists the device's videos grouped by the name of their parent folder in a pull-to-refresh list,
 * with per-folder play-all and delete actions. Every refresh path (swipe, options menu, becoming
 * visible, a local broadcast, or a DMRefresh callback from another screen) runs LoadFolderTask.
 * That task builds the folder list and the video count and size totals on a worker thread, swaps
 * them into mFolderList and the totals on the main thread, then posts LOAD_FINISH so
 * LoadFolderHandler can hand them to the adapter. Deleting a folder removes its media from the
 * database and disk, asks the handler to stop or dequeue affected playback, then reloads and
 * notifies every registered listener. The adapter is created in onCreate and must exist before
 * onCreateView attaches it.
 */
package org.telnotia.player.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.audio.AudioPlayer;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.util.TaskExecutor;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.util.UsageTracker;

public class DMVideoFileBrowserFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DMVideoFileBrowserAdapter.IFileBrowserListener, IDMRefrshable
{
    private static final String TAG = "DMVideoFileBrowserFragment";

    /**
     * Message codes for LoadFolderHandler: LOAD_START and LOAD_FINISH bracket each LoadFolderTask
     * run, LOAD_EMPTY clears the shown list, and DELETE_ITEM carries a media path in msg.obj.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISH = 1;
    private static final int LOAD_EMPTY = 2;

    private static final int DELETE_ITEM = 3;

    /**
     * Static, so it is shared by every instance of this fragment; setDmRefreshListener ignores a
     * listener that is already in the list.
     */
    private static List<IDMRefrshable> mDmRefreshListener = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private PlayerSwipeRefreshLayout mSwipeRefresh;
    private DMVideoFileBrowserAdapter mAdapter;
    private LinearLayout mNoMediaInfo;

    private PlaybackService mService;

    /**
     * Replaced by each LoadFolderTask on the main thread and passed to the adapter when LOAD_FINISH
     * is handled.
     */
    private List<FolderEntity> mFolderList = new ArrayList<>();
    private LoadFolderHandler mHandler = new LoadFolderHandler();
    /**
     * Both totals come from the latest finished load and count only files that still exist on
     * disk.
     */
    private int mVideoTotalNum = 0;
    private long mVideoTotalSize = 0L;

    private IntentFilter mIntentFilter;


    public static void setDmRefreshListener(IDMRefrshable dmRefreshListener) {
        if (!mDmRefreshListener.contains(dmRefreshListener)) {
            mDmRefreshListener.add(dmRefreshListener);
        }
    }

    public static void removeDmRefreshListener(IDMRefrshable dmRefreshListener) {
        mDmRefreshListener.remove(dmRefreshListener);
    }

    /**
     * Starts a fresh LoadFolderTask on each call; the empty String array is never read by
     * doInBackground.
     */
    private void loadFolderEntity(){
        TaskExecutor.execute(new LoadFolderTask(), new String[0]);

    }

    /**
     * Plays the video history from index 0; a null or empty history only shows a toast.
     */
    private void playAll(){
        ArrayList<MediaWrapper> mediaList = MediaDatabase.getInstance().getVideoHistory();
        if (mediaList == null || mediaList.size() == 0){
            Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
            return;
        }
        MediaUtils.openList(getContext(), mediaList, 0);
        UsageTracker.trackEvent("mian_video_", "video_recently_play");
    }

    /**
     * Shows a confirmation dialog; only the delete button does any work, and that work runs off
     * the main thread through DMApplication.runBackground.
     */
    private void folderDelete(final FolderEntity entity){
        View viewLayout = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.playlist_dialog2);
        builder.setView(viewLayout);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button cancel = (Button) viewLayout.findViewById(R.id.btn_confirm_no);
        Button delete = (Button) viewLayout.findViewById(R.id.btn_confirm_yes);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MediaDatabase db = MediaDatabase.getInstance();
                DMApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        // For each video in the folder, playback cleanup is posted to the handler
                        // first, because the service is driven on the main thread. Then the
                        // database entry, the file and any FileUtils-tracked copy are removed.
                        for (MediaWrapper wrapper : entity.getMediaList()) {
                            if (mService != null) {
                                String path = wrapper.getLocation();
                                mHandler.sendMessage(mHandler.obtainMessage(DELETE_ITEM, path));
                            }
                            db.removeMedia(wrapper.getUri());
                            File localfile = new File(wrapper.getLocation());
                            if(localfile.exists()){
                                localfile.delete();
                            }
                            FileUtils.deleteFileWithCallback(wrapper.getLocation(), null);
                        }

                        // Once every file is gone, the library is rescanned only while the
                        // fragment is attached and no scan is running. This list is then reloaded
                        // and other screens are told to refresh.
                        dialog.cancel();
                        if (getActivity() != null && !MediaLibrary.getInstance().isWorking()) {
                            MediaLibrary.getInstance().scanMediaItems(true);
                        }
                        onRefresh();
                        doDmRefresh();
                    }
                });
            }
        });
    }

    private void folderPlayAll(FolderEntity entity){
        MediaUtils.openList(getContext(), entity.getMediaList(), 0);
    }

    /**
     * Sends the code 10011 to every registered listener; this fragment's own DMRefresh ignores the
     * code and simply reloads.
     */
    private void doDmRefresh(){
        if (mDmRefreshListener != null){
            for (IDMRefrshable dmRefrshable : mDmRefreshListener){
                dmRefrshable.DMRefresh(10011);
            }

        }
    }

    /**
     * Reloads when a local broadcast with the action registered in onCreateView arrives; the
     * action is compared ignoring case.
     */
    BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("VideoFileBrowser.update")) {
                onRefresh();
            }
        }
    };

    @Override
    public void setCurrentPlayIndex(String path){

    }

    /**
     * Created as a field initializer, so it runs on the looper of the thread that constructs the
     * fragment. All adapter and view updates go through it.
     */
    class LoadFolderHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // isReady is true only when the RecyclerView exists, is not scrolling and is not
            // computing layout; setList receives it for both the finish and empty cases.
            boolean isReady = false;
            if (mRecyclerView != null)
                isReady = mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                        && !mRecyclerView.isComputingLayout();
            switch (msg.what){
                case LOAD_START:
                    if (mSwipeRefresh != null){
                        mSwipeRefresh.setRefreshing(true);
                    }
                    break;
                case LOAD_FINISH:
                    if (mSwipeRefresh != null){
                        mSwipeRefresh.setRefreshing(false);
                    }
                    // The totals are pushed before the list so the adapter has current figures
                    // when it redraws.
                    mAdapter.setVideoTotalNum(mVideoTotalNum);
                    mAdapter.setVideoTotalSize(mVideoTotalSize);
                    mAdapter.setList(mFolderList, isReady);
                    Log.d(TAG, "handleMessage: mVideoTotalSize = " + mVideoTotalSize + ",mVideoTotalNum = " + mVideoTotalNum);
                    break;
                case LOAD_EMPTY:
                    if (mSwipeRefresh != null){
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mFolderList.clear();
                    mAdapter.setList(mFolderList, isReady);
                    break;

                // Acts only while the service is playing. The track is stopped if its path matches
                // the deleted file, and the path is removed from any playlist.
                case DELETE_ITEM:{
                    String mediaPath = (String) msg.obj;
                    if (mService != null && mService.isPlaying() && mediaPath != null){
                        if (mService.isPlaying() && mediaPath.equals(mService.getCurrentMediaLocation())){
                            mService.stop();
                        }
                        if (mService.hasMedia()){
                            mService.removeLocation(mediaPath);
                        }
                    }
                }
                default:
                    break;
            }

            // Runs after every message: the empty-state view is shown only when the adapter has
            // zero items.
            if (mNoMediaInfo != null){
                mNoMediaInfo.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE :View.VISIBLE);
            }
        }
    }

    /**
     * The option code is ignored; any refresh request reloads the whole folder list.
     */
    @Override
    public void DMRefresh(int option) {
        onRefresh();
    }

    /**
     * Registers this fragment with the history, video list and second browser screens and the
     * audio player, so their changes reload this list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new DMVideoFileBrowserAdapter(this);
        setHasOptionsMenu(true);
        DMVideoHistoryFragment.setDmRefreshListener(this);
        VideoListFragment.setDmRefreshListener(this);
        DMVideoFileBrowserSecondFragment.setDmRefreshListener(this);
        AudioPlayer.setPlaylistRefresh(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dm_video_option_menu, menu);
        // The shared menu resource is used, but sorting is hidden for the folder view.
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.ml_menu_last_playlist:
                // Both actions fall through to the superclass, whose return value is passed back.
                AppUtils.playVideoHistory(getActivity());
                break;
            case R.id.ml_menu_refresh:
                onRefresh();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads each time the fragment becomes visible to the user, for example when paging to it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            Log.d(TAG, "setUserVisibleHint: 222222222222222222");
            onRefresh();
        }
    }

    /**
     * Wires the swipe layout and list to this fragment and registers the update receiver, which
     * onDestroy unregisters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: 3333333333333333333333333333");
        View view = inflater.inflate(R.layout.file_browser_layout, container, false);
        mSwipeRefresh = (PlayerSwipeRefreshLayout) view.findViewById(R.id.browser_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.dm_accent_color);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.file_list);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(container.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setFileBrowserListener(this);
        mNoMediaInfo = (LinearLayout) view.findViewById(R.id.list_empty);
        mNoMediaInfo.setVisibility(View.GONE);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("VideoFileBrowser.update");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mUpdateReceiver, mIntentFilter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdateReceiver);
        // Leaves the registries that onCreate joined.
        DMVideoHistoryFragment.removeDmRefreshListener(this);
        DMVideoFileBrowserSecondFragment.removeDmRefreshListener(this);
        AudioPlayer.removePlaylistRefresh(this);
    }

    /**
     * The playback service is fetched on every start; it may be null, and the delete path checks
     * for that.
     */
    @Override
    public void onStart() {
        super.onStart();
        mService = PlaybackService.getInstance();
    }

    /**
     * The menu is shown before the position is checked. For an out-of-range position it stays open
     * with no click listener, so choosing an item does nothing.
     */
    @Override
    public void onPopupMenu(View anchor, int position) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.inflate(R.menu.file_browser_menu);
        AppUtils.enableMenuIcons(popupMenu.getMenu(), true);
        popupMenu.show();

        if (position >= mAdapter.getItemCount() || position < 0){
            return;
        }
        // The entity is captured now, so a later reload does not change which folder the chosen
        // action applies to.
        final FolderEntity entity = mAdapter.getItemAt(position);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.browse_play_all:
                        folderPlayAll(entity);
                        break;
                    case R.id.browse_delete:
                        folderDelete(entity);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onRefresh() {
        loadFolderEntity();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and post LOAD_START and LOAD_FINISH;
     * onPostExecute first swaps in this task's folders and totals. The String result is not read.
     */
    private class LoadFolderTask extends AsyncTask<String, Void, String>{

        // Built by doInBackground alone, so overlapping loads never share a list or a total
        private List<FolderEntity> folderList = new ArrayList<>();
        private int videoTotalNum = 0;
        private long videoTotalSize = 0L;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.sendEmptyMessage(LOAD_START);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mFolderList = folderList;
            mVideoTotalNum = videoTotalNum;
            mVideoTotalSize = videoTotalSize;
            mHandler.sendEmptyMessage(LOAD_FINISH);
        }

        /**
         * Takes the database video list, falling back to MediaStoreScanner when it is null or
         * empty, and groups the files by parent folder name. Returns "" when no folder is found
         * and "Finished" otherwise.
         */
        @Override
        protected String doInBackground(String... strings) {
            videoTotalSize = 0;
            videoTotalNum = 0;
            String resultString;
            MediaDatabase database = MediaDatabase.getInstance();
            List<MediaWrapper> allMediaList = new ArrayList<MediaWrapper>();
            List<MediaWrapper> mediaWrapperList = database.getVideoList();
            if (mediaWrapperList == null){
                mediaWrapperList = new ArrayList<MediaWrapper>();
            }
            if (mediaWrapperList.size() == 0){
                // The fallback is used only when the database yields nothing; the two sources are
                // never merged.
                mediaWrapperList.addAll(MediaStoreScanner.getVideoList());
            }
            allMediaList.addAll(mediaWrapperList);
            mediaWrapperList.clear();
            // Existing video files grouped by the name of their parent folder
            ArrayMap<String, ArrayList<MediaWrapper>> folderMap = new ArrayMap<>();

            for (MediaWrapper wrapper : allMediaList){
                // Only entries whose getType() is 0 are grouped; all others are skipped without
                // being counted.
                if (wrapper.getType() == 0){
                    String path = wrapper.getLocation();
                    File videoFile = new File(path);
                    // Files that no longer exist on disk are left out of both the folders and the
                    // totals.
                    if (!videoFile.exists())
                        continue;
                    File parentFile = videoFile.getParentFile();
                    // Grouping uses only the folder's name, not its full path. So /a/Movies/x.mp4
                    // and /b/Movies/y.mp4 land in one "Movies" entry.
                    String folderName = parentFile.getName();
                    // With two existing files of sizes 100 and 250, the totals end at 350 and 2.
                    videoTotalSize += wrapper.getSize();
                    videoTotalNum++;
                    if (folderMap.containsKey(folderName)){
                        folderMap.get(folderName).add(wrapper);
                    }
                    else {
                        ArrayList<MediaWrapper> subList = new ArrayList<>();
                        subList.add(wrapper);
                        folderMap.put(folderName, subList);
                    }
                }
            }
            allMediaList.clear();
            // Cleared only after grouping; this task's own list, swapped in by onPostExecute.
            folderList.clear();
            if (folderMap.size() == 0){
                resultString =  "";
            }
            else {
                // Folders are added in ArrayMap key order, which is not insertion order.
                for (String folderName : folderMap.keySet()){
                    ArrayList<MediaWrapper> subMediaList = folderMap.get(folderName);
                    // Every list put in the map holds at least one video, so this check never
                    // skips an entry built above.
                    if (subMediaList == null || subMediaList.size() <= 0)
                        continue;
                    FolderEntity entity = new FolderEntity(folderName, subMediaList);
                    folderList.add(entity);
                }
                folderMap.clear();
                resultString = "Finished";
            }
            return resultString;
        }
    }

}
