/*
 * Shows the user's playlists in a swipe-to-refresh list and runs the actions from each row's popup
 * menu: play, play next, queue, copy into another playlist, share, rename and delete. All loading
 * goes through loadPlaylist, which loads the playlists off the UI thread and then sends message
 * codes to LoadPlaylistHandler, which drives the refresh spinner and hands the list to the adapter
 * on the main thread. Create, rename and delete dialogs write to MediaDatabase and then schedule
 * loadPlaylist after 500 ms. The fragment registers itself with many other components in onCreate,
 * so their changes come back to it through DMRefresh or onRefresh and trigger the same reload.
 */
package org.telnotia.player.gui.audio;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.TaskExecutor;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.util.UsageTracker;
import org.telnotia.player.gui.dialog.HelpDialogHelper;
import org.telnotia.player.gui.preferences.SettingsFragment;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;

/**
 * Acts as the swipe listener, the adapter's row callback and a refresh target for other screens,
 * and all three routes end in loadPlaylist.
 */
public class DMAudioPlayListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        DMAudioPlayListAdapter.PlaylistInterface, IDMRefrshable {

    private static String TAG = DMAudioPlayListFragment.class.getSimpleName();

    /**
     * Message codes for LoadPlaylistHandler's what field; START turns the spinner on, FINISHED and
     * ERROR turn it off, and only FINISHED pushes data to the adapter.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_LOADING = 1;
    private static final int LOAD_FINISHED = 2;
    private static final int LOAD_ERROR = 3;
    private static final int DELETE_ITEM = 4;

    /**
     * The view fields stay null until onCreateView, which is why the handler null-checks them
     * before use.
     */
    private RecyclerView mRecyclerView;
    private PlayerSwipeRefreshLayout mSwipeRefresh;
    /**
     * Built in onCreate on the main thread, so every message and posted runnable, including the
     * 500 ms delayed reloads, runs on the UI thread.
     */
    private LoadPlaylistHandler mHandler;
    private FragmentActivity mActivity;

    /**
     * 播放列表列表
     */
    private List<PlaylistEntity> mPlayLists;
    private DMAudioPlayListAdapter mAdapter;
    /**
     * Adapter of the most recently opened add-to-playlist dialog; createPlaylistDialog refreshes
     * it so a playlist created from inside that dialog appears in its list.
     */
    private DMAddToPlaylistAdapter mDialogPlaylistadapter;
    /**
     * Fetched in onStart and used only when the handler receives DELETE_ITEM.
     */
    private PlaybackService mService;

    /**
     * Static, so it is shared by every instance and outlives any single fragment;
     * setDmRefreshListener keeps entries unique.
     */
    private static List<IDMRefrshable> mDmRefreshListener = new ArrayList<>();


