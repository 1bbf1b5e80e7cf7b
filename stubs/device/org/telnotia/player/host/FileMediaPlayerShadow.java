/*
 * Stand-in (device part, tests and the start runner only): Robolectric's MediaPlayer shadow tells
 * no picture size, and a device's player does; this one reports the size MediaHost read from the
 * video file; and a stream MediaHost could not read fails while it prepares, with the error a
 * device's player gives for an address it can't reach (MEDIA_ERROR_IO). Use it with
 * @Config(shadows = FileMediaPlayerShadow.class) or in robolectric.properties
 * (shadows=org.telnotia.player.host.FileMediaPlayerShadow).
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
    protected void prepareAsync() {
        super.prepareAsync();
        if (getMediaInfo() instanceof MediaHost.UnreadableStream)
            postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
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
