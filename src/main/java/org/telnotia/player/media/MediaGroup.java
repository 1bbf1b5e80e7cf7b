package org.telnotia.player.media;

/**
 * A row of the history list that stands for several items (the history adapter keeps such rows in
 * place when it updates its list).
 */
public class MediaGroup extends MediaWrapper {

    public MediaGroup(MediaWrapper media) {
        super(media.getUri(), media.getType());
    }
}
