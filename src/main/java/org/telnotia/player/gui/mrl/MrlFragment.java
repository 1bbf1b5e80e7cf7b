/*
 * The saved addresses screen: an address field whose Open button plays the address through
 * MediaUtils.openStream and saves it in MediaDatabase, above the saved list that MrlAdapter shows
 * (tap to open again, delete with undo).
 */
package org.telnotia.player.gui.mrl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.telnotia.player.R;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;

public class MrlFragment extends Fragment {

    private EditText mAddressInput;
    private MrlAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mrl_layout, container, false);
        mAddressInput = (EditText) v.findViewById(R.id.mrl_edit);
        Button openButton = (Button) v.findViewById(R.id.mrl_open);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.mrl_list);
        mAdapter = new MrlAdapter(MediaDatabase.getInstance().getMrlhistory(), this);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(mAdapter);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processUri();
            }
        });
        mAddressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    processUri();
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    /**
     * Opens the typed address, saves it and shows it at the top of the saved list.
     */
    private void processUri() {
        String address = mAddressInput.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            return;
        }
        MediaDatabase.getInstance().addMrlhistoryItem(address);
        mAdapter.setItems(MediaDatabase.getInstance().getMrlhistory());
        mAddressInput.getText().clear();
        MediaUtils.openStream(getActivity(), address);
    }
}
