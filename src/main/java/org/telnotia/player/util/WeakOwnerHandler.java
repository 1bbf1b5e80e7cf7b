package org.telnotia.player.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * implementation of a weak reference handler for external objects.
 */
public abstract class WeakOwnerHandler<T> extends Handler {
    /**
     * Held weakly so a pending message does not keep the owner alive; getOwner returns null once
     * it has been collected.
     */
    private WeakReference<T> mOwner;

    public WeakOwnerHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }
}
