/*
 * The host program, a stand-in for an Android device: it starts the app under Robolectric the way
 * a launcher does (the manifest's launcher activity, through DMApplication), lets the main looper
 * run, drawing the window on each frame as a device does (so scrolls and animations end), and writes
 * what the screen shows to target/screen.png and target/screen.txt.
 *
 * Run it with `mvn -q test -Dtest=Start`; system properties give it its input:
 *   -Dmedia=DIR     a folder of audio and video files that the device's media store holds
 *   -Dhost=URL      the server the app's online pages read (the app's own addresses when unset)
 *   -Dclick=A,B     after the start, click the views showing these texts, one after the other;
 *                   #name clicks the view with that id, #name/N the Nth tab of a TabLayout or the
 *                   Nth child of another view with that id (from 0); a text that no view shows
 *                   picks the options-menu item with that title; ROW>STEP clicks STEP (a text or
 *                   #name) inside the list row showing the text ROW; #name=TEXT types TEXT into
 *                   that field (a search field also submits it), #name=N% drags that seek bar to
 *                   N% of its track; back presses the Back key; wait=N lets the app run N
 *                   seconds more
 *   -Dwait=SECONDS  how long the app runs before each capture (2 by default)
 */
package org.telnotia.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {FileMediaPlayerShadow.class, FileMetadataRetrieverShadow.class})
public class Start {

    @Test
    public void start() throws Exception {
        // Robolectric gives a window no surface and never draws it unless told to; a device draws
        // each frame, which is what runs a view's computeScroll (a ViewPager's page change ends there).
        ShadowView.setUseRealDrawTraversals(true);
        Context context = ApplicationProvider.getApplicationContext();
        Devices.install(context, System.getProperty("media"), System.getProperty("host"));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Devices.topActivity(Devices.start(launcher, launch));
        run(Long.getLong("wait", 2));
        String clicks = System.getProperty("click", "");
        for (String label : clicks.split(",")) {
            label = label.trim();
            if (label.isEmpty()) continue;
            if (label.matches("wait=\\d+")) run(Long.parseLong(label.substring(5)));
            else if (label.equals("back")) back(topWindow(activity));
            else if (label.matches("([^>]*>)?#[^=]*=.*")) type(topWindow(activity), label);
            else if (!clickMenuItem(activity, label)) click(topWindow(activity), label);
            activity = Devices.topActivity(activity);
            run(Long.getLong("wait", 2));
        }
        capture(topWindow(activity), new File("target"));
    }

    /** Lets the main looper and the app's background threads run for this many seconds. */
    static void run(long seconds) throws InterruptedException {
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static boolean clickMenuItem(Activity activity, String title) {
        if (topWindow(activity) != activity.getWindow().getDecorView() || find(topWindow(activity), title) != null) return false;
        ActionMenuView bar = findMenu(activity.getWindow().getDecorView());
        Menu menu = bar == null ? null : bar.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return true;
            }
        }
        return false;
    }

    static ActionMenuView findMenu(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = findMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String label) {
        View view = lookUp(root, label);
        if (view == null) throw new AssertionError("nothing on screen shows \"" + label + "\"");
        if (view instanceof TabLayout) return;
        // a finger on a view that takes no click: its touch listener sees it, then its parents
        if (!view.isClickable() && touch(view, view.getWidth() / 2f, view.getWidth() / 2f)) return;
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // a row of a list, such as a popup menu's item
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The view for a text, #name[/N] or ROW>STEP under root, or null; a tab of a TabLayout is
     * selected at once.
     */
    static View lookUp(View root, String label) {
        int row = label.indexOf('>');
        if (row > 0) {
            // the step inside the row: rows share their ids, so look in the row's views, going out
            View view = null;
            for (View inside = find(root, label.substring(0, row)); inside != null && view == null;
                 inside = inside.getParent() instanceof View ? (View) inside.getParent() : null) {
                view = lookUp(inside, label.substring(row + 1));
            }
            return view;
        }
        if (!label.startsWith("#")) return find(root, label);
        String[] parts = label.substring(1).split("/");
        View view = root.findViewById(root.getResources().getIdentifier(parts[0], "id", root.getContext().getPackageName()));
        if (view != null && parts.length > 1) {
            int index = Integer.parseInt(parts[1]);
            if (view instanceof TabLayout) {
                ((TabLayout) view).getTabAt(index).select();
                return view;
            }
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    /**
     * #name=TEXT: types the text into the field, as the keyboard does; a search field also submits
     * it. #name=N% drags a seek bar.
     */
    static void type(View root, String step) {
        String label = step.substring(0, step.indexOf('='));
        String text = step.substring(step.indexOf('=') + 1);
        View view = lookUp(root, label);
        if (view instanceof AbsSeekBar && view.isShown() && text.endsWith("%")) {
            drag((AbsSeekBar) view, Float.parseFloat(text.substring(0, text.length() - 1)) / 100);
            return;
        }
        if (!(view instanceof TextView) || !view.isShown()) throw new AssertionError("no field " + label + " on screen");
        for (View parent = view; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            if (parent instanceof SearchView) {
                ((SearchView) parent).setQuery(text, true);
                return;
            }
        }
        view.requestFocus();
        ((TextView) view).setText(text);
    }

    /** A finger on the seek bar's thumb, moved to the fraction of its track and lifted there. */
    static void drag(AbsSeekBar bar, float fraction) {
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, bar.getPaddingLeft() + track * (float) bar.getProgress() / bar.getMax(),
                bar.getPaddingLeft() + track * fraction);
    }

    /** A finger down at x, moved to x2 and lifted there, halfway down the view; whether it took the finger. */
    static boolean touch(View view, float x, float x2) {
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        boolean taken = view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x2, y, 0));
        return taken;
    }

    /** The Back key, sent to the window in front: it closes a popup menu, a dialog or the screen. */
    static void back(View root) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The window in front: the activity's own, or the last dialog or popup it opened that shows. */
    static View topWindow(Activity activity) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window == activity.getWindow().getDecorView()) return window;
            Context context = window.getContext();
            while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
            if (context == activity && window.isShown()) return window;
        }
        return activity.getWindow().getDecorView();
    }

    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())) return view;
        if (label.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the window as a PNG and the texts it shows, one a line. */
    static void capture(View root, File dir) throws IOException {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.txt"))) {
            out.write((String.join("\n", texts) + "\n").getBytes("UTF-8"));
        }
        System.out.println("Screen written to " + new File(dir, "screen.png").getAbsolutePath() + ", texts:\n"
                + String.join("\n", texts));
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
