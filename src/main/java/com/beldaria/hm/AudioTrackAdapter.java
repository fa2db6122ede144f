/*
 * Binds the rows of a RecyclerView to the tracks of a Playlist. The row count, each row's item and
 * which row is current all come from the playlist the adapter holds. setPlaylist swaps that
 * reference and rebinds every row. Each TrackViewHolder sets itself as the click and context-menu
 * listener of its row. It passes the row's adapter position to the two listeners given at
 * construction, and either listener may be null.
 */
package com.beldaria.hm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each track's title and description, the playlist's current track
 * in bold accent colour. A tap reaches {@link ItemClickListener}; a long press opens the
 * activity's context menu, whose items {@link ContextMenuListener} adds.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int accentColor;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, ItemClickListener itemClickListener,
                             ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // The theme accent is read once here; if the attribute does not resolve, getColor returns
        // the default 0, which onBindViewHolder takes as "no accent" and falls back to the row's
        // own colours.
        TypedArray attrs = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        accentColor = attrs.getColor(0, 0);
        attrs.recycle();
    }

    /** Shows another playlist (or a new state of the same one). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        // Without a playlist this gives null and getItemCount gives 0, so the list shows empty.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item != null ? item.title : null);
        // Typeface and colour are set on every bind because holders are recycled: a row bound as
        // current would otherwise stay bold and accented when reused for another track.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current && accentColor != 0) {
            holder.titleView.setTextColor(accentColor);
        } else {
            holder.titleView.setTextColor(holder.titleColors);
        }
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ColorStateList titleColors;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            // Captured before any accent is applied, so it holds the layout's own colour list that
            // non-current rows are reset to.
            titleColors = titleView.getTextColors();
            itemView.setOnClickListener(this);
            // The menu is built for the window, so its choice reaches Activity.onContextItemSelected
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a change is pending; the listener receives that value unchanged.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
