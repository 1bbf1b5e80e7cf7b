package org.telnotia.player.gui.audio;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.R;
import org.telnotia.player.media.MediaLibrary;

/**
 * The playlist picker of the "add to playlist" dialogs: one row per playlist name, loaded from
 * MediaLibrary when built and again on updateList (after the dialog's create button made one).
 * Tapping a row marks it and reports its name through SelectPlaylistListener.
 */
public class DMAddToPlaylistAdapter extends RecyclerView.Adapter<DMAddToPlaylistAdapter.PlaylistNameHolder> {

    private final List<String> mNames = new ArrayList<>();
    private SelectPlaylistListener mSelectListener;
    /**
     * Name of the marked row; empty until a row is tapped.
     */
    private String mSelectedName = "";

    public interface SelectPlaylistListener {
        void onSelectItem(View view, String playlistName);
    }

    public DMAddToPlaylistAdapter() {
        loadNames();
    }

    public void setSeclectListener(SelectPlaylistListener listener) {
        mSelectListener = listener;
    }

    /**
     * Reloads the names from the library, keeping the marked row if it still exists.
     */
    public void updateList() {
        loadNames();
        if (!mNames.contains(mSelectedName)) {
            mSelectedName = "";
        }
        notifyDataSetChanged();
    }

    private void loadNames() {
        mNames.clear();
        List<PlaylistEntity> playlists = MediaLibrary.getInstance().getPlaylistEntity();
        if (playlists != null) {
            for (PlaylistEntity entity : playlists) {
                // The recently added, recently played and most played lists are computed from
                // the library, so a song cannot be put into them; they are not offered.
                if (entity != null && entity.getType() == PlaylistEntity.TYPE_PLAYLIST
                        && !isComputedList(entity.getPlaylistName())) {
                    mNames.add(entity.getPlaylistName());
                }
            }
        }
    }

    private static boolean isComputedList(String name) {
        return DMAudioPlayListAdapter.PLAYLIST_RECENTLY_ADDED.equals(name)
                || DMAudioPlayListAdapter.PLAYLIST_RECENTLY_PLAYED.equals(name)
                || DMAudioPlayListAdapter.PLAYLIST_MOST_PLAYED.equals(name);
    }

    @Override
    public PlaylistNameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dm_add_to_playlist_item, parent, false);
        return new PlaylistNameHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaylistNameHolder holder, int position) {
        String name = mNames.get(position);
        holder.name.setText(name);
        boolean selected = name.equals(mSelectedName);
        holder.itemView.setSelected(selected);
        holder.name.setTextColor(selected ? Color.parseColor("#fd4459") : Color.parseColor("#de000000"));
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }

    class PlaylistNameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;

        PlaylistNameHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.add_playlist_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position < 0 || position >= mNames.size()) {
                return;
            }
            mSelectedName = mNames.get(position);
            notifyDataSetChanged();
            if (mSelectListener != null) {
                mSelectListener.onSelectItem(v, mSelectedName);
            }
        }
    }
}
