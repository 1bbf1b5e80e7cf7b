/*
 * Supplies the fragments for a four-page pager, one page per video section. The private constants
 * give each page's position, and getItem builds a new fragment for whichever position the pager
 * asks for.
 */
package org.telnotia.player.gui.video;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class DMVideoPagerAdapter extends FragmentPagerAdapter
{
    private static final int FILE_BROWSER   = 3;
    private static final int VIDEO          = 0;
    private static final int VIDEO_DOWNLOAD = 2;
    private static final int VIDEO_HISTORY  = 1;

    public DMVideoPagerAdapter( final FragmentManager fragmentManager )
    {
        super( fragmentManager );
    }

    /**
     * The count of 4 covers positions 0 through 3, which matches the four position constants.
     */
    public int getCount()
    {
        return 4;
    }

    /**
     * The position is compared against each constant, and a matching one creates a new fragment,
     * so position 2 yields the download fragment. A position outside 0 to 3 falls through every
     * branch and returns null.
     */
    public Fragment getItem( int position )
    {
        Fragment fragment = null;
        if( position == VIDEO_HISTORY )
        {
            fragment = new DMVideoHistoryFragment();
        }
        else if( position == FILE_BROWSER )
        {
            fragment = new DMVideoFileBrowserFragment();
        }
        else if( position == VIDEO )
        {
            fragment = new VideoListFragment();
        }
        else if( position == VIDEO_DOWNLOAD )
        {
            fragment = new DMVideoDownLoadFragment2();
        }

        return fragment;
    }
}
