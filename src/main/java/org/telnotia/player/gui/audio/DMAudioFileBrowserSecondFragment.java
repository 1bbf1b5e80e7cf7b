/*
 * Shows the audio files of one sub-folder. The caller hands in their location strings, and the
 * fragment turns them into a list of MediaWrapper rows through MediaDatabase. Every load goes
 * through LoadMediaHandler: LOAD_START shows the spinner, a posted runnable queries the database,
 * and LOAD_FINISH or LOAD_ERROR hands the result to DMAudioPlayListSecondAdapter and toggles the
 * empty view. The playing row is kept in sync from two places: the PlaybackService bound between
 * onStart and onStop, and local pause/play/stop broadcasts. Item popup actions and folder-wide
 * actions change the queue, the database and the files on disk, then reload this list and notify
 * every IDMRefrshable in the shared static listener list.
 */
package org.telnotia.player.gui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.cover.RingtoneHelper;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.FileUtils;

/**
 * 音频二级目录视图，每一个二级目录就会创建此类视图
 */
public class DMAudioFileBrowserSecondFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DMAudioPlayListSecondAdapter.IAudioItemClickListener, IDMRefrshable {

    private static String TAG = "DMAudioFileBrowserSecondFragment";
    /**
     * Message codes handled by LoadMediaHandler. DELETE_ITEM carries the deleted file's location
     * string in Message.obj.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISH = 1;
    private static final int LOAD_ERROR = 2;
    private static final int DELETE_ITEM = 3;
    /**
     * 二级目录名称
     */
    private String mFolderName;
    /**
     * Empty-state view. It is shown or hidden at the end of every handler message, by whether
     * mMediaList has any entries.
     */
    private LinearLayout listEmpty;
    private RecyclerView mRecyclerView;
    /**
     * 更新下拉
     */
    private PlayerSwipeRefreshLayout mSwipeRefresh;
    /**
     * 二级目录Adapter
     */
    private DMAudioPlayListSecondAdapter mAdapter;
    /**
     * Set to the hosting activity in onCreate, so it is null before that callback. The dialogs and
     * the popup menu build on it.
     */
    private Context mContext;
    /**
     * 音频的Uri列表
     */
    private List<String> mAudioLocationList = new ArrayList<>();
    /**
     * 数据列表
     */
    private List<MediaWrapper> mMediaList = new ArrayList<>();
    /**
     * Created with the default Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment. Loading, single-item deletion and playlist insertion all run
     * as posts or messages on it, in queue order.
     */
    private LoadMediaHandler mHandler = new LoadMediaHandler();
    /**
     * 音频播放服务
     */
    private PlaybackService mService;
    /**
     * Stores the bound service when the connection comes up. onDisconnected does nothing, so
     * mService keeps the last instance it received.
     */
    private PlaybackService.Client.Callback mClientCallback = new PlaybackService.Client.Callback() {
        @Override
        public void onConnected(PlaybackService service) {
            mService = service;
        }

        @Override
        public void onDisconnected() {
        }
    };


    /**
     * Built with the application context and this callback. onStart calls connect and onStop calls
     * disconnect, so binding follows the fragment's visible lifetime.
     */
    private PlaybackServiceActivity.ServiceConnectionHelper mHelper =
            new PlaybackServiceActivity.ServiceConnectionHelper(DMApplication.getAppContext(), mClientCallback);

