/*
 * Drives the now-playing screen from PlaybackService. The service arrives through onConnected,
 * either at once from PlaybackService.getInstance in onStart or later through the connection
 * helper, and is shared with the queue adapter; until then mService is null and the buttons and
 * seek bar do nothing. Between onStart and onStop two sources redraw the screen: local broadcasts
 * of play, pause and stop call update, and a handler loop redraws the position every 500 ms.
 * Button taps act on the service, then push the current song's location to the registered
 * IDMRefrshable screens and redraw.
 */
package org.telnotia.player.gui.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.gui.PlaybackServiceActivity;
import org.telnotia.player.gui.cover.SwipeDragCallback;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.FileSizeFormatter;

/**
 * The now-playing screen: title and artist of the current song, play/pause, previous/next, the
 * position, and the queue (drag to reorder, swipe to remove). The menu opens the equalizer and the
 * sleep timer.
 */
public class AudioPlayer extends AppCompatActivity implements PlaybackService.Client.Callback, View.OnClickListener {

    /**
     * Screens told the new current song when it is changed from here.
     */
    private static List<IDMRefrshable> sPlaylistRefresh = new ArrayList<>();

    private PlaybackServiceActivity.ServiceConnectionHelper mHelper;
    private PlaybackService mService;
    private DMAudioPlayerPlaylistAdapter mAdapter;
    private TextView mTitle, mArtist, mTime, mLength;
    private Button mPlayPause;
    private SeekBar mSeekBar;
    /**
     * Created while the activity is constructed on the main thread, so mProgressUpdater, posted
     * here, runs on the UI thread and may touch the views.
     */
    private final Handler mHandler = new Handler();

    public static void start(Context context) {
        Intent intent = new Intent(context, AudioPlayer.class);
        // A context that is not an activity, such as a service or the application, has no task to
        // start into, so Android requires FLAG_ACTIVITY_NEW_TASK there; an activity context starts
        // the player in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The list is static and shared by every instance; null and repeated entries are skipped so
     * each screen is told once, and an entry stays until removePlaylistRefresh is called with it.
     */
    public static void setPlaylistRefresh(IDMRefrshable refreshable) {
        if (refreshable != null && !sPlaylistRefresh.contains(refreshable)) {
            sPlaylistRefresh.add(refreshable);
        }
    }

    public static void removePlaylistRefresh(IDMRefrshable refreshable) {
        sPlaylistRefresh.remove(refreshable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.playback_now_playing);
        }
        mTitle = (TextView) findViewById(R.id.audio_player_title);
        mArtist = (TextView) findViewById(R.id.audio_player_artist);
        mTime = (TextView) findViewById(R.id.audio_player_time);
        mLength = (TextView) findViewById(R.id.audio_player_length);
        mPlayPause = (Button) findViewById(R.id.audio_player_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.audio_player_seekbar);
        findViewById(R.id.audio_player_previous).setOnClickListener(this);
        findViewById(R.id.audio_player_next).setOnClickListener(this);
        mPlayPause.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags from the setProgress calls in updateProgress, which
                // would otherwise seek the service to the time it just reported. Progress is in
                // milliseconds and the clock takes seconds, e.g. 75000 shows as 75 seconds.
                if (fromUser && mService != null) {
                    mService.setTime(progress);
                    mTime.setText(FileSizeFormatter.formatClock(progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        RecyclerView queue = (RecyclerView) findViewById(R.id.audio_player_queue);
        queue.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DMAudioPlayerPlaylistAdapter();
        queue.setAdapter(mAdapter);
        // SwipeDragCallback forwards drags and swipes to the adapter's onItemMove and
        // onItemDismiss, which act on the service only after onConnected has passed it to the
        // adapter.
        new ItemTouchHelper(new SwipeDragCallback(mAdapter)).attachToRecyclerView(queue);

        // The activity is both the context to bind from and the callback that receives
        // onConnected.
        mHelper = new PlaybackServiceActivity.ServiceConnectionHelper(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaybackService.ACTION_PLAY);
        filter.addAction(PlaybackService.ACTION_PAUSE);
        filter.addAction(PlaybackService.ACTION_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, filter);
        // A running service is shown at once instead of waiting for the bind; when the bind later
        // completes, onConnected runs again, reassigning mService and redrawing.
        if (PlaybackService.getInstance() != null) {
            onConnected(PlaybackService.getInstance());
        }
        mHelper.connect();
        // Starts the self-reposting progress loop; onStop removes it, and without that it would
        // keep running after the screen is hidden.
        mHandler.post(mProgressUpdater);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mProgressUpdater);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
        mHelper.disconnect();
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
        mAdapter.setService(service);
        update();
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Each of the three registered actions leads to a full redraw; the intent's contents are not
     * read.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself every 500 ms, so the loop only ends through removeCallbacks in
            // onStop.
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Shows the current song, the play/pause state and the queue.
     */
    private void update() {
        // Without a service, or with nothing current, the title shows the empty-queue text and the
        // artist is blanked.
        MediaWrapper media = mService != null ? mService.getCurrentMedia() : null;
        if (media == null) {
            mTitle.setText(R.string.playback_queue_empty);
            mArtist.setText("");
        } else {
            mTitle.setText(media.getTitle());
            mArtist.setText(media.getArtist() != null ? media.getArtist() : "");
        }
        boolean playing = mService != null && mService.isPlaying();
        mPlayPause.setText(playing ? R.string.playback_pause : R.string.playback_play);
        mAdapter.update();
        updateProgress();
    }

    private void updateProgress() {
        if (mService == null) {
            return;
        }
        // A negative length is clamped to 0 for both the seek bar maximum and the clock, e.g. -1
        // gives a maximum of 0 and a length of 0 seconds; the time is shown as reported.
        int length = mService.getLength();
        int time = mService.getTime();
        mSeekBar.setMax(Math.max(length, 0));
        mSeekBar.setProgress(time);
        mTime.setText(FileSizeFormatter.formatClock(time / 1000));
        mLength.setText(FileSizeFormatter.formatClock(Math.max(length, 0) / 1000));
    }

    @Override
    public void onClick(View v) {
        // Ignores taps until the service is known, since each branch calls into it.
        if (mService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.audio_player_previous:
                mService.previous();
                break;
            case R.id.audio_player_next:
                mService.next();
                break;
            case R.id.audio_player_play_pause:
                if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
                break;
        }
        // Read after the action, so listeners get the song that is current now; when nothing plays
        // or there is no location they are sent an empty string instead.
        String location = mService.getCurrentMediaLocation();
        for (IDMRefrshable refreshable : sPlaylistRefresh) {
            refreshable.setCurrentPlayIndex(location != null && mService.isPlaying() ? location : "");
        }
        update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.audio_player_menu_equalizer:
                // Added to the back stack so the back key removes the equalizer and returns to the
                // player instead of closing the activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.audio_player_fragment_container, new EqualizerFragment(), EqualizerFragment.TAG)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.audio_player_menu_sleep_timer:
                AppUtils.showTimerDialog(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Checked after super has handled the key, so the title is set back once no fragment is
        // left on the back stack, e.g. after the equalizer is closed.
        if (getSupportActionBar() != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setTitle(R.string.playback_now_playing);
        }
    }
}
