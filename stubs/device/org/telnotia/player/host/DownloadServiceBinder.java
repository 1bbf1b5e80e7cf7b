/*
 * A stand-in for the device's service manager, for FileDownloader's download service only:
 * Robolectric runs no service when the app binds one, so FileDownloader (DMApplication's
 * FileDownloader.setup, VideoDownloadManager's bindService) would get no binder. connect() builds
 * the service declared in the manifest (FileDownloadService$SeparateProcessService) in this
 * process and hands its binder to every later bindService call for that service. Call it before the app
 * first binds the service (before the video download page is created).
 */
package org.telnotia.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;

public class DownloadServiceBinder {
    /** The service lives on, as on a device, while FileDownloader stays bound to it. */
    private static IBinder sBinder;

    public static void connect(Application app) {
        Class<FileDownloadService.SeparateProcessService> type = FileDownloadService.SeparateProcessService.class;
        Intent intent = new Intent(app, type);
        if (sBinder == null || !FileDownloader.getImpl().isServiceConnected()) {
            sBinder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), sBinder);
    }
}
