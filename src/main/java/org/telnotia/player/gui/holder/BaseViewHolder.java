/*
 * Common base for the list row holders. It gives adapters one typed bindHolder entry point, and
 * subclasses only pass their row view up to RecyclerView.ViewHolder.
 */
package org.telnotia.player.gui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    // the click flag is currently not used
    public BaseViewHolder(View itemView, boolean clickListener) {
        super(itemView);
    }

    /**
     * Each subclass maps this to its own typed bind method.
     */
    public abstract void bindHolder(T item, final int position);
}
