/*
 * Shows media library search results in a pull-to-refresh list and offers per-item actions for
 * songs and videos through popup menus. A query stored by setQueryStr is run by executeQuery each
 * time the fragment starts or the user pulls to refresh. executeQuery and SearchHandler pass
 * control through the main-thread message queue: first a start signal, then either results or no
 * results, and the handler updates the spinner, the adapter and the empty-state image. The adapter
 * calls back into popupMenuAudio and popupMenuVideo, whose choices lead to playback through the
 * shared PlaybackService, to dialogs for info, rename, playlists and delete, or to share intents.
 * mMediaWrapperList is the one list that the handler, the delete paths and the adapter all read
 * and change, so every removal is followed by setList to keep the rows in step.
 */
package org.telnotia.player.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.audio.AudioPlayer;
import org.telnotia.player.gui.audio.DMAddToPlaylistAdapter;
import org.telnotia.player.gui.cover.RingtoneHelper;
import org.telnotia.player.gui.video.VideoPlayerActivity;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.util.UsageTracker;

/**
 * Implements the adapter listener so that taps on item menus arrive here, and the refresh listener
 * so that a pull gesture runs the stored query again.
 */
public class SearchFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchAdapter.SearchAdapterListener {


    /**
     * Message codes for SearchHandler. executeQuery always sends SEARCH_START first, then exactly
     * one of SEARCH_END or SEARCH_ERROR, chosen by whether the search returned any items.
     */
    private static final int SEARCH_START = 0;
    private static final int SEARCH_END = 1;
    private static final int SEARCH_ERROR = 2;

    private static String TAG = "SearchFragment";
    private SwipeRefreshLayout searchRefresh;
    private RecyclerView searchResultList;
    /**
     * Holds the current results. Each search replaces the whole list, the delete paths shrink it,
     * and after each change it is handed to the adapter again.
     */
    private ArrayList<MediaWrapper> mMediaWrapperList;
    private SearchAdapter mAdapter;
    /**
     * Stays null until setQueryStr is called. executeQuery ignores a null or empty query, so
     * onStart and onRefresh do nothing before a query is set.
     */
    private String mQuery = null;
    private SearchView searchView;
    /**
     * Taken from PlaybackService.getInstance() when the view is created. Several play actions
     * fetch it again if it was still null at that time.
     */
    private PlaybackService mService;
    /**
     * Created in onCreateView on the main thread, so its messages and posted runnables run on the
     * main looper. The search itself and all list updates pass through it.
     */
    private SearchHandler mHandler;
    private ImageView searchEmpty;
    private ImageView searchBack;
    private ImageView closeBtn;
    private InputMethodManager mImm;

    /**
     * Reuses the general audio option menu but hides its sort entry and its last-playlist entry on
     * this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dm_audio_option_menu, menu);
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
        menu.findItem(R.id.ml_menu_last_playlist).setVisible(false);
    }

    /**
     * Builds the layout, the handler, the adapter and an empty result list, and registers this
     * fragment as the adapter's listener. setHasOptionsMenu(true) makes onCreateOptionsMenu run
     * for this fragment. The list receives the adapter again each time SEARCH_END is handled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View search = inflater.inflate(R.layout.fragment_search_layout, container, false);
        initView(search);
        mHandler = new SearchHandler();
        mAdapter = new SearchAdapter(getActivity());
        mMediaWrapperList = new ArrayList<MediaWrapper>();
        mService = PlaybackService.getInstance();
        mAdapter.setListener(this);
        mAdapter.setService(mService);
        setHasOptionsMenu(true);
        return search;
    }

    /**
     * Empties both the result list and the adapter when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaWrapperList.clear();
        mAdapter.clear();
    }

    /**
     * The last-playlist entry starts playAll. Every item still falls through to the super call,
     * whose return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ml_menu_last_playlist:
                playAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A pull gesture runs the stored query again. The rename flows also call this to reload the
     * results once the database holds the new name.
     */
    @Override
    public void onRefresh() {
        executeQuery(mQuery);
    }

