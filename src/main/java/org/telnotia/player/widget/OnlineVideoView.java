/*
 * Inline player for online video: it inflates a surface, a cover image, two seek bars, time labels
 * and a play/pause button, and drives an OnlineVideoPlayerController through them. setVideoUrl
 * stores the URL and fetches a thumbnail on a background thread to use as the cover. A click on
 * the button hands the URL, the surface and this view as listener to the controller, then plays,
 * pauses, resumes or restarts. The controller's callbacks update the icon, the cover and both seek
 * bars, and drags on the overlay seek bar seek the video. Touching the video area toggles the
 * overlay, which hides itself 3000 ms after it is shown.
 */
package org.telnotia.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.gui.video.online.OnlineVideoPlayerController;

public class OnlineVideoView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, OnlineVideoPlayerController.OnlinePlayListener {
    private static final String TAG = "OnlineVideoView";

    private int mPostion;
    /**
     * URL of the last video whose playback started (set in onPlayStart); doPlayPause compares it
     * with the current URL to choose between a fresh play and a toggle.
     */
    private String mLastUrlStr;
    private String mCurrentUrlStr;

    public TextView mVideoTotalTime;
    public TextView mVideoPlayedTime;
    public ImageView mPlayPauseButton;
    public OnlineVideoSeekBar mSeekBar;
    public SeekBar mOverlaySeekBar;
    public RelativeLayout mOverlayLayout;
    public SurfaceView mSurfaceView;
    public RelativeLayout mVideoWindowLayout;
    public ImageView mVideoDefaultCover;
    /**
     * A field initializer runs after RelativeLayout's constructor, so getContext() already returns
     * the context here.
     */
    private OnlineVideoPlayerController mController = OnlineVideoPlayerController.getInstance(getContext());

    /**
     * Starts true, so the first hide request, from onPlayStart or a touch, runs the fade-out.
     */
    private boolean isOverlayShow = true;
    private boolean isFromUser = false;

    private static final int UPDATE_SEEK_BAR = 0;//更新进度条
    private static final int HIDE_OVERLAY = 1;//更新播放条
    private static final int COVER_GET = 2;

    private Context mContext;

