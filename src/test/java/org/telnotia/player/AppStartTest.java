/*
 * Checks in Robolectric that the app starts as DMApplication and that its launcher entry opens
 * MainActivity. It also checks that the main screen shows Video and Audio tabs, with four tabs
 * under the video page and three under the audio page once Audio is selected.
 */
package org.telnotia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.host.Devices;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainActivityWithVideoAndAudioTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof DMApplication);
        Devices.install(context, null, null);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the tasks that setup posted to the main looper, so the tabs exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout main = activity.findViewById(R.id.main_switch);
        assertEquals("Video", main.getTabAt(0).getText().toString());
        assertEquals("Audio", main.getTabAt(1).getText().toString());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.dm_tablayout)).getTabCount());

        main.getTabAt(1).select();
        // Runs anything the tab selection posted before the audio page's tab layout is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.dm_audio_tablayout)).getTabCount());
    }
}
