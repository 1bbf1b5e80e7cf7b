/*
 * Shows the audio tracks of one named playlist in a swipe-to-refresh list, with per-item actions
 * and whole-list play and delete. The caller first supplies the playlist name and the track paths.
 * onCreate then looks up the MediaWrapper records through MediaDatabase on mHandler.
 * LoadMediaHandler receives the load and delete messages and pushes results into
 * DMAudioPlayListSecondAdapter, controls the refresh spinner and shows or hides the empty view.
 * Playback actions go to the PlaybackService instance, which is taken from the service-binding
 * callback or from PlaybackService.getInstance(). After any change to a playlist, every registered
 * listener is notified.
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
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.SecondaryActivity;
import org.telnotia.player.gui.cover.RingtoneHelper;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;

/**
 * Implements the refresh, item-click and IDMRefrshable callbacks, so other components can ask this
 * fragment to reload its list or to move the now-playing marker.
 */
public class DMAudioPlayListSecondFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, DMAudioPlayListSecondAdapter.IAudioItemClickListener, IDMRefrshable {
    /**
     * The four int constants below are the `what` codes that LoadMediaHandler switches on;
     * DELETE_ITEM also carries the deleted file's path in msg.obj.
     */
    private static String TAG = "DMAudioPlayListSecondFragment";
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISH = 1;
    private static final int LOAD_ERROR = 2;
    private static final int DELETE_ITEM = 3;
    private PlayerSwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private DMAudioPlayListSecondAdapter mAdapter;
    private Context mContext;
    private String mPlaylistName;
    private LoadMediaHandler mHandler;
    private List<String> mAudioNameList;
    private List<MediaWrapper> mMediaList;
    private PlaybackService mService;
    /**
     * Static, so one list is shared by all instances. setPlaylistUpdate fills it,
     * updatePlaylistFragment notifies it and removePlaylistUpdate drops an entry.
     */
    private static List<IDMRefrshable> mPlaylistUpdateListener = new ArrayList<>();
    private LinearLayout listEmpty;

    /**
     * Replaces the path list in place rather than swapping the reference, because the posted load
     * runnable and the rename code read mAudioNameList. Must be called before onCreate, or the
     * first load finds an empty list and reports LOAD_ERROR.
     */
    public void setAudioNameList(List<String> audioName) {
        mAudioNameList.clear();
        mAudioNameList.addAll(audioName);
    }

    /**
     * Field initializers such as mHelper and mScrollListener run before this body. Each new
     * instance registers itself with three separate registries, so every constructed fragment
     * receives refresh and current-index callbacks until onDestroy removes it.
     */
    public DMAudioPlayListSecondFragment() {
        mAudioNameList = new ArrayList<>();
        mMediaList = new ArrayList<>();
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // everything posted to mHandler later runs on that thread, not in the background.
        mHandler = new LoadMediaHandler();
        DMAudioPlayerPlaylistAdapter.addCurrentPlayIndexListener(this);
        PlaybackService.addRefreshListener(this);
        AudioPlayer.setPlaylistRefresh(this);
    }

    public void setPlayListName(String name) {
        mPlaylistName = name;
    }

