package org.telnotia.player.gui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.player.VideoListener;
import com.player.control.MediaPlayerController;

import java.io.File;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.PreferenceStore;

/**
 * Plays one video file full screen through the shared MediaPlayerController on a SurfaceView,
 * with play/pause and a seek bar. Starting it records the play in the history; leaving it keeps
 * the position reached, and the next start resumes there unless it is asked to start from the
 * start (fromStart). A video that plays to its end starts from the start next time.
 */
public class VideoPlayerActivity extends AppCompatActivity implements VideoListener.Callback,
        SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = "VideoPlayerActivity";
    public static final String KEY_FROM_START = "from_start";
    /** Preference key prefix of the stored position of a video, followed by its location. */
    private static final String KEY_POSITION = "video_position:";
    private static final int PROGRESS_INTERVAL = 500;

    private MediaPlayerController mController;
    private MediaWrapper mMedia;
    private SurfaceView mSurfaceView;
    private ImageButton mPlayPause;
    private SeekBar mSeekBar;
    private TextView mTime;
    private final Handler mHandler = new Handler();
    /** Position to seek to once the video has started; 0 when it starts from the start. */
    private int mResumePosition = 0;
    private boolean mStarted = false;
    private boolean mCompleted = false;

    /**
     * Opens the player for a video; fromStart ignores the position where it stopped last time.
     */
    public static void start(Context context, Uri uri, boolean fromStart) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setData(uri);
        intent.putExtra(KEY_FROM_START, fromStart);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The position where this video stopped last time, 0 if none. */
    static int getSavedPosition(MediaWrapper media) {
        return PreferenceStore.getInt(KEY_POSITION + media.getLocation(), 0);
    }

    private static void savePosition(MediaWrapper media, int position) {
        PreferenceStore.saveInt(KEY_POSITION + media.getLocation(), Math.max(position, 0));
    }

    private final MediaPlayerController.PlayerListener mPlayerListener = new MediaPlayerController.PlayerListener() {
        @Override
        public void onEvent(MediaPlayerController.PlayerEvent event) {
            switch (event.type) {
                case 260: // started
                    if (mResumePosition > 0) {
                        mController.seekTo(mResumePosition);
                        mResumePosition = 0;
                    }
                    updateControls();
                    break;
                case 261: // paused
                    updateControls();
                    break;
                case 521: // end of the video
                    mCompleted = true;
                    savePosition(mMedia, 0);
                    finish();
                    break;
            }
        }
    };

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateControls();
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        mSurfaceView = (SurfaceView) findViewById(R.id.player_surface);
        mPlayPause = (ImageButton) findViewById(R.id.player_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
        mTime = (TextView) findViewById(R.id.player_time);
        mPlayPause.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        mMedia = MediaDatabase.getInstance().getMedia(uri);
        if (mMedia == null) {
            mMedia = new MediaWrapper(uri, 0);
        }
        if (!new File(mMedia.getLocation()).exists()) {
            Toast.makeText(DMApplication.getAppContext(), mMedia.getLocation()
                    + " not exits", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mMedia.removeFlags(8);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mMedia.getTitle());
        }
        mResumePosition = getIntent().getBooleanExtra(KEY_FROM_START, false) ? 0 : getSavedPosition(mMedia);
        mTime.setText(FileSizeFormatter.formatDuration(mResumePosition) + " / "
                + FileSizeFormatter.formatDuration(mMedia.getLength()));

        // The play goes into the history at once, and the history page is told to reload.
        final MediaWrapper media = mMedia;
        DMApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                MediaDatabase.getInstance().addHistory(media);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(DMApplication.getAppContext())
                                .sendBroadcast(new Intent("video.history.update"));
                    }
                });
            }
        });

        mController = MediaPlayerController.getInstance();
        mController.setSurface(mSurfaceView);
        mController.addLayoutListener(this);
        mSurfaceView.getHolder().addCallback(this);
    }

    /** Loads the video into the controller and plays it; it starts once the player is prepared. */
    private void startPlayback() {
        if (mStarted || mMedia == null) {
            return;
        }
        mStarted = true;
        mController.setEventListener(mPlayerListener);
        mController.setMedia(mMedia);
        mController.play();
        mHandler.post(mProgressUpdater);
    }

    private void updateControls() {
        if (mController == null || mMedia == null || mController.getMedia() != mMedia) {
            return;
        }
        boolean playing = mController.isPlaying();
        mPlayPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        int duration = mController.getDuration();
        int position = Math.max(mController.getCurrentPositionSafe(), 0);
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTime.setText(FileSizeFormatter.formatDuration(position) + " / " + FileSizeFormatter.formatDuration(duration));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.player_play_pause && mStarted) {
            if (mController.isPlaying()) {
                mController.pause();
            } else {
                mController.play();
            }
            updateControls();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mStarted) {
            mController.seekTo(progress);
            updateControls();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mProgressUpdater);
        if (mController != null && mStarted && mController.getMedia() == mMedia) {
            // Keeps where the video stopped, unless it played to its end.
            if (!mCompleted) {
                mResumePosition = Math.max(mController.getCurrentPositionSafe(), 0);
                savePosition(mMedia, mResumePosition);
            }
            mController.stop();
        }
        mStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.removeLayoutListener(this);
            mController.detachSurface();
        }
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
        }
    }

    /* ---- surface ---- */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface exists now, whichever of the holder's callbacks runs first.
        mController.markSurfaceReady();
        startPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Fits the surface to the screen keeping the video's aspect ratio: a 1920x1080 video on a
     * 1080x1920 screen gets a 1080x607 surface.
     */
    @Override
    public void onNewLayout(SurfaceView surfaceView, int width, int height) {
        if (mSurfaceView == null || width <= 0 || height <= 0) {
            return;
        }
        View parent = (View) mSurfaceView.getParent();
        int screenWidth = parent.getWidth();
        int screenHeight = parent.getHeight();
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        if ((long) width * screenHeight > (long) height * screenWidth) {
            lp.width = screenWidth;
            lp.height = (int) ((long) screenWidth * height / width);
        } else {
            lp.height = screenHeight;
            lp.width = (int) ((long) screenHeight * width / height);
        }
        mSurfaceView.setLayoutParams(lp);
    }

    @Override
    public void onSurfacesDestroyed(SurfaceView surfaceView) {
        mHandler.removeCallbacks(mProgressUpdater);
    }
}
