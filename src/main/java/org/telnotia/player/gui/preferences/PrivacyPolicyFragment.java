/*
 * Static screen that inflates privacy_policy_fragment. Each time it starts, it sets the action bar
 * title of its SecondaryActivity host.
 */
package org.telnotia.player.gui.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.telnotia.player.R;
import org.telnotia.player.gui.SecondaryActivity;

public class PrivacyPolicyFragment extends Fragment {

    public PrivacyPolicyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return layoutInflater.inflate(R.layout.privacy_policy_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        SecondaryActivity secondaryActivity = (SecondaryActivity) getActivity();
        secondaryActivity.getSupportActionBar().setTitle("Privacy Policy");
    }

}
