/*
 * Shows the device's audio files grouped by parent folder, and lets the user play or delete a
 * whole folder. LoadAudioFolderTask builds a new folder list and the file count and size totals
 * on a background thread and swaps them in when it ends. It posts its start and end to
 * LoadFolderHandler, which updates the swipe spinner, the adapter and the empty-list view on the
 * main thread. A reload runs on view creation,
 * on swipe refresh, when the page becomes visible, and on DMRefresh calls from the other audio
 * screens this fragment registers with in onCreate. Deleting a folder also posts DELETE_ITEM so
 * the playback service lets go of each removed file.
 */
package org.telnotia.player.gui.audio;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import java.util.Map;
import java.util.Random;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.UsageTracker;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.util.TaskExecutor;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.gui.video.FolderEntity;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;

public class DMAudioFileBrowserFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        DMAudioFileBrowserAdapter.IFileBrowserListener,
        IDMRefrshable {
    /**
     * Message codes handled by LoadFolderHandler; DELETE_ITEM carries the deleted file's location
     * in msg.obj.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISH = 1;
    private static final int LOAD_EMPTY = 2;
    private static final int DELETE_ITEM = 3;
    /**
     * Static, so every instance shares it and it outlives any one fragment; executeRefresh
     * notifies each entry after a folder delete.
     */
    private static List<IDMRefrshable>mRefreshListener = new ArrayList<IDMRefrshable>();
    /**
     * Set in onStart; while null, folder deletion skips posting DELETE_ITEM.
     */
    private PlaybackService mService;
    /**
     * Swapped in on the main thread when a load ends, and read by the handler there; the adapter
     * copies it.
     */
    private List<FolderEntity> mFolderList;
    private DMAudioFileBrowserAdapter mAdapter;
    private PlayerSwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private LinearLayout mNoMediaInfo;
    private LoadFolderHandler mHandler;

    /**
     * Totals from the last finished load, passed to the adapter on LOAD_FINISH.
     */
    private int mAudioTotalNum = 0;
    private long mAudioTotalSize = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFolderList = new ArrayList<FolderEntity>();
        mAdapter = new DMAudioFileBrowserAdapter(this);
        // Created in onCreate on the main thread, so its messages are handled on the main looper;
        // that is how background work reaches the views.
        mHandler = new LoadFolderHandler();
        // Registers this fragment with the other audio screens so their own changes can trigger a
        // reload here through DMRefresh.
        DMAudioFileBrowserSecondFragment.setRefreshListener(this);
        DMAudioAllFragment.setPlaylsitUpdate(this);
        AudioPlayer.setPlaylistRefresh(this);
        DMAudioPlayListFragment.setDmRefreshListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_browser_layout, null);

        mSwipeRefresh = (PlayerSwipeRefreshLayout) view.findViewById(R.id.browser_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.dm_accent_color);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.file_list);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(container.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setFileBrowserListener(this);
        mNoMediaInfo = (LinearLayout) view.findViewById(R.id.list_empty);

        // A load starts each time the view is created, so a recreated view is refilled.
        loadFolderEntity();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dm_audio_option_menu, menu);
        // The shared audio menu is reused, with its clean and sort entries hidden on this screen.
        menu.findItem(R.id.ml_menu_clean).setVisible(false);
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // On this screen the last-playlist item plays the whole audio library from a random
            // start, through playAll.
            case R.id.ml_menu_last_playlist:
                playAll();
                break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.audio_player_title);
        // Looked up again on every start; the delete path checks it for null.
        mService = PlaybackService.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the registries that onCreate joined.
        DMAudioFileBrowserSecondFragment.removeRefreshListener(this);
        DMAudioAllFragment.removePlaylistUpdate(this);
        AudioPlayer.removePlaylistRefresh(this);
        DMAudioPlayListFragment.removeDmRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        loadFolderEntity();
    }

    @Override
    public void onPopupMenu(View anchor, int position) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.inflate(R.menu.file_browser_menu);
        AppUtils.enableMenuIcons(popupMenu.getMenu(), true);
        popupMenu.show();
        // The click listener is attached only for a valid adapter position; otherwise the menu
        // shows but its items do nothing.
        if (position < mAdapter.getItemCount() && position >= 0) {
            final FolderEntity entity = mAdapter.getItemAt(position);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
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
    }

    /**
     * Starts the full audio list at a random index: for 5 items, nextInt(5) gives 0 to 4. A null
     * or empty list only shows a toast.
     */
    private void playAll() {
        Random random = new Random();
        MediaDatabase dbManager = MediaDatabase.getInstance();
        ArrayList<MediaWrapper> list = dbManager.getAudioList();
        if (list != null && list.size() != 0) {
            int position = random.nextInt(list.size());
            MediaUtils.openList(getContext(), list, position);
            AudioPlayer.start(getContext());
            UsageTracker.trackEvent("main_audio_", "audio_all_play");
        } else {
            Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
        }
    }


    /**
     * Plays the folder's files in list order from the first; a null or empty entity is ignored.
     */
    private void folderPlayAll(FolderEntity entity) {
        if (entity != null && entity.getMediaList().size() > 0) {
            MediaUtils.openList(getContext(), entity.getMediaList(), 0);
            AudioPlayer.start(getContext());
        }
    }

    /**
     * Asks for confirmation in a custom dialog, and on yes deletes every file of the folder on a
     * background thread.
     */
    private void folderDelete(final FolderEntity entity) {
        if (entity == null || entity.getMediaList().size() == 0) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button btnNo = (Button) view.findViewById(R.id.btn_confirm_no);
        Button btnYes = (Button) view.findViewById(R.id.btn_confirm_yes);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MediaDatabase db = MediaDatabase.getInstance();
                DMApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is told about each file before anything is removed, so
                        // playback can stop and the playlist can drop it first. Then the database
                        // entries and the file itself are removed.
                        for (MediaWrapper media:entity.getMediaList()) {
                            if (mService != null) {
                                mHandler.sendMessage(mHandler.obtainMessage(DELETE_ITEM, media.getLocation()));
                            }
                            db.removeMedia(media.getUri());
                            db.playlistDeleteItem(media.getLocation());
                            File file = new File(media.getLocation());
                            if (file.exists()) {
                                file.delete();
                            }
                            FileUtils.deleteFileWithCallback(media.getLocation(), null);
                        }
                        // Once every file is handled, this list reloads and every registered
                        // listener is told to refresh.
                        dialog.cancel();
                        onRefresh();
                        executeRefresh();
                    }
                });
            }
        });
    }

    @Override
    public void setCurrentPlayIndex(String location) {

    }

    class LoadFolderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // True only when the list is neither scrolling nor in a layout pass; it is passed to
            // the adapter's setList along with the list.
            boolean isIdle = false;
            if (mRecyclerView != null) {
                if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE &&
                        !mRecyclerView.isComputingLayout()) {
                    isIdle = true;
                }
            }

            switch (msg.what) {
                case LOAD_START:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(true);
                    }
                    break;
                case LOAD_FINISH:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mAdapter.setList(mFolderList, isIdle);
                    mAdapter.setAudioTotalNum(mAudioTotalNum);
                    mAdapter.setAudioTotalSize(mAudioTotalSize);
                    break;
                case LOAD_EMPTY:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mFolderList.clear();
                    mAdapter.setList(mFolderList, isIdle);
                    break;

                case DELETE_ITEM:
                    String location = (String)msg.obj;
                    if (mService != null && mService.hasMedia() && location != null) {
                        // stop playback when the deleted file is the current one
                        if (mService.hasMedia() && location.equals(mService.getCurrentMediaLocation())) {
                            mService.stop();
                        }
                        // drop the deleted file from the current playlist
                        if (mService.hasMedia()) {
                            mService.removeLocation(location);
                        }
                    }
                // DELETE_ITEM falls through to here, which only ends the switch.
                default:
                    break;
            }

            // Runs after every message, LOAD_START and DELETE_ITEM included, so the empty hint
            // tracks whatever mFolderList holds at that moment.
            if (mNoMediaInfo != null) {
                mNoMediaInfo.setVisibility(mFolderList.size() > 0 ? View.GONE : View.VISIBLE);
            }


        }
    }

    /**
     * Each call starts a fresh task, and earlier tasks are not cancelled.
     */
    private void loadFolderEntity() {
        LoadAudioFolderTask loadMediaTask = new LoadAudioFolderTask();
        TaskExecutor.execute(loadMediaTask, new String[]{});
    }

    private class LoadAudioFolderTask extends AsyncTask<String, Void, String> {
        /**
         * This load's own folders and totals, built in the background and handed to the fragment
         * in onPostExecute, so overlapping loads never share a list.
         */
        private List<FolderEntity> mLoadedList = new ArrayList<FolderEntity>();
        private int mLoadedNum = 0;
        private long mLoadedSize = 0;

        @Override
        protected String doInBackground(String... params) {
            MediaDatabase manager = MediaDatabase.getInstance();
            List<MediaWrapper> mediaList = new ArrayList<MediaWrapper>();
            List<MediaWrapper> mediaWrapperList = manager.getAudioList();
            // When the database returns no audio, the media store scanner's list is used instead.
            if ((mediaWrapperList == null || mediaWrapperList.size() == 0)
                    && MediaStoreScanner.getAudioList().size() > 0) {
                mediaWrapperList.addAll(MediaStoreScanner.getAudioList());
            }
            mediaList.addAll(mediaWrapperList);
            mediaWrapperList.clear();
            // group existing audio files by the name of their parent folder
            Map<String, ArrayList<MediaWrapper>> dataMap = new ArrayMap<String, ArrayList<MediaWrapper>>();
            for (MediaWrapper item : mediaList) {
                // Only items of type 1 whose file still exists are counted and grouped. For
                // example, three such files of sizes 1000, 2000 and 500 give a count of 3 and a
                // total of 3500.
                if (item.getType() == 1) {
                    String filePath = item.getLocation();
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The key is the folder's name alone, so /a/Music/x.mp3 and /b/Music/y.mp3
                        // go into one entity named Music.
                        String folderName = file.getParentFile().getName();
                        mLoadedNum++;
                        mLoadedSize += item.getSize();
                        if (dataMap.containsKey(folderName)) {
                            dataMap.get(folderName).add(item);
                        } else {
                            ArrayList<MediaWrapper> list = new ArrayList<MediaWrapper>();
                            list.add(item);
                            dataMap.put(folderName, list);
                        }
                    }
                }
            }

            // Filled from dataMap, one FolderEntity per key in the map's iteration order.
            String result = "";
            if (dataMap.size() == 0) {
                result = "";
            }  else {
                for (String folderName : dataMap.keySet()) {
                    ArrayList<MediaWrapper> list = dataMap.get(folderName);
                    FolderEntity item = new FolderEntity(folderName, list);
                    mLoadedList.add(item);
                }
                dataMap.clear();
                result = "Finished";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On the main thread: this load's folders and totals replace the last ones.
            mFolderList = mLoadedList;
            mAudioTotalNum = mLoadedNum;
            mAudioTotalSize = mLoadedSize;
            // LOAD_FINISH is sent for either result; after an empty load mFolderList is empty, so
            // the handler shows the empty hint.
            mHandler.sendEmptyMessage(LOAD_FINISH);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and turns the swipe spinner on.
            mHandler.sendEmptyMessage(LOAD_START);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager can call this before onCreate; onCreateView loads the list then.
        if (isVisibleToUser && mHandler != null) {
            loadFolderEntity();
        }
    }

    /**
     * Adds the listener to the shared static list only once; registering the same object again is
     * ignored.
     */
    public static void setRefreshListener(IDMRefrshable listener) {
        if (!mRefreshListener.contains(listener)) {
            mRefreshListener.add(listener);
        }
    }

    public static void removeRefreshListener(IDMRefrshable listener) {
        mRefreshListener.remove(listener);
    }

    @Override
    public void DMRefresh(int code) {
        onRefresh();
    }

    /**
     * Passes the fixed code 10011 to every registered listener; it is called from the delete
     * thread after a folder delete.
     */
    public void executeRefresh() {
        if (mRefreshListener != null) {
            for (int i = 0; i < mRefreshListener.size(); i++) {
                mRefreshListener.get(i).DMRefresh(10011);
            }
        }
    }
}
