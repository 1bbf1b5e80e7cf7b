/*
 * Lists every audio track in a RecyclerView and offers per-track actions such as play next,
 * append, rename, delete, add to playlist and share. Data flows from loadAudioData into a
 * background LoadAudioTask that reads MediaDatabase, falling back to MediaStoreScanner, and fills
 * mAudioList when it ends. A LOAD_FINISHED message then makes LoadDataHandler push the list, the
 * PlaybackService and the playing location into DMAudioAllAdapter. The service is bound in onStart
 * and released in onStop, while local broadcasts move the playing-row highlight. The constructor
 * hands the fragment to several static registries so that other screens can call DMRefresh,
 * scanSuccess or setCurrentPlayIndex on it.
 */
package org.telnotia.player.gui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.cover.RingtoneHelper;
import org.telnotia.player.gui.preferences.SettingsFragment;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.interfaces.IMediaScanner;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.MediaContentObserver;
import org.telnotia.player.util.MediaStoreScanner;
import org.telnotia.player.util.TaskExecutor;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.util.UsageTracker;

/**
 * Acts as the adapter's IAudioAllPlayer callback, as a refresh target for other screens through
 * IDMRefrshable, and as a receiver of scan results through IMediaScanner.
 */
public class DMAudioAllFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, DMAudioAllAdapter.IAudioAllPlayer, IDMRefrshable, IMediaScanner {
    private static String TAG = "DMAudioAllFragment";
    private Context mActivity;
    private PlayerSwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private DMAudioAllAdapter mAdapter;

    /**
     * Set when the connection helper reports onConnected. Several methods fall back to
     * PlaybackService.getInstance() while it is still null, so code must allow for it being null
     * before the first bind.
     */
    private PlaybackService mService;

    private ItemTouchHelper mItemTouchHelper;
    /**
     * Placeholder layout shown when there are no rows; both handleMessage and setUserVisibleHint
     * set its visibility.
     */
    private LinearLayout mListEmpty;
    /**
     * Message codes for LoadDataHandler. Other codes are also sent to the handler, and they either
     * share a case or reach only the trailing placeholder check.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISHED = 1;
    private static final int LOAD_ERROR = 2;
    /**
     * Shared by LoadAudioTask, scanSuccess and deleteItem. The handler hands this same list object
     * to the adapter on each refresh message.
     */
    private ArrayList<MediaWrapper> mAudioList = new ArrayList<>();
    /**
     * Static, so the listeners collected through setPlaylsitUpdate are shared by every instance of
     * this fragment, and updatePlaylistFragment tells each of them to refresh.
     */
    private static List<IDMRefrshable> mRefreshListener = new ArrayList<>();

    /**
     * List refreshes are routed through this handler, so the adapter updates happen in
     * handleMessage rather than in the callers.
     */
    private LoadDataHandler mHandler = new LoadDataHandler();

    /**
     * for play service
     */
    private PlaybackService.Client.Callback mClientCallback = new PlaybackService.Client.Callback() {
        @Override
        public void onConnected(PlaybackService service) {
            // Sending LOAD_FINISHED once the service arrives lets the adapter learn the service
            // and the playing location, even if the list was loaded before the bind.
            mService = service;
            mHandler.sendEmptyMessage(LOAD_FINISHED);
        }

        @Override
        public void onDisconnected() {
        }
    };

    /**
     * Built at field initialization with the application context, so it does not depend on the
     * hosting activity; onStart connects it and onStop disconnects it.
     */
    private PlaybackServiceActivity.ServiceConnectionHelper mHelper = new PlaybackServiceActivity.ServiceConnectionHelper(DMApplication.getAppContext(), mClientCallback);

    /**
     * Doing this in the constructor means each new instance hands itself to these static
     * registries before any lifecycle callback runs, so other components can reach it as soon as
     * it exists; onDestroy takes it out again.
     */
    public DMAudioAllFragment() {
        super();
        DMAudioPlayListSecondFragment.setPlaylistUpdate(DMAudioAllFragment.this);
        DMAudioFileBrowserSecondFragment.setRefreshListener(DMAudioAllFragment.this);
        DMAudioFileBrowserFragment.setRefreshListener(DMAudioAllFragment.this);
        MediaLibrary.setUpdateListener(DMAudioAllFragment.this);
        DMAudioPlayerPlaylistAdapter.addCurrentPlayIndexListener(DMAudioAllFragment.this);
        DMAudioPlayListSecondAdapter.addCurrentPlayIndexListener(DMAudioAllFragment.this);
        AudioPlayer.setPlaylistRefresh(DMAudioAllFragment.this);
        PlaybackService.addRefreshListener(DMAudioAllFragment.this);
        SettingsFragment.addRefreshListener(DMAudioAllFragment.this);
        MediaStoreScanner.addScanner(DMAudioAllFragment.this);
        MediaContentObserver.addRefreshable(DMAudioAllFragment.this);
    }

