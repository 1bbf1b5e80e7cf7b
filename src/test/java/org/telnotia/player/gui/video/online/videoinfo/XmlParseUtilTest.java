/*
 * Feeds XmlParseUtil.parse a two-video document as a plain JUnit test, so the JVM's own XML parser
 * is used. It checks every field of the first entry and that a second entry carrying only some
 * tags still comes back.
 */
package org.telnotia.player.gui.video.online.videoinfo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class XmlParseUtilTest {

    @Test
    public void readsEveryVideoUnderTheJvmParser() {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<videos>\n"
                + "<video><id>1</id><name>Sea.mp4</name><videosize>1048576.9</videosize>"
                + "<duration>65000</duration><videotype>Nature</videotype><publishyear>1950</publishyear>"
                + "<detail>Waves &amp; rocks</detail><director>A. Director</director>"
                + "<studiodirector>Studio</studiodirector><license>CC0</license>"
                + "<videourl>video/Sea.mp4</videourl></video>\n"
                + "<video><id>2</id><name>City Lights.mp4</name><videosize>2048</videosize>"
                + "<duration>1000</duration></video>\n</videos>\n";
        List<VideoDownLoadInfo> list = XmlParseUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, list.size());
        VideoDownLoadInfo sea = list.get(0);
        assertEquals(1, sea.getId());
        assertEquals("Sea.mp4", sea.getName());
        // 1048576.9 is read as 1048576, so the fraction is dropped, not rounded up to 1048577.
        assertEquals(1048576L, sea.getSize());
        assertEquals(65000L, sea.getDuration());
        assertEquals("Nature", sea.getType());
        assertEquals("1950", sea.getPublishYear());
        // The escaped ampersand in the detail text comes back as a plain &.
        assertEquals("Waves & rocks", sea.getDetail());
        assertEquals("A. Director", sea.getDirector());
        assertEquals("Studio", sea.getStudioDirector());
        assertEquals("CC0", sea.getLicense());
        assertEquals("video/Sea.mp4", sea.getVideoUrl());
        // Order follows the document, and the missing tags in the second entry do not stop it from
        // being returned.
        assertEquals("City Lights.mp4", list.get(1).getName());
    }
}
