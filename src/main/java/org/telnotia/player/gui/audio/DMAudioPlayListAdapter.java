/*
 * Feeds a RecyclerView with playlist rows and native-ad rows from one PlaylistEntity list,
 * choosing each row's layout and holder from the entity's type. The owner fills the list through
 * setList and registers a PlaylistInterface through setInterface. Row holders read the shared
 * mList by their current position when tapped. A row tap opens that playlist's songs in the
 * hosting MainActivity, the more icon or a long press asks the interface for a popup menu, and the
 * create icon asks it to create a playlist.
 */
package org.telnotia.player.gui.audio;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telnotia.player.R;
import org.telnotia.player.gui.MainActivity;
import org.telnotia.player.gui.holder.AdViewHolder2;
import org.telnotia.player.gui.holder.BaseViewHolder;

public class  DMAudioPlayListAdapter extends RecyclerView.Adapter <BaseViewHolder<PlaylistEntity>> {
    private static String TAG = "DMAudioPlayListAdapter";
    private List<PlaylistEntity> mList;
    private Context mContext;
    private PlaylistInterface mInterface;
    public static final String PLAYLIST_RECENTLY_ADDED = "Recently Added";
    public static final String PLAYLIST_RECENTLY_PLAYED = "Recently Played";
    public static final String PLAYLIST_MOST_PLAYED = "Most Played";
    public static final String PLAYLIST_MY_FAVORITE = "My Favorite";
    /**
     * Callbacks the owner implements: popupUpMenu receives the anchor view, position and entity
     * for a row's menu, and createPlaylist is called from the create icon in the row header.
     */
    interface PlaylistInterface {
        void popupUpMenu(View anchor, int position, PlaylistEntity playlist);
        void createPlaylist();
    }

    public DMAudioPlayListAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each entity carries its own view type, so playlist and ad rows can be mixed in any
        // order, and onCreateViewHolder maps that type back to a layout.
        if (position >= 0) {
            return mList.get(position).getType();
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<PlaylistEntity> viewHolder, int position) {
        // Positions outside the current list are skipped, and the holder keeps whatever it showed
        // before.
        if(position >= 0 && position < mList.size()) {
            viewHolder.bindHolder(mList.get(position), position);
        }
    }

    @Override
    public BaseViewHolder<PlaylistEntity> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        BaseViewHolder viewHolder = null;
        // view type 2 is a playlist row, 1 is an ad row
        if (viewType == PlaylistEntity.TYPE_PLAYLIST) {
            v = LayoutInflater.from(mContext).inflate(R.layout.dm_audio_palylist_item, viewGroup, false);
            viewHolder = new PlayListViewHolder(v);
        } else if (viewType == PlaylistEntity.TYPE_NATIVE_AD) {
            v = LayoutInflater.from(mContext).inflate(R.layout.ad_in_list_item_pf, viewGroup, false);
            viewHolder = new AdViewHolder2(v);
        }

        return viewHolder;
    }

    class PlayListViewHolder extends BaseViewHolder<PlaylistEntity> implements View.OnClickListener, View.OnLongClickListener {
        ImageView playlistCover;
        public TextView playlistName;
        public TextView songCount;
        ImageView itemMore;
        ImageView playlistCreate;
        RelativeLayout playlistHeader;
        RelativeLayout playlistItem;

        private void onPlaylistItemClick() {
            // getAdapterPosition gives the row's index in the adapter's current data, so a tap
            // after setList reads the entity now at that index. A negative value means the row is
            // no longer bound, and the tap is ignored.
            int position = getAdapterPosition();
            if (position >= 0) {
                PlaylistEntity playlist = mList.get(position);
                // Ad entities are ignored. The context must be the MainActivity, since it is cast
                // to reach showSongList.
                if (null != playlist && playlist.getType() != PlaylistEntity.TYPE_NATIVE_AD) {
                    ((MainActivity)mContext).showSongList("audio_playlist", playlist.getPlaylistName(), playlist.getSongsList());
                }
            }
        }

        private void onMoreClick(View anchor) {
            // This uses the layout position, where the row appears on screen, and passes that same
            // index to popupUpMenu so the owner can find the entity.
            int position = getLayoutPosition();
            if (position >= 0) {
                PlaylistEntity playlist = mList.get(position);
                if (null != playlist && playlist.getType() != PlaylistEntity.TYPE_NATIVE_AD) {
                    mInterface.popupUpMenu(anchor, position, playlist);
                }
            }
        }

        private void onPlaylistCreate() {
            // setInterface must have been called first; menu requests need it too.
            mInterface.createPlaylist();
        }

        public PlayListViewHolder(View itemView) {
            // Each child view is looked up once and this holder is registered as its listener, so
            // onClick and onLongClick tell the sources apart by view id.
            super(itemView, false);
            playlistCover = (ImageView) itemView.findViewById(R.id.playlist_cover);
            playlistName = (TextView) itemView.findViewById(R.id.playlist_name);
            songCount = (TextView) itemView.findViewById(R.id.songs_count);
            itemMore = (ImageView) itemView.findViewById(R.id.playlist_more);
            playlistCreate = (ImageView) itemView.findViewById(R.id.playlist_create);
            playlistHeader = (RelativeLayout) itemView.findViewById(R.id.playlist_header);
            playlistItem = (RelativeLayout) itemView.findViewById(R.id.playlist_item_layout);
            playlistCreate.setOnClickListener(this);
            itemMore.setOnClickListener(this);
            playlistItem.setOnLongClickListener(this);
            playlistItem.setOnClickListener(this);
        }

        @Override
        public void bindHolder(PlaylistEntity model, int position) {
            if (null != model) {
                // Only the first row shows the header holding the create icon.
                if (0 == position) {
                    playlistHeader.setVisibility(View.VISIBLE);
                } else {
                    playlistHeader.setVisibility(View.GONE);
                }

                String name = model.getPlaylistName();
                int count = model.getNumOfSongs();
                playlistName.setText(name);
                songCount.setText(count + " Songs");
                // The cover follows the row position, not the playlist name. Rows 0 to 3 get the
                // four built-in covers in order, and row 5, for example, gets the default cover.
                // Each bind decodes a fresh bitmap from resources.
                switch (position) {
                    case 0:
                        playlistCover.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_playlist_recently_added));
                        break;
                    case 1:
                        playlistCover.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_playlist_recently_played));
                        break;
                    case 2:
                        playlistCover.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_playlist_most_played));
                        break;
                    case 3:
                        playlistCover.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_playlist_my_favorite));
                        break;
                    default:
                        playlistCover.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dm_ic_audio_cover_default));
                        break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playlist_more:
                    onMoreClick(v);
                    break;
                case R.id.playlist_create:
                    onPlaylistCreate();
                    break;
                case R.id.playlist_item_layout:
                    onPlaylistItemClick();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press on the row acts like the more icon but anchors the menu on the whole
            // row. Returning true consumes the press, so no click follows.
            onMoreClick(v);
            return true;
        }
    }


    public void setInterface(PlaylistInterface playlistInterface) {
        this.mInterface = playlistInterface;
    }

    public void setList(List<PlaylistEntity> list, boolean notifyData) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list don't reach the adapter. With notifyData false, the caller must notify the adapter
        // itself.
        mList.clear();
        mList.addAll(list);
        if (notifyData) {
            notifyDataSetChanged();
        }
    }
}
