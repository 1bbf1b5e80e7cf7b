/*
 * Drives one Android MediaPlayer for the whole app through a lazily created singleton, tracking
 * its lifecycle in the state field and in the mediaReady, needsReload and pendingResume flags.
 * Callers supply media with setMedia and optionally a SurfaceView with setSurface, then call
 * play(), which resets and prepares the player; onPrepared sizes the surface and calls start().
 * pause() keeps the player, so the next play() resumes it. stop(), releasePlayer() or a destroyed
 * surface free the player, so the next play() builds a new one and reloads. Playback changes reach
 * the PlayerListener as PlayerEvents, and surface changes reach the registered layout listeners.
 */
package com.player.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.Toast;

import com.player.Compat;
import com.player.Event;
import com.player.MediaItem;
import com.player.VideoListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.gui.video.VideoPlayerActivity;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.EqualizerSettings;
import org.telnotia.player.util.PreferenceStore;
import org.telnotia.player.util.Toaster;

/**
 * play() registers this object as every MediaPlayer listener, so the callbacks below run for
 * whichever player is current.
 */
public class MediaPlayerController implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaController.MediaPlayerControl, VideoListener {

    private static String tag = "MediaPlayerController";
    /**
     * Created lazily in getInstance; the constructor is private, so all callers share this object
     * and its player.
     */
    private static MediaPlayerController instance;
    /**
     * State codes stored in state and targetState; releasePlayer also writes 8, which has no named
     * constant.
     */
    private static int STATE_ERROR = -1;
    private static int STATE_IDLE = 0;
    private static int STATE_PREPARING = 1;
    private static int STATE_PREPARED = 2;
    private static int STATE_PLAYING = 3;
    private static int STATE_PAUSED = 4;
    private static int STATE_STOPPED = 5;
    private static int STATE_STOPPING = 6;
    private static int STATE_COMPLETED = 7;
    private static int MAX_WIDTH = 960;
    private static int MAX_HEIGHT = 540;
    private final AudioManager audioManager;
    private Handler handler;
    private Equalizer equalizer;
    private PlaybackParams playbackParams;
    private MediaPlayer player;
    /**
     * -1 until getCurrentPositionSafe reads a live position; start() resets it to 0 and
     * getSavedPosition maps -1 to 0.
     */
    private int savedPosition;
    /**
     * When true, the next play() resets the player and loads the data source again even if a
     * resume is pending; setMedia and releasePlayer set it, and play() clears it.
     */
    private boolean needsReload;
    /**
     * Set true only by onPrepared and false by setMedia; position, duration, seeking and start all
     * require it together with isPlayerReady.
     */
    private boolean mediaReady;
    private int state;
    /**
     * Records what the caller last asked for (playing, paused or error), even when the player
     * could not act on the request yet.
     */
    private int targetState;
    private ArrayList<Callback> layoutListeners;
    private boolean pausable;
    private boolean backwardSeekable;
    private boolean forwardSeekable;
    private float speed;
    private boolean equalizerEnabled;
    private boolean prepared;
    private SurfaceView surface;
    private MediaWrapper media;
    private MediaItem mediaItem;
    private boolean active;
    private int volume;
    private String title;
    private String audioMode;
    private PlayerListener listener;
    /**
     * True after pause(); it makes play() resume with start() instead of reloading, and makes
     * getCurrentPositionSafe report pausedPosition.
     */
    private boolean pendingResume;
    private long startPosition;
    private long endPosition;
    /**
     * Holds a seek requested before the player was ready; set back to 0 after a real seek.
     */
    private int seekPosition;
    private int bufferPercent;
    /**
     * play() compares this with mediaType and releases the player when switching from type 0 to
     * type 1.
     */
    private int previousType;
    private int mediaType;
    /**
     * Counts how often onPrepared rebuilt the player because it reported no video size; capped at
     * 10.
     */
    private int retryCount;
    private int lastSetWidth;
    private int lastSetHeight;
    private int videoWidth;
    private int videoHeight;
    private int layoutX;
    private int layoutY;
    private int pausedPosition;
    private boolean surfaceReady;

