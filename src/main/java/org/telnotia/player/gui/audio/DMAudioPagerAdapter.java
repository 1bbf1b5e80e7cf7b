/*
 * Supplies the three audio pages by position: 0 all audio, 1 playlists, 2 folders, each built as a
 * new fragment whenever FragmentPagerAdapter asks for one.
 */
package org.telnotia.player.gui.audio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class DMAudioPagerAdapter extends FragmentPagerAdapter {
    private static final int AUDIO_ALL = 0;
    private static final int AUDIO_PLAYLIST = 1;
    private static final int AUDO_FOLDER = 2;
    public DMAudioPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2; getCount keeps the pager within that range.
        Fragment f = null;
        if (position == AUDIO_ALL) {
            f = new DMAudioAllFragment();
        } else if (position == AUDIO_PLAYLIST) {
            f = new DMAudioPlayListFragment();
        } else if (position == AUDO_FOLDER) {
            f = new DMAudioFileBrowserFragment();
        }
        return f;
    }
}
