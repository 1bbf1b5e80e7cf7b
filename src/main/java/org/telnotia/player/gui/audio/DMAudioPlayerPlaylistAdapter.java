/*
 * Mirrors the service's queue in mList together with the current row, reloading both from the
 * service in update and, on drag and swipe, applying the same change to the service and to mList
 * so the rows stay in step without a reload. The service comes from setService; until then taps,
 * moves and dismissals do nothing and update shows no rows. The static listener list is shared by
 * all instances and gets the current song's location after a tap, or after the current song was
 * swiped away.
 */
package org.telnotia.player.gui.audio;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.PlaybackService;
import org.telnotia.player.R;
import org.telnotia.player.interfaces.IDMRefrshable;
import org.telnotia.player.interfaces.SwipeDragHelperAdapter;
import org.telnotia.player.media.MediaWrapper;

/**
 * The play queue on the now-playing screen. A tap plays that song; SwipeDragCallback reorders
 * (drag) and removes (swipe) songs in the service's queue. Screens registered through
 * addCurrentPlayIndexListener are told the location of the song that becomes current from here.
 */
public class DMAudioPlayerPlaylistAdapter extends RecyclerView.Adapter<DMAudioPlayerPlaylistAdapter.ViewHolder>
        implements SwipeDragHelperAdapter {

    private static List<IDMRefrshable> mDmRefreshListener = new ArrayList<>();
    private PlaybackService mService;
    private final List<MediaWrapper> mList = new ArrayList<>();
    /**
     * -1 marks no current row; no row has that position, so none is highlighted.
     */
    private int mCurrentIndex = -1;

    public static void addCurrentPlayIndexListener(IDMRefrshable refreshable) {
        if (refreshable != null && !mDmRefreshListener.contains(refreshable)) {
            mDmRefreshListener.add(refreshable);
        }
    }

    public static void removeCurrentPlayIndexListener(IDMRefrshable refreshable) {
        mDmRefreshListener.remove(refreshable);
    }

    public void setService(PlaybackService service) {
        mService = service;
    }

    /**
     * Reloads the rows from the service's queue.
     */
    public void update() {
        mList.clear();
        if (mService != null) {
            // Copies the service's queue so later moves and removals can be mirrored here one by
            // one.
            mList.addAll(mService.getMedias());
            mCurrentIndex = mService.getCurrentMediaPosition();
        } else {
            mCurrentIndex = -1;
        }
        notifyDataSetChanged();
    }

    private void notifyCurrent() {
        String location = mService != null ? mService.getCurrentMediaLocation() : null;
        for (IDMRefrshable refreshable : mDmRefreshListener) {
            // Listeners get an empty string when there is no service or no current location.
            refreshable.setCurrentPlayIndex(location != null ? location : "");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_player_queue_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MediaWrapper media = mList.get(position);
        holder.title.setText(media.getTitle());
        holder.artist.setText(media.getArtist() != null ? media.getArtist() : "");
        // Only the row at mCurrentIndex gets the accent colour; every other row is reset to black,
        // since holders are reused.
        holder.title.setTextColor(position == mCurrentIndex ? Color.parseColor("#ffc01248") : Color.BLACK);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time instead of using the bound position, because moves and
                // removals shift rows without rebinding; NO_POSITION comes back while the row is
                // leaving the list.
                int index = holder.getAdapterPosition();
                if (mService != null && index != RecyclerView.NO_POSITION) {
                    mService.playIndexAt(index);
                    // update re-reads the queue and current index so the highlight follows the new
                    // song before listeners are told.
                    update();
                    notifyCurrent();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (mService == null || fromPosition < 0 || toPosition < 0) {
            return;
        }
        mService.moveItem(fromPosition, toPosition);
        // Same move as in the service: remove, then insert at toPosition. From 0 to 2 in [A, B,
        // C]: removing A gives [B, C], inserting at 2 gives [B, C, A]. The current index is
        // re-read because the move can shift it.
        mList.add(toPosition, mList.remove(fromPosition));
        mCurrentIndex = mService.getCurrentMediaPosition();
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        if (mService == null || position < 0 || position >= mList.size()) {
            return;
        }
        // Taken before removal, since mCurrentIndex is replaced by the service's new value just
        // below.
        boolean wasCurrent = position == mCurrentIndex;
        mService.removeAt(position);
        mList.remove(position);
        mCurrentIndex = mService.getCurrentMediaPosition();
        notifyItemRemoved(position);
        if (wasCurrent) {
            // notifyItemRemoved only animates the removal; the full refresh recolours the row that
            // became current, and listeners then learn its location.
            notifyDataSetChanged();
            notifyCurrent();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.queue_item_title);
            artist = (TextView) itemView.findViewById(R.id.queue_item_artist);
        }
    }
}
