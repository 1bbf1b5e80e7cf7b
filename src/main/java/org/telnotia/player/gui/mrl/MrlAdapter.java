/*
 * Shows a list of stream address strings in a RecyclerView, each row with the text and a delete
 * icon. onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder, which
 * inflate the row and wire two click listeners. Tapping the text plays the address: an existing
 * local path goes to MediaUtils.openStream, and anything else is sent as an ACTION_VIEW intent
 * from the owning fragment's activity. Tapping delete removes the entry from the list at once and
 * shows a snackbar. One of its two callbacks deletes the address from MediaDatabase and the other
 * puts it back at its old index.
 */
package org.telnotia.player.gui.mrl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.telnotia.player.R;
import org.telnotia.player.util.Toaster;
import org.telnotia.player.gui.cover.ViewUtils;
import org.telnotia.player.media.MediaDatabase;
import org.telnotia.player.media.MediaUtils;

public class MrlAdapter extends RecyclerView.Adapter {

    /**
     * Assigned by reference, not copied, so the removals and reinserts below also change the
     * caller's list. setItems swaps in a new list.
     */
    private ArrayList<String> items;
    private final Fragment fragment;

    public MrlAdapter(ArrayList<String> items, Fragment fragment) {
        this.items = items;
        this.fragment = fragment;
    }

    /**
     * Returns null for any index outside 0..size-1. This includes RecyclerView.NO_POSITION (-1),
     * which a row gets while it is detached or being removed.
     */
    public String getItem(int position) {
        return position < getItemCount() && position >= 0 ? items.get(position) : null;
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. viewType is ignored
     * since every row uses the one mrl_item layout.
     */
    public MrlViewHolder createHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.mrl_item, parent, false);

        return new MrlViewHolder(v);
    }

    /**
     * Replaces the whole list and redraws every row, with no per-item change animations.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Both listeners read the row's index from holder.getAdapterPosition() at click time, not from
     * position. position goes stale once rows are removed or reinserted.
     */
    public void bindHolder(final MrlViewHolder holder, int position) {
        holder.uriText.setText(items.get(position));
        holder.uriText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.setSoftInputVisible(holder.itemView, false);
                final String uri = getItem(holder.getAdapterPosition());
                // A row that is being removed has no position and so no address.
                if (uri == null) return;
                // A string naming an existing file is played as a local path. For example, an http
                // address does not exist as a file and falls to the intent branch.
                if (new File(uri).exists()) {
                    //play local file
                    MediaUtils.openStream(v.getContext(), uri);
                } else {
                    //play online
                    try {
                        Uri httpuri = Uri.parse(uri);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(httpuri);

                        // If no activity can handle the URI, startActivity throws. The catch logs
                        // it and shows a toast instead.
                        fragment.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toaster.showToast("Can't open the address,you can delete it.", Toast.LENGTH_SHORT);
                    }
                }

            }
        });

        //remove item
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.setSoftInputVisible(holder.itemView, false);
                final int adapterPosition = holder.getAdapterPosition();
                // -1 means the row has left the adapter. The getItem null check below also covers
                // any other out-of-range index.
                if (adapterPosition > -1) {
                    final String uri = getItem(adapterPosition);
                    if (uri != null) {
                        // The list entry and its row go first. The database entry stays until the
                        // snackbar's delete callback runs.
                        items.remove(adapterPosition);
                        MrlAdapter.this.notifyItemRemoved(adapterPosition);
                        ViewUtils.showSnackbarWithAction(holder.itemView,
                                holder.itemView.getContext().getString(R.string.file_deleted),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deletes the stored address; uri was captured when delete
                                        // was tapped.
                                        MediaDatabase.getInstance().deleteMrlUri(uri);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Puts the address back at the index it was removed from
                                        // and animates the row in.
                                        items.add(adapterPosition, uri);
                                        MrlAdapter.this.notifyItemInserted(adapterPosition);
                                    }
                                });
                    }
                }
            }
        });
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns MrlViewHolder instances.
        bindHolder((MrlViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Looks up the text and delete views once per inflated row, so each bind reuses them.
     */
    public static class MrlViewHolder extends RecyclerView.ViewHolder {
        public TextView uriText;
        public ImageView deleteView;

        public MrlViewHolder(View itemView) {
            super(itemView);
            this.uriText = (TextView) itemView.findViewById(R.id.mrl_item_uri);
            this.deleteView = (ImageView) itemView.findViewById(R.id.mrl_item_delete);
        }
    }
}
