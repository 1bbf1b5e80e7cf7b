package org.telnotia.player.interfaces;

/**
 * A screen that reloads its list when the media library, the play queue or the current song
 * changes. The code says what changed (for example 10011 after a media store change).
 */
public interface IDMRefrshable {
    void DMRefresh(int code);

    void setCurrentPlayIndex(String location);
}