    /**
     * 删除播放列表
     * @param entity playlist entity
     */
    private void deletePlaylist(PlaylistEntity entity) {
        // Captured as final because the confirm listener runs later and deletes by name, not by
        // entity.
        final String playlistName = entity.getPlaylistName();
        List<String> songsList = entity.getSongsList();
        View dmConfirmView = LayoutInflater.from(getContext()).inflate(R.layout.dm_playlist_delete_confirm, null);
        // The dialog is created here, and the Yes and No listeners below both close it with
        // cancel.
        final AlertDialog dialog = HelpDialogHelper.createDialog(getContext(), dmConfirmView, R.style.playlist_dialog2, true);
        Button btnConfirmNo = (Button) dmConfirmView.findViewById(R.id.btn_confirm_no);
        Button btnConfirmYes = (Button) dmConfirmView.findViewById(R.id.btn_confirm_yes);
        btnConfirmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnConfirmYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes from the database first, then reloads after 500 ms on the main-thread
                // handler so the list is rebuilt without the removed playlist.
                MediaDatabase.getInstance().playlistDelete(playlistName);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPlaylist();
                    }
                }, 500);
                Toast.makeText(mActivity, playlistName + " delete success", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });
    }

    /**
     * 通知已注册的监听器刷新
     */
    private void doDmRefresh() {
        // Each registered listener receives the same category code; list order decides the order
        // of the calls.
        if (mDmRefreshListener != null) {
            for (int i = 0; i < mDmRefreshListener.size(); i++) {
                mDmRefreshListener.get(i).DMRefresh(10011);
            }
        }
    }

    /**
     * 播放所有全部在播放历史中的音频
     */
    private void playAll() {
        // Picks a random start index in the recently played list, e.g. with 5 items nextInt(5)
        // returns 0 to 4, and playback opens there.
        Random random = new Random();
        ArrayList<MediaWrapper> medias = MediaDatabase.getInstance().getAudioList();
        // A null or empty list shows a toast and starts nothing.
        if (medias == null || medias.size() == 0) {
            Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
        } else {
            int pos = random.nextInt(medias.size());
            MediaUtils.openList(getContext(), medias, pos);
            AudioPlayer.start(getContext());
            UsageTracker.trackEvent("main_audio_", "audio_all_play");
        }
    }

    // 添加到播放列表
    private void playlistAddToPlaylist(final ArrayList<MediaWrapper> mediaList, final String currentPlaylist) {
        // Nothing is shown for a null or empty selection, so the dialog never opens with no songs
        // to add.
        if (mediaList == null || mediaList.size() == 0) {
            return;
        }
        // 显示一个播放列表的弹窗
        View dialogAdd2Playlist = LayoutInflater.from(mActivity).inflate(R.layout.dm_add_to_playlist_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.playlist_dialog2);
        builder.setView(dialogAdd2Playlist);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        RecyclerView recyclerView = (RecyclerView) dialogAdd2Playlist.findViewById(R.id.playlist_list);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(mActivity));
        // Stored in a field, not kept local, so createPlaylistDialog can refresh this dialog's
        // list after the create icon is used.
        mDialogPlaylistadapter = new DMAddToPlaylistAdapter();
        recyclerView.setAdapter(mDialogPlaylistadapter);
        ImageView imgPlaylistCreate = (ImageView) dialogAdd2Playlist.findViewById(R.id.playlist_create);
        Button btnOk = (Button) dialogAdd2Playlist.findViewById(R.id.ok);
        Button btnCancel = (Button) dialogAdd2Playlist.findViewById(R.id.cancel);
        // One-element array so the anonymous listeners can change the chosen name; it stays empty
        // until a row is picked, and OK then reports failure.
        final String[] selectPlaylistName = {""};
        mDialogPlaylistadapter.setSeclectListener(new DMAddToPlaylistAdapter.SelectPlaylistListener() {
            @Override
            public void onSelectItem(View v, String playlistName) {
                selectPlaylistName[0] = playlistName;
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不能相同
                if (selectPlaylistName[0].equals(currentPlaylist)) {
                    Toast.makeText(mActivity, "Cannot add repeatedly", Toast.LENGTH_SHORT).show();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The database work runs in a runnable posted to the main-thread
                            // handler, so it happens after this click callback returns.
                            if (!TextUtils.isEmpty(selectPlaylistName[0])){
                                MediaDatabase db = MediaDatabase.getInstance();
                                ArrayList<String> list = db.playlistGetItems(selectPlaylistName[0]);
                                int size = mediaList.size();
                                // Skips songs whose location is already in the target, e.g. target
                                // {A,B} and selection {A,C} inserts only C, so repeated adds never
                                // create duplicates.
                                for (int i = 0; i < size; i ++) {
                                    MediaWrapper mw = mediaList.get(i);
                                    if (!list.contains(mw.getLocation())) {
                                        db.playlistInsertItem(selectPlaylistName[0], mw.getLocation());
                                    }
                                }
                                Toast.makeText(mActivity, "Added success", Toast.LENGTH_SHORT).show();
                                // Reloads this fragment's list so the target playlist's new
                                // contents are shown.
                                onRefresh();
                            } else
                                Toast.makeText(mActivity, "Added failed", Toast.LENGTH_SHORT).show();
                            // Closes the dialog on both success and failure, but the same-playlist
                            // rejection above leaves it open.
                            dialog.cancel();
                        }
                    });
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        imgPlaylistCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the create dialog on top of this one; on success it reloads both this list
                // and the dialog's adapter.
                createPlaylistDialog(getContext());
            }
        });
    }

    // 添加到播放队列
    private void playlistAddToQueue(final ArrayList<MediaWrapper> mediaList) {
        // Null or empty input does nothing, and neither does a missing PlaybackService instance.
        if (mediaList != null && mediaList.size() != 0) {
            final PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                // Songs are appended in both branches; when nothing is playing, play is also
                // called 500 ms later so the appended queue starts.
                if (service.isPlaying()) {
                    service.append(mediaList);
                } else {
                    service.append(mediaList);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            service.play();
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * 播放本播放列表中的所有内容
     * @param medias
     */
    private void playlistPlayAll(ArrayList<MediaWrapper> medias) {
        // 如果列表不为空则从头播放
        if (medias != null && medias.size() > 0) {
            // Always starts at index 0, the first song of the playlist, unlike playAll which
            // starts at random.
            MediaUtils.openList(getContext(), medias, 0);
            AudioPlayer.start(getContext());
        }
    }

    /**
     * 下一首
     * @param mediaList
     */
    private void playlistPlayNext(final ArrayList<MediaWrapper> mediaList) {
        // Unlike the other menu actions, this one has no null check on mediaList before reading
        // its size.
        if (mediaList.size() != 0) {
            final PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                // While playing, or when paused with a queue present, the songs go in right after
                // the current song; with an empty queue they are appended and play starts after
                // 500 ms.
                if (service.isPlaying()) {
                    service.insertItems(mediaList, service.getCurrentMediaPosition() + 1);
                } else {
                    if (!service.hasMedia()) {
                        service.append(mediaList);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                service.play();
                            }
                        }, 500);
                    } else {
                        service.insertItems(mediaList, service.getCurrentMediaPosition() + 1);
                    }
                }
            }
        }
    }

    /**
     * 分享内容
     * @param mediaList
     */
    private void playlistShare(ArrayList<MediaWrapper> mediaList) {
        // Sharing is handed to AppUtils only when there is at least one song; otherwise a toast
        // explains why nothing happens.
        if (mediaList != null && mediaList.size() > 0) {
            AppUtils.shareMediaList(getContext(), mediaList);
        } else {
            Toast.makeText(getContext(), "There is no audio to share", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 重命名播放列表
     * @param oldPlaylistName
     */
    private void renamePlaylist(final String oldPlaylistName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(true);
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.playlist_rename, null);
        builder.setView(contentView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
        final EditText etInput = (EditText) contentView.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) contentView.findViewById(R.id.playlist_warning);
        // Starts with the current name and the cursor at its end, so the user edits the name
        // instead of retyping it.
        etInput.setText(oldPlaylistName);
        etInput.setSelection(oldPlaylistName.length());
        // Both before and after the change, OK is disabled with one colour when the text is empty
        // and enabled with another when it is not; beforeTextChanged sees the old text and
        // afterTextChanged the new.
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString())) {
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
                if (TextUtils.isEmpty(s.toString())) {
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
                final String newPlaylistName = etInput.getText().toString();
                // Empty input is ignored and the dialog stays open.
                if (!TextUtils.isEmpty(newPlaylistName)) {
                    // A false result from playlistUpdate keeps the dialog open and shows the
                    // warning line, so the user can pick another name.
                    boolean result = MediaDatabase.getInstance().playlistUpdate(oldPlaylistName, newPlaylistName);
                    if (result) {
                        Toast.makeText(mActivity, "Playlist rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        etInput.setText("");
                        dialog.cancel();
                        // The reload is delayed 500 ms, like the other write paths, and runs after
                        // the dialog has closed.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadPlaylist();
                            }
                        }, 500);
                    } else {
                        warning.setVisibility(View.VISIBLE);
                        Toast.makeText(mActivity, "Playlist rename failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }


    public DMAudioPlayListFragment() {}

    /**
     * Adds a listener only if an equal one is not already stored, so registering twice leads to
     * one notification per refresh.
     */
    public static void setDmRefreshListener(IDMRefrshable refreshable) {
        if (!mDmRefreshListener.contains(refreshable)) {
            mDmRefreshListener.add(refreshable);
        }
    }

    public static void removeDmRefreshListener(IDMRefrshable refreshable) {
        mDmRefreshListener.remove(refreshable);
    }

    @Override
    public void DMRefresh(int code) {
        onRefresh();
    }

    /**
     * 创建一个新的播放列表
     */
    @Override
    public void createPlaylist() {
        createPlaylistDialog(mActivity);
    }

    /**
     * Public so the add-to-playlist dialog can open it with its own Context; toasts use the given
     * context, not mActivity.
     */
    public void createPlaylistDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.playlist_dialog2);
        final View contentView = LayoutInflater.from(context).inflate(R.layout.create_playlist_layout, null);
        builder.setView(contentView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
        final EditText etInput = (EditText) contentView.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) contentView.findViewById(R.id.playlist_warning);
        // 文字修改监听
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString())) {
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
                if (TextUtils.isEmpty(s.toString())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
        // 确定添加播放列表
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = etInput.getText().toString();
                if (!TextUtils.isEmpty(playlistName)) {
                    // playlistAdd returning false keeps the dialog open and shows the warning; the
                    // names that are refused are decided by MediaDatabase.
                    boolean result = MediaDatabase.getInstance().playlistAdd(playlistName);
                    if (result) {
                        Toast.makeText(context, playlistName + " added success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        etInput.setText("");
                        // After 500 ms both this fragment's list and any open add-to-playlist
                        // dialog list are reloaded, so the new playlist shows in both.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadPlaylist();
                                if (mDialogPlaylistadapter != null) {
                                    mDialogPlaylistadapter.updateList();
                                }
                            }
                        }, 500);
                        dialog.cancel();
                    } else {
                        warning.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    public void loadPlaylist() {
        // Always starts a LoadPlaylistTask; its onPreExecute sends LOAD_START and its
        // onPostExecute sends LOAD_FINISHED, which bracket the spinner.
        TaskExecutor.execute(new LoadPlaylistTask(), new String[0]);
        // Thread-based loading, only taken on SDK levels of 100 and above
        if (Build.VERSION.SDK_INT >= 100) {
            mHandler.sendEmptyMessage(LOAD_START);
            final MediaLibrary mediaLibrary = MediaLibrary.getInstance();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker clears the old list and then replaces the field with the
                    // library's result; an empty or null result sends LOAD_ERROR, which stops the
                    // spinner without updating the adapter.
                    mPlayLists.clear();
                    mPlayLists = mediaLibrary.getPlaylistEntity();
                    if (mPlayLists != null && mPlayLists.size() > 0) {
                        mHandler.sendEmptyMessage(LOAD_FINISHED);
                    } else {
                        mHandler.sendEmptyMessage(LOAD_ERROR);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity, list, handler and adapter are all created here, before any view exists,
        // because the registrations below can start a reload before onCreateView runs.
        mActivity = getActivity();
        mPlayLists = new ArrayList<>();
        mHandler = new LoadPlaylistHandler();
        mAdapter = new DMAudioPlayListAdapter(mActivity);
        // Registers this fragment with each component that changes playlists or media, so a change
        // elsewhere calls back into DMRefresh or onRefresh and reloads this list.
        AudioPlayer.setPlaylistRefresh(this);
        DMAudioAllFragment.setPlaylsitUpdate(this);
        DMAudioPlayListSecondFragment.setPlaylistUpdate(this);
        DMAudioFileBrowserSecondFragment.setRefreshListener(this);
        DMAudioFileBrowserFragment.setRefreshListener(this);
        MediaLibrary.setUpdateListener(this);
        DMAudioAllAdapter.setPlaylistUpdate(this);
        SettingsFragment.addRefreshListener(this);
        PlaybackService.addRefreshListener(this);
        AudioPlayer.setPlaylistRefresh(this);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dm_audio_option_menu, menu);
        // The shared audio menu is reused, but clean and sort-by do not apply to playlists, so
        // they are hidden.
        menu.findItem(R.id.ml_menu_clean).setVisible(false);
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root parameters are not resolved against
        // the container.
        View rootView = inflater.inflate(R.layout.playlist_layout, null);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.playlist_recyclerview);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(mAdapter);
        // Row taps come back to this fragment through popupUpMenu and createPlaylist.
        mAdapter.setInterface(this);
        mSwipeRefresh = (PlayerSwipeRefreshLayout) rootView.findViewById(R.id.playlist_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.dm_accent_color);
        // Starts the first load once the list and spinner exist, so LOAD_FINISHED can fill them.
        loadPlaylist();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the last-playlist item is handled here; the super result is returned in every case,
        // including this one.
        switch (item.getItemId()) {
            case R.id.ml_menu_last_playlist:
                playAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        loadPlaylist();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.audio_player_title);
        // Caches the service each time the fragment starts, for use by the DELETE_ITEM message.
        mService = PlaybackService.getInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the registries that onCreate joined.
        AudioPlayer.removePlaylistRefresh(this);
        DMAudioAllFragment.removePlaylistUpdate(this);
        DMAudioPlayListSecondFragment.removePlaylistUpdate(this);
        DMAudioFileBrowserSecondFragment.removeRefreshListener(this);
        DMAudioFileBrowserFragment.removeRefreshListener(this);
        MediaLibrary.removeUpdateListener(this);
        DMAudioAllAdapter.removePlaylistUpdate(this);
        PlaybackService.removeRefreshListener(this);
        SettingsFragment.removeRefreshListener(this);
    }

    @Override
    public void popupUpMenu(View v, int position, final PlaylistEntity playlistEntity) {
        // Entities of type 1 and null entities get no popup menu at all.
        if (playlistEntity == null || playlistEntity.getType() == PlaylistEntity.TYPE_NATIVE_AD)
            return;
        final String playlistName = playlistEntity.getPlaylistName();
        // 歌曲列表
        List<String> medias = playlistEntity.getSongsList();
        // Song paths are turned into MediaWrapper objects once, and every menu action below shares
        // that same list.
        final ArrayList<MediaWrapper> mediaList = MediaDatabase.getInstance().getMedias(medias);
        PopupMenu popup = new PopupMenu(mActivity, v);
        AppUtils.enableMenuIcons(popup.getMenu(), true);
        popup.inflate(R.menu.playlist_menu);
        // 系统或者用户默认的播放列表
        if (position <= 3) {
            popup.getMenu().findItem(R.id.playlist_rename).setVisible(false);
            popup.getMenu().findItem(R.id.playlist_delete).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.playlist_play:
                        playlistPlayAll(mediaList);
                        break;
                    case R.id.playlist_play_next:
                        playlistPlayNext(mediaList);
                        break;
                    case R.id.playlist_add_to_queue:
                        playlistAddToQueue(mediaList);
                        break;
                    case R.id.playlist_add_to_playlist:
                        playlistAddToPlaylist(mediaList, playlistName);
                        break;
                    case R.id.playlist_share:
                        playlistShare(mediaList);
                        break;
                    case R.id.playlist_rename:
                        renamePlaylist(playlistName);
                        break;
                    case R.id.playlist_delete:
                        deletePlaylist(playlistEntity);
                        break;
                }
                // Returns false in every case, after the chosen action has run.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void setCurrentPlayIndex(String mediaPath) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the fragment becomes visible to the user, so changes made on other
        // pages show up. A pager can call this before onCreate; onCreateView loads the list then.
        if (isVisibleToUser && mHandler != null) {
            onRefresh();
        }
    }

    /**
     * Loads playlists on a background thread into the task's own list, which onPostExecute puts
     * in the shared mPlayLists field on the main thread; the returned string is not used.
     */
    private class LoadPlaylistTask extends AsyncTask<String, Void, String> {
        private List<PlaylistEntity> mLoaded;

        @Override
        protected String doInBackground(String... strings) {
            MediaLibrary instance = MediaLibrary.getInstance();
            mLoaded = instance.getPlaylistEntity();
            return "Finished";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Clears the current list, then points the field at the new list from MediaLibrary;
            // the adapter sees it only when LOAD_FINISHED is handled.
            mPlayLists.clear();
            mPlayLists = mLoaded;
            // Runs on the UI thread and posts LOAD_FINISHED even when the loaded list is empty.
            mHandler.sendEmptyMessage(LOAD_FINISHED);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.sendEmptyMessage(LOAD_START);
        }
    }

    /**
     * Runs every load and update message on the main thread, since it is constructed in onCreate.
     */
    class LoadPlaylistHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Computed before the switch so LOAD_FINISHED can pass it to setList; it is false
            // while the list scrolls, while a layout pass runs, or before the view exists.
            boolean isIdle = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout();
            switch (msg.what) {
                case LOAD_START:
                    if (mSwipeRefresh != null)
                        mSwipeRefresh.setRefreshing(true);
                    break;
                case LOAD_FINISHED:
                    // update ui
                    if (mSwipeRefresh != null)
                        mSwipeRefresh.setRefreshing(false);
                    // Hands over the current mPlayLists reference, so the adapter gets whatever
                    // list the last finished load stored.
                    mAdapter.setList(mPlayLists, isIdle);
                    break;
                case LOAD_ERROR:
                    if (mSwipeRefresh != null)
                        mSwipeRefresh.setRefreshing(false);
                    break;
                case DELETE_ITEM:
                    // DELETE_ITEM only asks the cached service to update its queue and is skipped
                    // when onStart has not found a service.
                    if (mService != null) {
                        mService.updateQueue();
                    }
                    break;
            }
        }
    }
}
