/*
 * Drives one Android MediaPlayer that streams the URL given to setUrl into the SurfaceView given
 * to setSurfaceView, and exposes it to a MediaController through MediaPlayerControl. Callers set
 * the URL, surface view and listener, then call play. play builds a fresh player and prepares it
 * asynchronously, onPrepared sizes the surface and calls start, and the surface callback attaches
 * the display. Player events go to the OnlinePlayListener, and the isPrepared flag gates every
 * call into the player. Position queries also force a stop near 300 seconds and act on the static
 * mStop request.
 */
package org.telnotia.player.gui.video.online;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.Toast;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.gui.dialog.HelpDialogHelper;

public class OnlineVideoPlayerController implements MediaController.MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "OnlineVideoPlayerController";
    private static volatile OnlineVideoPlayerController mController;
    /**
     * Stop request shared by all instances: start sets it to 1, and any getCurrentPosition call on
     * a prepared player that finds it 0 calls stop.
     */
    public static int mStop = 1;
    private Context mContext;
    private OnlinePlayListener mOnlinePlayListener;
    private MediaPlayer mPlayer;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private int mVideoHeight;
    private String mUrlStr;
    private int mVideoWidth;
    /**
     * True only between onPrepared and the next stop, error or play; methods that touch mPlayer
     * check it because a MediaPlayer rejects most calls before preparation.
     */
    private boolean isPrepared = false;
    private int mBufferPercentage = 0;
    /**
     * Set by pause and cleared by start; isPaused() reports it only while a prepared player
     * exists.
     */
    private boolean isPaused = false;

    public interface OnlinePlayListener {
        void onPlayStart();

        void onPlayStop();

        void onPlayCompletion();

        void onPlayError();

        void onPlayPause();

        void onBufferingUpdate(int percent,int duration);
    }

    private OnlineVideoPlayerController(Context context) {
        this.mContext = context;
    }

    /**
     * Each call builds a new controller and stores it in mController, so two calls give two
     * independent players, not one shared one.
     */
    public static OnlineVideoPlayerController getInstance(Context context) {
        mController = new OnlineVideoPlayerController(context);
        return mController;
    }

    /**
     * Returning false here and in the two seek checks below tells a MediaController to disable its
     * pause and seek buttons.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    /**
     * 当前播放的时候位置,单位毫秒
     * 播放到 300 秒左右时，停止播放并弹出下载帮助对话框。
     *
     * @return
     */
    @Override
    public int getCurrentPosition() {
        int position = 0;
        if (mPlayer != null && isPrepared) {
            position = mPlayer.getCurrentPosition();
            // The window is 299500 to 300500 ms, so a poll within half a second of 300 s triggers
            // the cutoff; for example 299800 is caught and reported as 300000.
            if (position > 300000 - 500 && position < 300000 + 500) {
                // 停止播放，弹出下载帮助对话框
                seekTo(300000);
                // stop releases the player and clears the listener and surface view, so later
                // position calls return 0 until play runs again.
                stop();
                if (mContext != null) {
                    HelpDialogHelper.showDialogWithOkButton(mContext, R.layout.download_help_dialog_layout);
                }
                position = 300000;
            } else {
                if (mStop == 0) {// mStop 为 0 时停止播放
                    stop();
                }
            }
        }
        return position;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        try {
            if (mPlayer != null && isPrepared) {
                duration = mPlayer.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public boolean isPaused() {
        return mPlayer != null && isPrepared ? isPaused : false;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && isPrepared ? mPlayer.isPlaying() : false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercentage = percent;
        if (null != mOnlinePlayListener) {
            mOnlinePlayListener.onBufferingUpdate(percent,mPlayer.getDuration());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (null != mOnlinePlayListener) {
            mOnlinePlayListener.onPlayCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (null != mOnlinePlayListener) {
            mOnlinePlayListener.onPlayError();
        }
        if (mPlayer != null) {
            // The errored player is released; the next play() builds a fresh one.
            mPlayer.release();
            mPlayer = null;
            isPrepared = false;
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Set before start is called, because start does nothing while isPrepared is false.
        isPrepared = true;
        mVideoWidth = mPlayer.getVideoWidth();
        mVideoHeight = mPlayer.getVideoHeight();
        // If both dimensions are zero, as for a stream with no video track, the player stays
        // prepared but is not started. A 640x360 video resizes the surface to 640x360 and starts.
        if (mVideoHeight != 0 || mVideoWidth != 0) {
            mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
            start();
        }
    }

    /**
     * 暂停
     */
    @Override
    public void pause() {
        // Only a prepared player that is playing is paused, so a second pause call leaves isPaused
        // and the listener untouched.
        if (mPlayer != null && isPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            isPaused = true;
            if (null != mOnlinePlayListener) {
                mOnlinePlayListener.onPlayPause();
            }
        }
    }

    /**
     * 播放
     */
    public void play() {
        if (TextUtils.isEmpty(mUrlStr)) {
            Toast.makeText(DMApplication.getAppContext(), "URL is null", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mPlayer != null) {
            // Any previous player is released first so only one native player stays attached to
            // the surface; the new one counts as prepared only once its onPrepared runs.
            mPlayer.release();
            mPlayer = null;
            isPrepared = false;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            // If setSurfaceView was not called, mSurfaceView is null and this throws. The catch
            // below only prints the exception and leaves an unprepared player in mPlayer.
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(mSurfaceHolderCallback);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Placeholder size until onPrepared sets the video's own size; each size change fires
            // surfaceChanged, which is where the display is attached to the player.
            mSurfaceHolder.setFixedSize(100, 100);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setDataSource(mUrlStr);
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full rebuild through play, not a resume; after stop, setSurfaceView must be called again
     * because stop clears it.
     */
    public void reStart() {
        play();
    }

    @Override
    public void seekTo(int msec) {
        // getDuration is 0 before preparation, so any positive msec is ignored then. With a 120000
        // ms stream, 150000 is dropped and 60000 is passed on.
        if (msec < 0 || msec > getDuration()) {
            return;
        }
        if (null != mPlayer && isPrepared) {
            mPlayer.seekTo(msec);
        }
    }

    public void setOnlinePlayListener(OnlinePlayListener listener) {
        this.mOnlinePlayListener = listener;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.mSurfaceView = surfaceView;
    }

    public void setUrl(String urlStr) {
        this.mUrlStr = urlStr;
    }

    /**
     * 开始播放
     */
    @Override
    public void start() {
        // Does nothing before preparation; onPrepared starts the stream itself.
        if (mPlayer != null && isPrepared && !isPlaying()) {
            // Resets the shared stop request so the next position poll does not stop playback
            // again.
            mStop = 1;
            mPlayer.start();
            isPaused = false;
            if (null != mOnlinePlayListener) {
                mOnlinePlayListener.onPlayStart();
            }

        }
    }

    /**
     * 停止
     */
    public void stop() {
        // Only a prepared player is stopped; before onPrepared this does nothing and the player
        // keeps preparing.
        if (mPlayer != null && isPrepared) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            isPrepared = false;
            if (null != mOnlinePlayListener) {
                mOnlinePlayListener.onPlayStop();
            }
            // The listener and surface view are dropped, so a caller that plays again must set
            // both first.
            mOnlinePlayListener = null;
            mSurfaceView = null;
            mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
        }
    }

    /**
     * Only surfaceChanged acts: it binds the holder to the current player, which is how a player
     * created by play gets its display.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mPlayer != null && mSurfaceHolder != null) {
                mPlayer.setDisplay(mSurfaceHolder);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

}
