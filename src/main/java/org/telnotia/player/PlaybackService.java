package org.telnotia.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.player.control.MediaPlayerController;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.PreferenceStore;

/**
 * The audio play queue and its current item. Songs play through the process-wide
 * MediaPlayerController; its events are turned into the local broadcasts
 * com.update.playbackservice.play / pause / stop that the lists listen to. The service pauses on
 * the pause broadcast (sent by the controller when a video starts) and stops on the stop broadcast
 * (sent by the sleep timer).
 */
public class PlaybackService extends Service {

    public static final String ACTION_PLAY = "com.update.playbackservice.play";
    public static final String ACTION_PAUSE = "com.update.playbackservice.pause";
    public static final String ACTION_STOP = "com.update.playbackservice.stop";

    private static PlaybackService sInstance;
    private static final List<IDMRefrshable> sRefreshListeners = new ArrayList<>();

    private final IBinder mBinder = new LocalBinder();
    private final ArrayList<MediaWrapper> mMediaList = new ArrayList<>();
    private int mCurrentIndex = -1;
    private MediaPlayerController mController;

    private int mTimerSeconds = 0;
    private boolean mTimerActive = false;
    private boolean mHeadsetDetection = false;
    private boolean mHeadsetReceiverRegistered = false;

    public static PlaybackService getInstance() {
        return sInstance;
    }

    /**
     * A screen that is told the location of the current song whenever it changes ("" when
     * nothing plays).
     */
    public static void addRefreshListener(IDMRefrshable listener) {
        if (listener != null && !sRefreshListeners.contains(listener)) {
            sRefreshListeners.add(listener);
        }
    }

