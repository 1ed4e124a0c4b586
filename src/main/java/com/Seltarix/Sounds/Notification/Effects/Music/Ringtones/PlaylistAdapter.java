/*
 * Every row reads the playlist that the adapter holds at that moment, so a change to the playlist
 * shows only after setPlaylist or another notify call. With a null playlist the list has zero
 * rows. The click and menu listeners are attached once, when a holder is created. They ask the
 * holder for its position only when the event happens, so a reused row reports the row it shows
 * now.
 */
package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description, marking the current track. A tap on a row
 * goes to the OnItemClickListener and a long press opens the context menu that the
 * OnCreateContextMenuListener fills; both get the row's position in the playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the three child views, found once per inflated row, so binding a reused row does no
     * view lookup.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView currentView;
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(final View itemView) {
            super(itemView);
            this.currentView = (ImageView) itemView.findViewById(R.id.playlist_item_current);
            this.titleView = (TextView) itemView.findViewById(R.id.playlist_item_title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.playlist_item_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener contextMenuListener;
    /**
     * May be null; not final because setPlaylist swaps it.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener, final OnCreateContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one changed) and redraws every row.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /**
     * @return The track at the position, or null when there is none.
     */
    public AudioItem getItem(final int position) {
        // Null for a null playlist or any position outside 0..size-1, including -1.
        return ((this.playlist != null) && this.playlist.isValidIndex(position)) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params, while
        // RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (PlaylistAdapter.this.clickListener != null) {
                    // getAdapterPosition is -1 (NO_POSITION) when the row's position is not known,
                    // for example between a data change and the next layout; the listener receives
                    // that -1 as is.
                    PlaylistAdapter.this.clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Also makes the row long-clickable; the menu's choices reach the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                if (PlaylistAdapter.this.contextMenuListener != null) {
                    PlaylistAdapter.this.contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = this.getItem(position);
        // Only a valid index equal to the current one is marked. For example, with currentIndex -1
        // no row is bold.
        final boolean current = (this.playlist != null) && this.playlist.isCurrentIndex(position);

        holder.titleView.setText((item != null) ? item.title : null);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        final String description = (item != null) ? item.description : null;
        holder.descriptionView.setText(description);
        // Every view property is set on each bind because reused holders keep the last row's
        // values; an empty or null description is hidden.
        holder.descriptionView.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);

        // INVISIBLE, unlike the GONE used above, keeps the icon's space in the row.
        holder.currentView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }
}
