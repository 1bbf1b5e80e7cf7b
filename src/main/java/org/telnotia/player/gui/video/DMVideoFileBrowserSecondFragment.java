/*
 * Shows the videos of one folder as a list, loaded from the media database for exactly the file
 * paths held in mVideoLocationList. Database queries, file deletion and renames run on background
 * threads through DMApplication.runBackground. Their results come back as messages or posted
 * runnables on LoadHandler, which alone changes the adapter, the refresh spinner and the empty
 * view. Each action that changes files first edits mVideoLocationList and then calls onRefresh, so
 * the next load reflects the change; folder delete and rename also notify the static list of
 * registered IDMRefrshable listeners.
 */
package org.telnotia.player.gui.video;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.audio.AudioPlayer;
import org.telnotia.player.gui.view.AutoFitRecyclerView;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.FileUtils;

public class DMVideoFileBrowserSecondFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, VideoListAdapter.IVideoListListener, IDMRefrshable {

    public static final String TAG = "DMVideoFileBrowserSecondFragment";

    /**
     * Both views are assigned in onCreateView and stay null before it, which is why LoadHandler
     * checks them for null before touching them.
     */
    protected AutoFitRecyclerView mGridView;
    protected LinearLayout mViewNomedia;

    /**
     * Replaced with a new list by every background load in loadData; the handler reads it only
     * after the load posts LOAD_FINISH or LOAD_EMPTY.
     */
    private List<MediaWrapper> mVideoList;

    protected VideoListAdapter mVideoAdapter;
    /**
     * Message codes for LoadHandler: LOAD_START shows the spinner, LOAD_FINISH and LOAD_EMPTY push
     * mVideoList into the adapter, LOAD_RELOAD updates one item passed as message.obj, and
     * DELETE_ITEM carries a location String to stop or remove from playback.
     */
    private static final int LOAD_START = 0;
    private static final int LOAD_FINISH = 1;
    private static final int LOAD_EMPTY = 2;
    private static final int LOAD_RELOAD = 3;
    private static final int DELETE_ITEM = 4;
    private LoadHandler mHandler;

    protected PlaybackService mService;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String mFolderName;
    /**
     * Holds -1 until an item is clicked; onItemClick stores the clicked position here.
     */
    private int mCurrentPosition = -1;
    private Activity mMainActivity;

    /**
     * Static, so one list is shared by every instance of this fragment. setDmRefreshListener adds
     * entries without duplicates, doDmRefresh calls them all, and a screen removes its own entry
     * with removeDmRefreshListener when it is destroyed.
     */
    private static List<IDMRefrshable> mDmRefreshListener = new ArrayList<IDMRefrshable>();


