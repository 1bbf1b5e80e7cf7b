package com.player;

import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Checks of the Android release the app runs on, and a Uri to File helper.
 */
public class Compat {

    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** MediaStore.Files (the table of every file) exists from Honeycomb on. */
    public static boolean isMediaStoreAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** From KitKat on, apps may not write outside their own folders on a secondary sdcard. */
    public static boolean isSdcardRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsExternalCache() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean supportsLargeMemoryClass() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The file a file:// (or scheme-less) Uri points at; null for any other Uri. */
    public static File toFile(Uri uri) {
        if (uri == null || uri.getPath() == null)
            return null;
        if (uri.getScheme() != null && !"file".equals(uri.getScheme()))
            return null;
        return new File(uri.getPath());
    }
}
