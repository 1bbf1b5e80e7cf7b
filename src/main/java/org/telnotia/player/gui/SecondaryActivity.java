/*
 * Hosts one screen in R.id.fragment_placeholder, chosen by the intent's KEY_FRAGMENT extra: the
 * settings (SettingsFragment, which opens the licence and privacy policy screens over itself in
 * the same container) or a playlist's songs (DMAudioPlayListSecondFragment, given KEY_NAME and
 * KEY_LIST). The action bar's up arrow goes back.
 */
package org.telnotia.player.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;

import org.telnotia.player.R;
import org.telnotia.player.gui.audio.DMAudioPlayListSecondFragment;
import org.telnotia.player.gui.preferences.SettingsFragment;

public class SecondaryActivity extends AppCompatActivity {

    /**
     * Intent extra keys: KEY_FRAGMENT picks the screen, while KEY_NAME and KEY_LIST are read only
     * when the playlist screen is built.
     */
    public static final String KEY_FRAGMENT = "fragment";
    public static final String KEY_NAME = "name";
    public static final String KEY_LIST = "list";

    /**
     * The values of KEY_FRAGMENT that createFragment knows. Any other value, or a missing extra,
     * makes onCreate finish the activity at once.
     */
    public static final String SETTINGS = "settings";
    public static final String AUDIO_PLAYLIST = "audio_playlist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start. After recreation the fragment manager restores the fragment it
        // already placed, and replacing it here would discard that restored fragment and its
        // state.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(getIntent().getStringExtra(KEY_FRAGMENT));
            // An unknown key leaves nothing to show, so the activity closes and the return skips
            // the transaction.
            if (fragment == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_placeholder, fragment)
                    .commit();
        }
    }

    private Fragment createFragment(String key) {
        if (SETTINGS.equals(key)) {
            return new SettingsFragment();
        } else if (AUDIO_PLAYLIST.equals(key)) {
            DMAudioPlayListSecondFragment fragment = new DMAudioPlayListSecondFragment();
            fragment.setPlayListName(getIntent().getStringExtra(KEY_NAME));
            // A missing list extra becomes an empty list, so the fragment is never handed null.
            ArrayList<String> songs = getIntent().getStringArrayListExtra(KEY_LIST);
            fragment.setAudioNameList(songs == null ? new ArrayList<String>() : songs);
            return fragment;
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate. It acts as the back button, which
        // pops any back-stack entry before the activity finishes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
