/*
 * Stand-in (device part, tests and the start runner only): Robolectric's MediaPlayer shadow tells
 * no picture size, and a device's player does; this one reports the size MediaHost read from the
 * video file. Use it with @Config(shadows = FileMediaPlayerShadow.class) or in
 * robolectric.properties (shadows=org.telnotia.player.host.FileMediaPlayerShadow).
 */
package org.telnotia.player.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class FileMediaPlayerShadow extends ShadowMediaPlayer {

    private MediaHost.FileMediaInfo fileInfo() {
        Object info = ReflectionHelpers.getField(this, "mediaInfo");
        return info instanceof MediaHost.FileMediaInfo ? (MediaHost.FileMediaInfo) info : null;
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        MediaHost.FileMediaInfo info = fileInfo();
        return info != null && isPrepared() ? info.width : super.getVideoWidth();
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        MediaHost.FileMediaInfo info = fileInfo();
        return info != null && isPrepared() ? info.height : super.getVideoHeight();
    }
}
