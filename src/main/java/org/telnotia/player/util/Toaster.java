/*
 * Shows short messages through one shared Toast, so a new message replaces the text on screen
 * instead of stacking another toast.
 */
package org.telnotia.player.util;

import android.widget.Toast;

import org.telnotia.player.DMApplication;

/**
 * 复用同一个 Toast 实例显示提示
 */
public class Toaster {

    private static Toast toast;

    /**
     * Only the first call's duration is used; later calls change just the text, so their duration
     * argument is ignored.
     */
    public static void showToast(String text, int duration) {
        if (toast == null) {
            toast = Toast.makeText(DMApplication.getAppContext(), text, duration);
            toast.show();
        } else {
            toast.setText(text);
            toast.show();
        }
    }
}