    public OnlineVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public OnlineVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OnlineVideoView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Built with the default constructor, so it handles messages on the thread that constructs the
     * view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_OVERLAY:
                    updateOverlay(false);
                    break;
                case COVER_GET:
                    // The message carries its task's bitmap (obj) and request number (arg1); only
                    // the cover of the latest setVideoUrl is shown.
                    if (msg.arg1 == mCoverRequest) {
                        mVideoDefaultCover.setImageBitmap((Bitmap) msg.obj);
                    }
                    break;
            }
        }
    };

    private String mVideoUrlStr;

    @TargetApi(14)
    private Bitmap createVideoThumbnail(String url, int width, int height) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (Build.VERSION.SDK_INT >= 14)
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
        } catch (RuntimeException ex) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }

        return bitmap;
    }

    /**
     * Counts the cover tasks started by getVideoCover, on the main thread.
     */
    private int mCoverRequest;

    private void doPlayPause() {
        mController.setUrl(mVideoUrlStr);
        mController.setSurfaceView(mSurfaceView);
        mController.setOnlinePlayListener(this);
        //A different video plays from the start
        //The same video toggles between pause and resume
        if (!mVideoUrlStr.equals(mLastUrlStr)) {
            mController.play();
            mCurrentUrlStr = mVideoUrlStr;
        } else if (mController.isPlaying()) {
            mController.pause();
            mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
        } else if (mController.isPaused()) {
            mController.start();
            mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_play);
        } else {
            mController.reStart();
        }
    }

    private void getVideoCover() {
        final String url = mVideoUrlStr;
        // URL and request number are captured on the main thread before the task starts. Example:
        // two quick setVideoUrl calls make requests 1 and 2; if task 1 finishes last, its arg1 of
        // 1 no longer matches 2 and its bitmap is dropped. A null thumbnail sends no message,
        // which leaves the previous cover.
        final int request = ++mCoverRequest;
        DMApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap cover = createVideoThumbnail(url, 100, 100);
                if (cover!=null)
                    mHandler.obtainMessage(COVER_GET, request, 0, cover).sendToTarget();
            }
        });
    }

    private void initView(Context context) {
        this.mContext = context;
        View root = inflate(context, R.layout.dm_video_download_video_window, this);
        mSurfaceView = (SurfaceView) root.findViewById(R.id.dl_video_surfaceview);
        mSeekBar = (OnlineVideoSeekBar) root.findViewById(R.id.dl_video_timeline);
        mOverlaySeekBar = (SeekBar) root.findViewById(R.id.dl_video_overlay_seekbar);
        mPlayPauseButton = (ImageView) root.findViewById(R.id.dl_video_play_pause);
        mVideoDefaultCover = (ImageView) root.findViewById(R.id.dl_video_default_cover);
        mVideoTotalTime = (TextView) root.findViewById(R.id.dl_video_total_time);
        mVideoPlayedTime = (TextView) root.findViewById(R.id.dl_video_played_time);
        mVideoWindowLayout = (RelativeLayout) root.findViewById(R.id.dl_video_surface_container);
        mOverlayLayout = (RelativeLayout) root.findViewById(R.id.overlay_layout);

        mVideoWindowLayout.setOnTouchListener(this);
        mPlayPauseButton.setOnClickListener(this);
        // Only the overlay seek bar gets the change listener; mSeekBar is an OnlineVideoSeekBar,
        // which ignores touches and only mirrors progress.
        mOverlaySeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * With toggle false it only hides, and does nothing if the overlay is already hidden. With
     * toggle true it either hides and cancels the pending auto-hide, or shows and schedules
     * HIDE_OVERLAY after 3000 ms.
     */
    private void updateOverlay(boolean toggle) {
        if (!toggle) {
            if (isOverlayShow) {
                mOverlayLayout.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                mOverlayLayout.setVisibility(GONE);
                mPlayPauseButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                mPlayPauseButton.setVisibility(GONE);
                isOverlayShow = false;
            }
        } else {
            if (isOverlayShow) {
                mOverlayLayout.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                mOverlayLayout.setVisibility(GONE);
                mPlayPauseButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_out));
                mPlayPauseButton.setVisibility(GONE);
                isOverlayShow = false;
                mHandler.removeMessages(HIDE_OVERLAY);
            } else {
                mOverlayLayout.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_in));
                mPlayPauseButton.setAnimation(AnimationUtils.loadAnimation(DMApplication.getAppContext(), android.R.anim.fade_in));
                mOverlayLayout.setVisibility(VISIBLE);
                mPlayPauseButton.setVisibility(VISIBLE);
                isOverlayShow = true;
                mHandler.sendEmptyMessageDelayed(HIDE_OVERLAY, 3000);
            }
        }
    }

    public OnlineVideoPlayerController getController() {
        return mController;
    }

    public void setPosition(int position) {
        this.mPostion = position;
    }

    public void setVideoUrl(String url) {
        // Null or empty URLs are ignored, which keeps the previous URL and cover.
        if (!TextUtils.isEmpty(url)) {
            this.mVideoUrlStr = url;
            getVideoCover();
        }
    }

    @Override
    public void onBufferingUpdate(int percent, int duration) {
        // Both bars use a 0 to 100 scale: the buffered percent becomes the secondary progress, and
        // playback progress is position*100/duration, so 30000 of 120000 ms gives 25. With a zero
        // duration the float division gives NaN or infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        mSeekBar.setMax(100);
        mOverlaySeekBar.setMax(100);
        mVideoTotalTime.setText(FileSizeFormatter.formatDuration(mController.getDuration()));
        mVideoPlayedTime.setText(FileSizeFormatter.formatDuration(mController.getCurrentPosition()));
        mSeekBar.setSecondaryProgress(percent);
        mOverlaySeekBar.setSecondaryProgress(percent);
        int progress = (int) ((mController.getCurrentPosition() * 100.0f) / mController.getDuration());
        mSeekBar.setProgress(progress);
        mOverlaySeekBar.setProgress(progress);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dl_video_play_pause:
                doPlayPause();
                break;
        }
    }

    @Override
    public void onPlayCompletion() {
        mController.stop();
        mVideoDefaultCover.setVisibility(VISIBLE);
        mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
    }

    @Override
    public void onPlayError() {

    }

    @Override
    public void onPlayPause() {
        mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
        mVideoDefaultCover.setVisibility(VISIBLE);
    }

    @Override
    public void onPlayStart() {
        // Recording the URL here is what makes the next click on the same video pause instead of
        // play again. The pending auto-hide is cancelled and the overlay is hidden at once.
        mLastUrlStr = mVideoUrlStr;
        mVideoDefaultCover.setVisibility(GONE);
        mHandler.removeMessages(HIDE_OVERLAY);
        mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_play);
        updateOverlay(false);
    }

    @Override
    public void onPlayStop() {
        mPlayPauseButton.setImageResource(R.drawable.dm_ic_video_player_pause);
        mVideoDefaultCover.setVisibility(VISIBLE);
        mSeekBar.setProgress(0);
        mOverlaySeekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, because the setProgress calls in onBufferingUpdate report fromUser
        // false. Progress maps linearly onto time: 40 with a 200000 ms duration seeks to 80000 ms.
        if (fromUser){
            mController.seekTo((int) (0.01f * progress * mController.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN toggles the overlay; returning false leaves the event unconsumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateOverlay(true);
                break;
        }
        return false;
    }
}
