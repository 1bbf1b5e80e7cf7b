package org.telnotia.player.interfaces;

import android.net.Uri;

/**
 * Told when the cover of the media at this Uri has been extracted or downloaded.
 */
public interface IUpdateCover {
    void onUpdateCover(Uri uri);
}
