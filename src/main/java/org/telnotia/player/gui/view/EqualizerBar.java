package org.telnotia.player.gui.view;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.telnotia.player.interfaces.OnEqualizerBarChangeListener;

/**
 * One equalizer band: its centre frequency and a bar. The bar moves in steps of 100 millibels
 * from the bottom of the band range, and the listener hears the step count (EqualizerFragment's
 * BandListener turns it back into a level). getValue and setValueByUser work in millibels, the
 * unit of the stored presets. A drag by the user is also broadcast (action_flag 1), which turns
 * the preset spinner to "Custom".
 */
public class EqualizerBar extends LinearLayout {

    public static final String ACTION_PROGRESS_CHANGED = "com.sample.player.gui.view.onProgressChanged";

    private Equalizer mEqualizer;
    private final short mBand;
    private short mMinLevel = -1500;
    private short mMaxLevel = 1500;
    private final SeekBar mSeekBar;
    private final TextView mValueText;
    private OnEqualizerBarChangeListener mListener;

    public EqualizerBar(Context context, Equalizer equalizer, short band) {
        super(context);
        mBand = band;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mValueText = new TextView(context);
        mValueText.setGravity(Gravity.CENTER);
        addView(mValueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(context);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView freqText = new TextView(context);
        freqText.setGravity(Gravity.CENTER);
        addView(freqText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setEqualizer(equalizer);
        if (equalizer != null) {
            try {
                int freq = equalizer.getCenterFreq(band) / 1000;
                freqText.setText(freq < 1000 ? freq + " Hz" : (freq / 1000) + " kHz");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateText();
                if (fromUser) {
                    if (mListener != null) {
                        mListener.onProgressChanged(progress);
                    }
                    Intent intent = new Intent(ACTION_PROGRESS_CHANGED);
                    intent.putExtra("action_flag", 1);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Reads the band level range of this equalizer and sizes the bar to it.
     */
    public void setEqualizer(Equalizer equalizer) {
        mEqualizer = equalizer;
        if (equalizer != null) {
            try {
                short[] range = equalizer.getBandLevelRange();
                mMinLevel = range[0];
                mMaxLevel = range[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mSeekBar.setMax((mMaxLevel - mMinLevel) / 100);
    }

    public void setListener(OnEqualizerBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Shows a level (millibels) without telling the listener.
     */
    public void setValue(short level) {
        mSeekBar.setProgress((level - mMinLevel) / 100);
        updateText();
    }

    /**
     * Shows a level (millibels) and tells the listener, as a drag would.
     */
    public void setValueByUser(float level) {
        int progress = Math.round((level - mMinLevel) / 100f);
        mSeekBar.setProgress(progress);
        updateText();
        if (mListener != null) {
            mListener.onProgressChanged(mSeekBar.getProgress());
        }
    }

    /**
     * The level shown, in millibels.
     */
    public float getValue() {
        return mMinLevel + mSeekBar.getProgress() * 100;
    }

    private void updateText() {
        float db = getValue() / 100f;
        mValueText.setText((db > 0 ? "+" : "") + Math.round(db) + " dB");
    }
}
