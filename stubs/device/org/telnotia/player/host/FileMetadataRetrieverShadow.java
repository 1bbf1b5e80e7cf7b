/*
 * Stand-in (device part, the start runner): Robolectric's MediaMetadataRetriever shadow knows only
 * the files it was told about; a device's retriever reads any file. This one reads the facts of a
 * file that shows up later (a finished download) when the app asks for it. Use it with
 * @Config(shadows = FileMetadataRetrieverShadow.class).
 */
package org.telnotia.player.host;

import android.media.MediaMetadataRetriever;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class FileMetadataRetrieverShadow extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        MediaFacts facts = MediaFacts.read(new File(path));
        if (facts != null)
            MediaHost.registerFacts(facts);
        super.setDataSource(path);
    }
}
