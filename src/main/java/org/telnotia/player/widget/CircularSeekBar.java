/*
 * A ring-shaped seek bar: setProgressInternal clamps each value to 0..mMax, redraws and notifies
 * the listener. onDraw turns the progress into an arc plus a thumb, and onTouchEvent maps touch
 * points to progress through progressAt. Touch changes report fromUser true; setProgress and a
 * lowered max report false.
 */
package org.telnotia.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as a ring: progress runs clockwise from the top, 0 to max (minutes for the
 * sleep timer). Touching or dragging on the ring sets the progress from the angle.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private int mMax = 120;
    private int mProgress = 0;
    private OnCircularSeekBarChangeListener mListener;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float stroke = 8 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(Color.parseColor("#ffe0e0e0"));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(Color.parseColor("#ffc01248"));
        mThumbPaint.setColor(Color.parseColor("#ffc01248"));
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        // A max of 0 or less becomes 1, so onDraw never divides by zero. A progress above the new
        // max is pulled down first and reported with fromUser false.
        mMax = Math.max(max, 1);
        if (mProgress > mMax) {
            setProgress(mMax);
        }
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    private void setProgressInternal(int progress, boolean fromUser) {
        // The listener is called even when the clamped value equals the current one, so a drag
        // that stays within one step still reports each move.
        progress = Math.max(0, Math.min(progress, mMax));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
        }
        if (mListener != null) {
            mListener.onProgressChanged(this, mProgress, fromUser);
        }
    }

    private float radius() {
        float stroke = mRingPaint.getStrokeWidth();
        // Leaves one stroke width of margin, so the thumb, a circle of radius one stroke centred
        // on the ring, just reaches the shorter edge. A 200 px view with a 16 px stroke gives r =
        // 84.
        return Math.min(getWidth(), getHeight()) / 2f - stroke;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        float sweep = 360f * mProgress / mMax;
        // Android measures angles clockwise from three o'clock, so -90 starts the arc at the top.
        // Max 120 and progress 30 give a 90 degree sweep.
        canvas.drawArc(mRect, -90, sweep, false, mProgressPaint);
        // Shifting by -90 puts sweep 0 at the top, and the y axis points down. So sweep 90 gives
        // angle 0 and puts the thumb at (cx + r, cy).
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)),
                mRingPaint.getStrokeWidth(), mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The progress for a touch point: its angle clockwise from the top of the ring.
     */
    private int progressAt(float x, float y) {
        double dx = x - getWidth() / 2f;
        double dy = y - getHeight() / 2f;
        // Passing dx and -dy measures clockwise from the top: straight up gives 0, right gives 90
        // and left gives -90, which the next step turns into 270.
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) {
            degrees += 360;
        }
        // With max 120, a touch right of centre gives 30. A touch just left of the top gives
        // nearly 360 degrees, which rounds to 120, so both ends of the range meet at the top.
        return (int) Math.round(degrees / 360 * mMax);
    }
}
