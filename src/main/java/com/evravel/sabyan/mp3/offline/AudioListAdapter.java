package com.evravel.sabyan.mp3.offline;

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
 * Shows one row per track of a {@link Playlist} in the screen's row layout: the title in
 * R.id.title and, where the row has R.id.description, the description. The current track's row
 * is activated and its title bold. A tap calls {@link ItemClickListener#onItemClick(int)}; a long
 * press opens the row's context menu, filled by
 * {@link ContextMenuListener#onCreateItemContextMenu(ContextMenu, int)}. Where the row has
 * R.id.cache_state, it shows whether the track is downloading or downloaded in the audio cache.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache index that the screens select in AudioCacheService.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.toString() : "");
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null) {
            String description = item != null ? item.description : null;
            if (description != null && description.length() > 0) {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setText("");
                holder.descriptionView.setVisibility(View.GONE);
            }
        }
        if (holder.cacheStateView != null) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            CacheItem cacheItem = cache != null && item != null ? cache.getItem(item.uri) : CacheItem.empty();
            // The downloaded mark is the flag that the row menu and the cache sync read
            if (cacheItem.permanent) {
                holder.cacheStateView.setImageResource(R.drawable.ic_downloaded_24dp);
                holder.cacheStateView.setVisibility(View.VISIBLE);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                holder.cacheStateView.setImageResource(R.drawable.ic_downloading_24dp);
                holder.cacheStateView.setVisibility(View.VISIBLE);
            } else {
                holder.cacheStateView.setVisibility(View.GONE);
            }
        }
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView cacheStateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            cacheStateView = itemView.findViewById(R.id.cache_state);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press builds the menu through the listener.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
