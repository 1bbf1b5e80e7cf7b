package org.telnotia.player.interfaces;

public interface OnEqualizerBarChangeListener {
    void onProgressChanged(float value);
}
