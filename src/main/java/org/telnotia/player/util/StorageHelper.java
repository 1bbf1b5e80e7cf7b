package org.telnotia.player.util;

import android.os.Environment;

/**
 * Where the device's shared storage is, and whether it can be used now.
 */
public class StorageHelper {

    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
