/*
 * Shows a Playlist's rows in a RecyclerView. Each bind reads the title and the current-track flag
 * from whichever playlist is held at that moment. Each row holder passes taps and context-menu
 * creation to the two listeners, with the row's adapter position. The playlist is only read here,
 * and swapping it through setPlaylist redraws every row; either listener may be null, which turns
 * that gesture off.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's track titles and marks the current track. A tap plays a track; a long press
 * opens its context menu, whose choice goes to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and replaceable; assigning it directly skips the redraw that setPlaylist
     * does.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never runs against null.
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform's one-line layout supplies the TextView with id text1 that the holder looks
        // up; attachToRoot stays false because RecyclerView adds the row itself.
        return new TrackViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null item shows an empty title rather than failing.
        holder.titleView.setText(item != null ? item.title : "");
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Bold text and the activated state both mark the current track; a background that reacts
        // to activation can highlight it.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read when the event happens, not at bind time, so a recycled row
                // reports where it sits now; getAdapterPosition returns RecyclerView.NO_POSITION
                // (-1) while a row's position is pending, so listeners can be handed -1.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
