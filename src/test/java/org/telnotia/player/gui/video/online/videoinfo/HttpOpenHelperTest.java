package org.telnotia.player.gui.video.online.videoinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        PreferenceStore.saveInt(HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpOpenHelper.SERVER_PROPERTY);
    }

    private void serveVersion(String text) throws Exception {
        Files.write(new File(folder.getRoot(), "version.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionWithTrailingNewlineIsNewOnlyWhenItChanges() throws Exception {
        serveVersion("7\n");
        assertTrue(HttpOpenHelper.isNewVideoInfoVersion());
        assertTrue(PreferenceStore.getBoolean(HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, false));
        assertEquals(7, PreferenceStore.getInt(HttpOpenHelper.VIDEO_INFO_XML_VERSION_NUM, -1));

        assertFalse(HttpOpenHelper.isNewVideoInfoVersion());
        assertFalse(PreferenceStore.getBoolean(HttpOpenHelper.VIDEO_INFO_XML_IS_RELOAD, true));

        serveVersion("8\r\n");
        assertTrue(HttpOpenHelper.isNewVideoInfoVersion());
    }
}
