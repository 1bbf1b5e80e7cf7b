/*
 * Draws a progress ring. The setters keep the max positive and clamp the progress to 0..max.
 * onDraw paints a light grey circle, then a blue arc from the top for the done part, and, unless
 * text is turned off, the whole-number percentage in the centre. setProgress uses postInvalidate,
 * so it can be called off the UI thread.
 */
package org.telnotia.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a grey circle with the done part drawn over it as an arc from the top,
 * and, when the text is displayable, the percentage in its middle.
 */
public class RoundProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress = 0;
    private boolean isTextDisplayable = true;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setMax(int max) {
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    /**
     * Values are kept within 0 and the max.
     */
    public synchronized void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }

    public void setTextIsDisplayable(boolean displayable) {
        isTextDisplayable = displayable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke scales with the width but is at least 2 px. A 120 px square view gets stroke
        // 10 and radius 50.
        final float stroke = Math.max(2f, getWidth() / 12f);
        final float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;

        // The text step below shares this paint and switches it to fill, so the style and width
        // are set back to stroke on every draw.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mPaint);

        if (isTextDisplayable) {
            // The percentage is truncated: progress 2 of 3 shows "66%".
            final String text = (int) (100f * mProgress / mMax) + "%";
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0);
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextSize(radius * 0.7f);
            final float textWidth = mPaint.measureText(text);
            // Adding a third of the text size to the centre lowers the baseline, so the digits sit
            // about in the middle of the ring.
            canvas.drawText(text, cx - textWidth / 2f, cy + mPaint.getTextSize() / 3f, mPaint);
        }
    }
}
