/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. Row content comes
 * from the playlist (title, description, current track and playbackState) and from the cache
 * service that the hosting context exposes as a CacheServiceProvider; when the context is not one,
 * rows show no cache state. While attached, the adapter listens for local cache broadcasts and
 * redraws every row on each one. setPlaylist can swap the list at any time, and the listeners
 * receive adapter positions in the current playlist.
 */
package com.mivorio.dev542547.app872069;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout it is given: title, description, the current
 * track's playback state and a mark on cached tracks. A tap reports the row to the
 * ItemClickListener. A long press opens the row's context menu: the ContextMenuListener adds the
 * screen's entries and the adapter adds the cache entries for the row's cache and playback state.
 * Each entry's item id is the row position and its group the action, which the screen's
 * onContextItemSelected decodes (11 download and play, 12 download, 13 cancel download, 14 play
 * without caching, 15 resume, 16 pause, 17 stop, 18 restart from the beginning, 19 delete the
 * cached file).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    /**
     * Implemented by a screen that binds AudioCacheService. The rows read their cache state from
     * it; null while the service is not bound.
     */
    public interface CacheServiceProvider {
        AudioCacheService getCacheService();
    }

    /**
     * Used to inflate rows and register the receiver, and checked as the possible
     * CacheServiceProvider.
     */
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    /**
     * Redraws the rows when a track's cache state changes, its cached file is deleted or the cache
     * index is loaded.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws all rows, because the broadcast is not mapped to a single position here.
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full redraw, since the new list may differ in length and in its current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Relies on a non-null playlist; with a null one getItemCount is 0, so this is not called.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Only the current row shows a state icon: Preparing shares the playing icon, and Stopped
        // or any other state shows the plain current mark.
        if (playlist.isCurrent(position)) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    holder.state.setImageResource(R.drawable.ic_row_playing);
                    break;
                case Paused:
                    holder.state.setImageResource(R.drawable.ic_row_paused);
                    break;
                default:
                    holder.state.setImageResource(R.drawable.ic_row_current);
                    break;
            }
        } else {
            // Cleared explicitly, because a recycled holder may still show an earlier row's icon.
            holder.state.setImageDrawable(null);
        }

        CacheItem cacheItem = getCacheItem(position);
        // GONE rather than INVISIBLE, so an uncached row leaves no space for the mark.
        holder.cached.setVisibility(cacheItem != null && cacheItem.cached ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The three cache actions that can change a row's cached mark; the registration here pairs
        // with the unregister in onDetachedFromRecyclerView.
        IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app872069.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    /**
     * The row's entry in the screen's cache service, or null when the screen has none bound or the
     * track has no entry.
     */
    private CacheItem getCacheItem(int position) {
        // A context that does not implement the provider simply shows no cache state.
        if (!(context instanceof CacheServiceProvider)) {
            return null;
        }
        AudioCacheService cacheService = ((CacheServiceProvider) context).getCacheService();
        String key = playlist.getItemKey(position);
        // isItemPresent is checked first, so getCacheItem is only asked about keys the service
        // knows.
        if (cacheService == null || key == null || !cacheService.isItemPresent(key)) {
            return null;
        }
        return cacheService.getCacheItem(key);
    }

    /**
     * A downloadable track offers: delete when cached, cancel while queued or downloading, else
     * download (and download and play unless it is the track being played); play without caching
     * while not cached. The current track, while playing or paused, offers pause or resume, stop
     * and restart.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlaybackState state = playlist.playbackState;
        // active means this row is the current track and playback is not Stopped, so Paused and
        // Preparing both count.
        boolean active = playlist.isCurrent(position) && state != AudioService.PlaybackState.Stopped;

        // Live streams are never offered caching entries.
        if (item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = getCacheItem(position);
            boolean cached = (cacheItem != null && cacheItem.cached);
            if (cached) {
                // In every entry the group carries the action and the item id carries the row
                // position.
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
            } else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                // Download and play is left out for the active track, since that track is already
                // playing or paused.
                if (!active) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                }
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            // Play without caching needs a track that is not cached and not already active.
            if (!cached && !active) {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play_without_caching);
            }
        }

        if (active) {
            // Paused offers resume; Playing or Preparing offers pause.
            if (state == AudioService.PlaybackState.Paused) {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final ImageView cached;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            cached = view.findViewById(R.id.row_cached);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
            // changing; the listener receives it unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added first and the cache entries after them, so they
            // appear in that order.
            contextMenuListener.buildContextMenu(menu, position);
            addCacheEntries(menu, position);
        }
    }
}
