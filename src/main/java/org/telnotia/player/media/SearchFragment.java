/*
 * Searches MediaDatabase for the text set through setQueryStr and shows the hits in a
 * swipe-to-refresh list, with popup menus for audio and video rows. The search runs in onStart and
 * on each pull-to-refresh. executeQuery posts the lookup onto mHandler, and that same handler gets
 * the START, END and ERROR messages that drive the spinner, the adapter and the empty image.
 * mMediaWrapperList is the one result list shared by the query, the delete paths and the adapter,
 * so every change to it is followed by mAdapter.setList. Menu actions change the PlaybackService
 * queue, open dialogs for rename, info, playlist and delete, or start share and player activities.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
 * SearchAdapter calls popupMenuAudio or popupMenuVideo on this fragment for a row, and the swipe
 * layout calls onRefresh on it.
 */
public class SearchFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, SearchAdapter.SearchAdapterListener {

    /**
     * Created in onCreateView after initView has run, so it is still null when initView first
     * hands it to the list.
     */
    private SearchAdapter mAdapter;
    private static String TAG=SearchFragment.class.getSimpleName();
    private RecyclerView searchResultList;
    private SearchView searchView;
    private SwipeRefreshLayout searchRefresh;
    private InputMethodManager mImm;
    /**
     * searchEmpty is the image shown when a query finds nothing and hidden when it finds results.
     */
    private ImageView searchBack, closeBtn,searchEmpty;
    /**
     * Message codes handled by SearchHandler: START turns the spinner on, and END and ERROR turn
     * it off and show either the rows or the empty image.
     */
    private static final int SEARCH_START = 0;
    private static final int SEARCH_END = 1;
    private static final int SEARCH_ERROR = 2;
    /**
     * Built with the fragment, so it runs on the looper of the thread that constructs it. Query
     * work, deletions and the delayed refresh after a rename are all posted here, and its messages
     * and runnables run one at a time in posting order.
     */
    private SearchHandler mHandler = new SearchHandler();
    /**
     * Holds the current results, and the adapter is given this same list. A removal here only
     * shows after setList is called again.
     */
    private ArrayList<MediaWrapper> mMediaWrapperList = new ArrayList<>();
    /**
     * Stays null until setQueryStr is called. executeQuery ignores a null or empty query, so no
     * search or spinner starts.
     */
    private String mQuery = null;