    /**
     * Tells the adapter whether the list is moving; when scrolling stops (state 0), every row is
     * rebound with notifyDataSetChanged so rows are drawn again in the non-scrolling state.
     */
    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // 0 = idle
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mVideoAdapter.setScrolling(false);
                mVideoAdapter.notifyDataSetChanged();
            } else {
                mVideoAdapter.setScrolling(true);
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    };
    /**
     * The paths this fragment shows; loadData asks the database for these paths only. It is edited
     * in place by setVideoLocationList, by deletes and by renames.
     */
    private List<String> mVideoLocationList = new ArrayList<String>();


    /**
     * Registers each new instance with AudioPlayer as its playlist refresh target as soon as it is
     * constructed.
     */
    public DMVideoFileBrowserSecondFragment() {
        AudioPlayer.setPlaylistRefresh(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoAdapter = new VideoListAdapter(this);
        // The handler must exist before loadData below, because loadData posts LOAD_START through
        // it straight away.
        mHandler = new LoadHandler();
        mMainActivity = getActivity();
        mService = PlaybackService.getInstance();
        setHasOptionsMenu(true);
        // onStart also calls onRefresh, so a load is started here and again each time the fragment
        // starts.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are wired here; the adapter already exists from onCreate, and
        // setVideoListener routes row clicks and menu taps back to onItemClick and popupMenu.
        View view = inflater.inflate(R.layout.video_grid, null);
        mViewNomedia = (LinearLayout) view.findViewById(R.id.list_empty);
        mGridView = (AutoFitRecyclerView) view.findViewById(android.R.id.list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.dm_accent_color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mGridView.addOnScrollListener(mScrollListener);
        mGridView.setLayoutManager(new NpaLinearLayoutManager(container.getContext()));
        mGridView.setAdapter(mVideoAdapter);
        mVideoAdapter.setVideoListener(this);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_browser_menu, menu);
        AppUtils.enableMenuIcons(menu, true);
    }

    /**
     * Handled items still fall through to super, so the returned value is always the superclass
     * result.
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
     * 文件夹删除
     */
    private void folderDelete() {
        if (mVideoList.size() == 0) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder
                (getContext(), R.style.playlist_dialog2);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button btnNo = (Button) view.findViewById(R.id.btn_confirm_no);
        Button btnYes = (Button) view.findViewById(R.id.btn_confirm_yes);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.cancel();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DMApplication.runBackground(new Runnable() {
                    @Override
                    public void run() {
                        MediaDatabase mediaDatabase = MediaDatabase.getInstance();
                        // Holds the list that was current when the task started, so a concurrent
                        // loadData that assigns a new mVideoList does not change what this loop
                        // walks.
                        List<MediaWrapper> mediaWrappers = mVideoList;
                        try {
                            for (MediaWrapper mediaWrapper : mediaWrappers) {
                                if (mService != null) {
                                    String location = mediaWrapper.getLocation();
                                    Message msg = mHandler.obtainMessage(DELETE_ITEM, location);
                                    mHandler.sendMessage(msg);
                                }
                                mVideoLocationList.remove(mediaWrapper.getLocation());
                                mediaDatabase.removeMedia(mediaWrapper.getUri());
                                File file = new File(mediaWrapper.getLocation());
                                if (file.exists()) {
                                    file.delete();
                                }
                                FileUtils.deleteFileWithCallback(mediaWrapper.getLocation(), null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Because the paths were removed above, the reload below usually finds
                        // nothing and ends in LOAD_EMPTY, which shows the empty view.
                        dialog.cancel();
                        onRefresh();
                        doDmRefresh();
                    }
                });
            }
        });
    }

    /**
     * Calls DMRefresh(10011) on every registered listener, on whichever thread calls it: a
     * background thread from folderDelete, or the main thread from the delayed runnable in
     * videoRename.
     */
    private void doDmRefresh() {
        if (mDmRefreshListener != null) {
            for (IDMRefrshable iDmRefrshable : mDmRefreshListener) {
                iDmRefrshable.DMRefresh(10011);
            }
        }
    }

    /**
     * Duplicate registrations are ignored through the contains check.
     */
    public static void setDmRefreshListener(IDMRefrshable iDmRefrshable) {
        if (!mDmRefreshListener.contains(iDmRefrshable)) {
            mDmRefreshListener.add(iDmRefrshable);
        }
    }

    public static void removeDmRefreshListener(IDMRefrshable iDmRefrshable) {
        mDmRefreshListener.remove(iDmRefrshable);
    }

    /**
     * 文件夹播放全部
     */
    private void folderPlayAll() {
        if (mVideoList.size() > 0) {
            MediaUtils.openList(getContext(), mVideoList, 0);
            AudioPlayer.start(getContext());
        }
    }

    /**
     * Created in onCreate on the main thread without a Looper argument, so all its messages and
     * posted runnables run on the main thread; every adapter and spinner change goes through here.
     */
    class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // canAnimate below is true only when the list view exists, is idle (scroll state 0)
            // and is not in the middle of a layout pass; addAll gets this flag.
            super.handleMessage(message);
            // 0 = idle
            boolean canAnimate = mGridView != null && mGridView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && !mGridView.isComputingLayout();
            String location = null;
            switch (message.what) {
                case LOAD_START:
                    mSwipeRefreshLayout.setRefreshing(true);
                    break;
                case LOAD_EMPTY:
                    // Clearing first hands the adapter an empty list, which replaces any rows
                    // shown by an earlier load.
                    mVideoList.clear();
                    mVideoAdapter.addAll(mVideoList, canAnimate);
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                case LOAD_FINISH:
                    mSwipeRefreshLayout.setRefreshing(false);
                    mVideoAdapter.addAll(mVideoList, canAnimate);
                    break;
                case LOAD_RELOAD:
                    MediaWrapper mediaWrapper = (MediaWrapper) message.obj;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mVideoAdapter.update(mediaWrapper);
                    break;
                // Does nothing without a service or when the service has no media. If the deleted
                // path is the one playing, playback stops; then the path is removed from the
                // playlist if one exists. Example: while /v/a.mp4 plays, deleting it stops
                // playback and removes it from the queue.
                case DELETE_ITEM:
                    location = (String) message.obj;
                    if (mService != null) {
                        if (!mService.hasMedia()) {
                            break;
                        }
                        if (location != null) {
                            if (mService.hasMedia() && location.equals(mService.getCurrentMediaLocation())) {
                                mService.stop();
                            }
                            if (mService.hasMedia()) {
                                mService.removeLocation(location);
                            }
                        }
                    }
                    break;
            }
            // Runs after every message type: the empty view is shown when the list has 0 items and
            // hidden otherwise, but only once both the view and a loaded list exist.
            if (mViewNomedia != null && mVideoList != null) {
                mViewNomedia.setVisibility(mVideoList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        mHandler.sendEmptyMessage(LOAD_START);
        final MediaDatabase db = MediaDatabase.getInstance();
        DMApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                mVideoList = queryVideos(db);
                if (mVideoList.size() > 0) {
                    mHandler.sendEmptyMessage(LOAD_FINISH);
                } else {
                    mHandler.sendEmptyMessage(LOAD_EMPTY);
                }
            }
        });
    }

    /**
     * The videos a load shows: those at the paths of mVideoLocationList. Runs on the background
     * thread of loadData.
     */
    protected List<MediaWrapper> queryVideos(MediaDatabase db) {
        return db.getMedias(mVideoLocationList);
    }

    /**
     * Swipe-to-refresh, onStart, deletes, renames and DMRefresh all end up here, so every reload
     * uses the same path through loadData.
     */
    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the registry that the constructor joined.
        AudioPlayer.removePlaylistRefresh(this);
    }

    /**
     * position is used only by the audio-only item; the subtitle item consumes the tap and does
     * nothing else, and unknown ids return false.
     */
    @Override
    public void popupMenu(View v, final int position, final MediaWrapper mediaWrapper) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        AppUtils.enableMenuIcons(popup.getMenu(), true);
        popup.inflate(R.menu.video_list);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.video_list_play_from_start:
                        playVideo(mediaWrapper, true);
                        return true;
                    case R.id.video_list_play_audio:
                        playAudio(position);
                        return true;
                    case R.id.video_list_info:
                        videoInfo(mediaWrapper);
                        return true;
                    case R.id.video_rename:
                        videoRename(mediaWrapper);
                        return true;
                    case R.id.video_share:
                        AppUtils.shareVideo(getContext(), mediaWrapper);
                        return true;
                    case R.id.video_download_subtitles:
                        return true;
                    case R.id.video_list_delete:
                        videoDelete(mediaWrapper);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }


    /**
     * Asks for confirmation; on yes, the work runs on the main thread through mHandler. Removing
     * the path from mVideoLocationList before onRefresh means the reload never asks the database
     * for it, even if the background removal in deleteMedia has not run yet.
     */
    private void videoDelete(final MediaWrapper mw) {
        View view = LayoutInflater.from(mMainActivity).inflate(R.layout.dm_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder
                (mMainActivity);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button btnYes = (Button) view.findViewById(R.id.btn_confirm_yes);
        Button btnNo = (Button) view.findViewById(R.id.btn_confirm_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.cancel();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteMedia(mw);
                        dialog.cancel();
                        mVideoList.remove(mw);
                        mVideoLocationList.remove(mw.getLocation());
                        onRefresh();
                        Toast.makeText(mMainActivity, mw.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The dialog is prefilled with the current title, with the cursor at its end. An empty name
     * does nothing. On a failed rename the warning is shown and the dialog stays open. On success
     * the database row is renamed in the background, the stored path is replaced, and the list
     * reloads 400 ms later.
     */
    private void videoRename(final MediaWrapper mw) {
        View view = LayoutInflater.from(mMainActivity).inflate(R.layout.rename_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder
                (mMainActivity);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText newNameInput = (EditText) view.findViewById(R.id.new_name_input);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        final TextView warning = (TextView) view.findViewById(R.id.warning);
        newNameInput.setText(mw.getTitle());
        newNameInput.setSelection(mw.getTitle().length());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.cancel();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = newNameInput.getText().toString();
                if (!TextUtils.isEmpty(newName)) {
                    final String dir = mw.getDirectory();
                    String fileName = mw.getFileName();
                    // Keeps the old extension: for "clip.mp4" renamed to "trip", subfix is ".mp4"
                    // and the new URI points to dir/trip.mp4; a name without one gives "".
                    final String subfix = FileUtils.extensionOf(fileName);

                    if (FileUtils.renameVideo(dir, fileName, newName)) {
                        Toast.makeText(mMainActivity, "Rename success", Toast.LENGTH_SHORT).show();
                        warning.setVisibility(View.INVISIBLE);
                        newNameInput.setText("");
                        dialog.cancel();
                        final MediaDatabase db = MediaDatabase.getInstance();
                        DMApplication.runBackground(new Runnable() {
                            @Override
                            public void run() {
                                Uri oldUri = mw.getUri();
                                Uri newUri = Uri.fromFile(new File(dir + File.separator + newName + subfix));
                                db.renameMedia(oldUri, newUri, newName);
                                // Finds the old path in mVideoLocationList and writes the new path
                                // at the same index, so the folder's order is kept.
                                int index = mVideoLocationList.indexOf(oldUri.getPath());
                                mVideoLocationList.set(index,newUri.getPath());
                                // The refresh and listener notice run on the main thread through
                                // the handler after the database rename above has returned.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();
                                        doDmRefresh();
                                    }
                                },400);
                            }
                        });
                    } else {
                        warning.setVisibility(View.VISIBLE);
                        Toast.makeText(mMainActivity, "Rename failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Both callbacks set the OK button's colour and clickability from whether the text is
        // empty. beforeTextChanged looks at the old text, and afterTextChanged at the new, so the
        // state from afterTextChanged is the one that stays.
        newNameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable mEdit) {
                if (TextUtils.isEmpty(mEdit.toString())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                if (TextUtils.isEmpty(s.toString())) {
                    btnOk.setTextColor(Color.parseColor("#61000000"));
                    btnOk.setClickable(false);
                } else {
                    btnOk.setClickable(true);
                    btnOk.setTextColor(Color.parseColor("#ffc01248"));
                }
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    /**
     * Builds an info dialog from the wrapper's fields. The folder is found by cutting the location
     * at the last separator: "/sdcard/Movies/a.mp4" shows as "/sdcard/Movies". The resolution row
     * is hidden for any type other than 0.
     */
    private void videoInfo(MediaWrapper mw) {
        AlertDialog.Builder builder = new AlertDialog.Builder
                (mMainActivity, R.style.playlist_dialog2);
        View view = LayoutInflater.from(mMainActivity).inflate(R.layout.media_info_layout, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView fileNameTxt = (TextView) view.findViewById(R.id.file_name);
        TextView fileLocationTxt = (TextView) view.findViewById(R.id.file_loaction);
        TextView fileSizeTxt = (TextView) view.findViewById(R.id.file_size);
        TextView fileEditTxt = (TextView) view.findViewById(R.id.file_last_modify_time);
        TextView fileDurationTxt = (TextView) view.findViewById(R.id.file_duration);
        TextView fileResolutionTxt = (TextView) view.findViewById(R.id.file_resolution);
        String fileLoaction = mw.getLocation();
        fileLoaction = fileLoaction.substring(0, fileLoaction.lastIndexOf(File.separator));
        fileLocationTxt.setText("Location: " + fileLoaction);
        fileNameTxt.setText("File: " + mw.getFileName());
        fileSizeTxt.setText("Size: " + FileSizeFormatter.formatFileSize(mw.getSize()));
        fileEditTxt.setText("Date: " + DateFormatter.formatDate(mw.getLastModified()));
        fileDurationTxt.setText("Duration: " + FileSizeFormatter.formatDuration(mw.getLength()));
        // type 0 is video
        if (mw.getType() == 0) {
            fileResolutionTxt.setText("Resolution: " + mw.getWidth() + "×" + mw.getHeight());
        } else {
            fileResolutionTxt.setVisibility(View.GONE);
        }
        Button btnConfirm = (Button) view.findViewById(R.id.btn_ok);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void videoShare(MediaWrapper mediaWrapper) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + mediaWrapper.getFileName());
        intent.putExtra(Intent.EXTRA_STREAM, mediaWrapper.getUri());
        intent.putExtra(Intent.EXTRA_TEXT, "I want to share my song through my APP");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "Share:" + mediaWrapper.getFileName()));
    }

    /**
     * Does nothing without a playback service. Clearing the flag undoes playAudio, which sets it
     * on every adapter item, so the video opens as video.
     */
    protected void playVideo(MediaWrapper media, boolean fromStart) {
        if (mService != null) {
            // flag 8 marks the media for audio-only playback
            media.removeFlags(8);
            VideoPlayerActivity.start(getActivity(), media.getUri(), fromStart);
        }
    }

    /**
     * Only records the position; a click does not start playback from here.
     */
    @Override
    public void onItemClick(View v, final int position, final MediaWrapper media) {
        mCurrentPosition = position;
    }

    /**
     * The argument is used as the start index into the adapter's list: every item is marked with
     * flag 8, then the whole list is opened from that index. Example: position 2 starts playback
     * at the third video.
     */
    protected void playAudio(int position) {
        if (mService != null) {
            ArrayList<MediaWrapper> medias = mVideoAdapter.getAll();
            for (int i = 0; i < medias.size(); i++) {
                medias.get(i).addFlags(8);
            }
            MediaUtils.openList(mMainActivity, medias, position);
        }
    }

    public void setFolderName(String folderName) {
        this.mFolderName = folderName;
    }

    /**
     * The paths are copied into this fragment's own list. They should be set before onCreate,
     * because onCreate starts the first load from this list.
     */
    public void setVideoLocationList(List<String> locations) {
        mVideoLocationList.clear();
        mVideoLocationList.addAll(locations);
    }

    /**
     * This listener callback is ignored by this fragment.
     */
    @Override
    public void setCurrentPlayIndex(String location) {
    }

    /**
     * The file and database row are removed on a background thread, and three local broadcasts
     * follow through the handler: history update after 400 ms, stop update after 500 ms, browser
     * update after 600 ms. When a playback service exists, DELETE_ITEM is sent at once from the
     * calling thread, so playback is stopped or its queue trimmed before the background removal
     * finishes.
     */
    public void deleteMedia(final MediaWrapper media) {
        DMApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFileWithCallback(media.getLocation(), null);
                MediaDatabase.getInstance().removeMedia(media.getUri());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("video.activity.stop.update");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }, 500);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("video.history.update");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }, 400);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("VideoFileBrowser.update");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }, 600);
            }
        });
        if (mService != null) {
            String location = media.getLocation();
            Message msg = mHandler.obtainMessage(DELETE_ITEM, location);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * refreshType is ignored; every call simply reloads the list.
     */
    @Override
    public void DMRefresh(int refreshType) {
        onRefresh();
    }
}
