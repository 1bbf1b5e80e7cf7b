/*
 * Hosts a ViewPager of video pages under a TabLayout whose tab icons swap between selected and
 * unselected drawables. onCreate stores the activity first, because initFragment, run from
 * onCreateView, passes it to setIndicator for dp conversion. initFragment attaches the pager
 * adapter, creates the tabs, sets their icons and installs the selection listener, in that order.
 * onStart sets the action bar title and assumes the host is MainActivity.
 */
package org.telnotia.player.gui.video;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import org.telnotia.player.R;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.gui.MainActivity;

public class DMVideoMainTabFragment extends Fragment{
    private FragmentActivity mActivity;
    /**
     * Given in dp; setIndicator converts it with AppUtils.dpToPx and applies it to both sides of
     * every tab.
     */
    private static final int INDICATOR_MARGIN = 15;

    private DMVideoPagerAdapter mDMVideoPagerAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TabLayout.Tab[] mTabs;

    /**
     * Both icon arrays are indexed by tab position. initFragment calls getTabAt(i) for each index,
     * so the adapter must provide at least this many pages.
     */
    final int[] arrIconsUneleted = {
            R.drawable.dm_ic_video_video_unselected,
            R.drawable.dm_ic_video_recent_unselected,
            R.drawable.dm_ic_video_download_unselected,
            R.drawable.dm_ic_video_folder_unselected
    };
    final int[] arrIconsSeleted = {
            R.drawable.dm_ic_video_video_selected,
            R.drawable.dm_ic_video_recent_selected,
            R.drawable.dm_ic_video_download_selected,
            R.drawable.dm_ic_video_folder_selected
    };

    private void initFragment(View v){
        mTabLayout = (TabLayout)v.findViewById(R.id.dm_tablayout);
        mViewPager = (ViewPager)v.findViewById(R.id.dm_view_pager);
        mDMVideoPagerAdapter = new DMVideoPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mDMVideoPagerAdapter);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        // Tabs are created from the adapter here, so getTabAt and setIndicator only work after
        // this call.
        mTabLayout.setupWithViewPager(mViewPager);
        setIndicator(mActivity,mTabLayout,INDICATOR_MARGIN,INDICATOR_MARGIN);

        mTabs = new TabLayout.Tab[arrIconsUneleted.length];
        for (int i=0 ; i<arrIconsUneleted.length; i++){
            // setIcon returns the same tab, so the array stores the tabs themselves; the listener
            // later finds them by identity.
            mTabs[i] = mTabLayout.getTabAt(i).setIcon(arrIconsUneleted[i]);
        }
        // Marks the first tab selected by hand to match setCurrentItem(0).
        mTabs[0].setIcon(arrIconsSeleted[0]);
        mViewPager.setCurrentItem(0);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (int i=0; i<mTabs.length; i++){
                    if (tab==mTabs[i]){
                        tab.setIcon(arrIconsSeleted[i]);
                        mViewPager.setCurrentItem(i);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                for (int i=0; i<mTabs.length; i++){
                    if (tab==mTabs[i]){
                        tab.setIcon(arrIconsUneleted[i]);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity=getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstaceState) {
        View v = inflater.inflate(R.layout.dm_video_tab,null);
        initFragment(v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Video");
    }

    // Reads the TabLayout's private tab strip by reflection to give every tab equal width and side margins.
    public static void setIndicator(Context context, TabLayout tabs, int leftDip, int rightDip) {
        // getDeclaredField only looks at fields declared on this exact runtime class, so for a
        // TabLayout subclass the lookup throws and ends in the catch.
        Class<?> tabLayout = tabs.getClass();
        LinearLayout llTab;
        try {
            Field tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
            tabStrip.setAccessible(true);
            llTab = (LinearLayout) tabStrip.get(tabs);
        } catch (Exception e) {
            e.printStackTrace();
            llTab = null;
        }

        int left = AppUtils.dpToPx(context, leftDip);
        int right = AppUtils.dpToPx(context, rightDip);

        if (llTab!=null){
            for (int i = 0; i < llTab.getChildCount(); i++) {
                View child = llTab.getChildAt(i);
                child.setPadding(0, 0, 0, 0);
                // Zero width with weight 1 splits the strip equally; with the 15dp margins, each
                // tab gets an equal share minus 15dp on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }
        }

    }

}
