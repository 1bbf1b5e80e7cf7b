/*
 * The launcher screen. A bottom tab row switches between the video and the audio main tab
 * fragments; folder lists, the search results and the saved addresses open over them in the same
 * container with a back-stack entry, and a playlist's songs open in SecondaryActivity. Each time
 * the screen comes back to the front it asks the interstitial ad service for an ad (command 2005,
 * which the service only obeys once its interval has passed).
 */
package org.telnotia.player.gui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.R;
import org.telnotia.player.gui.audio.DMAudioFileBrowserSecondFragment;
import org.telnotia.player.gui.audio.DMAudioMainTabFragment;
import org.telnotia.player.gui.mrl.MrlFragment;
import org.telnotia.player.gui.video.DMVideoFileBrowserSecondFragment;
import org.telnotia.player.gui.video.DMVideoMainTabFragment;
import org.telnotia.player.media.MediaLibrary;
import org.telnotia.player.media.MediaWrapper;
import org.telnotia.player.media.SearchFragment;
import org.telnotia.player.services.InterstitialAdService;
import org.telnotia.player.util.AppUtils;
import org.telnotia.player.util.PermissionChecker;

public class MainActivity extends AppCompatActivity {

    public static final String TAB_VIDEO = "video_tab";
    public static final String TAB_AUDIO = "audio_tab";

    private TabLayout mMainSwitch;
    private InterstitialAdService.AdServiceConnector mAdConnector;
    private InterstitialAdService mAdService;
    /**
     * Set in onRestart, so onResume asks for an ad only when the screen returns to the front,
     * not on the first start.
     */
    private boolean mReturned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMainSwitch = (TabLayout) findViewById(R.id.main_switch);
        mMainSwitch.addTab(mMainSwitch.newTab().setText(R.string.main_tab_video).setTag(TAB_VIDEO));
        mMainSwitch.addTab(mMainSwitch.newTab().setText(R.string.main_tab_audio).setTag(TAB_AUDIO));
        mMainSwitch.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showMainTab((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showMainTab((String) tab.getTag());
            }
        });
        if (savedInstanceState == null) {
            MediaLibrary.getInstance().scanMediaItems(false);
            showMainTab(TAB_VIDEO);
            // Targeting SDK 23 or later, the app asks for storage to read the media store; the
            // media is scanned again once it is granted.
            if (!PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionChecker.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 1);
            }
        }

        mAdConnector = new InterstitialAdService.AdServiceConnector(this,
                new InterstitialAdService.AdServiceConnector.ConnectionCallback() {
                    @Override
                    public void onDisconnected() {
                        mAdService = null;
                    }

                    @Override
                    public void onConnected(InterstitialAdService service) {
                        mAdService = service;
                    }
                });
        mAdConnector.bind();

        // Start-up checks: the "don't keep activities" warning and the rate prompt.
        if (AppUtils.isKeepActivitiesEnabled(this)) {
            AppUtils.showRateIfNeeded(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            MediaLibrary.getInstance().scanMediaItems(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mReturned = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReturned) {
            mReturned = false;
            if (mAdService != null) {
                mAdService.handleCommand(2005);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mAdConnector.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.main_menu_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                showSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_settings:
                startActivity(new Intent(this, SecondaryActivity.class)
                        .putExtra(SecondaryActivity.KEY_FRAGMENT, SecondaryActivity.SETTINGS));
                return true;
            case R.id.main_menu_saved_addresses:
                showOver(new MrlFragment(), "saved_addresses", getString(R.string.saved_addresses));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the video or the audio main tab, dropping whatever was opened over the current one.
     */
    public void showMainTab(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = TAB_AUDIO.equals(tag) ? new DMAudioMainTabFragment() : new DMVideoMainTabFragment();
        fm.beginTransaction().replace(R.id.main_container, fragment, tag).commit();
    }

    /**
     * Opens the search results for the query over the current screen.
     */
    public void showSearch(String query) {
        if (TextUtils.isEmpty(query)) {
            query = "";
        }
        // A new query replaces the results of the previous one instead of stacking over them.
        getSupportFragmentManager().popBackStackImmediate("search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setQueryStr(query.trim());
        showOver(searchFragment, "search", null);
    }

    /**
     * Opens the videos at the given paths as a list titled name. The paths are copied at once:
     * the caller clears its list after this call.
     */
    public void openVideoList(String tag, String name, List<String> locations) {
        DMVideoFileBrowserSecondFragment fragment = new DMVideoFileBrowserSecondFragment();
        fragment.setFolderName(name);
        fragment.setVideoLocationList(locations);
        showOver(fragment, tag, name);
    }

    /**
     * Opens the songs at the given paths as a folder list titled name. The paths are copied at
     * once: the caller clears its list after this call.
     */
    public void openFolderList(String tag, String name, List<String> locations) {
        DMAudioFileBrowserSecondFragment fragment = new DMAudioFileBrowserSecondFragment();
        fragment.setAudioLocationList(locations);
        showOver(fragment, tag, name);
    }

    /**
     * Opens a playlist's songs in SecondaryActivity, whose fragment titles the action bar with
     * the playlist name. The intent carries its own copy of the list.
     */
    public void showSongList(String tag, String name, List<String> songs) {
        Intent intent = new Intent(this, SecondaryActivity.class);
        intent.putExtra(SecondaryActivity.KEY_FRAGMENT, tag);
        intent.putExtra(SecondaryActivity.KEY_NAME, name);
        intent.putStringArrayListExtra(SecondaryActivity.KEY_LIST,
                songs == null ? new ArrayList<String>() : new ArrayList<String>(songs));
        startActivity(intent);
    }

    /**
     * Opens a video group: the videos whose title starts with name.
     */
    public void showFragment(String tag, String name) {
        List<String> locations = new ArrayList<>();
        String prefix = name.toLowerCase();
        for (MediaWrapper media : new ArrayList<>(MediaLibrary.getInstance().getMediaItems())) {
            if (media.getType() == 0 && media.getTitle() != null
                    && media.getTitle().toLowerCase().startsWith(prefix)) {
                locations.add(media.getLocation());
            }
        }
        openVideoList(tag, name, locations);
    }

    private void showOver(Fragment fragment, String tag, String title) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
