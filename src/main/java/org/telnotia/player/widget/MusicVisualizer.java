/*
 * Animates a "now playing" mark. mAnimateBars invalidates the view and reposts itself every
 * FRAME_DELAY ms while the view is visible, and each onDraw gives the bars fresh random heights,
 * so every frame differs. Attaching the view or making it visible starts the loop; detaching it or
 * hiding it stops the loop.
 */
package org.telnotia.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * The "now playing" mark of an audio row: a few vertical bars whose heights change at random
 * while the view is shown, in the colour given by setColor.
 */
public class MusicVisualizer extends View {
    private static final int BAR_COUNT = 3;
    private static final long FRAME_DELAY = 150;

    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Each run only requests a redraw. The loop ends once the view is no longer VISIBLE or its
     * callbacks are removed.
     */
    private final Runnable mAnimateBars = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (getVisibility() == VISIBLE) {
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing any queued run first keeps a second loop from starting when the view is
        // attached again or made visible while one is already queued.
        removeCallbacks(mAnimateBars);
        post(mAnimateBars);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mAnimateBars);
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        removeCallbacks(mAnimateBars);
        if (visibility == VISIBLE) {
            post(mAnimateBars);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and the gaps between them share the width equally.
        float slot = width / (float) (BAR_COUNT * 2 - 1);
        int bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            float left = getPaddingLeft() + i * 2 * slot;
            // Each bar is 20% to 100% of the inner height. With an inner width of 50, slot is 10,
            // so the bars cover 0–10, 20–30 and 40–50 px from the left padding.
            float barHeight = height * (0.2f + 0.8f * mRandom.nextFloat());
            canvas.drawRect(left, bottom - barHeight, left + slot, bottom, mPaint);
        }
    }
}
