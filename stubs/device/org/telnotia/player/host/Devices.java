/*
 * Part of the host stand-in (see Start): puts what a device would hold in place for the app,
 * and starts the activities that the app asks for, as the device's activity manager would; a
 * permission request it answers as a user who taps Allow.
 */
package org.telnotia.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.telnotia.player.gui.video.online.videoinfo.HttpOpenHelper;

public class Devices {

    /** media: a folder for the media store, or null; host: the online pages' server, or null. */
    public static void install(Context context, String media, String host) throws Exception {
        MediaHost.install(context, media == null ? null : new File(media));
        if (host != null) System.setProperty(HttpOpenHelper.SERVER_PROPERTY, host);
        // A device with its storage mounted and room on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(new File(HttpOpenHelper.PATH_VIDEO), 100_000, 50_000, 50_000);
        bindServices(context);
        DownloadServiceBinder.connect((Application) context.getApplicationContext());
    }

    /**
     * Robolectric hands a bound connection no binder of its own: create each of the app's services
     * once, as the device would, and hand its binder to whoever binds it.
     */
    @SuppressWarnings("unchecked")
    public static void bindServices(Context context) throws Exception {
        Application app = (Application) context.getApplicationContext();
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            if (!info.name.startsWith(app.getPackageName())) continue;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The app's activities, the one in front first, as the device's activity manager keeps them. */
    private static final Deque<ActivityController<? extends Activity>> sActivities = new ArrayDeque<>();

    /** Starts the activity in front of the others: the one below is paused, then stopped once it is covered. */
    public static Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> below = sActivities.peek();
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        createSurfaces(controller.get().getWindow().getDecorView());
        if (below != null) below.stop();
        sActivities.push(controller);
        return controller.get();
    }

    /**
     * The activity in front after the app's last step in current: one that the app started, now
     * created and resumed; or, when the one in front finished, the one below it, brought back with
     * its lifecycle. The permissions that the app asked for are granted and the result handed back.
     */
    public static Activity topActivity(Activity current) throws ClassNotFoundException {
        Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            String[] names = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(current.getApplication()).grantPermissions(names);
            shadowOf(current).receiveResult(next, Activity.RESULT_OK, new Intent() // each result 0: granted
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
            return topActivity(current);
        }
        if (next != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        }
        if (sActivities.size() > 1 && current.isFinishing()) {
            ActivityController<? extends Activity> finished = sActivities.pop();
            finished.pause();
            sActivities.peek().restart().resume().topActivityResumed(true);
            finished.stop().destroy();
            return sActivities.peek().get();
        }
        return current;
    }

    /** Robolectric makes no surface for a SurfaceView: tell its callbacks that one is there. */
    static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }
}