    /**
     * Loads on a background thread through TaskExecutor; onPostExecute fills mAudioList on the
     * main thread and triggers the adapter update on the handler.
     */
    private class LoadAudioTask extends AsyncTask<String, Void, String> {
        /**
         * Filled in the background; mAudioList, which the adapter shows, changes only on the main
         * thread.
         */
        private ArrayList<MediaWrapper> mLoaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... strings) {
            List<MediaWrapper> list = MediaDatabase.getInstance().getAudioList();
            // When the database returns null or no rows, the scanner's list is used instead.
            // Otherwise the database rows are copied into mLoaded and the returned list is
            // cleared.
            if (list == null || list.size() == 0) {
                mLoaded.addAll(MediaStoreScanner.getAudioList());
            } else if (list.size() > 0) {
                mLoaded.addAll(list);
                list.clear();
            }
            return "Finished";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onPostExecute runs on the main thread. The list is cleared first, so a reload
            // replaces the previous contents rather than appending to them, and the LOAD_FINISHED
            // message makes the handler pass the freshly filled list to the adapter.
            mAudioList.clear();
            mAudioList.addAll(mLoaded);
            mHandler.sendEmptyMessage(LOAD_FINISHED);
        }
    }

    /**
     * Appends to the shared static list. A listener added twice is kept twice, so
     * updatePlaylistFragment would refresh it twice.
     */
    public static void setPlaylsitUpdate(IDMRefrshable refrshable) {
        mRefreshListener.add(refrshable);
    }

    public static void removePlaylistUpdate(IDMRefrshable refrshable) {
        mRefreshListener.remove(refrshable);
    }


    /**
     * load audios from the database in the background; if the database has none,
     * the scanned audio list is used instead
     */
    protected void loadAudioData(int scanType) {
        // Returns without loading when the handler or the list is missing, because the task's
        // result is delivered through both.
        if (mHandler == null || mAudioList == null) {
            return;
        }
        // The task takes no string arguments, hence the empty array.
        TaskExecutor.execute(new LoadAudioTask(), new String[0]);

    }


    /**
     * refresh the adapter list ,for include the audio status(play with pause)
     */
    class LoadDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Adapter updates are animated only while the list is idle and not computing a layout.
            // Otherwise the adapter is told not to animate, because RecyclerView rejects some
            // change notifications during a layout pass.
            boolean canAnimate = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout();
            switch (msg.what) {
                case LOAD_START:
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    break;
                case LOAD_FINISHED:
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    // If the bind has not reported yet, the service's static instance is used.
                    // That instance can still be null, and the adapter receives whatever value
                    // results.
                    if (mService == null) {
                        mService = PlaybackService.getInstance();
                    }
                    mAdapter.setService(mService);
                    mAdapter.setList(mAudioList, canAnimate);
                    // The playing row is highlighted only when the service is actually playing and
                    // has media. A paused or empty service clears the highlight by passing null.
                    if (mService != null && mService.isPlaying() && mService.hasMedia()) {
                        String location = mService.getCurrentMediaLocation();
                        mAdapter.setCurrentLocation(location, canAnimate);
                    } else {
                        mAdapter.setCurrentLocation(null, canAnimate);
                    }
                    break;
                case LOAD_ERROR:
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    mAdapter.setList(mAudioList, canAnimate);
                    break;
                // onRefresh sends this code three seconds after starting a reload. It is handled
                // like LOAD_ERROR: the spinner stops and the list is set again as it stands at
                // that moment.
                case 10020:
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    mAdapter.setList(mAudioList, canAnimate);
                    break;
            }
            // Runs after every message, including codes that no case handles. The placeholder
            // shows whenever either the backing list or the adapter has no rows.
            if (mListEmpty != null) {
                boolean isListEmpty = mAudioList.size() == 0 || mAdapter.getItemCount() == 0;
                mListEmpty.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The adapter is created here, before onCreateView attaches it to the RecyclerView, so
        // handler messages arriving after onCreate find a non-null adapter.
        mAdapter = new DMAudioAllAdapter(mActivity);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dm_audio_option_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort entry passes its own code to the adapter's sortListBy. Every branch then
        // reaches the superclass call, and its result is returned.
        switch (item.getItemId()) {
            case R.id.ml_menu_last_playlist:
                playAll();
                break;
            case R.id.ml_menu_sortby_name:
                mAdapter.sortListBy(DMAudioAllAdapter.SORT_BY_TITLE);
                break;
            case R.id.ml_menu_sortby_length:
                mAdapter.sortListBy(DMAudioAllAdapter.SORT_BY_LENGTH);
                break;
            case R.id.ml_menu_sortby_date:
                mAdapter.sortListBy(DMAudioAllAdapter.SORT_BY_DATE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts playback of the database audio list from a random position; with five tracks,
     * nextInt(5) picks an index from 0 to 4. If the service is not bound, nothing plays but the
     * usage event is still tracked. An empty list shows a toast and returns before tracking.
     */
    private void playAll() {
        if (mService != null) {
            Random random = new Random();
            ArrayList<MediaWrapper> list = MediaDatabase.getInstance().getAudioList();
            if (list != null && list.size() != 0) {
                int postion = random.nextInt(list.size());
                MediaUtils.openList(getContext(), list, postion);
                AudioPlayer.start(getContext());
            } else {
                Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
                return;
            }
        }
        UsageTracker.trackEvent("main_audio_", "audio_all_play");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout parameters of the XML root are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.dm_audio_all_layout, null);
        mRefreshLayout = (PlayerSwipeRefreshLayout) view.findViewById(R.id.audio_refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.dm_accent_color);
        // The swipe gesture is disabled, so onRefresh is reached only from code such as DMRefresh
        // or the rename flow.
        mRefreshLayout.setEnabled(false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.dm_audio_all_list);
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(mAdapter);
        // Registers this fragment as the adapter's IAudioAllPlayer callback.
        mAdapter.setAudioPlayer(this);
        mItemTouchHelper = new ItemTouchHelper(new ItemDragCallback());
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mListEmpty = (LinearLayout) view.findViewById(R.id.list_empty);
        setHasOptionsMenu(true);
        return view;
    }

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When scrolling stops, the adapter's scrolling flag is cleared and every row is
            // rebound. While any scroll is in progress, the flag stays set.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mAdapter.setScrolling(false);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.setScrolling(true);
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };


    @Override
    public void onSelectionSet(int selectionCount) {

    }

    @Override
    public void onPopupMenu(View anchor, final int position, final MediaWrapper mw) {
        PopupMenu popupMenu = new PopupMenu(mActivity, anchor);
        popupMenu.inflate(R.menu.dm_audio_item_menu);
        AppUtils.enableMenuIcons(popupMenu.getMenu(), true);
        // The menu is shown before its click listener is set. Both steps run on the main thread
        // within this call, so no click can arrive in between.
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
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
                        renameAudioItem(mw);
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
                // Returning false reports the click as not consumed; the chosen action has already
                // run by then.
                return false;
            }
        });
    }

    /**
     * Shows a dialog that lists the playlists. Tapping a row records its name, and OK inserts the
     * track's location into that playlist. The create icon opens createPlaylistDialog with the
     * same adapter, so a new playlist appears in the list.
     */
    private void addToPlaylist(final MediaWrapper mw) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dm_add_to_playlist_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        RecyclerView playlistList = (RecyclerView) view.findViewById(R.id.playlist_list);
        playlistList.setLayoutManager(new NpaLinearLayoutManager(mActivity));
        final DMAddToPlaylistAdapter adapter = new DMAddToPlaylistAdapter();
        playlistList.setAdapter(adapter);
        ImageView createView = (ImageView) view.findViewById(R.id.playlist_create);
        Button okButton = (Button) view.findViewById(R.id.ok);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        // A one-element array lets the anonymous selection listener change the chosen name, which
        // a captured local variable would not allow. It stays empty until a row is selected.
        final String[] selectPlaylistName = {""};
        adapter.setSeclectListener(new DMAddToPlaylistAdapter.SelectPlaylistListener() {
            @Override
            public void onSelectItem(View view, String playlistName) {
                selectPlaylistName[0] = playlistName;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no selection, OK shows a failure toast instead of writing. The
                        // dialog closes in either case.
                        if (!TextUtils.isEmpty(selectPlaylistName[0])) {
                            MediaDatabase db = MediaDatabase.getInstance();
                            db.playlistInsertItem(selectPlaylistName[0], mw.getLocation());
                            Toast.makeText(mActivity, "Added success", Toast.LENGTH_SHORT).show();
                            // After a successful insert, the other playlist screens are told to
                            // refresh.
                            updatePlaylistFragment();
                        } else {
                            Toast.makeText(mActivity, "Added failed", Toast.LENGTH_SHORT).show();

                        }
                        dialog.cancel();
                    }
                });

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlaylistDialog(mActivity, adapter);
            }
        });

    }


    /**
     * Asks for a name and adds the playlist through MediaDatabase.playlistAdd. On success it
     * clears the input, closes the dialog and reloads the caller's playlist adapter. On failure it
     * keeps the dialog open and shows the warning.
     */
    public void createPlaylistDialog(final Context context, final DMAddToPlaylistAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.playlist_dialog2);
        View view = LayoutInflater.from(context).inflate(R.layout.create_playlist_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        final EditText etInput = (EditText) view.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) view.findViewById(R.id.playlist_warning);
        // Switches the OK button's text color and clickability from the trimmed text.
        // beforeTextChanged sees the old text and afterTextChanged sees the new text, so after
        // each edit the state follows afterTextChanged.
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
                String playlistName = etInput.getText().toString().trim();
                // The button is clickable before the first edit, so the trimmed name is checked
                // again here; a blank name does nothing.
                if (!TextUtils.isEmpty(playlistName)) {

                    boolean status = MediaDatabase.getInstance().playlistAdd(playlistName);
                    if (status) {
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
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });


    }

    // append audio to current play list
    private void appendTheAudio(MediaWrapper mediaWrapper) {
        // Falls back to the service's static instance when not bound, and does nothing without a
        // service. The track is appended only if the queue does not already contain it, so
        // repeated appends do not duplicate it.
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        if (mService == null) {
            return;
        }
        int index = mService.getMediaIndex(mediaWrapper);
        if (index == -1) {
            mService.append(mediaWrapper);
        }

    }

    private void shareTheAudio(MediaWrapper mediaWrapper) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + mediaWrapper.getFileName());
        intent.putExtra(Intent.EXTRA_STREAM, mediaWrapper.getUri());
        intent.putExtra(Intent.EXTRA_TEXT, "I want to share my song through my APP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share:" + mediaWrapper.getFileName()));
    }

    private void showInformation(MediaWrapper mediaWrapper) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.playlist_dialog2);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView name = (TextView) view.findViewById(R.id.file_name);
        TextView location = (TextView) view.findViewById(R.id.file_loaction);
        TextView size = (TextView) view.findViewById(R.id.file_size);
        TextView date = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView duration = (TextView) view.findViewById(R.id.file_duration);
        TextView resolution = (TextView) view.findViewById(R.id.file_resolution);
        String locationUrl = mediaWrapper.getLocation();
        // Shows the parent directory: for /sdcard/Music/a.mp3, the text up to the last separator
        // is /sdcard/Music.
        location.setText("Loaction: " + locationUrl.substring(0, locationUrl.lastIndexOf(File.separator)));
        name.setText("File: " + mediaWrapper.getFileName());
        size.setText("Size: " + FileSizeFormatter.formatFileSize(mediaWrapper.getSize()));
        date.setText("Date: " + DateFormatter.formatDate(mediaWrapper.getLastModified()));
        duration.setText("Duration: " + FileSizeFormatter.formatDuration(mediaWrapper.getLength()));
        // The resolution row is filled only when getType() returns 0; for any other type it is
        // hidden.
        if (mediaWrapper.getType() == 0) {
            resolution.setText(mediaWrapper.getWidth() + "×" + mediaWrapper.getHeight());
        } else {
            resolution.setVisibility(View.GONE);
        }
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // The dialog is shown only after every field has been filled.
        dialog.show();

    }

    // delete the audio item
    private void deleteItem(final MediaWrapper mw) {
        // A null item does nothing. Otherwise a confirmation dialog decides whether the delete
        // runs.
        if (mw != null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.dm_delete_confirm, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setView(view);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            dialog.show();
            Button btnYes = (Button) view.findViewById(R.id.btn_confirm_yes);
            Button btnNo = (Button) view.findViewById(R.id.btn_confirm_no);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The track is removed from the media table, the history and all
                            // playlists first, then from the playback queue and the visible list.
                            // The file itself is deleted last.
                            MediaDatabase db = MediaDatabase.getInstance();
                            db.removeMedia(mw.getUri());
                            db.deleteHistoryUri(mw.getUri().toString());
                            db.playlistDeleteItem(mw.getLocation());
                            if (mService != null) {
                                // Playback stops only when the deleted file is the one currently
                                // playing. The queue entry is removed whenever the service has
                                // media.
                                if (mService.isPlaying() && mw.getLocation().equals(mService.getCurrentMediaLocation())) {

                                    mService.stop();
                                }
                                if (mService.hasMedia()) {
                                    mService.removeLocation(mw.getLocation());
                                }
                            }
                            // Removing the item from mAudioList and then sending LOAD_FINISHED
                            // refreshes the visible list without reloading from the database.
                            mAudioList.remove(mw);
                            mHandler.sendEmptyMessage(LOAD_FINISHED);
                            updatePlaylistFragment();
                            dialog.cancel();
                            // The delete is called with a null callback, so no result of the
                            // deletion reaches this fragment.
                            FileUtils.deleteFileWithCallback(mw.getLocation(), null);

                        }
                    });

                }
            });
        }
    }

    /**
     * Prefills the current title. On OK it renames the file in its directory, then updates the
     * database entry and refreshes the list.
     */
    private void renameAudioItem(final MediaWrapper mw) {
        final AlertDialog dialog;
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(true);
        dialog = builder.create();
        dialog.show();
        final EditText newNameInput = (EditText) view.findViewById(R.id.new_name_input);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) view.findViewById(R.id.warning);
        newNameInput.setText(mw.getTitle());
        newNameInput.setSelection(mw.getTitle().length());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = newNameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(newName)) {
                    final String directory = mw.getDirectory();
                    final String oldName = mw.getFileName();
                    // The extension comes from the old file name; for example, song.mp3 gives
                    // .mp3, and a name without a dot gives none. The new URI is then directory,
                    // separator, new name and extension, such as /sdcard/Music/tune.mp3 for the
                    // name tune.
                    final String subfix = FileUtils.extensionOf(oldName);
                    boolean status = FileUtils.renameVideo(directory, oldName, newName);
                    if (status) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        newNameInput.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        // The database rename is posted through DMApplication.runBackground. When
                        // that runnable runs, it schedules onRefresh 400 ms later on this
                        // fragment's handler.
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri formerUri = mw.getUri();
                                Uri currentUri = Uri.fromFile(new File(directory + File.separator + newName + subfix));
                                db.renameMedia(formerUri, currentUri, newName);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();
                                    }
                                }, 400);
                            }
                        });
                    } else {
                        // On failure the dialog stays open with the warning visible, so the name
                        // can be edited again.
                        warning.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Rename failed", Toast.LENGTH_SHORT).show();
                    }


                }

            }
        });
        // Applies the same enable/disable rule as createPlaylistDialog. Because the prefilled
        // title is set before this watcher is added, the OK button starts out clickable.
        newNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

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
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString().trim())) {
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
     * Places the track right after the current one. If it is already current, nothing changes. If
     * it is elsewhere in the queue, it is removed and the current index is read again before
     * inserting; with the current track at 3 and this one at 5, it is removed from 5 and inserted
     * at 4. If it is not queued, it is inserted at the current index plus one. Without a playback
     * service there is no queue, and nothing happens.
     */
    private void playNext(MediaWrapper mw) {
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        if (mService == null) {
            return;
        }
        int moveFrom = mService.getMediaIndex(mw);
        int index = mService.getCurrentMediaPosition();
        if (moveFrom == index) {
            // already the current item, nothing to move
        } else if (moveFrom >= 0) {
            mService.removeAt(moveFrom);
            int current = mService.getCurrentMediaPosition();
            mService.insertItem(current + 1, mw);
        } else {
            mService.insertItem(index + 1, mw);
        }
    }


    @Override
    public void updateList() {

    }

    @Override
    public void onItemClick(View v, int position) {
        // The code -100 matches no case in LoadDataHandler, so this message only re-evaluates the
        // empty placeholder.
        mHandler.sendEmptyMessage(-100);
    }

    @Override
    public void onRefresh() {
        // reload the audio list
        loadAudioData(2222);
        // The delayed 10020 message stops the spinner and sets the list again three seconds later,
        // whether or not the background load has finished by then.
        mHandler.sendEmptyMessageDelayed(10020, 3000);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the host to be an AppCompatActivity that has a support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.audio_player_title);
        // Pairs with disconnect in onStop. Once the bind succeeds, onConnected sends
        // LOAD_FINISHED.
        mHelper.connect();
        //register audio receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaybackService.ACTION_PAUSE);
        filter.addAction(PlaybackService.ACTION_PLAY);
        filter.addAction(PlaybackService.ACTION_STOP);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);


    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Pause and stop clear the highlight by passing an empty location. Play highlights the
            // service's current media and does nothing while the service is not yet bound.
            if (PlaybackService.ACTION_PAUSE.equals(action) || PlaybackService.ACTION_STOP.equals(action)) {
                setCurrentPlayIndex("");
            } else if (PlaybackService.ACTION_PLAY.equals(action)) {
                if (mService != null) {
                    MediaWrapper mw = mService.getCurrentMedia();
                    if (mw != null) {
                        setCurrentPlayIndex(mw.getLocation());
                    } else {
                        setCurrentPlayIndex("");
                    }
                }
            }
        }
    };

    @Override
    public void setCurrentPlayIndex(String location) {
        // Uses the same animation rule as LoadDataHandler, so a highlight change during a scroll
        // or layout pass is applied without animation.
        boolean canAnimate = mRecyclerView != null && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout();
        mAdapter.setCurrentLocation(location, canAnimate);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Releases the binding made in onStart. mService is not cleared here and keeps its last
        // value.
        mHelper.disconnect();

    }

    @Override
    public void DMRefresh(int type) {
        // Every external refresh request, whatever its type, reloads the whole list through
        // onRefresh.
        onRefresh();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the registries that the constructor joined.
        DMAudioPlayListSecondFragment.removePlaylistUpdate(this);
        DMAudioFileBrowserSecondFragment.removeRefreshListener(this);
        DMAudioFileBrowserFragment.removeRefreshListener(this);
        MediaLibrary.removeUpdateListener(this);
        DMAudioPlayerPlaylistAdapter.removeCurrentPlayIndexListener(this);
        DMAudioPlayListSecondAdapter.removeCurrentPlayIndexListener(this);
        AudioPlayer.removePlaylistRefresh(this);
        PlaybackService.removeRefreshListener(this);
        MediaStoreScanner.removeScanner(this);
        MediaContentObserver.removeRefreshable(this);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        SettingsFragment.removeRefreshListener(this);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // When the tab becomes visible, data is loaded only if the list is still empty. The
            // placeholder is then set from the current list size, before any load completes.
            if (mAudioList != null && mAudioList.size() == 0) {
                loadAudioData(1111);
            }
            if (mListEmpty != null && mAudioList != null) {
                mListEmpty.setVisibility(mAudioList.size() > 0 ? View.GONE : View.VISIBLE);
            }

        }
    }

    /**
     * When the audio changed,it will notices the playlistFragment to refresh
     */
    private void updatePlaylistFragment() {
        // Every registered listener receives DMRefresh with the same code 10011, in registration
        // order.
        if (mRefreshListener != null) {
            for (int i = 0; i < mRefreshListener.size(); i++) {
                mRefreshListener.get(i).DMRefresh(10011);
            }
        }
    }


    // scan  data
    @Override
    public void scanSuccess(List<MediaWrapper> data) {
        // A null result triggers a reload from the database. A non-empty result replaces
        // mAudioList directly. An empty list is ignored, and the current contents stay.
        if (data == null) {
            loadAudioData(3333);
        } else if (mAudioList != null && data.size() > 0) {
            mAudioList.clear();
            mAudioList.addAll(data);
            mHandler.sendEmptyMessage(LOAD_FINISHED);
        }
    }

    /**
     * Allows dragging rows up and down, plus left and right under a GridLayoutManager. The swipe
     * flags are zero, so swipe gestures are not enabled.
     */
    private class ItemDragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Adjacent swaps shift the dragged item one slot at a time. Moving from 1 to 4 swaps
            // (1,2), (2,3) and (3,4), so the item lands at 4 and the items in between move up by
            // one, which matches notifyItemMoved.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mAdapter.getDataList(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mAdapter.getDataList(), i, i - 1);
                }
            }

            //Item移动了
            mAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }


}