    /**
     * mContext must be set before loadAudioList, and the adapter is created here, ahead of
     * onCreateView, so the handler and the RecyclerView share one adapter instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Runs before the view exists; LoadMediaHandler null-checks mSwipeRefresh, mRecyclerView
        // and listEmpty for exactly this case.
        loadAudioList();
        mAdapter = new DMAudioPlayListSecondAdapter(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_browser_menu, menu);
        AppUtils.enableMenuIcons(menu, true);
    }

    /**
     * Both actions only open or start work; the call always falls through to super, so the item is
     * never reported as consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.browse_play_all:
                folderPlayAll();
                break;
            case R.id.browse_delete:
                folderDelete();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflated with a null parent, so layout params from the container are not applied. The scroll
     * listener set here keeps the adapter's scrolling flag current for the animation checks
     * elsewhere.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_second_layout, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.playlist_second);
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);
        mSwipeRefresh = (PlayerSwipeRefreshLayout) view.findViewById(R.id.playlist_swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorSchemeResources(R.color.dm_accent_color);
        listEmpty = (LinearLayout) view.findViewById(R.id.list_empty);
        return view;
    }

    /**
     * Binding the playback service and registering the receiver here is undone in onStop, so
     * updates arrive only while the fragment is started. The title shown is whatever
     * setPlayListName last stored.
     */
    @Override
    public void onStart() {
        super.onStart();
        mHelper.connect();
        ((SecondaryActivity) getActivity()).getSupportActionBar().setTitle(mPlaylistName);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaybackService.ACTION_PAUSE);
        filter.addAction(PlaybackService.ACTION_PLAY);
        filter.addAction(PlaybackService.ACTION_STOP);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);
    }

    /**
     * Mirrors onStart. Skipping the unregister would leak the receiver across stop and start
     * cycles.
     */
    @Override
    public void onStop() {
        super.onStop();
        mHelper.disconnect();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the registries that it joined when it was made.
        DMAudioPlayerPlaylistAdapter.removeCurrentPlayIndexListener(this);
        PlaybackService.removeRefreshListener(this);
        AudioPlayer.removePlaylistRefresh(this);
    }

    /**
     * Reloads mMediaList from the database for the current path list. An empty or null list goes
     * straight to LOAD_ERROR, which clears the adapter and shows the empty view.
     */
    private void loadAudioList() {
        if (mAudioNameList == null || mAudioNameList.size() == 0) {
            mHandler.sendEmptyMessage(LOAD_ERROR);
            return;
        }
        // LOAD_START is queued before the runnable on the same handler, so the spinner is turned
        // on before the query runs.
        mHandler.sendEmptyMessage(LOAD_START);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaList.clear();
                MediaDatabase db = MediaDatabase.getInstance();
                // Runs on mHandler's thread. If none of the paths resolve to media, the result is
                // LOAD_ERROR rather than an empty LOAD_FINISH.
                mMediaList.addAll(db.getMedias(mAudioNameList));
                if (mMediaList.size() > 0) {
                    mHandler.sendEmptyMessage(LOAD_FINISH);
                } else {
                    mHandler.sendEmptyMessage(LOAD_ERROR);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        loadAudioList();
    }

    /**
     * The action code is ignored; every refresh request triggers a full reload.
     */
    @Override
    public void DMRefresh(int action) {
        onRefresh();
    }

    /**
     * Animates the highlight change only when the list is idle and not in a layout pass. The
     * broadcast receiver passes an empty string on pause or stop.
     */
    @Override
    public void setCurrentPlayIndex(String current) {
        boolean animation = mRecyclerView != null
                && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && !mRecyclerView.isComputingLayout();
        mAdapter.setCurrentLocation(current, animation);
    }

    /**
     * Each menu choice passes the tapped item's MediaWrapper, captured as final, to a helper. The
     * position argument is not used.
     */
    @Override
    public void popupMenu(View view, int position, final MediaWrapper mw) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(R.menu.dm_audio_item_menu);
        AppUtils.enableMenuIcons(popup.getMenu(), true);

        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.audio_item_play_next:
                        playNext(mw);
                        break;
                    case R.id.audio_item_append:
                        appendTheAudio(mw);
                        break;
                    case R.id.audio_item_add_to_playlist:
                        addToPlaylist(mw);
                        break;
                    case R.id.audio_item_set_ringtone:
                        RingtoneHelper.setAsRingtone(mw, getActivity());
                        break;
                    case R.id.audio_item_rename:
                        renameAudioItem(mw);
                        break;
                    case R.id.audio_item_info:
                        showInformation(mw);
                        break;
                    case R.id.audo_item_share:
                        AppUtils.shareAudio(getContext(), mw);
                        break;
                    case R.id.audio_item_delete:
                        deleteItem(mw);
                        break;
                }
                // Returning false leaves the click unconsumed by this listener, even when an
                // action ran.
                return false;
            }
        });
    }

    /**
     * Builds a read-only details dialog from the MediaWrapper's fields; the OK button only cancels
     * it.
     */
    private void showInformation(MediaWrapper mw) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.playlist_dialog2);
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.media_info_layout, null);
        builder.setView(popupView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView fileName = (TextView) popupView.findViewById(R.id.file_name);
        TextView fileLocation = (TextView) popupView.findViewById(R.id.file_loaction);
        TextView fileSize = (TextView) popupView.findViewById(R.id.file_size);
        TextView fileModifyTime = (TextView) popupView.findViewById(R.id.file_last_modify_time);
        TextView duration = (TextView) popupView.findViewById(R.id.file_duration);
        TextView fileResolution = (TextView) popupView.findViewById(R.id.file_resolution);
        String fullPath = mw.getLocation();
        // Drops the file name to show only the folder, so "/sdcard/Music/a.mp3" becomes
        // "/sdcard/Music".
        fileLocation.setText("Loaction: " + fullPath.substring(0, fullPath.lastIndexOf(File.separator)));
        fileName.setText("File: " + mw.getTitle());
        fileSize.setText("Size: " + FileSizeFormatter.formatFileSize(mw.getSize()));
        fileModifyTime.setText("Date: " + DateFormatter.formatDate(mw.getLastModified()));
        duration.setText("Duration: " + FileSizeFormatter.formatDuration(mw.getLength()));
        // The width×height line is filled only when getType() returns 0; for any other type the
        // row is removed from the layout with GONE.
        if (mw.getType() == 0) {
            fileResolution.setText(mw.getWidth() + "\u00d7" + mw.getHeight());
        } else {
            fileResolution.setVisibility(View.GONE);
        }
        Button confirmOk = (Button) popupView.findViewById(R.id.btn_ok);
        confirmOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void shareTheAudio(final MediaWrapper mw) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + mw.getFileName());
        share.putExtra(Intent.EXTRA_STREAM, mw.getUri());
        share.putExtra(Intent.EXTRA_TEXT, "I want to share my song through my APP");
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(Intent.createChooser(share, "Share:" + mw.getFileName()));
    }

    /**
     * Moves the item to the slot right after the current track. Example: queue [A,B,C,D], current
     * 1 (B), item D at 3: remove(3), then insert at 2, giving [A,B,D,C]. If the item is already
     * current, nothing changes. If it is not queued (index < 0), it is inserted without removal.
     */
    private void playNext(final MediaWrapper mw) {
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        // Without a playback service there is no queue to put it in.
        if (mService == null) {
            return;
        }
        int index = mService.getMediaIndex(mw);
        int currentIndex = mService.getCurrentMediaPosition();
        if (index != currentIndex) {
            if (index >= 0) {
                mService.removeAt(index);
                // The current position is read again after the removal, because removing an
                // earlier entry can change it before the insert index is computed.
                currentIndex = mService.getCurrentMediaPosition();
                mService.insertItem(currentIndex + 1, mw);
            } else {
                mService.insertItem(currentIndex + 1, mw);
            }
        }
    }

    /**
     * Adds the item to the end of the service queue only when findMediaIndex returns -1, so a
     * track already queued is never added twice. Without a playback service it does nothing.
     */
    private void appendTheAudio(final MediaWrapper mw) {
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        if (mService == null) {
            return;
        }
        int index = mService.getMediaIndex(mw);
        if (index == -1) {
            mService.append(mw);
        }
    }

    /**
     * Asks for confirmation, then removes the item from the media table, history, every playlist
     * and the disk. It then updates the local lists and the adapter and notifies playlist
     * listeners.
     */
    private void deleteItem(final MediaWrapper mw) {
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(popupView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button confirmYes = (Button) popupView.findViewById(R.id.btn_confirm_yes);
        Button confirmNo = (Button) popupView.findViewById(R.id.btn_confirm_no);
        confirmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        confirmYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MediaDatabase mediaDatabase = MediaDatabase.getInstance();
                // The deletion is posted to mHandler, so it runs on that handler's thread after
                // the click returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaDatabase.removeMedia(mw.getUri());
                        mediaDatabase.deleteHistoryUri(mw.getUri().toString());
                        mediaDatabase.playlistDeleteItem(mw.getLocation());
                        File delFile = new File(mw.getLocation());
                        if (delFile.exists()) {
                            delFile.delete();
                        }
                        FileUtils.deleteFileWithCallback(mw.getLocation(), null);
                        Toast.makeText(mContext, mw.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                        if (mService != null && mService != null && mService.isPlaying()) {
                            // A DELETE_ITEM message is sent only while the service is playing. The
                            // handler then stops playback if this file is current and removes it
                            // from the queue.
                            Message msg = mHandler.obtainMessage(DELETE_ITEM, mw.getLocation());

                            mHandler.sendMessage(msg);
                        }
                        // Both local lists are pruned before the adapter update, so the list
                        // reflects the deletion before onRefresh reloads it from the database.
                        mAudioNameList.remove(mw.getLocation());
                        mMediaList.remove(mw);
                        boolean animation = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                && !mRecyclerView.isComputingLayout();
                        mAdapter.setDataList(mMediaList, animation);
                        updatePlaylistFragment();
                        dialog.cancel();
                        onRefresh();
                    }
                });
            }
        });
    }

    /**
     * Renames the file on disk, keeping its extension, and then updates the database and the path
     * list in the background. An empty trimmed name does nothing; a failed rename shows the
     * warning and keeps the dialog open.
     */
    private void renameAudioItem(final MediaWrapper mw) {
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(popupView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText newNameInput = (EditText) popupView.findViewById(R.id.new_name_input);
        Button cancelBtn = (Button) popupView.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) popupView.findViewById(R.id.btn_ok);

        final TextView warning = (TextView) popupView.findViewById(R.id.warning);
        newNameInput.setText(mw.getTitle());
        newNameInput.setSelection(mw.getTitle().length());

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String newName = newNameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    final String dir = mw.getDirectory();
                    String fileName = mw.getFileName();
                    // Takes the extension including the dot, so "song.mp3" gives ".mp3" (a name
                    // without a dot gives ""), and the new URI becomes dir + separator + newName
                    // + ".mp3".
                    final String subfix = FileUtils.extensionOf(fileName);
                    if (FileUtils.renameVideo(dir, fileName, newName)) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        newNameInput.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri origin = mw.getUri();
                                Uri now = Uri.fromFile(new File(dir + File.separator + newName + subfix));
                                db.renameMedia(origin, now, newName);
                                // The reload and listener notification run on mHandler 400 ms
                                // after the database rename is issued.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Swaps the old path for the new one at the same position,
                                        // so the playlist order survives the reload.
                                        int index = mAudioNameList.indexOf(origin.getPath());
                                        mAudioNameList.set(index, now.getPath());
                                        onRefresh();
                                        updatePlaylistFragment();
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
        // Keeps the OK button's colour and clickability in step with whether the trimmed text is
        // empty. beforeTextChanged sees the old text and afterTextChanged the new, so the final
        // state follows the text after each edit.
        newNameInput.addTextChangedListener(new TextWatcher() {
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
     * Lets the user pick an existing playlist, or create one, and inserts this item's path into
     * the chosen playlist when OK is pressed.
     */
    private void addToPlaylist(final MediaWrapper mw) {
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.dm_add_to_playlist_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.playlist_dialog2);
        builder.setView(popupView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Playlist list
        RecyclerView playlistList = (RecyclerView) popupView.findViewById(R.id.playlist_list);
        playlistList.setLayoutManager(new NpaLinearLayoutManager(mContext));
        final DMAddToPlaylistAdapter adapter = new DMAddToPlaylistAdapter();
        playlistList.setAdapter(adapter);
        // Playlist create
        ImageView playlistCreate = (ImageView) popupView.findViewById(R.id.playlist_create);
        Button ok = (Button) popupView.findViewById(R.id.ok);
        Button cancel = (Button) popupView.findViewById(R.id.cancel);
        // A one-element array so the anonymous selection listener can write the choice while the
        // variable stays effectively final. It stays empty until a row is selected.
        final String[] selectPlaylistName = {""};
        adapter.setSeclectListener(new DMAddToPlaylistAdapter.SelectPlaylistListener() {
            @Override
            public void onSelectItem(View view, String playlistName) {
                selectPlaylistName[0] = playlistName;
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no selection, only the failure toast is shown; in both cases the
                        // dialog is closed afterwards.
                        if (!TextUtils.isEmpty(selectPlaylistName[0])) {
                            MediaDatabase.getInstance().playlistInsertItem(selectPlaylistName[0], mw.getLocation());
                            Toast.makeText(mContext, "Added success", Toast.LENGTH_SHORT).show();
                            updatePlaylistFragment();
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
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        playlistCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPlaylistDialog(mContext, adapter);
            }
        });
    }

    /**
     * Passes action code 10011 to every listener in the shared static list, in registration order.
     */
    private void updatePlaylistFragment() {
        if (mPlaylistUpdateListener != null) {
            for (int i = 0; i < mPlaylistUpdateListener.size(); i++) {
                mPlaylistUpdateListener.get(i).DMRefresh(10011);
            }
        }
    }

    /**
     * The contains check keeps duplicates out, so a listener registered twice is notified only
     * once per update.
     */
    public static void setPlaylistUpdate(IDMRefrshable refrshable) {
        if (!mPlaylistUpdateListener.contains(refrshable)) {
            mPlaylistUpdateListener.add(refrshable);
        }
    }

    public static void removePlaylistUpdate(IDMRefrshable refrshable) {
        mPlaylistUpdateListener.remove(refrshable);
    }

    /**
     * On a successful playlistAdd, the dialog closes and the picker adapter reloads so the new
     * playlist appears. If playlistAdd returns false, the warning is shown and the dialog stays
     * open.
     */
    public void createPlaylistDialog(final Context context, final DMAddToPlaylistAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.playlist_dialog2);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.create_playlist_layout, null);
        builder.setView(dialogLayout);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        final EditText inputName = (EditText) dialogLayout.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) dialogLayout.findViewById(R.id.playlist_warning);
        inputName.addTextChangedListener(new TextWatcher() {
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
            public void onClick(View view) {
                String playlistName = inputName.getText().toString().trim();
                if (!TextUtils.isEmpty(playlistName)) {
                    // Only a non-empty trimmed name reaches playlistAdd; pressing OK with an empty
                    // name does nothing at all.
                    if (MediaDatabase.getInstance().playlistAdd(playlistName)) {
                        Toast.makeText(context, "Playlist added success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        inputName.setText("");
                        dialog.cancel();
                        adapter.updateList();
                    } else {
                        warning.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Tells the adapter while the list is moving, and once it settles, rebinds every row with
     * notifyDataSetChanged so rows bound during the scroll are drawn again in the idle state.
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
     * Does nothing when the list is empty. On confirmation it deletes every listed track, from the
     * database, playlists and disk, on a background thread, then clears both local lists and
     * notifies listeners.
     */
    private void folderDelete() {
        if (mMediaList == null || mMediaList.size() == 0) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_playlist_second_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button confirmNo = (Button) view.findViewById(R.id.btn_confirm_no);
        Button confirmYes = (Button) view.findViewById(R.id.btn_confirm_yes);
        confirmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        confirmYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MediaDatabase db = MediaDatabase.getInstance();
                // The background thread works on its own copy; the shown lists change only on the
                // main thread.
                final List<MediaWrapper> deleted = new ArrayList<>(mMediaList);
                DMApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A DELETE_ITEM message is queued for each track whenever the service is
                        // bound, before that track's file is removed. The handler decides whether
                        // to stop playback or remove the track from the queue.
                        for (MediaWrapper mw : deleted) {
                            if (mService != null) {
                                String path = mw.getLocation();
                                Message msg = mHandler.obtainMessage(DELETE_ITEM, path);
                                mHandler.sendMessage(msg);
                            }
                            db.removeMedia(mw.getUri());
                            db.playlistDeleteItem(mw.getLocation());
                            File file = new File(mw.getLocation());
                            if (file.exists()) {
                                file.delete();
                            }
                            FileUtils.deleteFileWithCallback(mw.getLocation(), null);
                        }
                        // Clearing the path list first, on the handler, means the onRefresh that
                        // follows takes the empty-list branch and reports LOAD_ERROR, which shows
                        // the empty view.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAudioNameList.clear();
                                mMediaList.clear();
                                onRefresh();
                            }
                        });
                        dialog.cancel();
                        updatePlaylistFragment();
                    }
                });
            }
        });
    }

    /**
     * Play all the music
     */
    private void folderPlayAll() {
        // Replaces the playback queue with this playlist, starting at index 0, and then starts the
        // audio player.
        if (mMediaList != null && mMediaList.size() <= 0)
            return;
        MediaUtils.openList(getContext(), mMediaList, 0);
        AudioPlayer.start(getContext());
    }

    /**
     * Stores the service once the binding connects, so later actions can skip
     * PlaybackService.getInstance(). A disconnect leaves the last reference in place.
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
     * Declared after mClientCallback, so the callback is already set when this initializer runs.
     * It uses the application context, not the activity, and is bound and unbound in onStart and
     * onStop.
     */
    private PlaybackServiceActivity.ServiceConnectionHelper mHelper = new PlaybackServiceActivity.ServiceConnectionHelper(
            DMApplication.getAppContext(), mClientCallback);

    /**
     * Single point where load results reach the UI. It is an inner class, so it reads and writes
     * the fragment's fields directly, and it null-checks views because messages can arrive before
     * onCreateView.
     */
    class LoadMediaHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Animation is allowed only when a RecyclerView exists, is idle and is not in a layout
            // pass; otherwise adapter updates apply without it.
            boolean animation = false;
            if (mRecyclerView != null) {
                animation = mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                        && !mRecyclerView.isComputingLayout();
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
                    if (mService == null) {
                        mService = PlaybackService.getInstance();
                    }
                    mAdapter.setService(mService);
                    mAdapter.setDataList(mMediaList, animation);
                    if (mService != null && mService.isPlaying()) {
                        String path = mService.getCurrentMediaLocation();
                        mAdapter.setCurrentLocation(path, animation);
                    } else {
                        mAdapter.setCurrentLocation(null, animation);
                    }
                    break;
                case LOAD_ERROR:
                    if (mSwipeRefresh != null) {
                        mSwipeRefresh.setRefreshing(false);
                    }
                    mMediaList.clear();
                    mAdapter.setDataList(mMediaList, animation);
                    break;
                // Acts only while the service is playing. It stops the service if the deleted path
                // is the current track, then removes that path from the queue when the queue is
                // not empty.
                case DELETE_ITEM:
                    String wrapperPath = (String) msg.obj;
                    if (mService != null && wrapperPath != null && mService.isPlaying()) {
                        if (wrapperPath.equals(mService.getCurrentMediaLocation())) {
                            mService.stop();
                        }
                        if (mService.hasMedia()) {
                            mService.removeLocation(wrapperPath);
                        }
                    }
                    break;
            }
            // Runs after every message type, so the empty view always matches mMediaList after a
            // load, error or delete.
            if (listEmpty != null) {
                listEmpty.setVisibility(mMediaList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Pause and stop clear the now-playing highlight by passing an empty location. Play triggers a
     * full reload so LOAD_FINISH can mark the new current track.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaybackService.ACTION_PAUSE.equals(action) ||
                    PlaybackService.ACTION_STOP.equals(action)) {
                setCurrentPlayIndex("");
            } else if (PlaybackService.ACTION_PLAY.equals(action)) {
                onRefresh();
            }
        }
    };
}
