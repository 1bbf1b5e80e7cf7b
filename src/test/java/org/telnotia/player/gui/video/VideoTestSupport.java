/*
 * Shared helpers for the video tests. file and video copy the bundled test clip into the app's
 * files directory under a named folder and make that directory visible through MediaHost; video
 * also stores a MediaWrapper for the copy in MediaDatabase. settle waits until the background
 * executor and the main looper have both run out of work. fragment, find and clickPopupItem search
 * the fragment tree, the view tree and every window's root view, in that order of scope.
 */
package org.telnotia.player.gui.video;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.telnotia.player.DMApplication;
import org.telnotia.player.host.MediaHost;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaWrapper;

/** Test videos and helpers shared by the video tests. */
class VideoTestSupport {

    /**
     * A copy of the test video (media/clip.mp4, 3 s) named name.mp4 in folder, stored in the media
     * database as a scan stores it; the device's media store stand-in tells the player about it.
     */
    static MediaWrapper video(Context context, String folder, String name) throws Exception {
        File file = file(context, folder, name);
        // The length of 3000 ms matches the 3 s clip. The last argument is the modification time
        // in whole seconds, so a file changed at 1,234,567 ms is stored as 1,234.
        MediaWrapper mw = new MediaWrapper(Uri.fromFile(file), 0, 3000, 0, null, name, null, null, null, null,
                0, 0, null, -2, -2, 0, 0, file.lastModified() / 1000);
        // The real byte count is set so that folder rows can show the summed size of their files.
        mw.setSize(file.length());
        MediaDatabase.getInstance().addMedia(mw);
        return mw;
    }

    /** A copy of the test video in the device's media store only. */
    static File file(Context context, String folder, String name) throws Exception {
        File dir = new File(context.getFilesDir(), folder);
        // mkdirs returns false when the folder already exists; that result is ignored, so a folder
        // can be reused.
        dir.mkdirs();
        File file = new File(dir, name + ".mp4");
        try (InputStream in = VideoTestSupport.class.getResourceAsStream("/media/clip.mp4")) {
            // REPLACE_EXISTING lets the same name be copied again without failing.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The whole files directory is handed over on each copy, so every folder made so far is
        // visible to the device index.
        MediaHost.install(context, context.getFilesDir());
        return file;
    }

    /** Lets the app's background work and the main looper run until both are quiet. */
    static void settle() throws Exception {
        // Each of the eight rounds waits up to 5 s for a no-op posted through
        // DMApplication.runBackground to run, then sleeps 30 ms. It then advances the main looper
        // 700 ms, running every post that falls due. The repeated rounds give work passed from
        // background to main thread and back several turns. A timed-out await is not checked, so
        // it does not fail the test here.
        for (int i = 0; i < 8; i++) {
            CountDownLatch done = new CountDownLatch(1);
            DMApplication.runBackground(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Searches breadth first. Each visited fragment's children are appended to the list being
        // walked by index, so nested fragments are reached later in the same loop. Only added
        // fragments match, so a detached instance of the type is skipped.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (type.isInstance(f) && f.isAdded()) return (T) f;
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View find(View view, String text) {
        // Depth first over children in order, matching the whole text exactly; returns the first
        // match or null when there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the item with this title in the popup menu on screen. */
    @SuppressWarnings("unchecked")
    static void clickPopupItem(String title) throws Exception {
        // Gives the popup 100 ms of main looper time to be shown before the windows are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Popups live in their own windows outside the activity's view tree, so the root views of
        // every window are read from WindowManagerGlobal's mViews field by reflection. The list is
        // copied because the click below can close the popup and change the original list.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(global));
        // Newer windows come later in the list, so searching from the end finds the topmost popup
        // first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View item = find(roots.get(i), title);
            if (item == null) continue;
            while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
            ListView list = (ListView) item.getParent();
            int position = list.getPositionForView(item);
            // Passes the row, its position and its id, the same values the list passes on a real
            // tap, and then idles the looper so the menu action runs before returning.
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Reached only when no window shows an item with this exact title.
        fail("no popup item " + title);
    }
}
