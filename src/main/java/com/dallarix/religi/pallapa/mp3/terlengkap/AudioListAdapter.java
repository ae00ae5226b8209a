/*
 * Binds a Playlist to a RecyclerView and builds each track's context menu. Each row shows the
 * title, or a placeholder when the title is empty, and a description that is hidden when empty;
 * the row at the playlist's current index is bold and activated. Taps go to ItemClickListener with
 * the adapter position. A long press lets TrackContextListener add the screen's entries, then
 * appends playback entries chosen from the playlist's stored state and cache entries chosen from
 * what the cache service holds for the track in audio_cache.dat.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: one row per playlist item, with its title and description; the current track
 * is shown in bold. A tap selects the track; a long press opens the track's context menu, which the screen
 * fills and to which this adapter adds the playback and offline cache entries that apply to the track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    /**
     * Lets the screen add its own entries before this adapter appends the track entries.
     */
    public interface TrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    // The cache file every screen selects in AudioCacheService (cacheConnection)
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final TrackContextListener trackContextListener;
    /**
     * Inflated for every row; if the layout lacks row_title or row_description, that part is
     * skipped when binding.
     */
    private final int rowLayoutResId;
    /**
     * Replaced through setPlaylist; a null playlist gives an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            TrackContextListener trackContextListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.trackContextListener = trackContextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh, since the new list may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /**
     * The track at that position, or null for an invalid position.
     */
    public AudioItem getItem(int position) {
        // Guards every index use, so binding and menus with a stale position get null rather than
        // an exception from the playlist.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only one row can be bold: the one whose position equals the playlist's current index.
        boolean current = (playlist != null) && (playlist.getCurrentIndex() == position);

        String title = (item != null) ? item.title : null;
        if (title == null || title.length() == 0) {
            title = context.getString(R.string.track_has_no_title);
        }
        if (holder.titleView != null) {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }

        if (holder.descriptionView != null) {
            String description = (item != null && item.description != null) ? item.description : "";
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // The activated state lets the row layout's background also mark the current track.
        holder.itemView.setActivated(current);
    }

    //region Offline cache
    private static boolean isCacheable(AudioItem item) {
        // Only an http(s) item of URL type that is not a live stream qualifies.
        return (item != null) && item.isCacheable() && (item.type != null) && !item.type.isLiveStream();
    }

    private static CacheItem.CacheStatus getCacheStatus(AudioCacheMap cache, AudioItem item) {
        CacheItem.CacheStatus status = (cache != null) ? cache.getItem(item.uri).status : null;
        // A missing map and a null status both read as NONE.
        return (status != null) ? status : CacheItem.CacheStatus.NONE;
    }

    private static boolean isDownloading(CacheItem.CacheStatus status) {
        // A queued download and a running one both count, so either offers Cancel instead of
        // Download.
        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Adds the entries (groups 11-19, item id = position) that apply to the track: Play, or Pause, Stop and Rewind
     * for the current track, and the cache entries for a track that may be kept offline.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        boolean cacheable = isCacheable(item);
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Example: a cacheable track whose status is QUEUED has cached false and downloading true,
        // so its only cache entry is Cancel (13); a track that is not cacheable gets none of 11,
        // 12, 13 or 19.
        boolean cached = cacheable && (cache != null) && cache.isCached(item.uri);
        boolean downloading = cacheable && isDownloading(getCacheStatus(cache, item));

        if (cacheable && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        AudioService.PlaybackState state = playlist.state;
        // Worked cases for the current track: Playing or Preparing gives Pause, Stop and Rewind;
        // Paused gives Play, Stop and Rewind. Stopped or a null state counts as not current and
        // gives only Play, as does every other row.
        boolean current = playlist.getCurrentIndex() == position && state != null
                && state != AudioService.PlaybackState.Stopped;
        if (current && state != AudioService.PlaybackState.Paused) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }
    //endregion

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or the data
            // has just changed, so the tap is dropped then.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen's entries are added first, and this adapter's follow in the same menu.
            if (trackContextListener != null) {
                trackContextListener.onTrackContextMenu(menu, position);
            }
            addTrackEntries(menu, position);
        }
    }
}
