/*
 * Static helpers for screen measurements, share chooser intents, preference commits, overflow-menu
 * icons, foreground checks, and a rate dialog scheduled through PreferenceStore. The share methods
 * route each media Uri through toShareableUri, which on API 24+ swaps it for a FileProvider
 * content Uri and grants access to every matching receiver. showRateIfNeeded and showRateDialog
 * share the keys "app_start_times", "rate_already" and "later_time", and both showRateIfNeeded and
 * shareApp read the package name. playVideoHistory only plays after isKeepActivitiesEnabled
 * confirms the "don't keep activities" developer setting is off.
 */
package org.telnotia.player.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.player.Compat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.telnotia.player.DMApplication;
import org.telnotia.player.R;
import org.telnotia.player.gui.dialog.SleepTimerDialog;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;
import org.telnotia.player.media.MediaWrapper;

/**
 * This describes all the utils of application.
 */
public class AppUtils {

    /**
     * Read once, when the class is initialised, so DMApplication must already hold its context.
     * toShareableUri builds and grants Uris against this context rather than the one passed in.
     */
    private static final Context appContext = DMApplication.getAppContext();

    public static int getScreenWidth(Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Transform Dip to Pixel
     * @param context
     * @param dip
     * @return pixel value
     */
    public static int dpToPx(Context context, int dip) {
        // Truncates rather than rounds: at density 1.5, 3dp gives 4.5, which becomes 4px; at
        // density 2.0, 16dp gives 32px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale);
    }

    /**
     * On API 24+ the result is a content Uri from the "org.telnotia.player.provider" authority,
     * built from uri.getPath(). Below that, the Uri is returned unchanged. A null context or uri
     * yields null. The intent's action and type must be set before the call, because they decide
     * which activities receive the grant.
     */
    public static Uri toShareableUri(Context context, Intent intent, Uri uri){
        if (context != null && uri != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(appContext,
                        "org.telnotia.player.provider",
                        new File(uri.getPath()));
                // Grants go to every package that can handle the intent, because the chooser picks
                // the receiving app only after this method returns.
                List<ResolveInfo> resInfoList = appContext.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    appContext.grantUriPermission(packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        } else uri = null;
        return uri;
    }

    public static void restartApp(Activity activity){
        Intent intent=activity.getBaseContext().getPackageManager().

                getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );

        // CLEAR_TOP makes an existing launcher activity in the task come to the top, finishing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);
    }


    public static void shareMediaList(Context context, ArrayList<MediaWrapper> mediaWrapperList){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(MediaWrapper mediaWrapper: mediaWrapperList){
            uris.add(mediaWrapper.getUri());
        }
        Intent shareIntent;
        // An empty list does nothing. One item uses ACTION_SEND with a single stream. Two or more
        // use ACTION_SEND_MULTIPLE with a parcelable list of converted Uris.
        if (uris.size() > 0 ) {
            if (uris.size() == 1 ) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        toShareableUri(context, shareIntent, uris.get(0)));
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        "I want to share my song through my APP");
                // NEW_TASK lets a non-Activity context start the chooser.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(shareIntent,"Share:" +
                        mediaWrapperList.get(0).getFileName()));
            } else if (uris.size() > 1) {
                shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                ArrayList<Uri> shareUris = new ArrayList<Uri>(uris.size());
                for(int i=0;i< uris.size(); i++){
                    // Each Uri is converted after setType, so the grant query matches the final
                    // SEND_MULTIPLE intent.
                    shareUris.add(toShareableUri(context, shareIntent, uris.get(i)));
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        shareUris);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(shareIntent,
                        "Share"));
            }
        }
    }

    public static void shareAudio(Context context, MediaWrapper mediaWrapper){
        // Returns silently when either argument is null, so nothing is launched.
        if(mediaWrapper == null || context == null) return;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        Uri uri = toShareableUri(context, shareIntent, mediaWrapper.getUri());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "I want to share my song through my APP\n" + mediaWrapper.getFileName());
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void commitPreferences(SharedPreferences.Editor editor) {
        // apply() writes to disk asynchronously where available; commit() is the blocking fallback
        // on older releases.
        if (Compat.isGingerbreadOrLater())
            editor.apply();
        else
            editor.commit();
    }

    public static void showTimerDialog(android.support.v7.app.AppCompatActivity activity){
        android.support.v4.app.DialogFragment dialogFragment = new SleepTimerDialog();
        dialogFragment.show(activity.getSupportFragmentManager(),"timer_dialog");
    }

    /**
     * Enables optional icons on the overflow menu
     * @param menu
     * @param enable
     */
    public static void enableMenuIcons(Menu menu, boolean enable) {
        // Acts only on a menu class whose simple name is "MenuBuilder". Its
        // setOptionalIconsVisible is not public, so it is reached by reflection and made
        // accessible. Any failure leaves the icons as they were.
        if(menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, enable);
            }
            catch(NoSuchMethodException e) {
                // menu implementation without optional icons, ignored
            }
            catch(Exception e) {
                // reflection failure, ignored
            }
        }
    }

    public static boolean closeSilently(Closeable c) {
        // Returns true only when close() completes. It returns false for null or on IOException,
        // which is swallowed.
        if (c == null)
            return false;
        try {
            c.close();
            return true;
        } catch (IOException t) {
            return false;
        }
    }

    public static boolean isCollectionEmpty(Collection collection){
        return collection == null || collection.isEmpty();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void playVideoHistory(Context context){
        // When the developer setting is on, isKeepActivitiesEnabled shows its own dialog and
        // returns false, so nothing here runs. An empty or null history shows a toast instead.
        // Otherwise playback starts at index 0 and a usage event is tracked.
        if(isKeepActivitiesEnabled(context)) {
            ArrayList<MediaWrapper> mediaWrappers = MediaDatabase.getInstance().getVideoHistory();
            if (mediaWrappers == null || mediaWrappers.size() == 0) {
                Toaster.showToast("Recently played list is empty", android.widget.Toast.LENGTH_SHORT);
                return;
            }
            MediaUtils.openList(DMApplication.getAppContext(), mediaWrappers, 0);
            UsageTracker.trackEvent("mian_video_", "video_recently_play");
        }
    }

    public static void shareVideo(Context context, MediaWrapper mediaWrapper){
        if(mediaWrapper == null || context == null) return;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = mediaWrapper.getUri();
        shareIntent.setType("video/*");
        // Converts with appContext rather than the caller's context; the earlier null check is
        // what keeps toShareableUri from returning null.
        uri = toShareableUri(appContext, shareIntent, uri);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[Share]:" + mediaWrapper.getFileName());
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "I want to share my video through my APP");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, "Share:" + mediaWrapper.getFileName()));
    }

    /**
     * Check whether the application is background or not
     * @param activity activity
     * @return true if the app is foreground
     */
    public static boolean isAppInForeground(Activity activity){
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        boolean isAppRunning = false;

        if  (processes != null) {
            for (int i = 0; i < processes.size(); i++) {
                // A process must be both at foreground importance and named like this app's
                // process; a null process list leaves the result false.
                if (processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (processes.get(i).processName.equals(activity.getApplicationInfo().processName)) {
                        isAppRunning = true;
                        break;
                    }
                }
            }
        }
        return isAppRunning;
    }

    /**
     * Show rate dialog that leads to the app's Google Play page
     * @param context activity or application
     */
    public static void showRateDialog(final Context context) {
        // Returns without showing anything for a null context or a finishing Activity.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;

        final View view = LayoutInflater.from(context).inflate(R.layout.rate_dialog, null);

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context,
                R.style.playlist_dialog2);
        builder.setView(view);
        // The dialog is not cancelable, so it closes only through one of the two buttons, and each
        // button writes preferences.
        builder.setCancelable(false);

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();

        Button rateCancelBtn = view.findViewById(R.id.rate_cancel);
        Button rateOkBtn = view.findViewById(R.id.rate_ok);

        rateOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so "rate_already" becomes true even when the store Intent cannot
                    // be started. The later checks in showRateIfNeeded then never show the dialog
                    // again.
                    PreferenceStore.saveBoolean( "rate_already", true);
                }
                dialog.cancel();
            }
        });

        rateCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // "Later" clears "rate_already" and stamps the current time, which starts the
                // one-day wait checked in showRateIfNeeded.
                PreferenceStore.saveBoolean( "rate_already", false);
                PreferenceStore.saveLong("later_time", System.currentTimeMillis());
                dialog.cancel();
            }
        });
    }

    /**
     * Share the APP (show the apps which the system can support)
     * @param context activity or service
     */
    public static void shareApp(final Context context) {
        if (context == null) return;

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // Looks up this app's own package to obtain its label resource for the subject; if the
            // lookup fails, packageInfo stays null and the toast branch runs.
            packageInfo = packageManager.getPackageInfo(DMApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/*");

            String url = "https://play.google.com/store/apps/details?id="
                    + context.getPackageName();
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    "[Share]:" + context.getString(packageInfo.applicationInfo.labelRes));
            intent.putExtra(Intent.EXTRA_TEXT,
                    "The best Free Video Player has powerful function,try to use it now!!! "
                            + url);
            context.startActivity(Intent.createChooser(intent, "Share APP"));
        } else
            Toaster.showToast("Can not share the APP", android.widget.Toast.LENGTH_SHORT);
    }

    /**
     * Show rate dialog on special condition (second app start, then again a day after it was postponed)
     * @param context activity or application context
     */
    public static void showRateIfNeeded(Context context) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;

        // Setting "can_show_rate" to false turns the whole schedule off.
        if (!PreferenceStore.getBoolean( "can_show_rate", true))
            return;

        int startTimes = PreferenceStore.getInt("app_start_times", 0);
        boolean rateAlready = PreferenceStore.getBoolean("rate_already", false);

        // Defaults to now, so if nothing has stamped a time yet, timeGap is about 0 and the
        // one-day test fails.
        long laterTime = PreferenceStore.getLong(
                "later_time", System.currentTimeMillis());

        // 1 × 24 × 3600 × 1000 = 86,400,000 ms, which still fits in int arithmetic before widening
        // to long.
        long RATE_TIME_GAP = 1 * 24 * 3600 * 1000;

        long currentTime = System.currentTimeMillis();
        long timeGap = currentTime - laterTime;

        // Trace: the first call stores 1 and shows nothing; the second shows the dialog
        // unconditionally and stores 2. Calls at 2 and 3 show it only when not yet rated and at
        // least a day has passed since "later_time", advancing to 3 and then 4. At 4 or above
        // nothing happens, so the dialog appears at most three times.
        if (startTimes == 0) {
            PreferenceStore.saveInt("app_start_times", 1);
        } else if (startTimes == 1) {
            showRateDialog(context);
            PreferenceStore.saveInt("app_start_times", 2);
        } else if (startTimes == 2) {
            if (!rateAlready && (timeGap >= RATE_TIME_GAP)) {
                showRateDialog(context);
                PreferenceStore.saveInt("app_start_times", 3);
            }
        } else if (startTimes == 3) {
            if (!rateAlready && (timeGap >= RATE_TIME_GAP)) {
                showRateDialog(context);
                PreferenceStore.saveInt("app_start_times", 4);
            }
        }
    }

    public static int getStatusBarHeight(Context context)  {
        // Looks up the platform's "status_bar_height" dimension by name and returns it in pixels
        // for this context's display.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isKeepActivitiesEnabled(Context context){
        // When ALWAYS_FINISH_ACTIVITIES is 1, a dialog is shown and false returned. Its OK button
        // opens developer settings without dismissing the dialog; Cancel only dismisses it. Any
        // other setting value returns true with no UI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
                Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1){
            View view = LayoutInflater.from(context).inflate(R.layout.donnot_keep_activities, null);

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context,
                    R.style.playlist_dialog2);
            builder.setCancelable(true);
            builder.setView(view);

            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();

            Button cancelBtn = view.findViewById(R.id.btn_cancel);
            Button okBtn = view.findViewById(R.id.btn_ok);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * android.settings.APPLICATION_DEVELOPMENT_SETTINGS
                     * */
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    context.startActivity(intent);
                }
            });
            return false;
        }
        return true;
    }
}
