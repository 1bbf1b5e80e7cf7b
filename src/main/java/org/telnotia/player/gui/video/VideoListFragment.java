package org.telnotia.player.gui.video;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.video.online.downloadV10.VideoDownloadManager;
import org.telnotia.player.interfaces.IMediaScanner;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.MediaStoreScanner;

/**
 * Page 0 of the video tab: every video the app knows. It is the folder video list
 * (DMVideoFileBrowserSecondFragment: rows, row menu, delete, rename, info, share, play as audio)
 * over all videos of the media database, or over the media store scan while the database has
 * none. It reloads when a scan has been stored (MediaLibrary), when the scan is done, and when a
 * download has finished (VideoDownloadManager, code 10012); during a scan that hands over its
 * growing list it shows that list as it grows.
 */
public class VideoListFragment extends DMVideoFileBrowserSecondFragment implements IMediaScanner {

    public static final String TAG = "VideoListFragment";

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private final PlaybackService.Client.Callback mClientCallback = new PlaybackService.Client.Callback() {
        @Override
        public void onConnected(PlaybackService service) {
            mService = service;
        }

        @Override
        public void onDisconnected() {
        }
    };

    private final PlaybackServiceActivity.ServiceConnectionHelper mHelper =
            new PlaybackServiceActivity.ServiceConnectionHelper(DMApplication.getAppContext(), mClientCallback);

    public VideoListFragment() {
        super();
        MediaStoreScanner.addScanner(this);
        MediaLibrary.setUpdateListener(this);
        VideoDownloadManager.setDmRefreshListener(this);
    }

    @Override
    public void onStart() {
        mHelper.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoDownloadManager.removeDmRefreshListener(this);
        MediaStoreScanner.removeScanner(this);
        MediaLibrary.removeUpdateListener(this);
    }

    /**
     * All videos of the database, by title; while it has none, those the media store scan found.
     * The paths shown become this page's path list, which the row jobs (delete, rename) edit.
     */
    @Override
    protected List<MediaWrapper> queryVideos(MediaDatabase db) {
        List<MediaWrapper> videos = db.getVideoList();
        if (videos.isEmpty()) {
            videos = new ArrayList<>(MediaStoreScanner.getVideoList());
        }
        List<String> locations = new ArrayList<>();
        for (MediaWrapper video : videos) {
            locations.add(video.getLocation());
        }
        setVideoLocationList(locations);
        return videos;
    }

    /**
     * Called from the scan's thread: null when the scan is done (reload), otherwise the new videos
     * found so far (those the database does not hold yet), added to the rows at once.
     */
    @Override
    public void scanSuccess(List<MediaWrapper> data) {
        if (!isAdded()) {
            return;
        }
        if (data == null) {
            onRefresh();
        } else if (data.size() > 0) {
            final List<MediaWrapper> found = new ArrayList<>(data);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVideoAdapter != null) {
                        for (MediaWrapper video : found) {
                            mVideoAdapter.update(video);
                        }
                    }
                    if (mViewNomedia != null) {
                        mViewNomedia.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dm_video_option_menu, menu);
        menu.findItem(R.id.ml_menu_sortby).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ml_menu_last_playlist:
                AppUtils.playVideoHistory(getActivity());
                return true;
            case R.id.ml_menu_refresh:
                onRefresh();
                return true;
        }
        return false;
    }
}
