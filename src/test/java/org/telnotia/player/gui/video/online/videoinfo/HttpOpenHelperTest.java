/*
 * Tests HttpOpenHelper against a local VideoServer that serves files from a temporary folder.
 * setUp starts the server, points HttpOpenHelper at it through a system property and resets the
 * stored version number to -1; tearDown stops the server and clears the property so later tests do
 * not reach a stopped server. One test covers reading version.txt and the reload flag stored
 * alongside it. The other counts the listener callbacks when requested files are absent.
 */
package org.telnotia.player.gui.video.online.videoinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.telnotia.player.host.VideoServer;
import org.telnotia.player.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class HttpOpenHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoServer server;

    @Before
    public void setUp() throws Exception {
        server = new VideoServer(folder.getRoot(), 0).start();
        System.setProperty(HttpOpenHelper.SERVER_PROPERTY, server.getUrl());
        // -1 sits below any version served in these tests, so the first check always sees a
        // change.
        PreferenceStore.saveInt(HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpOpenHelper.SERVER_PROPERTY);
    }

    private void serveVersion(String text) throws Exception {
        // version.txt at the folder root is what the server hands out when the helper asks for the
        // version.
        Files.write(new File(folder.getRoot(), "version.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionWithTrailingNewlineIsNewOnlyWhenItChanges() throws Exception {
        // The trailing newline must be trimmed before parsing; the number stored afterwards is 7.
        serveVersion("7\n");
        assertTrue(HttpOpenHelper.isNewVideoInfoVersion());
        assertTrue(PreferenceStore.getBoolean(HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false));
        assertEquals(7, PreferenceStore.getInt(HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1));

        // Asking again with the same file returns false and clears the reload flag; the default of
        // true in the read proves the flag was written as false.
        assertFalse(HttpOpenHelper.isNewVideoInfoVersion());
        assertFalse(PreferenceStore.getBoolean(HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, true));

        // A Windows line ending is trimmed too, and 8 differs from the stored 7, so it counts as
        // new.
        serveVersion("8\r\n");
        assertTrue(HttpOpenHelper.isNewVideoInfoVersion());
    }

    @Test
    public void aMissingFileOnTheServerReportsOneError() throws Exception {
        // Index 0 counts successes and index 1 errors; an array is used because the anonymous
        // listener can only update captured state through a final reference.
        int[] calls = new int[2];
        HttpOpenHelper.DownloadListener listener = new HttpOpenHelper.DownloadListener() {
            @Override
            public void downloadSuccess() {
                calls[0]++;
            }

            @Override
            public void downLoadError() {
                calls[1]++;
            }
        };
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected wifi network and mounted storage are set up so the downloads get as far as
        // the request and fail only because the file is missing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = folder.newFolder("saved");
        // Neither None.jpg nor videoInfo.xml exists in the served folder. The counts checked right
        // after each call show each failure reports exactly one error and no success before the
        // call returns.
        HttpOpenHelper.downloadPicture(server.getUrl() + "/video_player/cover/None.jpg", dir.getPath(), "None.jpg", listener);
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        HttpOpenHelper.downloadPlainFile(server.getUrl() + "/video_player/videoInfo.xml", dir.getPath(), "videoInfo.xml", listener);
        assertEquals(0, calls[0]);
        assertEquals(2, calls[1]);
    }
}
