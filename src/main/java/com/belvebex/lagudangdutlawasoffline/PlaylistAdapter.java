/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the shared playlist field,
 * and onBindViewHolder fills each row's title, description and status mark. onCreateViewHolder
 * wires each row's tap and context-menu request to the two listeners, passing the row's adapter
 * position. setPlaylist swaps the playlist and redraws every row. A null playlist counts as empty,
 * and only the row the playlist reports as current shows the playback state.
 */
package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a play/pause mark on the current track. A tap and a
 * long-press (context menu) are passed to the screen with the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int trackIndex);
    }

    /**
     * The items added here reach the activity's onContextItemSelected.
     */
    public interface OnTrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; while null, there are zero rows and getItem returns null.
     */
    private Playlist playlist;

    /**
     * playlist may be null; the list is then empty.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this, the RecyclerView would keep the old row count and the old bound views.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null if there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here, not in onBindViewHolder. Because a holder
        // is reused for other rows, the position is read with getAdapterPosition when the tap or
        // long-press happens, not captured now.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // getItem returns null when there is no playlist, so past this check playlist is non-null
        // for the isCurrentIndex call below.
        if (item == null) {
            return;
        }

        final boolean hasTitle = item.title != null && item.title.length() > 0;
        // A null or empty title falls back to the track's uri, so the row is never blank; for
        // example, title "" and uri "a.mp3" shows "a.mp3".
        holder.title.setText(hasTitle ? item.title : item.uri);

        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // Each branch sets the visibility because holders are recycled; without this, a row
            // that hid its description for an earlier track would stay hidden.
            holder.description.setVisibility(View.GONE);
        }

        // Only the current track shows the player's state.
        final AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing) {
            holder.status.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.status.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.status.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // Non-current rows and any state other than Playing or Paused land here. INVISIBLE,
            // unlike GONE, keeps the icon's space, so the title does not shift.
            holder.status.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Views of one row (row_status, row_title, row_description).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView status;
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            status = (ImageView) itemView.findViewById(R.id.row_status);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
