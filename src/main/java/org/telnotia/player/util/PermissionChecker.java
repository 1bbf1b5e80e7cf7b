package org.telnotia.player.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.telnotia.player.DMApplication;

/**
 * Runtime permission checks: the write-settings permission (setting a ringtone) and plain
 * permissions such as reading storage.
 */
public class PermissionChecker {

    /** Whether the app may change system settings (needed to set a ringtone). */
    public static boolean hasPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(activity);
    }

    /** Opens the system screen where the user lets the app change system settings. */
    public static void requestPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(DMApplication.getAppContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the user for a plain permission; the answer comes to onRequestPermissionsResult. */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
