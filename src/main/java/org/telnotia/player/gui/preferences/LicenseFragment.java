/*
 * Screen that shows the bundled licenses.html asset in a WebView with a transparent background. On
 * each start it sets the title of the host's action bar, and it casts that host to
 * SecondaryActivity.
 */
package org.telnotia.player.gui.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.telnotia.player.R;
import org.telnotia.player.gui.SecondaryActivity;

public class LicenseFragment extends Fragment {
    public LicenseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against a
        // container.
        View root = inflater.inflate(R.layout.fragment_license, null);
        WebView licensesWebview = (WebView) root.findViewById(R.id.licenses_webview);
        // A colour of 0 plus a background alpha of 0 make the WebView see-through, so the screen
        // behind shows around the page.
        licensesWebview.setBackgroundColor(0x00000000);
        licensesWebview.getBackground().setAlpha(0);
        licensesWebview.loadUrl("file:///android_asset/licenses.html");
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        SecondaryActivity secondaryActivity = (SecondaryActivity) getActivity();
        // Set on every start, so the title comes back when this screen returns from the back
        // stack.
        secondaryActivity.getSupportActionBar().setTitle("License");
    }
}
