package org.telnotia.player.gui.base;

import android.support.v4.app.Fragment;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.view.PlayerSwipeRefreshLayout;
import org.telnotia.player.media.MediaLibrary;

/**
 * Base of the media list pages: holds the media library, the page's pull-to-refresh layout (set
 * by the page in onCreateView) and the playback service, bound from onStart to onStop; mService
 * stays null until the service is connected.
 */
public abstract class BaseFragment extends Fragment implements PlaybackService.Client.Callback {

    protected PlaybackService mService;
    protected final MediaLibrary mMediaLibrary = MediaLibrary.getInstance();
    protected PlayerSwipeRefreshLayout mSwipeRefreshLayout;

    private final PlaybackServiceActivity.ServiceConnectionHelper mHelper =
            new PlaybackServiceActivity.ServiceConnectionHelper(DMApplication.getAppContext(), this);

    /** Shows the page's content. */
    protected abstract void display();

    /** The page's title. */
    protected abstract String getTitle();

    /** Empties the page. */
    public abstract void clear();

    @Override
    public void onStart() {
        super.onStart();
        if (mService == null) {
            mService = PlaybackService.getInstance();
        }
        mHelper.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.disconnect();
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }
}