    /**
     * Taken from PlaybackService.getInstance in onCreateView. The playback helpers fetch it again
     * if it was null then.
     */
    private PlaybackService mService;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the audio options menu, but hides its sorting and last-playlist entries here.
        inflater.inflate(R.menu.dm_audio_option_menu, menu);
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
        menu.findItem(R.id.ml_menu_last_playlist).setVisible(false);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs before mAdapter exists, so the RecyclerView gets a null adapter here and
        // only gets the real one when SEARCH_END is handled.
        View view = inflater.inflate(R.layout.fragment_search_layout, container, false);
        initView(view);
        mAdapter = new SearchAdapter(getActivity());
        // May be null if no service instance exists yet. The adapter gets the same reference.
        mService = PlaybackService.getInstance();
        mAdapter.setListener(this);
        mAdapter.setService(mService);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared result list and the adapter's data when the fragment goes away.
        mMediaWrapperList.clear();
        mAdapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The only item handled here. playAll starts the recently played list at a random
            // track, and every other id goes to the superclass.
            case R.id.ml_menu_last_playlist:
                playAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh and the delayed refresh after a rename both re-run the stored query
        // through here.
        executeQuery(mQuery);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Sets the action bar title on every resume, replacing any title the host screen
                // set.
                actionBar.setTitle("Search");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Searches each time the fragment starts, so the stored query runs on first show and again
        // on return from another screen.
        executeQuery(mQuery);
    }

    /**
     * Opens a playlist picker. OK stores the item under the chosen playlist, and the create button
     * opens createPlaylistDialog, which reloads this picker's adapter on success.
     */
    private void addToPlaylist(final MediaWrapper mw) {
        final Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.dm_add_to_playlist_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        RecyclerView playlistList = (RecyclerView) view.findViewById(R.id.playlist_list);
        playlistList.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        final DMAddToPlaylistAdapter adapter = new DMAddToPlaylistAdapter();
        playlistList.setAdapter(adapter);
        ImageView createBtn = (ImageView) view.findViewById(R.id.playlist_create);
        Button okBtn = (Button) view.findViewById(R.id.ok);
        Button cancelBtn = (Button) view.findViewById(R.id.cancel);
        // A one-element array lets the anonymous listener change the value. It starts empty, so OK
        // with no choice made reports failure.
        final String[] selectPlaylistName = {""};
        adapter.setSeclectListener(new DMAddToPlaylistAdapter.SelectPlaylistListener() {
            @Override
            public void onSelectItem(View view, String playlistName) {
                selectPlaylistName[0] = playlistName;
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The insert and its toast run through mHandler, after any work already queued
                // there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(selectPlaylistName[0])) {
                            // Stores the item's file location, not its URI, under the chosen
                            // playlist name.
                            MediaDatabase.getInstance().playlistInsertItem(selectPlaylistName[0], mw.getLocation());
                            Toast.makeText(getContext(), "Added success", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Added failed", Toast.LENGTH_SHORT).show();
                        }
                        // Closed on both outcomes, so after a failed add the dialog has to be
                        // opened again.
                        dialog.cancel();
                    }
                });
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPlaylistDialog(getContext(), adapter);
            }
        });
    }

    /**
     * Sends SEARCH_START and then posts the lookup. Both go to one handler in order, so the
     * spinner is on before the lookup runs, and the result message is queued after it.
     */
    private void executeQuery(final String query) {
        if (!TextUtils.isEmpty(query)) {
            mHandler.sendEmptyMessage(SEARCH_START);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so rows from the previous query never mix with the new hits.
                    mMediaWrapperList.clear();
                    ArrayList<MediaWrapper> list = MediaDatabase.getInstance().searchMedias(query);
                    mMediaWrapperList.addAll(list);
                    // The returned list is emptied once its items have been copied into
                    // mMediaWrapperList.
                    list.clear();
                    // Zero hits send SEARCH_ERROR, which shows the empty image; any hit sends
                    // SEARCH_END.
                    if (mMediaWrapperList.size() == 0) {
                        mHandler.sendEmptyMessage(SEARCH_ERROR);
                    } else {
                        mHandler.sendEmptyMessage(SEARCH_END);
                    }
                }
            });
        }
    }

    /**
     * Moves or inserts mw into the slot right after the current track. Example: queue A B C D with
     * B playing at 1 and mw = D at 3. D is removed, current stays 1, and D goes to 2, giving A B D
     * C. An item not in the queue (-1) is inserted at current+1, and the current track itself is
     * left alone.
     */
    private void playNext(final MediaWrapper mw) {
        if (mService == null)
            mService = PlaybackService.getInstance();
        // Nothing is queued when no service instance exists, as in playAudio.
        if (mService == null)
            return;

        int positionInPlaying = mService.getMediaIndex(mw);
        int currentIndex = mService.getCurrentMediaPosition();
        if (positionInPlaying != currentIndex &&
                positionInPlaying >= 0) {
            mService.removeAt(positionInPlaying);
            // Read again because removing an item may shift the current position. For example,
            // removing A at 0 while C plays at 2 leaves C at 1, so mw goes to 2.
            currentIndex = mService.getCurrentMediaPosition();

            mService.insertItem(currentIndex + 1, mw);
        } else if (positionInPlaying != currentIndex &&
                positionInPlaying < 0) {
            mService.insertItem(currentIndex + 1, mw);
        }
    }

    private void appendTheAudio(final MediaWrapper mw) {
        if (mService == null)
            mService = PlaybackService.getInstance();
        if (mService == null)
            return;
        // Appends only when the item is not already queued, so picking Append twice never adds it
        // twice.
        if (mService.getMediaIndex(mw) == -1)
            mService.append(mw);
    }
    private void initView(View view) {
        searchRefresh = (SwipeRefreshLayout) view.findViewById(R.id.search_refresh);
        searchResultList = (RecyclerView) view.findViewById(R.id.search_result_list);
        searchResultList.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        searchResultList.setAdapter(mAdapter);
        // This fragment is the refresh listener, so a pull gesture calls onRefresh.
        searchRefresh.setOnRefreshListener(this);
        searchRefresh.setColorSchemeResources(R.color.dm_accent_color);
        searchEmpty=(ImageView)view.findViewById(R.id.search_empty);

    }
    /**
     * Renames the file on disk first, then updates the database record on a background thread. The
     * search is re-run 400 ms later through mHandler so the new title shows.
     */
    private void renameAudioItem(final MediaWrapper mw) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText newNameInput = (EditText) view.findViewById(R.id.new_name_input);
        final Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) view.findViewById(R.id.warning);
        newNameInput.setText(mw.getTitle());
        // Places the cursor after the prefilled title.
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
                // A blank or whitespace-only name does nothing and leaves the dialog open.
                if (!TextUtils.isEmpty(newName)) {
                    final String dir = mw.getDirectory();
                    final String fileName = mw.getFileName();
                    // Keeps the old extension with its dot, e.g. song.mp3 gives .mp3, so the URI
                    // built below ends with that extension.
                    final String extension = FileUtils.extensionOf(fileName);
                    if (FileUtils.renameVideo(dir, fileName, newName)) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        newNameInput.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        // The database update runs off the UI thread. The refresh is posted back
                        // through mHandler, so onRefresh runs on the handler's thread.
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri preUri = mw.getUri();
                                // Rebuilds the URI from the folder, the trimmed new name and the
                                // old extension, e.g. dir/tune.mp3.
                                Uri newUri = Uri.fromFile(new File(dir + File.separator + newName + extension));
                                db.renameMedia(preUri, newUri, newName);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();

                                    }
                                }, 400);
                            }
                        });
                    } else {
                        // On failure the dialog stays open and the warning is shown, so another
                        // name can be tried.
                        warning.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Rename failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Greys out and disables OK while the trimmed text is empty. afterTextChanged sees the
        // edited text and so sets the final state; beforeTextChanged only sees the text before the
        // edit.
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
     * Loads the item into the playback service with the audio flag added. Nothing happens if no
     * service instance can be found.
     */
    protected void playAudio(MediaWrapper mediaWrapper) {
        if (mService == null)
            mService = PlaybackService.getInstance();
        if (mService != null) {
            // flag 8 makes the media play as audio
            mediaWrapper.addFlags(8);
            mService.load(mediaWrapper);
        }
    }

      private void shareTheAudio(MediaWrapper mediaWrapper) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(android.content.Intent.EXTRA_STREAM, AppUtils.toShareableUri(getContext(), intent, mediaWrapper.getUri()));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Share]:" + mediaWrapper.getFileName());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "I want to share my song through my APP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share:" + mediaWrapper.getFileName()));
    }

    /**
     * Fills the info dialog from the item's fields. The dialog is shown last, after the OK
     * listener is set.
     */
    private void showInformation(MediaWrapper mw) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        TextView fileLocation = (TextView) view.findViewById(R.id.file_loaction);
        TextView fileSize = (TextView) view.findViewById(R.id.file_size);
        TextView fileLastModify = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView fileDuration = (TextView) view.findViewById(R.id.file_duration);
        TextView fileResolution = (TextView) view.findViewById(R.id.file_resolution);
        String location = mw.getLocation();
        // Cuts the path at its last separator to show only the folder, e.g. /music/a.mp3 gives
        // /music.
        fileLocation.setText("Loaction: " + location.substring(0, location.lastIndexOf(File.separator)));
        fileName.setText("File: " + mw.getFileName());
        fileSize.setText("Size: " + FileSizeFormatter.formatFileSize(mw.getSize()));
        fileLastModify.setText("Date: " + DateFormatter.formatDate(mw.getLastModified()));
        fileDuration.setText("Duration: " + FileSizeFormatter.formatDuration(mw.getLength()));
        // type 0 is video
        if (mw.getType() == 0) {
            // Unlike videoInfo, this line has no label, e.g. 1920×1080.
            fileResolution.setText(mw.getWidth() + "×" + mw.getHeight());
        } else {
            fileResolution.setVisibility(View.GONE);
        }
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();

    }
    /**
     * After confirmation, removes the item from the media table, history and playlists, deletes
     * the file, stops it if it is playing, drops it from the queue and removes its row. A null
     * item opens no dialog.
     */
    private void deleteItem(final MediaWrapper mw) {
        if (mw != null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(view);
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            dialog.show();
            Button yesBtn = (Button) view.findViewById(R.id.btn_confirm_yes);
            Button noBtn = (Button) view.findViewById(R.id.btn_confirm_no);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaDatabase db = MediaDatabase.getInstance();
                            // Database references go first: the media table by URI, history by the
                            // URI string, and playlists by location.
                            db.removeMedia(mw.getUri());
                            db.deleteHistoryUri(mw.getUri().toString());
                            db.playlistDeleteItem(mw.getLocation());
                            // The file is deleted through FileUtils with no callback, and the
                            // existence check below deletes it directly if it is still there.
                            FileUtils.deleteFileWithCallback(mw.getLocation(), null);
                            File file = new File(mw.getLocation());
                            if (file.exists())
                                file.delete();

                            Toast.makeText(getContext(), mw.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                            if (mService != null) {
                                // Playback stops only when this exact file is the one playing.
                                // Otherwise it continues, and only the queue entries for this
                                // location are removed.
                                if (mService.isPlaying() && mw.getLocation().equals(mService.getCurrentMediaLocation())) {
                                    mService.stop();
                                }
                                if (mService.hasMedia()) {
                                    mService.removeLocation(mw.getLocation());
                                }
                            }
                            // Removed from the shared list and passed to the adapter again, so the
                            // row disappears without a new query.
                            mMediaWrapperList.remove(mw);
                            mAdapter.setList(mMediaWrapperList);
                            dialog.cancel();
                        }
                    });
                }
            });
        }
    }

     /**
      * Called by SearchAdapter for an audio row, and each action goes to a helper for the same
      * MediaWrapper. Returning false reports the click as not consumed by this listener.
      */
     @Override
    public void popupMenuAudio(View v, final MediaWrapper mw) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(R.menu.dm_audio_item_menu);
        // Icons are turned on for the inflated menu before it is shown.
        AppUtils.enableMenuIcons(popup.getMenu(), true);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.audio_item_play_next:
                        playNext(mw);
                        break;
                    case R.id.audio_item_append:
                        appendTheAudio(mw);
                        break;
                    case R.id.audio_item_set_ringtone:
                        RingtoneHelper.setAsRingtone(mw, getActivity());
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
      * Shows the video menu and then checks that the file still exists. A missing file gets a
      * toast and its row removed from the results, and no click listener is attached to that
      * popup.
      */
     @Override
    public void popupMenuVideo(View v, final MediaWrapper mw) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        AppUtils.enableMenuIcons(popup.getMenu(), true);
        popup.inflate(R.menu.video_list);
        popup.show();
        final File fileInDisk = new File(mw.getLocation());
        if (!fileInDisk.exists()) {
            Toast.makeText(DMApplication.getAppContext(), mw.getLocation() + " not exits,then delete the item", Toast.LENGTH_SHORT).show();
            mMediaWrapperList.remove(mw);
            mAdapter.setList(mMediaWrapperList);
        } else {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Listed ids return true. The subtitle item is matched but does nothing, and
                    // unknown ids return false.
                    boolean result = true;
                    switch (menuItem.getItemId()) {
                        case R.id.video_list_play_from_start:
                            // The menu always plays from the start.
                            playVideo(mw, true);
                            break;
                        case R.id.video_list_play_audio:
                            // Plays the video's file through the playback service as audio.
                            playAudio(mw);
                            break;
                        case R.id.video_list_info:
                            videoInfo(mw);
                            break;
                        case R.id.video_rename:
                            videoRename(mw);
                            break;
                        case R.id.video_share:
                            videoShare(mw);
                            break;
                        case R.id.video_list_delete:
                            videoDelete(mw);
                            break;
                        case R.id.video_download_subtitles:
                            break;
                        default:
                            result = false;
                            break;
                    }
                    return result;
                }

            });
        }

    }
    private void videoShare(MediaWrapper mediaWrapper) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(android.content.Intent.EXTRA_STREAM, AppUtils.toShareableUri(getContext(), intent, mediaWrapper.getUri()));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Share]:" + mediaWrapper.getFileName());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "I want to share my video through my APP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share:" + mediaWrapper.getFileName()));

    }
    /**
     * Same flow as renameAudioItem: the file is renamed first, the database is updated in the
     * background, and the search is refreshed 400 ms later through mHandler.
     */
    private void videoRename(final MediaWrapper mw) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText newNameInput = (EditText) view.findViewById(R.id.new_name_input);
        final Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) view.findViewById(R.id.warning);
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
                    final String fileName = mw.getFileName();
                    // Extension with its dot, e.g. clip.mp4 gives .mp4, added to the new name for
                    // the new URI.
                    final String extension = FileUtils.extensionOf(fileName);
                    if (FileUtils.renameVideo(dir, fileName, newName)) {
                        Toast.makeText(getContext(), "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        newNameInput.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri preUri = mw.getUri();
                                Uri newUri = Uri.fromFile(new File(dir + File.separator + newName + extension));
                                db.renameMedia(preUri, newUri, newName);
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
        // Same OK-button rule as the audio rename dialog: it is disabled while the trimmed text is
        // empty.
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
     * Same info dialog as showInformation, except that the location and resolution lines carry
     * labels.
     */
    private void videoInfo(MediaWrapper mw) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        TextView fileLocation = (TextView) view.findViewById(R.id.file_loaction);
        TextView fileSize = (TextView) view.findViewById(R.id.file_size);
        TextView fileLastModify = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView fileDuration = (TextView) view.findViewById(R.id.file_duration);
        TextView fileResolution = (TextView) view.findViewById(R.id.file_resolution);
        String location = mw.getLocation();
        fileLocation.setText("Location: "+location.substring(0, location.lastIndexOf(File.separator)));
        fileName.setText("File: "+mw.getFileName());
        fileSize.setText("Size: "+FileSizeFormatter.formatFileSize(mw.getSize()));
        fileLastModify.setText("Date: "+DateFormatter.formatDate(mw.getLastModified()));
        fileDuration.setText("Duration: "+FileSizeFormatter.formatDuration(mw.getLength()));
        // type 0 is video
        if(mw.getType()==0){
            fileResolution.setText("Resolution: "+mw.getWidth()+"×"+mw.getHeight());
        }else{
            fileResolution.setVisibility(View.GONE);
        }
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Opens VideoPlayerActivity for the item's URI and passes fromStart through.
     */
    protected void playVideo(MediaWrapper mw, boolean fromStart) {
        // clear the play-as-audio flag
        mw.removeFlags(8);
        VideoPlayerActivity.start(getActivity(), mw.getUri(), fromStart);
    }
    /**
     * After confirmation, posts deleteMedia and the toast on mHandler. Unlike deleteItem, the file
     * and database work then runs on a background thread inside deleteMedia.
     */
    private void videoDelete(final MediaWrapper mw) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button yesBtn = (Button) view.findViewById(R.id.btn_confirm_yes);
        Button noBtn = (Button) view.findViewById(R.id.btn_confirm_no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteMedia(mw);
                        dialog.cancel();
                        Toast.makeText(getContext(), mw.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    /**
     * A null media does nothing. The row leaves the results and the adapter at once, while the
     * file and database removal run in the background, so the list updates before the file is
     * gone.
     */
    public void deleteMedia(final MediaWrapper media) {
        if (media != null) {
            mMediaWrapperList.remove(media);
            mAdapter.setList(mMediaWrapperList);
            DMApplication.runBackground(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteFileWithCallback(media.getLocation(), null);
                    MediaDatabase.getInstance().removeMedia(media.getUri());
                }
            });
            // Also drops the item from MediaLibrary's item list.
            MediaLibrary.getInstance().getMediaItems().remove(media);
            if (mService != null) {
                // Stops only if this file is the one playing, then removes any queue entries for
                // its location.
                if (mService.isPlaying() && media.getLocation().equals(mService.getCurrentMediaLocation())) {
                    mService.stop();
                }
                if (mService.hasMedia()) {
                    mService.removeLocation(media.getLocation());
                }

            }
        }
    }

    /**
     * Asks for a name and adds a playlist through MediaDatabase.playlistAdd. On success the passed
     * adapter reloads, so the new playlist shows in the picker. On failure the warning stays
     * visible and the dialog stays open.
     */
    public void createPlaylistDialog(final Context context, final DMAddToPlaylistAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.playlist_dialog2);
        View view = LayoutInflater.from(context).inflate(R.layout.create_playlist_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        final EditText etInput = (EditText) view.findViewById(R.id.playlist_name_input);
        final TextView warning = (TextView) view.findViewById(R.id.playlist_warning);
        // OK is greyed out and not clickable while the trimmed name is empty.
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
            public void onClick(View view) {
                final String playlistName = etInput.getText().toString().trim();
                // A blank name is ignored with no feedback.
                if (!TextUtils.isEmpty(playlistName)) {
                    boolean added = MediaDatabase.getInstance().playlistAdd(playlistName);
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
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }
    /**
     * Loads MediaDatabase.getAudioList, opens the whole list at a random start and starts
     * AudioPlayer. Example: 5 items give a start index from 0 to 4. Nothing plays when mService is
     * null.
     */
    private void playAll() {
        if (mService != null) {
            Random random = new Random();
            ArrayList<MediaWrapper> lastPlaylist = MediaDatabase.getInstance().getAudioList();
            // A null or empty list shows a toast and returns before the tracking event.
            if (lastPlaylist == null || lastPlaylist.size() == 0) {
                Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
                return;
            }
            int position = random.nextInt(lastPlaylist.size());
            MediaUtils.openList(getContext(), lastPlaylist, position);
            AudioPlayer.start(getContext());
        }
        // Tracked even when mService is null, since only the list check returns early.
        UsageTracker.trackEvent("main_audio_", "audio_all_play");

    }

    /**
     * Only stores the query. The search runs at the next onStart or refresh, so calling this while
     * the fragment is already started shows nothing new until then.
     */
    public void setQueryStr(String query) {
        mQuery = query;
    }
    
    /**
     * A non-static inner class, so each instance holds the fragment and works on its views and
     * result list directly.
     */
    class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_START:
                    // Makes the refresh layout visible in case it was hidden, then starts the
                    // spinner.
                    searchRefresh.setVisibility(View.VISIBLE);
                    searchRefresh.setRefreshing(true);
                    break;
                case SEARCH_ERROR:
                    searchRefresh.setRefreshing(false);
                    // The emptied list is still given to the adapter, so rows from the previous
                    // query disappear.
                    mAdapter.setList(mMediaWrapperList);
                    searchEmpty.setVisibility(View.VISIBLE);
                    break;
                case SEARCH_END:
                    searchRefresh.setRefreshing(false);
                    // The adapter is attached here because initView set it while it was still
                    // null.
                    searchResultList.setAdapter(mAdapter);
                    mAdapter.setList(mMediaWrapperList);
                    searchEmpty.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