    public static void removeRefreshListener(IDMRefrshable listener) {
        sRefreshListeners.remove(listener);
    }

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    public static class Client {
        public interface Callback {
            void onConnected(PlaybackService service);

            void onDisconnected();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mController = MediaPlayerController.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommandReceiver, filter);
        setHeadsetDetectionEnabled(PreferenceStore.getBoolean("enable_headset_detection", true));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandReceiver);
        setHeadsetDetectionEnabled(false);
        if (isPlaying()) {
            mController.stop();
        }
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Obeys the pause broadcast (a video started) and the stop broadcast (the sleep timer ran
     * out). Only playback of this queue is touched, never a video that owns the controller.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PAUSE.equals(intent.getAction())) {
                if (isPlaying()) {
                    pause();
                }
            } else if (ACTION_STOP.equals(intent.getAction())) {
                if (isControllingPlayer()) {
                    mController.stop();
                }
            }
        }
    };

    /**
     * Headphones pulled out pause playback; plugging them in resumes it when the
     * "enable_play_on_headset_insertion" setting is on.
     */
    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (isPlaying()) {
                    pause();
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) {
                if (intent.getIntExtra("state", 0) == 1 && !isPlaying() && hasMedia()
                        && PreferenceStore.getBoolean("enable_play_on_headset_insertion", false)) {
                    play();
                }
            }
        }
    };

    private final MediaPlayerController.PlayerListener mPlayerListener = new MediaPlayerController.PlayerListener() {
        @Override
        public void onEvent(MediaPlayerController.PlayerEvent event) {
            switch (event.type) {
                case 260: // started
                    sendUpdate(ACTION_PLAY);
                    break;
                case 261: // paused
                    sendUpdate(ACTION_PAUSE);
                    break;
                case 262: // stopped
                    sendUpdate(ACTION_STOP);
                    break;
                case 521: // end of the song
                    next();
                    break;
            }
        }
    };

    private void sendUpdate(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void notifyCurrent() {
        String location = getCurrentMediaLocation();
        for (IDMRefrshable listener : new ArrayList<>(sRefreshListeners)) {
            listener.setCurrentPlayIndex(location != null ? location : "");
        }
    }

    /**
     * True while the shared controller holds this queue's current song (and not, say, a video).
     */
    private boolean isControllingPlayer() {
        MediaWrapper current = getCurrentMedia();
        return current != null && mController.getMedia() == current;
    }

    private void playIndex(int index) {
        if (index < 0 || index >= mMediaList.size()) {
            return;
        }
        mCurrentIndex = index;
        MediaWrapper mw = mMediaList.get(index);
        mController.setEventListener(mPlayerListener);
        mController.setMedia(mw);
        MediaDatabase.getInstance().addHistory(mw);
        notifyCurrent();
        mController.play();
    }

    /* ---- queue ---- */

    /**
     * Replaces the queue with this list and plays the song at position.
     */
    public void load(List<MediaWrapper> list, int position) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (isControllingPlayer()) {
            mController.stop();
        }
        mMediaList.clear();
        mMediaList.addAll(list);
        playIndex(position >= 0 && position < mMediaList.size() ? position : 0);
    }

    /**
     * Plays this one item as the whole queue; a video flagged 8 plays as audio.
     */
    public void load(MediaWrapper media) {
        ArrayList<MediaWrapper> list = new ArrayList<>();
        list.add(media);
        load(list, 0);
    }

    public void append(MediaWrapper media) {
        mMediaList.add(media);
    }

    public void append(List<MediaWrapper> list) {
        mMediaList.addAll(list);
    }

    public void insertItem(int index, MediaWrapper media) {
        index = Math.max(0, Math.min(index, mMediaList.size()));
        mMediaList.add(index, media);
        if (mCurrentIndex >= 0 && index <= mCurrentIndex) {
            mCurrentIndex++;
        }
    }

    public void insertItems(List<MediaWrapper> list, int index) {
        index = Math.max(0, Math.min(index, mMediaList.size()));
        mMediaList.addAll(index, list);
        if (mCurrentIndex >= 0 && index <= mCurrentIndex) {
            mCurrentIndex += list.size();
        }
    }

    /**
     * Removing the current song moves on to the song that takes its place (the last one when it
     * was last), which keeps playing if the removed one was playing.
     */
    public void removeAt(int index) {
        if (index < 0 || index >= mMediaList.size()) {
            return;
        }
        if (index == mCurrentIndex) {
            boolean wasPlaying = isPlaying();
            if (isControllingPlayer()) {
                mController.stop();
            }
            mMediaList.remove(index);
            if (mMediaList.isEmpty()) {
                mCurrentIndex = -1;
                notifyCurrent();
            } else {
                mCurrentIndex = Math.min(index, mMediaList.size() - 1);
                if (wasPlaying) {
                    playIndex(mCurrentIndex);
                } else {
                    notifyCurrent();
                }
            }
        } else {
            mMediaList.remove(index);
            if (index < mCurrentIndex) {
                mCurrentIndex--;
            }
        }
    }

    public void removeLocation(String location) {
        for (int i = 0; i < mMediaList.size(); i++) {
            if (mMediaList.get(i).getLocation().equals(location)) {
                removeAt(i);
                return;
            }
        }
    }

    /**
     * Moves the song at from to position to, keeping the current song current.
     */
    public void moveItem(int from, int to) {
        if (from < 0 || from >= mMediaList.size() || to < 0 || to >= mMediaList.size()) {
            return;
        }
        MediaWrapper current = getCurrentMedia();
        mMediaList.add(to, mMediaList.remove(from));
        if (current != null) {
            mCurrentIndex = mMediaList.indexOf(current);
        }
    }

    /**
     * Drops songs whose file is gone, then tells the screens the current song again.
     */
    public void updateQueue() {
        MediaWrapper current = getCurrentMedia();
        for (int i = mMediaList.size() - 1; i >= 0; i--) {
            if (mMediaList.get(i) != current && !new java.io.File(mMediaList.get(i).getLocation()).exists()) {
                mMediaList.remove(i);
            }
        }
        mCurrentIndex = current != null ? mMediaList.indexOf(current) : -1;
        notifyCurrent();
    }

    public int getMediaIndex(MediaWrapper media) {
        if (media == null) {
            return -1;
        }
        for (int i = 0; i < mMediaList.size(); i++) {
            if (mMediaList.get(i).getLocation().equals(media.getLocation())) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentMediaPosition() {
        return mCurrentIndex;
    }

    public MediaWrapper getCurrentMedia() {
        return mCurrentIndex >= 0 && mCurrentIndex < mMediaList.size() ? mMediaList.get(mCurrentIndex) : null;
    }

    public String getCurrentMediaLocation() {
        MediaWrapper current = getCurrentMedia();
        return current != null ? current.getLocation() : null;
    }

    public List<MediaWrapper> getMedias() {
        return new ArrayList<>(mMediaList);
    }

    public boolean hasMedia() {
        return !mMediaList.isEmpty();
    }

    public int getCount() {
        return mMediaList.size();
    }

    /* ---- playback ---- */

    public boolean isPlaying() {
        return isControllingPlayer() && mController.isPlaying();
    }

    /**
     * Resumes the paused current song, or starts the current song (the first when none is).
     */
    public void play() {
        if (mMediaList.isEmpty()) {
            return;
        }
        if (isControllingPlayer()) {
            if (!mController.isPlaying()) {
                // The controller resumes a paused song and reloads a stopped one.
                mController.setEventListener(mPlayerListener);
                mController.play();
            }
        } else {
            playIndex(mCurrentIndex >= 0 ? mCurrentIndex : 0);
        }
    }

    public void pause() {
        if (isControllingPlayer()) {
            mController.pause();
        }
    }

    public void stop() {
        if (isControllingPlayer()) {
            mController.stop();
        }
    }

    public boolean hasNext() {
        return mCurrentIndex + 1 < mMediaList.size();
    }

    public boolean hasPrevious() {
        return mCurrentIndex > 0;
    }

    /**
     * At the end of the queue playback stops.
     */
    public void next() {
        if (hasNext()) {
            playIndex(mCurrentIndex + 1);
        } else {
            stop();
            sendUpdate(ACTION_STOP);
        }
    }

    public void previous() {
        if (hasPrevious()) {
            playIndex(mCurrentIndex - 1);
        } else {
            playIndex(mCurrentIndex);
        }
    }

    public void playIndexAt(int index) {
        playIndex(index);
    }

    public int getTime() {
        return isControllingPlayer() ? Math.max(mController.getCurrentPositionSafe(), 0) : 0;
    }

    public int getLength() {
        return isControllingPlayer() ? mController.getDuration() : 0;
    }

    public void setTime(int time) {
        if (isControllingPlayer()) {
            mController.seekTo(time);
        }
    }

    /**
     * The song could not be played (the controller already told the user): go on with the next.
     */
    public void onPlaybackError() {
        if (hasNext()) {
            next();
        } else {
            sendUpdate(ACTION_STOP);
        }
    }

    /* ---- sleep timer, headset ---- */

    public int getTimerSeconds() {
        return mTimerSeconds;
    }

    public void setTimerSeconds(int seconds) {
        mTimerSeconds = seconds;
    }

    public boolean isTimerActive() {
        return mTimerActive;
    }

    public void setTimerActive(boolean active) {
        mTimerActive = active;
    }

    /**
     * Stops playback and the service (the sleep timer ran out).
     */
    public void shutdown() {
        stop();
        mTimerActive = false;
        mTimerSeconds = 0;
        stopSelf();
    }

    public void setHeadsetDetectionEnabled(boolean enabled) {
        if (enabled == mHeadsetDetection) {
            return;
        }
        mHeadsetDetection = enabled;
        if (enabled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadsetReceiver, filter);
            mHeadsetReceiverRegistered = true;
        } else if (mHeadsetReceiverRegistered) {
            unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiverRegistered = false;
        }
    }
}
