/*
 * Drives MainActivity's saved-addresses screen under Robolectric: an address typed and opened is
 * launched as a VIEW intent, stored in MediaDatabase history, listed as a row, and then deleted
 * from that row. Services are bound in setUp before the activity is built. Because the main looper
 * is paused, idle runs queued tasks after each click, and the final idleFor advances the looper
 * clock so delayed work from the delete can run.
 */
package org.telnotia.player.gui.mrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.telnotia.player.host.Devices;
import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.media.MediaDatabase;

@RunWith(RobolectricTestRunner.class)
public class MrlFragmentTest {

    /**
     * One fixed value serves as the typed input, the intent data, the history entry and the row
     * text.
     */
    private static final String ADDRESS = "http://media.example/video_player/clip.mp4";

    @Before
    public void setUp() throws Exception {
        // The app's services, bound as a device binds them.
        Devices.bindServices(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addressIsOpenedSavedListedAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).clickMenuItem(R.id.main_menu_saved_addresses);
        idle();

        EditText input = (EditText) activity.findViewById(R.id.mrl_edit);
        input.setText(ADDRESS);
        activity.findViewById(R.id.mrl_open).performClick();
        idle();

        // Robolectric records started activities instead of launching them, so this returns the
        // intent the open button fired.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ADDRESS, opened.getDataString());
        assertTrue(MediaDatabase.getInstance().getMrlhistory().contains(ADDRESS));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.mrl_list);
        // Robolectric does no layout pass of its own; without this measure and layout with fixed
        // bounds no view holder exists and the lookup below returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(ADDRESS, ((TextView) row.itemView.findViewById(R.id.mrl_item_uri)).getText().toString());

        // Clears the recorded intents so the null check below sees only what happens after the
        // delete click.
        shadowOf(app).clearNextStartedActivities();
        row.itemView.findViewById(R.id.mrl_item_delete).performClick();
        // A tap on the row's text while it is being removed opens nothing.
        row.itemView.findViewById(R.id.mrl_item_uri).performClick();
        // Checked before idling, so it covers the moment while the removal is still queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        idle();
        // The row is already gone from the adapter here, before the clock advance below, so the
        // list and the stored history are emptied at different times.
        assertEquals(0, list.getAdapter().getItemCount());
        // The stored address goes once the undo bar has timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(MediaDatabase.getInstance().getMrlhistory().contains(ADDRESS));
    }
}