    /**
     * Sets the action bar title each time the fragment resumes. Nothing happens if the fragment
     * has no activity or the activity has no support action bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        if (activity != null) {
            android.support.v7.app.ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle("Search");
            }
        }
    }

    /**
     * Runs the stored query on every start, so the results are reloaded whenever the fragment
     * becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        executeQuery(mQuery);
    }

    /**
     * Fetches the service again if it was missing at view creation. If it still cannot be
     * obtained, the tap does nothing.
     */
    protected void playAudio(MediaWrapper mw) {
        if (mService == null) mService = PlaybackService.getInstance();
        if (mService != null) {
            // flag 8 makes the media play as audio only
            mw.addFlags(8);
            mService.load(mw);
        }
    }

    /**
     * Clears flag 8 again, so an item that playAudio marked earlier does not reach the video
     * player with that flag still set.
     */
    protected void playVideo(MediaWrapper media, boolean fromStart) {
        media.removeFlags(8);
        VideoPlayerActivity.start(getActivity(), media.getUri(), fromStart);
    }

    /**
     * Inflates the per-song menu anchored at the tapped row, shows it, then attaches the listener
     * that sends each choice to its helper. The click handler always returns false.
     */
    @Override
    public void popupMenuAudio(View view, final MediaWrapper mw) {
        PopupMenu audioItemMenu = new PopupMenu(getContext(), view);
        audioItemMenu.inflate(R.menu.dm_audio_item_menu);
        AppUtils.enableMenuIcons(audioItemMenu.getMenu(), true);
        audioItemMenu.show();
        audioItemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                        shareTheAudio(mw);
                        break;
                    case R.id.audio_item_delete:
                        deleteItem(mw);
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Builds an ACTION_SEND intent with an audio MIME type that carries the file as its stream,
     * whose subject and chooser title are both built from the file name. The NEW_TASK flag is set
     * on the inner intent, not on the chooser.
     */
    private void shareTheAudio(MediaWrapper wrapper) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, AppUtils.toShareableUri(getContext(), intent, wrapper.getUri()));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + wrapper.getFileName());
        intent.putExtra(Intent.EXTRA_TEXT, "I want to share my song through my APP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share:" + wrapper.getFileName()));
    }

    /**
     * Asks for confirmation first, and nothing happens for a null wrapper. On "yes" the item is
     * removed from the media table, the play history and all playlists, the file is deleted,
     * playback is stopped if this item is the one playing, and the item is dropped from the play
     * queue and the visible list.
     */
    private void deleteItem(final MediaWrapper wrapper) {
        if (wrapper != null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setView(view);
            builder.setCancelable(true);
            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
            Button btnOk = (Button) view.findViewById(R.id.btn_confirm_yes);
            Button btnNo = (Button) view.findViewById(R.id.btn_confirm_no);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "No" only closes the dialog, leaving the file and every database entry
                    // untouched.
                    dialog.cancel();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted to the main-thread handler, so the database and file work runs on the
                    // UI thread after the click returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaDatabase instance = MediaDatabase.getInstance();
                            instance.removeMedia(wrapper.getUri());
                            instance.deleteHistoryUri(wrapper.getUri().toString());
                            instance.playlistDeleteItem(wrapper.getLocation());
                            // Deletion goes through FileUtils first. The direct File.delete below
                            // runs only if the file still exists after that call.
                            FileUtils.deleteFileWithCallback(wrapper.getLocation(), null);
                            File file = new File(wrapper.getLocation());
                            if (file.exists()) {
                                file.delete();
                            }
                            Toast.makeText(getContext(), wrapper.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                            if (mService != null) {
                                // Playback is stopped only when the deleted item is the one
                                // playing right now, matched by comparing location strings.
                                if (mService.isPlaying() && wrapper.getLocation().equals(mService.getCurrentMediaLocation())) {
                                    mService.stop();
                                }
                                // Any queue entry with this location is removed only while the
                                // service has media loaded, whether or not the item was playing.
                                if (mService.hasMedia()) {
                                    mService.removeLocation(wrapper.getLocation());
                                }
                            }
                            // The dialog is closed only after the visible list has been updated.
                            mMediaWrapperList.remove(wrapper);
                            mAdapter.setList(mMediaWrapperList);
                            dialog.cancel();
                        }
                    });
                }
            });

        }
    }

    /**
     * Appends only when the service reports index -1 for the item, so a song already in the queue
     * is not added a second time.
     */
    private void appendTheAudio(MediaWrapper wrapper) {
        if (mService == null) mService = PlaybackService.getInstance();
        if (mService == null) return;
        if (mService.getMediaIndex(wrapper) == -1) mService.append(wrapper);
    }

    /**
     * Fills an info dialog from the wrapper's metadata and shows it. Size, date and duration are
     * formatted through the shared formatter helpers.
     */
    private void showInformation(MediaWrapper wrapper) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        android.support.v7.app.AlertDialog dialog = builder.create();
        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        TextView fileLocation = (TextView) view.findViewById(R.id.file_loaction);
        TextView fileSize = (TextView) view.findViewById(R.id.file_size);
        TextView fileDate = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView fileDuration = (TextView) view.findViewById(R.id.file_duration);
        TextView fileResolution = (TextView) view.findViewById(R.id.file_resolution);
        String audioLocation = wrapper.getLocation();
        // Keeps the path up to the last separator, so "/sdcard/Music/a.mp3" is shown as
        // "/sdcard/Music".
        String location = audioLocation.substring(0, audioLocation.lastIndexOf(File.separator));
        fileLocation.setText("Loaction: " + location);
        fileName.setText("File: " + wrapper.getFileName());
        fileSize.setText("Size: " + FileSizeFormatter.formatFileSize(wrapper.getSize()));
        fileDate.setText("Date: " + DateFormatter.formatDate(wrapper.getLastModified()));
        fileDuration.setText("Duration: " + FileSizeFormatter.formatDuration(wrapper.getLength()));
        // type 0 is video
        if (wrapper.getType() == 0) {
            // For video the width and height are joined with "×", for example 1920 and 1080 give
            // "1920×1080". Other types hide the row.
            fileResolution.setText(wrapper.getWidth() + "×" + wrapper.getHeight());
        } else {
            fileResolution.setVisibility(View.GONE);
        }
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog listing playlists. The user picks one row, and OK inserts the item's location
     * into that playlist. The plus button opens createPlaylistDialog, which can add a new playlist
     * to this same list.
     */
    private void addToPlaylist(final MediaWrapper wrapper) {
        final View addPlaylistView = LayoutInflater.from(getContext()).inflate(R.layout.dm_add_to_playlist_layout, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.playlist_dialog2);
        builder.setView(addPlaylistView);
        builder.setCancelable(true);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        final RecyclerView playlist_list = (RecyclerView) addPlaylistView.findViewById(R.id.playlist_list);
        playlist_list.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        final DMAddToPlaylistAdapter playlistAdapter = new DMAddToPlaylistAdapter();
        playlist_list.setAdapter(playlistAdapter);
        ImageView createPlaylistBtn = (ImageView) addPlaylistView.findViewById(R.id.playlist_create);
        final Button okBtn = (Button) addPlaylistView.findViewById(R.id.ok);
        Button cancelBtn = (Button) addPlaylistView.findViewById(R.id.cancel);
        // A one-element array lets the anonymous listeners change the chosen name. It stays ""
        // until a row is selected, and in that case OK reports failure and inserts nothing.
        final String[] selectPlaylistName = {""};
        playlistAdapter.setSeclectListener(new DMAddToPlaylistAdapter.SelectPlaylistListener() {
            @Override
            public void onSelectItem(View view, String name) {
                selectPlaylistName[0] = name;
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The insert runs on the main thread through the handler, and the dialog closes
                // whether or not anything was inserted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(selectPlaylistName[0])) {
                            MediaDatabase.getInstance().playlistInsertItem(selectPlaylistName[0], wrapper.getLocation());
                            Toast.makeText(getContext(), "Added success", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Added failed", Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        createPlaylistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this dialog's adapter along, so that after a new playlist is created the
                // list refreshes and the new playlist can be picked at once.
                createPlaylistDialog(getContext(), playlistAdapter);
            }
        });
    }

    /**
     * Opens a rename dialog pre-filled with the title, with the cursor placed at its end. The file
     * is renamed on disk first. The database is changed only if that succeeded, and the results
     * are then reloaded.
     */
    private void renameAudioItem(MediaWrapper wrapper) {
        View renameItem = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setView(renameItem);
        builder.setCancelable(true);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        final EditText newName = (EditText) renameItem.findViewById(R.id.new_name_input);
        Button cancel = (Button) renameItem.findViewById(R.id.btn_cancel);
        final Button ok = (Button) renameItem.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) renameItem.findViewById(R.id.warning);
        newName.setText(wrapper.getTitle());
        newName.setSelection(wrapper.getTitle().length());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, and a blank name makes the click do nothing, with no
                // message.
                final String new_name = newName.getText().toString().trim();
                if (!TextUtils.isEmpty(new_name)) {
                    final String dir = wrapper.getDirectory();
                    String file_name = wrapper.getFileName();
                    // Keeps the old extension including its dot, so "song.mp3" gives ".mp3", and
                    // renaming it to "intro" produces dir/intro.mp3 for the new URI.
                    final String extension = FileUtils.extensionOf(file_name);
                    if (FileUtils.renameVideo(dir, file_name, new_name)) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        // On success the warning is hidden and the input is cleared before the
                        // dialog closes. On failure the dialog stays open with the warning shown.
                        warning.setVisibility(View.INVISIBLE);
                        newName.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        // The database rename runs off the UI thread. The refresh is then posted
                        // back to the main handler 400 ms later, so the search reads the updated
                        // record.
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri preUri = wrapper.getUri();
                                Uri newUri = Uri.fromFile(new File(dir + File.separator + new_name + extension));
                                db.renameMedia(preUri, newUri, new_name);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();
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
        // Keeps OK disabled and greyed out while the input is blank. beforeTextChanged sees the
        // old text and afterTextChanged sees the new text, so the button's final state follows the
        // text after the edit.
        newName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
    }

    /**
     * Only runs when the service is available. It loads all audio from the database and starts at
     * a random index in 0..size-1, so a list of 10 starts anywhere from 0 to 9. An empty or null
     * list shows a toast and returns before the tracking event.
     */
    private void playAll() {
        if (mService != null) {
            Random random = new Random();
            ArrayList<MediaWrapper> audioList = MediaDatabase.getInstance().getAudioList();
            if (audioList == null || audioList.size() == 0) {
                Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
                return;
            }
            int position = random.nextInt(audioList.size());
            MediaUtils.openList(getContext(), audioList, position);
            AudioPlayer.start(getContext());
        }
        // Recorded even when the service was null and nothing was played.
        UsageTracker.trackEvent("main_audio_", "audio_all_play");
    }

    /**
     * Places the item right after the one now playing. If the item is itself the current one,
     * nothing changes.
     */
    private void playNext(MediaWrapper wrapper) {
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        // Nothing is queued when no service instance exists, as in playAudio.
        if (mService == null) {
            return;
        }
        int positionInPlaying = mService.getMediaIndex(wrapper);
        int currentIndex = mService.getCurrentMediaPosition();
        if (positionInPlaying != currentIndex) {
            // An item already in the queue is removed first, and the current position is read
            // again afterwards, because removing an entry can move the current one. The item is
            // then inserted one place after that position.
            if (positionInPlaying >= 0) {
                mService.removeAt(positionInPlaying);
                int newCurrentPlayIndex = mService.getCurrentMediaPosition();
                mService.insertItem(newCurrentPlayIndex + 1, wrapper);
            } else {
                // An item not in the queue (index -1) is inserted directly after the current
                // position.
                mService.insertItem(currentIndex + 1, wrapper);
            }
        }
    }

    /**
     * Looks up the list, refresh layout and empty-state image, sets a linear layout manager,
     * registers this fragment for pull-to-refresh and sets the spinner colour.
     */
    private void initView(View view) {
        searchRefresh = (SwipeRefreshLayout) view.findViewById(R.id.search_refresh);
        searchResultList = (RecyclerView) view.findViewById(R.id.search_result_list);
        searchResultList.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        searchResultList.setAdapter(mAdapter);
        searchRefresh.setOnRefreshListener(this);
        searchRefresh.setColorSchemeResources(R.color.dm_accent_color);
        searchEmpty = (ImageView) view.findViewById(R.id.search_empty);
    }

    /**
     * Only stores the query. The search runs on the next onStart or refresh.
     */
    public void setQueryStr(String query) {
        mQuery = query;
    }

    /**
     * The search runs on the main thread inside a runnable posted to mHandler, after the start
     * message.
     */
    private void executeQuery(final String query) {
        if (!TextUtils.isEmpty(query)) {
            // SEARCH_START is queued before the runnable, so the handler shows the spinner before
            // the search blocks the thread.
            mHandler.sendEmptyMessage(SEARCH_START);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The old list is emptied before the reference is replaced by the new search
                    // result.
                    if (mMediaWrapperList != null) mMediaWrapperList.clear();
                    mMediaWrapperList = MediaDatabase.getInstance().searchMedias(query);
                    // The two checks are complementary: null or empty sends SEARCH_ERROR, and a
                    // non-empty list sends SEARCH_END.
                    if (mMediaWrapperList == null || mMediaWrapperList.size() == 0) {
                        mHandler.sendEmptyMessage(SEARCH_ERROR);
                    }
                    if (mMediaWrapperList != null && mMediaWrapperList.size() > 0) {
                        mHandler.sendEmptyMessage(SEARCH_END);
                    }
                }
            });
        }
    }

    /**
     * Drops the item from the visible list at once. File and database removal then run in the
     * background, while the item is dropped from the MediaLibrary item list and from playback on
     * the calling thread. Nothing happens for a null item.
     */
    public void deleteMedia(final MediaWrapper mediaWrapper) {

        if (mediaWrapper != null) {
            mMediaWrapperList.remove(mediaWrapper);
            mAdapter.setList(mMediaWrapperList);
            DMApplication.runBackground(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteFileWithCallback(mediaWrapper.getLocation(), null);
                    MediaDatabase.getInstance().removeMedia(mediaWrapper.getUri());
                }
            });
            MediaLibrary.getInstance().getMediaItems().remove(mediaWrapper);
            // Playback stops only if this item is the one playing. Its queue entries are removed
            // whenever the service has media.
            if (mService != null) {
                if (mService.isPlaying() && mediaWrapper.getLocation().equals(mService.getCurrentMediaLocation())) {
                    mService.stop();
                }
                if (mService.hasMedia()) {
                    mService.removeLocation(mediaWrapper.getLocation());
                }
            }
        }
    }

    /**
     * Inflates and shows the video menu, then checks that the file exists. A missing file is
     * announced and removed from the results, and the method returns before any click listener is
     * attached.
     */
    @Override
    public void popupMenuVideo(View anchor, final MediaWrapper media) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        AppUtils.enableMenuIcons(menu.getMenu(), true);
        menu.inflate(R.menu.video_list);
        menu.show();
        if (!(new File(media.getLocation()).exists())) {
            Toast.makeText(DMApplication.getAppContext(), media.getLocation() + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
            mMediaWrapperList.remove(media);
            mAdapter.setList(mMediaWrapperList);
            return;
        }
        // Handled choices return true. Ids the switch does not list return false.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.video_list_play_from_start:
                        playVideo(media, true);
                        return true;
                    case R.id.video_list_play_audio:
                        playAudio(media);
                        return true;
                    case R.id.video_list_info:
                        videoInfo(media);
                        return true;
                    case R.id.video_download_subtitles:
                        return true;
                    case R.id.video_rename:
                        videoRename(media);
                        return true;
                    case R.id.video_share:
                        videoShare(media);
                        return true;
                    case R.id.video_list_delete:
                        videoDelete(media);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Asks for confirmation. On "yes" it posts deleteMedia to the main handler, closes the dialog
     * and shows a toast, and "no" just closes the dialog.
     */
    private void videoDelete(final MediaWrapper media) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(true);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        Button btnOk = (Button) view.findViewById(R.id.btn_confirm_yes);
        Button btnNo = (Button) view.findViewById(R.id.btn_confirm_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteMedia(media);
                        dialog.cancel();
                        Toast.makeText(getContext(), media.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Same chooser flow as the audio share but with a video MIME type: the file as the stream, and
     * the subject and text extras.
     */
    private void videoShare(MediaWrapper wrapper) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, AppUtils.toShareableUri(getContext(), intent, wrapper.getUri()));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + wrapper.getFileName());
        intent.putExtra(Intent.EXTRA_TEXT, "I want to share my video through my APP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share:" + wrapper.getFileName()));
    }

    /**
     * Same rename flow as renameAudioItem: the file is renamed on disk, the database is updated in
     * the background, and the refresh is posted 400 ms later. It keeps the original extension, so
     * "clip.mp4" renamed to "trip" becomes trip.mp4.
     */
    private void videoRename(MediaWrapper wrapper) {
        View renameItem = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setView(renameItem);
        builder.setCancelable(true);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        final EditText newName = (EditText) renameItem.findViewById(R.id.new_name_input);
        Button cancel = (Button) renameItem.findViewById(R.id.btn_cancel);
        final Button ok = (Button) renameItem.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) renameItem.findViewById(R.id.warning);
        newName.setText(wrapper.getTitle());
        newName.setSelection(wrapper.getTitle().length());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String new_name = newName.getText().toString().trim();
                if (!TextUtils.isEmpty(new_name)) {
                    final String dir = wrapper.getDirectory();
                    String file_name = wrapper.getFileName();
                    final String extension = FileUtils.extensionOf(file_name);
                    if (FileUtils.renameVideo(dir, file_name, new_name)) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        newName.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri preUri = wrapper.getUri();
                                Uri newUri = Uri.fromFile(new File(dir + File.separator + new_name + extension));
                                db.renameMedia(preUri, newUri, new_name);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();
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
        // Same blank-input rule as in renameAudioItem: OK stays greyed out and unclickable while
        // the trimmed text is empty.
        newName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    ok.setTextColor(Color.parseColor("#61000000"));
                    ok.setClickable(false);
                } else {
                    ok.setClickable(true);
                    ok.setTextColor(Color.parseColor("#ffc01248"));
                }
            }
        });
    }

    /**
     * Same info dialog as showInformation, except that the resolution row carries a "Resolution: "
     * label. The dialog is shown only after every field has been filled.
     */
    private void videoInfo(MediaWrapper wrapper) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        TextView fileLocation = (TextView) view.findViewById(R.id.file_loaction);
        TextView fileSize = (TextView) view.findViewById(R.id.file_size);
        TextView fileDate = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView fileDuration = (TextView) view.findViewById(R.id.file_duration);
        TextView fileResolution = (TextView) view.findViewById(R.id.file_resolution);
        String videoLocation = wrapper.getLocation();
        String location = videoLocation.substring(0, videoLocation.lastIndexOf(File.separator));
        fileLocation.setText("Location: " + location);
        fileName.setText("File: " + wrapper.getFileName());
        fileSize.setText("Size: " + FileSizeFormatter.formatFileSize(wrapper.getSize()));
        fileDate.setText("Date: " + DateFormatter.formatDate(wrapper.getLastModified()));
        fileDuration.setText("Duration: " + FileSizeFormatter.formatDuration(wrapper.getLength()));
        // type 0 is video
        if (wrapper.getType() == 0) {
            fileResolution.setText("Resolution: " + wrapper.getWidth() + "×" + wrapper.getHeight());
        } else {
            fileResolution.setVisibility(View.GONE);
        }
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Opens a dialog for naming a new playlist. OK is disabled while the trimmed name is blank. A
     * successful add clears the input, closes the dialog and refreshes the given adapter.
     */
    public void createPlaylistDialog(Context context, final DMAddToPlaylistAdapter adapter) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.playlist_dialog2);
        View layout = LayoutInflater.from(context).inflate(R.layout.create_playlist_layout, null);
        builder.setView(layout);
        builder.setCancelable(true);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) layout.findViewById(R.id.btn_ok);
        Button cancel = (Button) layout.findViewById(R.id.btn_cancel);
        final EditText etInput = (EditText) layout.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) layout.findViewById(R.id.playlist_warning);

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
                String name = etInput.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    // If playlistAdd returns false, the warning is shown and the dialog stays open
                    // so the user can enter another name.
                    boolean added = MediaDatabase.getInstance().playlistAdd(name);
                    if (added) {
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

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Runs on the main looper and turns the search messages into UI changes: the spinner, the
     * adapter contents and the visibility of the empty-state image.
     */
    class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_START:
                    // The refresh layout is made visible and starts spinning before the search
                    // runs.
                    searchRefresh.setVisibility(View.VISIBLE);
                    searchRefresh.setRefreshing(true);
                    break;
                case SEARCH_END:
                    searchRefresh.setRefreshing(false);
                    // Sets the adapter on the list again before handing it the new results, then
                    // hides the empty-state image.
                    searchResultList.setAdapter(mAdapter);
                    mAdapter.setList(mMediaWrapperList);
                    searchEmpty.setVisibility(View.GONE);
                    break;
                case SEARCH_ERROR:
                    searchRefresh.setRefreshing(false);
                    // Hands the adapter the empty or null result, so earlier rows are not kept,
                    // and shows the empty-state image.
                    mAdapter.setList(mMediaWrapperList);
                    searchEmpty.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
