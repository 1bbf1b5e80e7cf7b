/*
 * Shows the recently played video list in a RecyclerView, reloading it from MediaDatabase on a
 * background thread and handing results to the main thread as HistoryHandler messages (start,
 * finish, error). Those messages drive the swipe-refresh spinner, the adapter contents and the
 * empty-list view. Reloads come from a swipe, the refresh menu item, a local
 * "video.history.update" broadcast, the page becoming visible, and DMRefresh calls from the
 * screens this fragment registers with in onCreate. Each row's popup menu leads to delete, rename,
 * share, info, play-as-audio and remove-from-history actions. Deletes and renames update the
 * database and the playback service, then notify every listener in the static mDmRefreshListener
 * list.
 */
package org.telnotia.player.gui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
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
import org.telnotia.player.R;
import org.telnotia.player.util.DateFormatter;
import org.telnotia.player.util.FileUtils;
import org.telnotia.player.util.UsageTracker;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.base.BaseFragment;
import org.telnotia.player.gui.audio.AudioPlayer;
import org.telnotia.player.gui.preferences.SettingsFragment;
import org.telnotia.player.gui.view.NpaLinearLayoutManager;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;

public class DMVideoHistoryFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener, DMVideoHistoryAdapter.IVideoHistoryListener, IDMRefrshable {

