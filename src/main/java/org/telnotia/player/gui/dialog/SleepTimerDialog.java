/*
 * Lets the user pick a sleep duration in minutes on a circular seek bar, then start or stop a
 * countdown that ends playback. The views, timer and countdown state are static, so they outlive
 * one dialog instance and are shared with the static handler. The PlaybackService instance stores
 * the remaining seconds and the active flag: onStart reads them back, each tick writes the
 * seconds, and onStop writes the flag. A daemon Timer posts a message every second to a Handler.
 * That Handler is created on the thread that runs startTimer, where it updates the views and
 * counts down.
 */
package org.telnotia.player.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.telnotia.player.DMApplication;
import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.util.FileSizeFormatter;
import org.telnotia.player.util.PreferenceStore;
import org.telnotia.player.widget.CircularSeekBar;

public class SleepTimerDialog extends DialogFragment 
	implements View.OnClickListener, CircularSeekBar.OnCircularSeekBarChangeListener{

	/**
	 * These are rebound by bindViews each time a dialog is created, so ticks update whichever
	 * views were bound last.
	 */
	private static Button setTimerButton, stopTimerButton;
	private static TextView timerText;
	
	private static CircularSeekBar timerSeekBar;
	private static TimerHandler timerHandler;
	private static Timer timer;
	private static Context appContext;
	private static PlaybackService playbackService;
	
	private static boolean timerActive = false;
	private static int remainingSeconds = 0;
	private static String timerLabel = "0";
	
	private void bindViews(View view){
		timerText = (TextView)view.findViewById(R.id.timer_text);
		timerSeekBar = (CircularSeekBar)view.findViewById(R.id.timer_seekbar);
		stopTimerButton = (Button)view.findViewById(R.id.btn_stop_timer);
		
		setTimerButton = (Button)view.findViewById(R.id.btn_set_timer);
		setTimerButton.setOnClickListener(this);
		stopTimerButton.setOnClickListener(this);
		timerSeekBar.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * Requires a timer that startTimer has created; before that, timer is null.
	 */
	private static void stopTimer(){
		timer.cancel();
		timerActive = false;
		playbackService.setTimerActive(timerActive);
		updateViews();
	}
	
	/**
	 * Zero seconds does nothing. While a timer already runs, no second one is scheduled; the
	 * running handler simply picks up a newly chosen remainingSeconds.
	 */
	private void startTimer(){
		if(remainingSeconds > 0){
			if(!timerActive){
				Toast.makeText(DMApplication.getAppContext(), "Timer Launched",
						Toast.LENGTH_SHORT).show();
				
				timer = new Timer(true);
				timerHandler  = new TimerHandler();
				TimerTask timerTask = new TimerTask() {
					
					@Override
					public void run() {
						timerHandler.sendEmptyMessage(0x00);
					}
				};						
				// A delay of 0 makes the first tick fire at once, then one tick every 1000 ms.
				timer.schedule(timerTask, 0, 1000);
			}
			
			timerActive = true;
			updateViews();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(appContext == null){
			appContext = getContext();
		}
			
		View dialogView = LayoutInflater.from(getContext())
				.inflate(R.layout.player_dialog_sleep_timer, null);
		
		AlertDialog.Builder dlgbldr =
				new AlertDialog.Builder(getContext(),R.style.playlist_dialog2);
			dlgbldr.setCancelable(true);
			dlgbldr.setView(dialogView);

			AlertDialog theDialog = dlgbldr.create();
			theDialog.show();
			
		// Views are bound only after the dialog exists, and the onStart that follows relies on
		// them being bound.
		this.bindViews(dialogView);
		return theDialog;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_stop_timer:
			this.stopTimer();
			break;

		case R.id.btn_set_timer:
			this.startTimer();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = getContext();
		playbackService = PlaybackService.getInstance();
		
		// Writes false under this preference key every time the fragment is created.
		PreferenceStore.saveBoolean("can_show_rate", false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onProgressChanged(CircularSeekBar circularSeekBar,
			int progress, boolean fromUser) {
		// Only drags by the user count. Example: progress 15 shows "15 mins" and sets 900 seconds.
		if(fromUser){
			timerText.setText(progress+" mins");
			remainingSeconds = progress*60;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restores the service's countdown; the seek bar shows whole minutes, so 125 seconds shows
		// as 2.
		remainingSeconds = playbackService.getTimerSeconds();
		timerLabel = FileSizeFormatter.formatClock(remainingSeconds);
		timerSeekBar.setProgress(remainingSeconds/60);
		
		timerActive = playbackService.isTimerActive();
		
		updateViews();
	}
	
	@Override
	public void onStartTrackingTouch(CircularSeekBar seekBar) {
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pushes the flag back so the service keeps it after the dialog closes.
		playbackService.setTimerActive(timerActive);
	}

	@Override
	public void onStopTrackingTouch(CircularSeekBar seekBar) {
		// On release, the duration snaps to whole minutes, dropping any seconds left from a
		// running countdown.
		remainingSeconds = seekBar.getProgress()*60;
	}
	
	private static void updateViews(){
		// The stop button shows only while a countdown is running with time left; otherwise the
		// set button shows.
		if(timerActive && remainingSeconds > 0){
			stopTimerButton.setVisibility(View.VISIBLE);
			setTimerButton.setVisibility(View.GONE);
		}
		else{
			stopTimerButton.setVisibility(View.GONE);
			setTimerButton.setVisibility(View.VISIBLE);
		}
		
		timerText.setText(timerLabel);
	}
	
	private static class TimerHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				// One tick per second from the timer task
				case 0x00:
					// The label and the service get the value before the decrement. Example: with
					// 2 seconds left, ticks at 0, 1 and 2 seconds show 2, 1 and 0; the last tick
					// drops it to -1 and stops.
					timerLabel = FileSizeFormatter.formatClock(remainingSeconds);
					playbackService.setTimerSeconds(remainingSeconds);
				
					timerText.setText(timerLabel);
					timerSeekBar.setProgress(remainingSeconds/60);
				
					remainingSeconds--;
				
					if(remainingSeconds < 0){
						// Broadcasts the stop action locally, cancels the timer and then shuts
						// down the service.
						Intent intent = 
			                new Intent(PlaybackService.ACTION_STOP);
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
						stopTimer();
						PlaybackService.getInstance().shutdown();
					}
				break;
			}
		}
		
	}

}
