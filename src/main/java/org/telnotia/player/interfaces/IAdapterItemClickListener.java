package org.telnotia.player.interfaces;

import android.view.View;

public interface IAdapterItemClickListener {
    void onItemClick(View view, int position);
}
