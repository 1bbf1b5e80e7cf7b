/*
 * Hosts the audio section as three swipeable pages (all audio, playlists, folders) under a tab
 * bar. initFragment links the ViewPager to DMAudioPagerAdapter and the TabLayout, spaces the tabs
 * with setIndicator and gives each tab an icon. A tab listener then swaps each tab between its
 * selected and unselected icon by index.
 */
package org.telnotia.player.gui.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import org.telnotia.player.R;
import org.telnotia.player.util.AppUtils;

public class DMAudioMainTabFragment extends Fragment {
    private static final int INDICATOR_MARGIN = 30;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private DMAudioPagerAdapter mDMAudioPagerAdapter;

    private TabLayout.Tab[] mTabs;
    private FragmentActivity mActivity;

    /**
     * Indexed by tab position and parallel to arrIconsSeleted; both need one entry per pager page.
     */
    final int[] arrIconsUneleted = new int[]{
            R.drawable.dm_ic_audio_all_unselected,
            R.drawable.dm_ic_audio_playlist_unselected,
            R.drawable.dm_ic_audio_folder_unselected};

    final int[] arrIconsSeleted = new int[]{
            R.drawable.dm_ic_audio_all_selected,
            R.drawable.dm_ic_audio_playlist_selected,
            R.drawable.dm_ic_audio_folder_selected};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for setIndicator, which needs a Context to convert dp to pixels.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.audio_player_title);
        View view = inflater.inflate(R.layout.dm_audio_tab_layout, null);
        this.initFragment(view);
        return view;
    }

    private void initFragment(View view) {
        mTabLayout = (TabLayout) view.findViewById(R.id.dm_audio_tablayout);
        mViewPager = (ViewPager) view.findViewById(R.id.dm_audio_view_pager);
        mDMAudioPagerAdapter = new DMAudioPagerAdapter(getChildFragmentManager());
        // With three pages, a limit of 2 keeps every page's fragment alive whichever one is shown,
        // so switching tabs does not recreate them.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mDMAudioPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        setIndicator(mActivity, mTabLayout, INDICATOR_MARGIN, INDICATOR_MARGIN);

        // The tabs are kept so the listener can find a tab's index by identity. getTabAt requires
        // the pager to supply at least as many tabs as there are icons.
        mTabs = new TabLayout.Tab[arrIconsUneleted.length];
        for (int i = 0; i < arrIconsUneleted.length; i++) {
            mTabs[i] = mTabLayout.getTabAt(i).setIcon(arrIconsUneleted[i]);
        }
        // Page 0 starts selected, so its icon is switched to the selected variant here by hand.
        mTabs[0].setIcon(arrIconsSeleted[0]);
        mViewPager.setCurrentItem(0);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (int i = 0; i < mTabs.length; i++) {
                    // Comparing by reference against mTabs gives the index into both icon arrays.
                    if (tab == mTabs[i]) {
                        tab.setIcon(arrIconsSeleted[i]);
                        mViewPager.setCurrentItem(i);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                for (int i = 0; i < mTabs.length; i++) {
                    if (tab == mTabs[i]) {
                        tab.setIcon(arrIconsUneleted[i]);
                        break;
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Reads TabLayout's private slidingTabIndicator field by reflection to reach the row of tab views; if
     * that fails, the exception is printed and nothing changes. Each tab gets zero padding, width
     * 0 with weight 1 so the tabs share the width equally, and left and right margins converted
     * from dp (30 each from initFragment).
     */
    public static void setIndicator(Context ctx, final TabLayout tabs, int leftDip, int rightDip) {
        Class<?> tabLayout = tabs.getClass();
        Field tabStrip = null;
        LinearLayout layout = null;
        try {
            tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
            tabStrip.setAccessible(true); layout = (LinearLayout) tabStrip.get(tabs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int left = AppUtils.dpToPx(ctx, leftDip);
        int right = AppUtils.dpToPx(ctx, rightDip);
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.
                    LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }
}