    /**
     * State 0 is RecyclerView's idle state. While the list moves, the adapter is flagged as
     * scrolling. Once it settles, the flag is cleared and every row is rebound so the adapter can
     * repaint them all.
     */
    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mAdapter.setScrolling(false);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.setScrolling(true);
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };
    /**
     * Adds a listener to the static list shared by every instance of this fragment. A listener
     * already present, by equals, is skipped, so registering the same one twice does not make
     * executeRefresh call it twice.
     */
    public static void setRefreshListener(IDMRefrshable iRefrshable) {
        if (!mRefreshListener.contains(iRefrshable)) {
            mRefreshListener.add(iRefrshable);
        }
    }

    public static void removeRefreshListener(IDMRefrshable iRefrshable) {
        mRefreshListener.remove(iRefrshable);
    }
    /**
     * Static, so registrations from any instance are seen by executeRefresh in every instance.
     */
    private static List<IDMRefrshable> mRefreshListener = new ArrayList<>();
    /**
     * Ignores the code and reloads the whole list from the current location list.
     */
    @Override
    public void DMRefresh(int code) {
        onRefresh();
    }

    /**
     * Pause or stop clears the highlighted row by passing an empty location. Play triggers a full
     * reload, because LOAD_FINISH reads the service's current location and highlights it.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaybackService.ACTION_PAUSE.equals(action) || PlaybackService.ACTION_STOP.equals(action)) {
                setCurrentPlayIndex("");
            } else if (PlaybackService.ACTION_PLAY.equals(action)) {
                onRefresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before onCreateView, because the scroll listener and the
        // handler dereference mAdapter without a null check.
        mContext = getActivity();
        mAdapter = new DMAudioPlayListSecondAdapter(this);
        setHasOptionsMenu(true);
        // Passes this fragment as a listener to the playlist adapter, the playback service and
        // AudioPlayer, so they can call setCurrentPlayIndex and DMRefresh on it.
        DMAudioPlayerPlaylistAdapter.addCurrentPlayIndexListener(this);
        PlaybackService.addRefreshListener(this);
        AudioPlayer.setPlaylistRefresh(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_browser_menu, menu);
        AppUtils.enableMenuIcons(menu, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from XML are not applied
        // against a container.
        View v = inflater.inflate(R.layout.playlist_second_layout, null);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.playlist_second);
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);
        mSwipeRefresh = (PlayerSwipeRefreshLayout) v.findViewById(R.id.playlist_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.dm_accent_color);
        listEmpty = (LinearLayout) v.findViewById(R.id.list_empty);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the registries that it joined when it was made.
        DMAudioPlayerPlaylistAdapter.removeCurrentPlayIndexListener(this);
        PlaybackService.removeRefreshListener(this);
        AudioPlayer.removePlaylistRefresh(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the two folder-wide actions, then still returns the superclass result, so the
        // item is not reported as consumed here.
        switch (item.getItemId()) {
            case R.id.browse_play_all:
                folderPlayAll();
              break;
            case R.id.browse_delete:
                folderDelete();
              break;
            default:
              break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Every refresh path, whether swipe, DMRefresh, play broadcast, rename or delete, ends in
        // a full reload from mAudioLocationList.
        loadAudioList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds first, then loads, then listens. Broadcasts are missed while the fragment is
        // stopped, and this reload in onStart catches up the playing highlight.
        mHelper.connect();
        onRefresh();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PlaybackService.ACTION_PAUSE);
        intentFilter.addAction(PlaybackService.ACTION_PLAY);
        intentFilter.addAction(PlaybackService.ACTION_STOP);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: the service binding and the broadcast receiver both exist only between
        // onStart and onStop.
        mHelper.disconnect();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    /**
     * 弹出菜单的点击事件回调
     */
    @Override
    public void popupMenu(View view, final int position, final MediaWrapper mw) {
        // The menu is shown before its click listener is attached. This works because item clicks
        // only arrive after this method returns. position is passed only to the rename action.
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.dm_audio_item_menu);
        AppUtils.enableMenuIcons(popupMenu.getMenu(), true);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.audio_item_play_next:
                        playNext(mw);
                      break;
                    case R.id.audio_item_append:
                        appendTheAudio(mw);
                      break;
                    case R.id.audio_item_info:
                        showInformation(mw);
                      break;
                    case R.id.audio_item_rename:
                        renameAudioItem(mw,position);
                      break;
                    case R.id.audio_item_add_to_playlist:
                        addToPlaylist(mw);
                      break;
                    case R.id.audio_item_set_ringtone:
                        RingtoneHelper.setAsRingtone(mw, getActivity());
                      break;
                    case R.id.audo_item_share:
                        AppUtils.shareAudio(getContext(), mw);
                      break;
                    case R.id.audio_item_delete:
                        deleteItem(mw);
                      break;
                }
                // Returning false leaves the click marked as not consumed by this listener.
                return false;
            }
        });
    }

    /**
     * 设置指定的音频Location列表
     * @param list Uri列表
     */
    public void setAudioLocationList(List<String> list) {
        // Copies the entries into the fragment's own list instead of keeping the caller's
        // reference. Because the list is cleared first, passing mAudioLocationList itself leaves
        // it empty. A null list throws at addAll. The list is only read on the next onRefresh.
        mAudioLocationList.clear();
        mAudioLocationList.addAll(list);
    }

    @Override
    public void setCurrentPlayIndex(String location) {
        // Idle means not scrolling (state 0) and not in a layout pass. The adapter receives this
        // flag with the new location, so it can decide whether to update rows right away.
        boolean isIdle = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && !mRecyclerView.isComputingLayout();
        mAdapter.setCurrentLocation(location, isIdle);
    }

    /**
     * 刷新绑定的Handler
     */
    class LoadMediaHandler extends Handler {
        /**
         * Runs on the handler's thread. Each branch updates the spinner, the adapter data or the
         * playback queue. Afterwards, the empty view always follows the size of mMediaList at that
         * moment, even for LOAD_START.
         */
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            boolean isIdle = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && !mRecyclerView.isComputingLayout();
            switch (message.what) {
                case LOAD_START:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(true);
                    }
                    break;
                case LOAD_FINISH:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    // Falls back to the static service instance when the bind callback has not
                    // arrived yet, for example on the first load right after onStart.
                    if(mService == null) {
                        mService = PlaybackService.getInstance();
                    }
                    mAdapter.setService(mService);
                    // Hands the adapter the same list object that loadAudioList just replaced.
                    // Later changes to mMediaList are therefore seen by the adapter.
                    mAdapter.setDataList(mMediaList, isIdle);
                    // Highlights the current track only while the service is playing. Otherwise a
                    // null location clears any highlight.
                    if (mService != null && mService.isPlaying()) {
                        String location = mService.getCurrentMediaLocation();
                        mAdapter.setCurrentLocation(location, isIdle);
                    } else {
                        mAdapter.setCurrentLocation(null, isIdle);
                    }
                  break;
                // Reached both when no locations were set and when the database returned no
                // matches. Either way the adapter gets an empty list and the empty view appears.
                case LOAD_ERROR:
                    mMediaList.clear();
                    mAdapter.setDataList(mMediaList, isIdle);
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                  break;
                // Acts only while the service is playing. If the deleted file is the current
                // track, playback stops; the entry is then dropped from the queue if the queue has
                // any items. When the service is paused or stopped, the queue is left untouched.
                case DELETE_ITEM:
                    String location = (String) message.obj;
                    if (mService != null && mService.isPlaying() && location != null) {
                        if (mService.isPlaying() && location.equals(mService.getCurrentMediaLocation())) {
                            mService.stop();
                        }
                        if(mService.hasMedia()) {
                            mService.removeLocation(location);
                        }
                    }
                  break;
            }
            if (listEmpty != null) {
                listEmpty.setVisibility(mMediaList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * 追加到播放队列
     */
    private void appendTheAudio(MediaWrapper mw) {
        // Falls back to the static service instance when not yet bound, and does nothing without
        // a service. An item already in the queue (indexOf not -1) is not appended again.
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        if (mService != null && mService.getMediaIndex(mw) == -1) {
            mService.append(mw);
        }
    }

    /**
     * An empty or null location list skips the database and shows the empty state at once.
     */
    private void loadAudioList() {
        if (mAudioLocationList == null || mAudioLocationList.size() == 0) {
            mHandler.sendEmptyMessage(LOAD_ERROR);
            return;
        }
        // LOAD_START is queued before the query runnable on the same handler, so the spinner is
        // turned on before the query runs.
        mHandler.sendEmptyMessage(LOAD_START);
        final MediaDatabase db = MediaDatabase.getInstance();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces mMediaList with the list returned by getMedias instead of filling the
                // old one. Only the following LOAD_FINISH gives the new list to the adapter.
                mMediaList = db.getMedias(mAudioLocationList);
                if (mMediaList.size() > 0) {
                    mHandler.sendEmptyMessage(LOAD_FINISH);
                } else {
                    mHandler.sendEmptyMessage(LOAD_ERROR);
                }
            }
        });
    }
    /**
     * Moves mw to the slot right after the playing item, as DMAudioAllFragment does: with the
     * current item at 1 and mw at 3, mw is removed and inserted at 2. If mw is absent (index -1),
     * it is inserted after the current item. Nothing moves when mw is the current item.
     */
    private void playNext(MediaWrapper mw) {
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        // Without a playback service there is no queue to put it in.
        if (mService == null) {
            return;
        }
        int moveFrom = mService.getMediaIndex(mw);
        int current = mService.getCurrentMediaPosition();
        if (!(moveFrom == current)) {
            if (moveFrom >= 0) {
                mService.removeAt(moveFrom);
                int newIndex = mService.getCurrentMediaPosition();
                mService.insertItem(newIndex + 1, mw);
            } else {
                mService.insertItem(current + 1, mw);
            }
        }
    }
    /**
     * 通知所有刷新监听者
     */
    private void executeRefresh() {
        // Calls DMRefresh with the fixed code 10011 on every registered listener, in registration
        // order. This instance's own DMRefresh ignores the code.
        if (mRefreshListener != null) {
            for (int i = 0; i < mRefreshListener.size(); i++) {
                mRefreshListener.get(i).DMRefresh(10011);
            }
        }
    }

    /**
     * 显示音频文件信息
     */
    private void showInformation(MediaWrapper mw) {
        // Builds a read-only info dialog from the MediaWrapper fields. The OK button only cancels
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                R.style.playlist_dialog2);
        //添加自定义布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView name = (TextView) view.findViewById(R.id.file_name);
        TextView loaction = (TextView) view.findViewById(R.id.file_loaction);
        TextView size = (TextView) view.findViewById(R.id.file_size);
        TextView time = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView duration = (TextView) view.findViewById(R.id.file_duration);
        TextView resolution = (TextView) view.findViewById(R.id.file_resolution);
        String mediaLoction = mw.getLocation();
        // Shows the parent directory: everything before the last separator. Example:
        // "/sdcard/Music/a.mp3" gives "/sdcard/Music". A location with no separator makes
        // substring throw.
        loaction.setText("Loaction: " + mediaLoction.substring(0, mediaLoction.lastIndexOf(File.separator)));
        name.setText("File: " + mw.getTitle());
        size.setText("Size: " + FileSizeFormatter.formatFileSize(mw.getSize()));
        time.setText("Date: " + DateFormatter.formatDate(mw.getLastModified()));
        duration.setText("Duration: " + FileSizeFormatter.formatDuration(mw.getLength()));
        // Type 0 gets a width×height line. Any other type hides that row entirely.
        if (mw.getType() == 0) {
            resolution.setText(mw.getWidth() + "×" + mw.getHeight());
        } else {
            resolution.setVisibility(View.GONE);
        }
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 文件重命名
     */
    private void renameAudioItem(final MediaWrapper mw, int position) {
        // Rename dialog. The new base name is checked on OK, the file is renamed on disk, and then
        // the database and this fragment's location list are updated in the background.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        //添加自定义布局
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText input = (EditText) view.findViewById(R.id.new_name_input);
        Button cancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) view.findViewById(R.id.warning);
        input.setText(mw.getTitle());
        // Pre-fills the current title and puts the cursor at its end.
        input.setSelection(mw.getTitle().length());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed. Empty input does nothing, and the dialog stays open.
                String newName = input.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    final String dir = mw.getDirectory();
                    String fileName = mw.getFileName();
                    // The extension is taken from the old file name, including the dot: "song.mp3"
                    // gives ".mp3", and a name without a dot gives "".
                    final String subfix = FileUtils.extensionOf(fileName);
                    // The new name is passed without its extension. Only on success does the
                    // database update start, with the old extension reattached to build the new
                    // Uri.
                    if (FileUtils.renameVideo(dir, fileName, newName)) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        input.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri oldUri = mw.getUri();
                                Uri newUri = Uri.fromFile(new File(dir + File.separator +
                                        newName + subfix));
                                db.renameMedia(oldUri, newUri, newName);
                                // Reload and listener notification are posted to the handler 400
                                // ms later, so they run after this background runnable has written
                                // the rename.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replaces the old path with the new one so the reload
                                        // queries the renamed file. If the old path is not in the
                                        // list, indexOf returns -1 and set throws.
                                        int position = mAudioLocationList.indexOf(oldUri.getPath());
                                        mAudioLocationList.set(position, newUri.getPath());
                                        onRefresh();
                                        executeRefresh();
                                    }
                                }, 400);
                            }
                        });
                    } else {
                        warning.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Rename failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Keeps the OK button's color and clickability in step with whether the trimmed text is
        // empty. beforeTextChanged sees the old text and afterTextChanged the new. The OK handler
        // also rejects empty input.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
    }

    /**
     * 添加到播放列表
     * @param mw 多媒体文件
     */
    private void addToPlaylist(final MediaWrapper mw) {
        // Lets the user pick a playlist from DMAddToPlaylistAdapter and adds mw's location to it
        // when OK is pressed. The + icon opens createPlaylistDialog on the same adapter.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dm_add_to_playlist_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.playlist_list);
        listView.setLayoutManager(new NpaLinearLayoutManager(mContext));
        final DMAddToPlaylistAdapter adapter = new DMAddToPlaylistAdapter();
        listView.setAdapter(adapter);
        ImageView addIcon = (ImageView) view.findViewById(R.id.playlist_create);
        Button ok = (Button) view.findViewById(R.id.ok);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        // A one-element array so the anonymous selection listener can overwrite the chosen name.
        // It starts empty, which OK treats as "nothing selected".
        final String[] selectPlaylistName = {""};
        adapter.setSeclectListener(new DMAddToPlaylistAdapter.SelectPlaylistListener() {
            @Override
            public void onSelectItem(View view, String playlistName) {
                selectPlaylistName[0] = playlistName;
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The insert runs on the handler after the click. With no selection it shows a
                // failure toast instead, and the dialog is closed in both cases.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(selectPlaylistName[0])) {
                            MediaDatabase.getInstance().playlistInsertItem(selectPlaylistName[0],
                                    mw.getLocation());
                            Toast.makeText(mContext, "Added success", Toast.LENGTH_SHORT).show();
                            executeRefresh();
                        } else {
                            Toast.makeText(mContext, "Added failed", Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlaylistDialog(mContext, adapter);
            }
        });
    }

    /**
     * Creates a playlist by name. On success, the calling dialog's adapter list is refreshed so
     * the new playlist can be selected. When playlistAdd returns false, the warning shows and the
     * dialog stays open.
     */
    public void createPlaylistDialog(final Context context, final DMAddToPlaylistAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.playlist_dialog2);
        //添加自定义布局
        View view = LayoutInflater.from(context).inflate(R.layout.create_playlist_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button cancle = (Button) view.findViewById(R.id.btn_cancel);
        final EditText etInput = (EditText) view.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) view.findViewById(R.id.playlist_warning);
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed. Empty text does nothing, matching the disabled look set by the
                // TextWatcher.
                String input = etInput.getText().toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    MediaDatabase mediaDatabase = MediaDatabase.getInstance();
                    if (mediaDatabase.playlistAdd(input)) {
                        Toast.makeText(context, "Playlist added success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        etInput.setText("");
                        dialog.cancel();
                        adapter.updateList();
                    } else {
                        warning.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * 二级目录全部播放
     */
    private void folderPlayAll() {
        // Queues the whole loaded list starting at index 0, then starts the player. It does
        // nothing when nothing is loaded.
        if (mMediaList == null || mMediaList.size() <= 0) return;
        MediaUtils.openList(getContext(), mMediaList, 0);
        AudioPlayer.start(getContext());
    }

    /**
     * 二级目录文件夹删除
     */
    private void folderDelete() {
        // Asks for confirmation, then deletes every loaded file of the folder in the background.
        // This covers the queue entry, the media row, playlist entries and the file on disk.
        if (mMediaList == null || mMediaList.size() == 0) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button no = (Button) view.findViewById(R.id.btn_confirm_no);
        Button yes = (Button) view.findViewById(R.id.btn_confirm_yes);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MediaDatabase db = MediaDatabase.getInstance();
                // The background thread works on its own copy; the shown lists change only on the
                // main thread.
                final List<MediaWrapper> deleted = new ArrayList<>(mMediaList);
                DMApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        for (MediaWrapper mw : deleted) {
                            if (mService != null) {
                                String location = mw.getLocation();
                                // Queue removal is handed to the handler as DELETE_ITEM messages.
                                // These only reach the queue when the handler processes them,
                                // which may be after the database and file work below.
                                Message message = mHandler.obtainMessage(DELETE_ITEM, location);
                                mHandler.sendMessage(message);
                            }
                            db.removeMedia(mw.getUri());
                            db.playlistDeleteItem(mw.getLocation());
                            File file = new File(mw.getLocation());
                            if (file.exists()) {
                                file.delete();
                            }
                            FileUtils.deleteFileWithCallback(mw.getLocation(), null);
                        }
                        // Both lists are cleared on the handler before onRefresh, so the reload
                        // finds no locations and posts LOAD_ERROR, which shows the empty view.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAudioLocationList.clear();
                                mMediaList.clear();
                                onRefresh();
                            }
                        });
                        dialog.cancel();
                        executeRefresh();
                    }
                });
            }
        });
    }

    /**
     * Builds an ACTION_SEND chooser with the file's Uri as the stream and its file name in the
     * subject and text. The popup menu's share action goes through AppUtils.shareAudio instead.
     */
    private void shareTheAudio(MediaWrapper mw) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + mw.getFileName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, mw.getUri());
        shareIntent.putExtra(Intent.EXTRA_TEXT, "I want to share my song through my APP\n" + mw.getFileName());
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "Share:" + mw.getFileName()));
    }

    /**
     * Asks for confirmation, then removes one file. The work runs as a runnable on the handler and
     * covers the media row, history entry, playlist entries, the file itself and its place in both
     * local lists.
     */
    private void deleteItem(final MediaWrapper mw) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button yes = (Button) view.findViewById(R.id.btn_confirm_yes);
        Button no = (Button) view.findViewById(R.id.btn_confirm_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MediaDatabase db = MediaDatabase.getInstance();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        db.removeMedia(mw.getUri());
                        db.deleteHistoryUri(mw.getUri().toString());
                        db.playlistDeleteItem(mw.getLocation());
                        File file = new File(mw.getLocation());
                        if (file.exists()) {
                            file.delete();
                        }
                        FileUtils.deleteFileWithCallback(mw.getLocation(), null);
                        Toast.makeText(mContext, mw.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                        if (mService != null) {
                            String location = mw.getLocation();
                            // Sent from inside a handler runnable, so the DELETE_ITEM message is
                            // processed only after this runnable has finished the local list
                            // updates.
                            Message message = mHandler.obtainMessage(DELETE_ITEM, location);
                            mHandler.sendMessage(message);
                        }
                        // Drops the location string and the wrapper, by equals, from the two local
                        // lists, so the following reload no longer queries the deleted path.
                        mAudioLocationList.remove(mw.getLocation());
                        mMediaList.remove(mw);
                        boolean isIdle = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                && !mRecyclerView.isComputingLayout();
                        mAdapter.setDataList(mMediaList, isIdle);
                        dialog.cancel();
                        onRefresh();
                        executeRefresh();
                    }
                });
            }
        });
    }

    /**
     * Records the sub-folder name. List contents come only from setAudioLocationList, so setting
     * this alone does not reload anything.
     */
    public void setFolderName(String folderName) {
        this.mFolderName = folderName;
    }
}
