package org.telnotia.player.interfaces;

import java.util.List;

import org.telnotia.player.media.MediaWrapper;

/**
 * Receives the media that a scan of the device's media store found.
 */
public interface IMediaScanner {
    void scanSuccess(List<MediaWrapper> data);
}
