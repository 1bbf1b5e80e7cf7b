package org.telnotia.player.gui.cover;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;

/**
 * Miscellaneous view utilities.
 */
public class ViewUtils {
    public final static int grey200Color = ContextCompat.getColor(DMApplication.getAppContext(), R.color.grey200);
    public static final int transparentColor = ContextCompat.getColor(DMApplication.getAppContext(), R.color.transparent);
    /**
     * Shared by every caller of generateViewId; an AtomicInteger lets ids be handed out from
     * several threads without a lock.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(1);
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hands out ids from 1 to 0x00FFFFFF, wrapping back to 1. If compareAndSet loses a race, the
     * loop reads the counter again and retries. Example: with the counter at 0x00FFFFFF that value
     * is returned and the counter is set to 1.
     */
    public static int generateViewId() {
        int i;
        do {
            i = idCounter.get();
            int j = i + 1;
            if (j > 0x00FFFFFF) {
                j = 1;
            }

            if (idCounter.compareAndSet(i, j)) {
                return i;
            }
        } while (true);
    }

    public static int resolveThemeAttr(Context context, int attr){
        // Returns the resource id the attribute points to in the context's theme, or 0 if it holds
        // no reference; the TypedArray is recycled before returning.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // 暂时禁用视图1秒
    public static void disableTemporarily(final View v) {
        // A view that is already disabled is left alone, so repeated taps do not add timers or
        // re-enable early.
        if (v == null || !v.isEnabled()) {
            return;
        }
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 1000);
    }

    // 安全设定View的可见性
    public static void setViewVisibility(View v, int visibility){
        if(v != null)
            v.setVisibility(visibility);
    }

    public static void showSnackbar(View view, String messages){
        Snackbar.make(view, messages, Snackbar.LENGTH_SHORT).show();
    }

    public static void showSnackbarWithAction(View view, String message, final Runnable timeoutAction,
                                              final Runnable action){
        // The snackbar's duration and the delay before timeoutAction runs are the same, so the
        // timeout fires as the bar goes away.
        int duration = 3000;
        Snackbar.make(view, message, duration)
                .setAction(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending callback before running action means a click on cancel
                // stops timeoutAction from running.
                if (timeoutAction != null)
                    mainHandler.removeCallbacks(timeoutAction);
                if (action != null)
                    action.run();
            }
        }).show();
        if (timeoutAction != null)
            mainHandler.postDelayed(timeoutAction, duration);
    }

    public static void setSoftInputVisible(final View view, final boolean visible){
        final InputMethodManager imm = (InputMethodManager) DMApplication.getAppContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting to the main thread lets callers on other threads change the keyboard.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible)
                    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                else
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public static int getThemeColor(Context context, int attr) {
        // The attribute is resolved in the given context's theme, but the colour is read from the
        // application's resources.
        Resources res = DMApplication.getAppResources();
        return res.getColor(resolveThemeAttr(context, attr));
    }
}
