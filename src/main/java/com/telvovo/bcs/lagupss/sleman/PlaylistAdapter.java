/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from the layout resource given at
 * construction and shows the track title. A play or pause icon appears only on the current index,
 * and only while playback is not stopped. Row taps and long-press context menus go to the two
 * listeners with the row's adapter position. setPlaylist swaps the data and redraws every row.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** The rows of a screen's playlist: each track's title, and the play or pause mark of the current one. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu for the row at the given position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the item count is then 0 and getItem returns null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the whole list and redraws every row, since no finer change notification is sent.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears the title.
        holder.title.setText(item != null ? item.title : null);
        AudioService.PlaybackState state = playlist.playerState;
        // Only the current index gets the mark, and it is hidden while the player is Stopped. For
        // example, with current index 2 and state Paused, row 2 shows its icon and every other row
        // sets it to GONE.
        boolean marked = playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped;
        holder.state.setVisibility(marked ? View.VISIBLE : View.GONE);
        // The icon is set even on hidden rows: Paused picks the pause icon, and any other state
        // picks the play icon.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                                      ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's present place in the data, not the place it
                // was bound at, so a tap after a data change still names the right item.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                // Uses the same adapter position as a tap, so a click and a menu on one row refer
                // to the same item.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