    /**
     * Sets defaults, builds the surface callback, creates the first MediaPlayer and the equalizer,
     * and takes the audio manager from DMApplication's context.
     */
    private MediaPlayerController() {
        this.savedPosition = -1;
        this.needsReload = false;
        this.mediaReady = false;
        this.speed = 1.0F;
        this.state = STATE_IDLE;
        this.targetState = STATE_IDLE;
        this.layoutListeners = new ArrayList();
        this.pausable = true;
        this.backwardSeekable = true;
        this.forwardSeekable = true;
        this.volume = 0;
        this.audioMode = "stereo";
        this.pendingResume = false;
        this.previousType = -1;
        this.mediaType = -1;
        this.retryCount = 0;
        this.lastSetWidth = -1;
        this.lastSetHeight = -1;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.layoutX = 0;
        this.layoutY = 0;
        this.surfaceCallback = new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Only listeners that are VideoPlayerActivity instances hear about a change, and
                // they get the current video size rather than the new surface size.
                Iterator<Callback> iterator = layoutListeners.iterator();
                while (iterator.hasNext()) {
                    Callback layoutListener = iterator.next();
                    if (layoutListener instanceof VideoPlayerActivity) {
                        layoutListener.onNewLayout(surface, videoWidth, videoHeight);
                    }
                }

            }

            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // Attaches the new surface to an existing player; a player created later gets the
                // surface in play() or onPrepared.
                if (MediaPlayerController.this.player != null) {
                    MediaPlayerController.this.player.setDisplay(holder);
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface also releases the player, so the next play() reloads;
                // listeners receive null instead of the old view.
                surfaceReady = false;
                surface = null;
                Iterator<Callback> iterator = layoutListeners.iterator();

                while (iterator.hasNext()) {
                    Callback layoutListener = iterator.next();
                    layoutListener.onSurfacesDestroyed(null);
                }

                MediaPlayerController.this.releasePlayer();
            }
        };
        if (this.player == null) {
            this.player = new MediaPlayer();
        }

        this.initEqualizer();
        this.handler = new Handler();
        this.audioManager = (AudioManager) DMApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static MediaPlayerController getInstance() {
        if (instance == null) {
            // Checks again inside the class lock so that only one instance is built when two
            // threads arrive together.
            synchronized (MediaPlayerController.class) {
                if (instance == null) {
                    instance = new MediaPlayerController();
                }
            }
        }

        return instance;
    }

    private void updateVideoSize(int width, int height) {
        // Zero sizes and unchanged sizes are ignored: 0x720 keeps the previous size, while 640x360
        // replaces 1280x720.
        if (width != 0 && height != 0 && (width != this.videoWidth || height != this.videoHeight)) {
            this.videoWidth = width;
            this.videoHeight = height;
        }

    }

    private void initEqualizer() {
        if (this.equalizer == null) {
            try {
                // Priority 0 on audio session 0. Any failure leaves equalizer null, and
                // getEqualizer retries the setup on its next call.
                this.equalizer = new Equalizer(0, 0);
                this.equalizerEnabled = EqualizerSettings.isEnabled(DMApplication.getAppContext());
                if (this.equalizerEnabled) {
                    this.equalizer.setEnabled(true);
                    this.applyEqualizerBands();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private boolean isPlayerReady() {
        return this.player != null && this.state != STATE_IDLE && this.state != STATE_PREPARING && this.state != STATE_ERROR;
    }

    public int setVolume(int percent) {
        // Values outside 0..100, or a missing audio manager or player, return 0 and change
        // nothing.
        if (percent >= 0 && percent <= 100 && this.audioManager != null && this.player != null) {
            int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Maps the percentage onto the stream's own scale with integer division: 50% of a
            // maximum of 15 gives 750 / 100 = 7.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent * maxVolume / 100, 0);
            this.volume = percent;
            if (this.player != null) {
                // Also scales the player's own left and right gain, so 50 becomes 0.5.
                this.player.setVolume((float) percent / 100.0F, (float) percent / 100.0F);
            }
            return this.volume;
        }

        return 0;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setSpeed(float speed) {
        // Playback parameters need API 23; on older systems the call does nothing.
        if (Compat.isMarshmallowOrLater()) {
            this.ensurePlaybackParams();

            try {
                if (this.playbackParams != null && this.player != null) {
                    // The speed is applied only while playing; otherwise the request is dropped
                    // and speed keeps its old value.
                    if (this.isPlaying()) {
                        this.playbackParams.setSpeed(speed);
                        this.player.setPlaybackParams(this.playbackParams);
                        this.speed = speed;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setSurfaceSize(int width, int height) {
        if (this.surface != null) {
            // The holder size is a third of the given size, using integer division: 1920x1080
            // becomes 640x360.
            this.surface.getHolder().setFixedSize(width / 3, height / 3);
        }

    }

    public void seekToMillis(long position) {
        // The (int) cast keeps only the low 32 bits, so positions past Integer.MAX_VALUE
        // milliseconds wrap.
        this.seekTo((int) position);
    }

    public void setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
    }

    public void setSurface(SurfaceView surface) {
        this.surface = surface;
        // Registers the shared callback so that surface creation, change and destruction drive the
        // player; surface must not be null.
        this.surface.getHolder().addCallback(this.surfaceCallback);
        this.surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public synchronized void setEventListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void addLayoutListener(Callback layoutListener) {
        // Skips duplicates, so each listener is notified at most once per surface event.
        if (!this.layoutListeners.contains(layoutListener)) {
            this.layoutListeners.add(layoutListener);
        }

    }

    public void setCurrentItem(MediaItem item) {
        this.mediaItem = item;
    }

    public void setAudioMode(String audioMode) {
        this.audioMode = audioMode;
    }

    public void setMedia(MediaWrapper media) {
        // Forces the next play() to reload and drops any pending resume; the video size stays 1x1
        // until the player reports one.
        this.media = media;
        this.prepared = false;
        this.needsReload = true;
        this.mediaReady = false;
        this.pendingResume = false;
        this.mediaType = media.getType();
        this.videoHeight = 1;
        this.videoWidth = 1;
    }

    public void setAutoRestart(boolean autoRestart) {
    }

    public void applyEqualizerBands() {
        // Reads stored float levels; band i gets value i cast to short, so 150.7 becomes 150.
        float[] bands = PreferenceStore.loadFloatArray(PreferenceManager.getDefaultSharedPreferences(DMApplication.getAppContext()), "equalizer_values");
        if (this.equalizer != null && bands != null) {
            for (short band = 0; band < bands.length; ++band) {
                this.equalizer.setBandLevel(band, (short) bands[band]);
            }
        }

    }

    public void seekToTimestamp(long position) {
        this.seekTo((int) position);
    }

    public void removeLayoutListener(Callback layoutListener) {
        // Removing a listener that is not registered does nothing.
        if (this.layoutListeners.size() > 0) {
            this.layoutListeners.remove(layoutListener);
        }

    }

    public void setTitle(String title) {
        // A null or empty title falls back to the media's title, which requires media to be set.
        if (title != null && title.length() > 0) {
            this.title = title;
        } else {
            this.title = this.media.getTitle();
        }

    }

    public void play() {
        // When switching from type 0 media to type 1 media, the old player is dropped first so
        // that a fresh one is built below.
        if (this.previousType == 0 && this.mediaType == 1) {
            this.releasePlayer();
        }

        this.previousType = this.mediaType;
        // A player freed by releasePlayer, or by the retry in onPrepared, is recreated here.
        if (this.player == null) {
            this.player = new MediaPlayer();
        }

        // Nothing happens unless media is set and its location exists as a file on disk; any other
        // location is skipped without feedback.
        if (this.media != null && (new File(this.media.getLocation())).exists()) {
            if (this.media.getType() == 0 && !this.media.hasFlag(8)) {
                // For type 0 media without flag 8, PlaybackService.ACTION_PAUSE is broadcast
                // in-process before loading.
                Intent intent = new Intent(PlaybackService.ACTION_PAUSE);
                LocalBroadcastManager.getInstance(DMApplication.getAppContext()).sendBroadcast(intent);
            }

            // Reload path: taken after setMedia, after a release, or whenever no pause is pending;
            // otherwise the paused player is resumed.
            if (this.needsReload || !this.pendingResume) {
                Log.d(tag, "play: Build.BRAND = " + Build.BRAND);

                try {
                    // reset() returns a reused player to idle so that setDataSource can be called
                    // again.
                    this.player.reset();
                    this.needsReload = false;
                    this.player.setOnErrorListener(this);
                    this.player.setOnPreparedListener(this);
                    this.player.setOnInfoListener(this);
                    this.player.setOnCompletionListener(this);
                    this.player.setOnVideoSizeChangedListener(this);
                    this.player.setOnBufferingUpdateListener(this);
                    this.player.setDataSource(this.media.getLocation());
                    this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // The display is attached only if the surface already exists; otherwise
                    // surfaceCreated or onPrepared attaches it later.
                    if (this.media.getType() == 0 && !this.media.hasFlag(8) && this.surface != null && this.surfaceReady) {
                        this.player.setDisplay(this.surface.getHolder());
                        this.player.setScreenOnWhilePlaying(true);
                    }

                    Log.d(tag, "play: Build.MANUFACTURER = " + Build.MANUFACTURER);
                    // Motorola and Samsung devices below API 14 prepare type 0 media
                    // asynchronously; every other case calls the blocking prepare().
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.media.getType() == 0 && !this.media.hasFlag(8) && (Build.MANUFACTURER.equals("motorola") || Build.MANUFACTURER.equals("samsung"))) {
                        this.player.prepareAsync();
                    } else {
                        this.player.prepare();
                    }

                    this.state = STATE_PREPARING;
                } catch (Exception e) {
                    // Any failure while loading or preparing shows a toast, tells the
                    // PlaybackService instance if one exists, and leaves both state fields at
                    // STATE_ERROR.
                    e.printStackTrace();
                    Toaster.showToast(this.media.getTitle() + " cann't be played", Toast.LENGTH_SHORT);
                    Log.e(tag, "play: " + this.media.getTitle() + " cann't be played");
                    PlaybackService service = PlaybackService.getInstance();
                    if (service != null) {
                        service.onPlaybackError();
                    }

                    this.targetState = STATE_ERROR;
                    this.state = STATE_ERROR;
                }
            } else {
                // Resume path for a paused player whose media is already loaded.
                this.start();
            }
        }

    }

    public boolean setStartPosition(long position) {
        this.startPosition = position;
        return true;
    }

    public boolean canPause() {
        return this.pausable;
    }

    public boolean canSeekBackward() {
        return this.backwardSeekable;
    }

    public boolean canSeekForward() {
        return this.forwardSeekable;
    }

    public void stop() {
        if (this.isPlayerReady()) {
            // The position is recorded only while playing. A paused player keeps the position
            // saved by pause() but loses pendingResume, so the next play() reloads.
            if (this.player.isPlaying()) {
                this.pausedPosition = this.getCurrentPosition();
            } else if (this.pendingResume) {
                this.pendingResume = false;
            }

            if (this.listener != null) {
                // Event 262 is sent before the player is released.
                this.listener.onEvent(new PlayerEvent(262));
            }

            // STATE_STOPPING is overwritten by releasePlayer as soon as the release succeeds.
            this.state = STATE_STOPPING;
            this.releasePlayer();
        }

    }

    public boolean setEndPosition(long position) {
        this.endPosition = position;
        return true;
    }

    /**
     * Returns true only when an existing player was released. Afterwards state is 8, which
     * isPlayerReady treats as ready even though player is null, and the next play() reloads the
     * media into a new player.
     */
    public boolean releasePlayer() {
        if (this.player != null) {
            if (this.media != null) {
                // Clears flag 8 on the media before the player goes away.
                this.media.removeFlags(8);
            }

            try {
                this.active = false;
                this.player.release();
                this.player = null;
                this.needsReload = true;
                this.state = 8;
                return true;
            } catch (Exception e) {
                // If release throws, player stays non-null, needsReload is unchanged and the
                // method returns false.
                e.printStackTrace();
                this.state = STATE_ERROR;
            }
        }

        return false;
    }

    public MediaWrapper getMedia() {
        return this.media;
    }

    public Equalizer getEqualizer() {
        // Retries creating the equalizer on every call while it is still null.
        this.initEqualizer();
        return this.equalizer;
    }

    public int getAudioSessionId() {
        return 0;
    }

    public int getBufferPercentage() {
        // Returns the stored buffer percentage while a player exists, and 0 otherwise.
        return this.player != null ? this.bufferPercent : 0;
    }

    public int getCurrentPosition() {
        // Returns -1 before preparation or after an error, so callers can tell it apart from
        // position 0.
        return this.isPlayerReady() && this.mediaReady ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.isPlayerReady() && this.mediaReady ? this.player.getDuration() : 0;
    }

    public int getVolumePercent() {
        // Scales the system volume by 100/15, rounding up, and caches the result: a volume of 7
        // gives (700 + 14) / 15 = 47.
        this.volume = (this.getSystemVolume() * 100 + 15 - 1) / 15;
        return this.volume;
    }

    public int getSystemVolume() {
        return this.audioManager == null ? 0 : this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean isPlaying() {
        if (this.isPlayerReady() && this.mediaReady) {
            // state is set to STATE_PLAYING before the player is asked, so a call while paused
            // also moves state from STATE_PAUSED to STATE_PLAYING.
            this.state = STATE_PLAYING;
            return this.player.isPlaying();
        } else {
            return false;
        }
    }

    public MediaItem getCurrentItem() {
        return this.mediaItem;
    }

    public long getDurationLong() {
        return this.getDuration();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        // Returns null while the player is not ready.
        return this.isPlayerReady() ? this.player.getTrackInfo() : null;
    }

    public int getTrackCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Opens the file separately from the player, so this works before preparation;
                // media must be set.
                retriever.setDataSource(this.media.getLocation());
                String trackCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
                retriever.release();
                // When the metadata has no count, type 0 media counts as 2 tracks and every other
                // type as 1.
                return trackCount != null ? Integer.parseInt(trackCount) : (this.media.getType() != 1 && this.media.getType() == 0 ? 2 : 1);
            } catch (Exception e) {
                e.printStackTrace();
                return this.media.getType() != 1 && this.media.getType() == 0 ? 2 : 1;
            }
        } else {
            // Below API 10 the count is the length of getTrackInfo(), which returns null while the
            // player is not ready.
            return this.getTrackInfo().length;
        }
    }

    public int getCurrentPositionSafe() {
        if (this.isPlayerReady() && this.mediaReady) {
            // A live position is also cached in savedPosition for getSavedPosition.
            this.savedPosition = this.player.getCurrentPosition();
            return this.savedPosition;
        } else {
            // Without a ready player, the position saved by pause() is used while a resume is
            // pending, and 0 otherwise.
            return this.pendingResume ? this.pausedPosition : 0;
        }
    }

    public int getSavedPosition() {
        return this.savedPosition != -1 ? this.savedPosition : 0;
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Marks completion and sends event 521 to the listener; the player is kept.
        this.state = STATE_COMPLETED;
        if (this.listener != null) {
            this.listener.onEvent(new PlayerEvent(521));
        }

    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only records the error. Returning false makes MediaPlayer call onCompletion as well,
        // which then overwrites state with STATE_COMPLETED.
        this.state = STATE_ERROR;
        return false;
    }

    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        this.state = STATE_PREPARED;
        this.mediaReady = true;
        this.prepared = true;
        // Sizing is done only for type 0 media without flag 8.
        if (this.media.getType() == 0 && !this.media.hasFlag(8)) {
            int playerWidth = mediaPlayer.getVideoWidth();
            int playerHeight = mediaPlayer.getVideoHeight();
            // Starts from the size stored on the media and uses the player's size when the media
            // has none. updateVideoSize then lets any non-zero player size win, so a media size of
            // 1280x720 with a player size of 640x360 ends as 640x360.
            this.videoWidth = this.media.getWidth();
            this.videoHeight = this.media.getHeight();
            if (playerWidth != 0 && playerHeight != 0) {
                if (this.videoWidth == 0 || this.videoHeight == 0) {
                    this.videoWidth = playerWidth;
                    this.videoHeight = playerHeight;
                }
            } else {
                // No video size reported yet: recreate the player and try again a limited number of times
                if (this.retryCount < 10) {
                    // Releasing and clearing the player makes play() create and prepare a new one;
                    // the return keeps this callback away from the released player.
                    this.player.release();
                    this.player = null;
                    ++this.retryCount;
                    this.play();
                    return;
                }

                // After the tenth retry the counter resets, and the media's own size is used if it
                // has one.
                this.retryCount = 0;
            }

            this.updateVideoSize(playerWidth, playerHeight);
            // The holder is fixed to the chosen video size only when both sides are non-zero.
            if (this.surface != null && this.videoWidth != 0 && this.videoHeight != 0) {
                this.surface.getHolder().setFixedSize(this.videoWidth, this.videoHeight);
            }
        }

        if (this.media.getType() == 0 && !this.media.hasFlag(8)) {
            try {
                // Video starts only if the surface already exists; otherwise the player stays
                // prepared and unstarted until start() is called.
                if (this.surface != null && this.surfaceReady) {
                    this.surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    this.player.setDisplay(this.surface.getHolder());
                    this.surface.setKeepScreenOn(true);
                    this.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.media.getType() == 1 || this.media.hasFlag(8)) {
            this.start();
        }

    }

    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // In effect, this handles any set media whose type is not 1.
        if (this.media != null && this.media.getType() != 1 && (this.media.getType() != 1 || !this.media.hasFlag(8))) {
            // Same choice as in onPrepared: a non-zero reported size wins through updateVideoSize,
            // and the media size is used only when the report is zero.
            this.videoWidth = this.media.getWidth();
            this.videoHeight = this.media.getHeight();
            if ((this.videoWidth == 0 || this.videoHeight == 0) && width != 0 && height != 0) {
                this.videoWidth = width;
                this.videoHeight = height;
            }

            this.updateVideoSize(width, height);
            if (this.surface != null && this.videoWidth != 0 && this.videoHeight != 0) {
                this.surface.getHolder().setFixedSize(this.videoWidth, this.videoHeight);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public PlaybackParams ensurePlaybackParams() {
        try {
            // Fetched from the player once and reused by later calls; nothing in this class clears
            // it.
            if (Compat.isMarshmallowOrLater() && this.isPlayerReady() && this.playbackParams == null && this.mediaReady) {
                this.playbackParams = this.player.getPlaybackParams();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.playbackParams;
    }

    public void pause() {
        // Saves the position and marks a pending resume, so play() calls start() instead of
        // reloading.
        if (this.isPlayerReady() && this.isPlaying()) {
            this.pendingResume = true;
            this.pausedPosition = this.getCurrentPosition();
            this.player.pause();
            if (this.listener != null) {
                this.listener.onEvent(new PlayerEvent(261));
            }

            this.state = STATE_PAUSED;
        }

        // targetState records the pause request even when nothing was playing.
        this.targetState = STATE_PAUSED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public float getSpeed() {
        try {
            if (Compat.isMarshmallowOrLater()) {
                this.ensurePlaybackParams();
                if (this.playbackParams != null) {
                    return this.playbackParams.getSpeed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the stored speed when playback params are unavailable, on older systems or
        // before preparation.
        return this.speed;
    }

    public long getStartPosition() {
        return this.startPosition;
    }

    public long getEndPosition() {
        return this.endPosition;
    }

    public void seekTo(int position) {
        if (this.isPlayerReady() && this.mediaReady) {
            this.player.seekTo(position);
            this.seekPosition = 0;
        } else {
            // Before preparation the request is only stored in seekPosition.
            this.seekPosition = position;
        }

    }

    public void start() {
        // Does nothing while the player is already playing.
        if (!this.isPlaying()) {
            if (this.isPlayerReady() && this.mediaReady) {
                this.player.start();
                // savedPosition is reset to 0 and event 260 is sent only when the player really
                // starts.
                this.savedPosition = 0;
                this.state = STATE_PLAYING;
                this.pendingResume = false;
                if (this.listener != null) {
                    this.listener.onEvent(new PlayerEvent(260));
                }
            }

            // targetState becomes STATE_PLAYING even when the player was not ready to start.
            this.targetState = STATE_PLAYING;
        }
    }

    public void markSurfaceReady() {
        // Lets callers mark the surface usable without waiting for surfaceCreated; it needs a
        // surface from setSurface.
        if (!this.surfaceReady && this.surface != null) {
            this.surfaceReady = true;
        }
    }

    public void detachSurface() {
        if (this.player != null && this.surfaceReady && this.surface != null) {
            // Unhooks the callback so later surface changes no longer reach the player; this runs
            // only with a player, a ready surface and a view, and it also resets the layout
            // fields.
            this.surface.getHolder().removeCallback(this.surfaceCallback);
            this.surfaceReady = false;
            this.lastSetHeight = -1;
            this.lastSetWidth = -1;
            this.layoutX = 0;
            this.layoutY = 0;
        }
    }

    public boolean isSurfaceReady() {
        return this.surfaceReady;
    }

    /**
     * Assigned once in the constructor; setSurface and detachSurface add and remove this same
     * object.
     */
    private SurfaceHolder.Callback surfaceCallback;

    public interface PlayerListener extends Event.EventListener<PlayerEvent> {

    }

    /**
     * Carries only the type code passed by the controller. extra and level stay zero from Event,
     * so hasExtra and hasExtraFlag return false and every getter returns 0.
     */
    public static class PlayerEvent extends Event {
        protected PlayerEvent(int type) {
            super(type);
        }

        public float getLevel() {
            return this.level;
        }

        public int getExtraAsInt() {
            return (int) this.extra;
        }

        public int getExtraAsInteger() {
            return (int) this.extra;
        }

        public boolean hasExtra() {
            return this.extra != 0L;
        }

        public boolean hasExtraFlag() {
            return this.extra != 0L;
        }

        public float getLevelFloat() {
            return this.level;
        }
    }
}