  /**
   * Values for Message.what, switched on in HistoryHandler.handleMessage.
   */
  private static final int LOAD_START = 0;
  private static final int LOAD_FINISH = 1;
  private static final int LOAD_ERROR = 2;
  private static final int UPDATE_LIST = 123;
  public static final String KEY_GROUP = "key_group_history";
  public static final String TAG = "DMVideoHistoryFragment";
  /**
   * Static, so one list is shared by every instance and outlives any single fragment.
   * setDmRefreshListener adds to it, a screen removes itself with removeDmRefreshListener when it
   * is destroyed, and doDmRefresh calls each entry after a delete or rename.
   */
  private static List<IDMRefrshable> mDmRefreshListener = new ArrayList<>();
  private DMVideoHistoryAdapter mVideoAdapter;
  protected LinearLayout mViewNomedia;
  protected RecyclerView mGridView;
  protected String mGroup;
  private HistoryHandler mHandler;
  private IntentFilter mIntentFilter;
  /**
   * Replaced as a whole by each load rather than edited in place. HistoryHandler reads it on the
   * main thread, and the empty-view check in HistoryHandler relies on it never being null.
   */
  private ArrayList<MediaWrapper> mMediaWrapperList;
  private MainActivity mMainActivity;
  /**
   * Tells the adapter whether a scroll is under way. When scrolling settles to idle, it clears the
   * flag and rebinds every row with notifyDataSetChanged, so rows bound during the scroll are
   * drawn again.
   */
  RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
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
   * Registered in onCreate with LocalBroadcastManager and unregistered in onDestroy, so it only
   * hears broadcasts sent within the app. The action is matched ignoring case.
   */
  private BroadcastReceiver mHistoryUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase("video.history.update")) {
        onRefresh();
      }
    }
  };

  /**
   * Registers with SettingsFragment at construction, before onCreate has run. A DMRefresh arriving
   * that early finds mHandler still unset, and loadHistory skips it; onCreate loads the history.
   */
  public DMVideoHistoryFragment() {
    SettingsFragment.addRefreshListener(this);
  }

  /**
   * contains() relies on equals, so the same object is added only once, but each new fragment
   * instance is a separate entry.
   */
  public static void setDmRefreshListener(IDMRefrshable refrshable) {
    if (!mDmRefreshListener.contains(refrshable)) {
      mDmRefreshListener.add(refrshable);
    }
  }

  public static void removeDmRefreshListener(IDMRefrshable refrshable) {
    mDmRefreshListener.remove(refrshable);
  }

  /**
   * The which code is ignored; every call does a full reload.
   */
  @Override
  public void DMRefresh(int which) {
    onRefresh();
  }

  @Override
  protected void display() {

  }

  @Override
  protected String getTitle() {
    // Without a group this is the string resource; with one it is the group plus an ellipsis, e.g.
    // "Movies" becomes "Movies…".
    return mGroup == null ? getString(R.string.video_palyer) : mGroup + "\u2026";
  }

  /**
   * Queries off the main thread and reports back only through mHandler messages. This means it
   * needs onCreate to have created the handler first; before that it does nothing, and onCreate
   * loads the history itself.
   */
  public void loadHistory() {
    if (mHandler == null) {
      return;
    }
    DMApplication.runBackground(new Runnable() {
      @Override
      public void run() {
        // LOAD_START is queued before the query, so the spinner is turned on before the result can
        // arrive.
        mHandler.sendEmptyMessage(LOAD_START);
        // Assigned on the worker thread. The LOAD_FINISH message is sent after the assignment, so
        // the handler sees the new list.
        mMediaWrapperList = MediaDatabase.getInstance().getVideoHistory();
        if (mMediaWrapperList.size() >= 0) {
          mHandler.sendEmptyMessage(LOAD_FINISH);
        } else {
          mHandler.sendEmptyMessage(LOAD_ERROR);
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter and handler must exist before loadHistory, because the background task posts to
    // mHandler and the handler feeds mVideoAdapter. The view may not exist yet, which is why
    // HistoryHandler null-checks the view fields.
    mVideoAdapter = new DMVideoHistoryAdapter(this);
    mHandler = new HistoryHandler();
    mMediaWrapperList = new ArrayList<>();
    loadHistory();
    mIntentFilter = new IntentFilter();
    mIntentFilter.addAction("video.history.update");
    // Paired with the unregister call in onDestroy, which uses the same receiver object.
    LocalBroadcastManager.getInstance(getContext())
        .registerReceiver(mHistoryUpdateReceiver, mIntentFilter);

    setHasOptionsMenu(true);
    // Lets these screens and the audio player call DMRefresh here when their content changes.
    VideoListFragment.setDmRefreshListener(this);
    DMVideoFileBrowserFragment.setDmRefreshListener(this);
    DMVideoFileBrowserSecondFragment.setDmRefreshListener(this);
    AudioPlayer.setPlaylistRefresh(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.dm_video_option_menu, menu);
    menu.findItem(R.id.ml_menu_sortby).setVisible(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dm_video_history_list, null);
    mViewNomedia = (LinearLayout) v.findViewById(R.id.list_empty);
    // mSwipeRefreshLayout is not declared in this class; it is the same field HistoryHandler
    // toggles while loading.
    mSwipeRefreshLayout = (PlayerSwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.dm_accent_color);
    mSwipeRefreshLayout.setOnRefreshListener(this);
    mGridView = (RecyclerView) v.findViewById(R.id.video_history_list);
    mGridView.addOnScrollListener(mScrollListener);
    mGridView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
    mGridView.setAdapter(mVideoAdapter);
    mVideoAdapter.setVideoHistoryListener(this);
    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Undoes the onCreate work: it empties the adapter and removes the broadcast registration made
    // there, and the settings registration made at construction.
    mVideoAdapter.clear();
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHistoryUpdateReceiver);
    SettingsFragment.removeRefreshListener(this);
    DMVideoFileBrowserFragment.removeDmRefreshListener(this);
    DMVideoFileBrowserSecondFragment.removeDmRefreshListener(this);
    AudioPlayer.removePlaylistRefresh(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.ml_menu_last_playlist:
        AppUtils.playVideoHistory(getActivity());
        break;
      case R.id.ml_menu_refresh:
        onRefresh();
        break;
    }
    // Returns the superclass result even for the two handled items.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPopupMenu(View anchor, int position, final MediaWrapper media) {
    PopupMenu popupMenu = new PopupMenu(mMainActivity, anchor);
    AppUtils.enableMenuIcons(popupMenu.getMenu(), true);
    popupMenu.inflate(R.menu.dm_video_history);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
          case R.id.video_history_list_delete:
            videoDelete(media);
            break;
          case R.id.video_history_rename:
            videoRename(media);
            break;
          case R.id.video_history_share:
            AppUtils.shareVideo(getContext(), media);
            break;
          case R.id.video_history_list_info:
            videoInfo(media);
            break;
          case R.id.video_history_list_play_audio:
            playAudio(media);
            break;
          case R.id.video_history_delete_from_the_list:
            deleteVideoHistoryItem(media);
            break;
          case R.id.video_history_download_subtitles:

            break;
          default:
            return false;
        }
        return true;
      }
    });
    popupMenu.show();
  }

  @Override
  public void onRefresh() {
    loadHistory();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only a MainActivity host is stored. The popup and the delete, rename and info dialogs all
    // build on this field.
    if (getActivity() instanceof MainActivity) {
      mMainActivity = (MainActivity) getActivity();
    }
  }

  @Override
  public void clear() {

  }

  @Override
  public void setCurrentPlayIndex(String playIndex) {

  }

  /**
   * Does nothing unless the playback service (mService) is bound. Flag 8 is added before loading,
   * and playVideo removes it again.
   */
  protected void playAudio(MediaWrapper media) {

    if (mService != null) {
      media.addFlags(8);
      mService.load(media);
    }
  }

  /**
   * Clears the flag that playAudio sets before starting VideoPlayerActivity with the fromStart
   * choice.
   */
  protected void playVideo(MediaWrapper media, boolean fromStart) {
    media.removeFlags(8);
    VideoPlayerActivity.start(getActivity(), media.getUri(), fromStart);
  }

  /**
   * Removes only the history row for this URI; the file itself stays. The work is posted to
   * mHandler, so it runs on the main thread after already queued messages, and null media is
   * ignored.
   */
  private void deleteVideoHistoryItem(final MediaWrapper media) {
    if (media != null) {

      mHandler.post(new Runnable() {
        @Override
        public void run() {
          MediaDatabase.getInstance().deleteHistoryUri(media.getUri().toString());
          if (mService != null) {
            // Playback is stopped only when this exact location is the one playing, compared as
            // location strings.
            if (mService.isPlaying()
                && media.getLocation().equals(mService.getCurrentMediaLocation())) {
              mService.stop();
            }
            if (mService.hasMedia()) {
              mService.removeLocation(media.getLocation());
            }
          }
          onRefresh();
          // getView() must still return the fragment's view when the posted runnable runs, because
          // the Snackbar is attached to it.
          Snackbar.make(getView(), media.getFileName() + "'s history has be deleted",
              Snackbar.LENGTH_SHORT)
              .show();
        }
      });
    }
  }

  /**
   * Reads the history straight from the database, not the cached list, and opens it as a queue
   * starting at index 0. A null or empty result shows a toast instead.
   */
  private void playAll() {
    ArrayList<MediaWrapper> videoHistory = MediaDatabase.getInstance().getVideoHistory();
    if (videoHistory == null || videoHistory.size() == 0) {
      Toaster.showToast("Recently played list is empty", Toast.LENGTH_SHORT);
    } else {
      MediaUtils.openList(getContext(), videoHistory, 0);
      UsageTracker.trackEvent("mian_video_", "video_recently_play");
    }
  }

  /**
   * Unlike loadHistory, this reloads on the calling thread and sends no LOAD_START, so no spinner
   * is shown when the page becomes visible. Before onCreate there is no handler yet; onCreate then
   * loads the history.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (isVisibleToUser && mHandler != null) {
      mMediaWrapperList = MediaDatabase.getInstance().getVideoHistory();
      if (mMediaWrapperList.size() >= 0) {
        mHandler.sendEmptyMessage(LOAD_FINISH);
      } else {
        mHandler.sendEmptyMessage(LOAD_ERROR);
      }
    }
  }

  /**
   * Sends the media URI as EXTRA_STREAM with a video MIME type through a chooser.
   * FLAG_ACTIVITY_NEW_TASK is set on the inner share intent.
   */
  private void videoShare(MediaWrapper videoWrapper) {
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("video/*");
    share.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + videoWrapper.getFileName());
    share.putExtra(Intent.EXTRA_STREAM, videoWrapper.getUri());
    share.putExtra(Intent.EXTRA_TEXT, "I want to share my song through my APP");
    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(Intent.createChooser(share, "Share:" + videoWrapper.getFileName()));
  }

  /**
   * The buttons are looked up after show(), from the custom view passed to setView. Cancel just
   * closes the dialog; confirm does the work on the main thread through mHandler.
   */
  private void videoDelete(final MediaWrapper mw) {
    View deleteConfirmView = LayoutInflater.from(mMainActivity).inflate(R.layout.dm_delete_confirm, null);
    AlertDialog.Builder deleteConfirmDialogBuilder = new AlertDialog.Builder(mMainActivity);
    deleteConfirmDialogBuilder.setView(deleteConfirmView);
    deleteConfirmDialogBuilder.setCancelable(true);
    final AlertDialog dialog = deleteConfirmDialogBuilder.create();
    dialog.show();
    Button btnDeleteConfirmNo = (Button) deleteConfirmView.findViewById(R.id.btn_confirm_no);
    Button btnDeleteConfirmYes = (Button) deleteConfirmView.findViewById(R.id.btn_confirm_yes);
    btnDeleteConfirmNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    btnDeleteConfirmYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            deleteMedia(mw);
            dialog.cancel();
            onRefresh();
            Toast.makeText(mMainActivity, mw.getTitle() + " has be deleted", Toast.LENGTH_SHORT).show();
            // Lets other registered screens reload so they drop the deleted file too.
            doDmRefresh();
          }
        });
      }
    });
  }

  /**
   * Every listener gets the code 10011; this class's own DMRefresh ignores the code.
   */
  private void doDmRefresh() {
    if (mDmRefreshListener != null) {
      for (IDMRefrshable refrshable : mDmRefreshListener) {
        refrshable.DMRefresh(10011);
      }
    }
  }

  /**
   * The file and database removal run on a background thread and this method returns right away.
   * Removing the item from the in-memory library and stopping or dropping it from the playback
   * service happen at once on the caller's thread.
   */
  private void deleteMedia(final MediaWrapper media) {
    DMApplication.runBackground(new Runnable() {
      @Override
      public void run() {
        FileUtils.deleteFileWithCallback(media.getLocation(), null);
        MediaDatabase.getInstance().removeMedia(media.getUri());
      }
    });
    mMediaLibrary.getMediaItems().remove(media);

    if (mService != null) {
      if (mService.isPlaying() && media.getLocation().equals(mService.getCurrentMediaLocation()))
        mService.stop();
      if (mService.hasMedia()) mService.removeLocation(media.getLocation());
    }
  }

  /**
   * The field is prefilled with the current title and the cursor placed at its end. Empty input is
   * ignored and the dialog stays open.
   */
  private void videoRename(final MediaWrapper mw) {
    View renameDialogView = LayoutInflater.from(mMainActivity).inflate(R.layout.rename_dialog_layout, null);
    AlertDialog.Builder renameDialogBuilder=new AlertDialog.Builder(mMainActivity);
    renameDialogBuilder.setView(renameDialogView);
    renameDialogBuilder.setCancelable(true);
    final AlertDialog dialog = renameDialogBuilder.create();
    dialog.show();
    final EditText newNameInput = (EditText)renameDialogView.findViewById(R.id.new_name_input);
    Button btnCancel = (Button)renameDialogView.findViewById(R.id.btn_cancel);
    final Button btnOk = (Button)renameDialogView.findViewById(R.id.btn_ok);
    final TextView warning = (TextView)renameDialogView.findViewById(R.id.warning);
    newNameInput.setText(mw.getTitle()); //default name is same as the origion name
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
        final String newName = newNameInput.getText().toString();
        if (!TextUtils.isEmpty(newName)) {
          final String dir = mw.getDirectory();
          // file extension, including the dot; empty for a name without one
          final String extension = FileUtils.extensionOf(mw.getFileName());
          // renameVideo is given the bare new name. On success the dialog closes and the database
          // update moves to a background thread.
          if (FileUtils.renameVideo(dir, mw.getFileName(), newName)) {
            Toast.makeText(mMainActivity, "Rename success", Toast.LENGTH_SHORT).show();
            warning.setVisibility(View.INVISIBLE);
            newNameInput.setText("");
            dialog.cancel();
            final MediaDatabase db = MediaDatabase.getInstance();
            DMApplication.runBackground(new Runnable() {
              @Override
              public void run() {
                Uri oldUri = mw.getUri();
                // For a file "clip.mp4" renamed to "holiday", the extension ".mp4" is re-added, so
                // the new URI points to dir/holiday.mp4.
                Uri newUri = Uri.fromFile(new File(dir + File.separator + newName + extension));
                db.renameMedia(oldUri, newUri, newName);
                // Posted back to the main thread 400 ms after the database rename is issued, so
                // the reload and the listener notification run there.
                mHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    onRefresh();
                    doDmRefresh();
                  }
                }, 400);
              }
            });

          }else {
            // On failure the warning is shown and the dialog stays open so the user can try
            // another name.
            warning.setVisibility(View.VISIBLE);
            Toast.makeText(mMainActivity, "Rename failed", Toast.LENGTH_SHORT).show();
          }
        }

      }
    });

    // Keeps the OK button dimmed and unclickable while the field is empty. beforeTextChanged looks
    // at the old text and afterTextChanged at the new text, so the button's final state follows
    // afterTextChanged.
    newNameInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (TextUtils.isEmpty(s.toString())){
          btnOk.setTextColor(Color.parseColor("#61000000"));
          btnOk.setClickable(false);
        }else {
          btnOk.setClickable(true);
          btnOk.setTextColor(Color.parseColor("#ffc01248"));
        }
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s.toString())){
          btnOk.setTextColor(Color.parseColor("#61000000"));
          btnOk.setClickable(false);
        }else {
          btnOk.setClickable(true);
          btnOk.setTextColor(Color.parseColor("#ffc01248"));
        }
      }
    });
  }

  /**
   * Re-reads the media from the database by URI. If no record is found, no dialog is shown at all.
   */
  private void videoInfo(MediaWrapper media) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity,R.style.playlist_dialog2);
    View customView = LayoutInflater.from(mMainActivity).inflate(R.layout.media_info_layout, null);
    builder.setView(customView);
    builder.setCancelable(true);
    final AlertDialog dialog= builder.create();
    TextView tvFileName = (TextView)customView.findViewById(R.id.file_name);
    TextView tvFileLoaction = (TextView)customView.findViewById(R.id.file_loaction);
    TextView tvFileSize = (TextView)customView.findViewById(R.id.file_size);
    TextView tvFileLastModify = (TextView)customView.findViewById(R.id.file_last_modify_time);
    TextView tvFileDuration= (TextView)customView.findViewById(R.id.file_duration);
    TextView tvFileResolution = (TextView)customView.findViewById(R.id.file_resolution);
    MediaDatabase mediaDatabase = MediaDatabase.getInstance();
    MediaWrapper mediaWrapper = mediaDatabase.getMedia(media.getUri());
    if (mediaWrapper != null) {
      String location = mediaWrapper.getLocation();
      // The directory is everything before the last separator, e.g. ".../Movies/a.mp4" gives
      // ".../Movies".
      String directory = location.substring(0,location.lastIndexOf(File.separator));
      tvFileLoaction.setText("Location: " + directory);
      tvFileName.setText("File: " + mediaWrapper.getFileName());
      tvFileSize.setText("Size: " + FileSizeFormatter.formatFileSize(mediaWrapper.getSize()));
      tvFileLastModify.setText("Date: " + DateFormatter.formatDate(mediaWrapper.getLastModified()));
      tvFileDuration.setText("Duration: " + FileSizeFormatter.formatDuration(mediaWrapper.getLength()));
      // The resolution row is filled only for type 0; any other type hides it.
      if (mediaWrapper.getType() == 0){
        tvFileResolution.setText("Resolution: "+mediaWrapper.getWidth()+"\u00D7"+mediaWrapper.getHeight());
      }else {
        tvFileResolution.setVisibility(View.GONE);
      }

      Button btn_ok = (Button)customView.findViewById(R.id.btn_ok);
      btn_ok.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.cancel();
        }
      });
      dialog.show();
    }

  }


  /**
   * Created with the no-argument constructor in onCreate, so messages are handled on that thread's
   * looper. This is what makes the background sends in loadHistory safe to touch views.
   */
  class HistoryHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // A list counts as idle only when it is not scrolling and not in a layout pass; this flag is
      // passed to setList. It stays false when there is no view yet.
      boolean isIdle = false;
      if (mGridView != null) {
        isIdle = mGridView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
            && !mGridView.isComputingLayout();
      }
      switch (msg.what) {
        case LOAD_START:
          if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
          }
          break;
        case LOAD_FINISH:
          if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
          }
          mVideoAdapter.setList(mMediaWrapperList, isIdle);
          break;
        case LOAD_ERROR:
          if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
          }
          break;
      }
      // Runs after every message, LOAD_START included, and uses whichever list is current at that
      // moment.
      if (mViewNomedia != null) {
        mViewNomedia.setVisibility(mMediaWrapperList.size() > 0 ? View.GONE : View.VISIBLE);
      }
    }
  }
}
