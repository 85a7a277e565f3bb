/*
 * Holds an ordered track list with a current index and a stored shuffle order, and builds, saves
 * and expands such lists. The constructor copies the tracks and starts the order as 0..n-1. next()
 * and previous() walk that order while shuffleMode is SHUFFLE, or a freshly built sequential one
 * otherwise, so switching modes never discards a shuffle. PlaylistBuilder turns four parallel
 * string arrays into a Playlist. PlaylistLoader round-trips one through a private JSON file, with
 * a volatile state that another thread can cancel. PlaylistExpander replaces remote M3U entries
 * with their tracks, then hands the combined list to PlaylistBuilder.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order (the list order while SEQUENTIAL,
 * a shuffled order while SHUFFLE) and a repeat mode.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK replays the current track on an automatic advance, and
     * ALL_TRACKS wraps around at both ends; see next() and previous().
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes next() and previous() follow the stored order; SEQUENTIAL ignores that order
     * without discarding it.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the tracks come from: AUTOMATIC lets the arrays' track types decide. */
    public enum SourceType { AUTOMATIC }

    /** MANUAL is a user's skip; AUTOMATIC is the advance at a track's end. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * The part before the first slash becomes folder in PlaylistBuilder.build(), and matches()
     * compares ids, treating two nulls as equal.
     */
    public String id;
    /** The screen that shows this playlist, reopened from the playback notification. */
    public String className;
    /** The assets sub-folder of the asset tracks, from the id's first part. */
    public String folder;
    public SourceType source = SourceType.AUTOMATIC;
    /** The array resources the tracks were read from, 0 when none. */
    public int fileSource;
    public int titleSource;
    public int descriptionSource;
    public int typeSource;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Mirrors the player's state so the current row can show playing or paused; Playlist's own
     * methods only read it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Package-visible so the nested builder, loader and expander can fill or read it directly;
     * matches() also reads the other playlist's list.
     */
    final List<AudioItem> items;
    /** The shuffled play order, as indices into items. */
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex and the navigation methods only ever store -1 or
     * a valid index.
     */
    private int currentIndex = -1;

    public Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // Copied, so later changes to the caller's list do not alter this playlist; order is sized
        // from this copy.
        this.items = new ArrayList<>(items);
        order = new ArrayList<>();
        // Starts order as the identity 0..n-1, so a playlist that is never shuffled has the same
        // order as the list.
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /** True when called on the main thread, where the screens and the service touch playlists. */
    public static boolean checkState() {
        // Compares the calling thread's Looper with the main one; a worker thread without a Looper
        // gets null, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** True when a track type in the types array names a remote list that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Stops at the shorter of the two arrays, so a type with no matching file entry is never
        // counted; returns on the first REMOTE_LIST.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.REMOTE_LIST.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range positions, including -1, give null instead of throwing, which lets callers
        // probe any position.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any invalid index, for example 7 on a 5-track list, clears the selection to -1 instead
        // of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check stops a caller's not-found -1 from matching the no-selection state.
        return index != -1 && index == currentIndex;
    }

    /** The cache key of a track: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an invalid position, so callers can treat a missing key as meaning no cache
        // entry.
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by the track's isSameAs, not by reference; when tracks repeat, the first
            // match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: equal ids and the same tracks in the same list order. */
    public boolean matches(Playlist other) {
        // The cheap checks come first: a null argument, a different id or a different size ends
        // the test before any per-track comparison.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object, or the same list in the same play order on the same track. */
    public boolean isSameAs(Playlist other) {
        // On top of matches(), both the play order and the current index must agree; the reference
        // check covers comparing a playlist with itself.
        return other == this || (matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    public boolean hasSameOrder(Playlist other) {
        // List.equals compares element by element, so two never-shuffled lists of the same size
        // pass.
        return other != null && order.equals(other.order);
    }

    /** Makes a new random play order over the same tracks. */
    public void shuffle() {
        // Permutes order in place and leaves currentIndex untouched, so the selected track stays
        // selected; the new order only matters while shuffleMode is SHUFFLE.
        Collections.shuffle(order);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Returns the live list, not a copy; the callers here only read it.
            return order;
        }
        // Built fresh on every call, so SEQUENTIAL needs no stored state; each step costs one list
        // of n integers.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track of the play order. Returns false when there is none: at the end with
     * repeat OFF (or ONE_TRACK on a manual skip) the current track stays. ONE_TRACK holds the
     * current track on an automatic advance.
     */
    public boolean next(AdvanceType advanceType) {
        // An empty list has no track to move to, whatever the repeat mode.
        if (items.isEmpty()) {
            return false;
        }
        // An automatic advance under ONE_TRACK keeps currentIndex, so the same track plays again;
        // with no current track it falls through and picks the first track of the play order.
        if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC && currentIndex != -1) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // indexOf gives -1 when nothing is current, so position becomes 0 and the first track is
        // chosen. Example: with order [2,0,1] and current track 0, indexOf gives 1, position is 2,
        // and the next track is 1.
        int position = playOrder.indexOf(currentIndex) + 1;
        // Past the end: with current track 1 in [2,0,1], position is 3. ALL_TRACKS wraps to
        // order[0], which is 2; any other mode returns false and leaves currentIndex unchanged.
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track of the play order; ALL_TRACKS wraps from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        // With nothing current, indexOf gives -1 and position becomes -2, which takes the failing
        // branch below.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Only ALL_TRACKS wraps, and even then only when a track is selected to step back
            // from.
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
            // Wraps from the first track of the play order to order[n-1].
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Builds a playlist from the screens' four parallel string arrays. */
    public static class PlaylistBuilder {
        public String id;
        public String className;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Filled by fromResources, or directly by the loader and the expander; build() hands it to
         * the Playlist constructor, which copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private int fileSource;
        private int titleSource;
        private int descriptionSource;
        private int typeSource;

        public PlaylistBuilder(Context context) {}

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            // Appends, so a second call adds another set of tracks after the first; toItems reads
            // the other three arrays at the files array's length.
            items.addAll(toItems(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
            // Recorded so the built playlist, and its saved JSON, keep the array resources the
            // tracks came from.
            fileSource = filesRes;
            titleSource = titlesRes;
            descriptionSource = descriptionsRes;
            typeSource = typesRes;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, items);
            playlist.className = className;
            // The assets of "AudioNNN/playlist_k" lie under assets/AudioNNN/.
            playlist.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
            playlist.source = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.typeSource = typeSource;
            // Shuffling here means a SHUFFLE playlist always starts in a new random order;
            // SEQUENTIAL keeps the identity order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON to an app-private file (the constructor with a playlist) and loads it
     * back (the constructor without). The file holds one object: id, className, folder, source,
     * repeatMode, shuffleMode, fileSource, titleSource, descriptionSource, typeSource and "items", an
     * array of {title, description, uri, artist, album, year, trackType}; enums by name.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until a load or save starts; RUNNING while it runs; DONE or FAILED at the end;
         * CANCELLED only when set from outside.
         */
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from the main thread to stop a running load. */
        public volatile LoadState state = LoadState.PENDING;
        /** The loaded file's last-modified time, in ms since the epoch. */
        public long lastModified;
        /**
         * Set by the constructor for a save, or by a load that parses successfully; otherwise it
         * stays null.
         */
        private Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Throws FileNotFoundException when the file is missing; stops early once cancelled. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // Read before opening, so a missing file gives 0 here, and openFileInput then throws
            // FileNotFoundException.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // Checks the cancel flag after each block of up to 4096 chars, so a cancel stops
                // the read before parsing and leaves playlist as it was.
                while ((count = reader.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                // Parses only once the whole text is read; an unknown enum name makes valueOf
                // throw IllegalArgumentException.
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that arrives during parsing keeps the state CANCELLED, although playlist
            // has already been replaced.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // save does not check for cancellation; once started it runs to DONE or FAILED.
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name with the complete new JSON.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(toJson(playlist).toString());
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.DONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value removes the key, so a null artist, album or
                // year is simply absent and reads back as null through optString.
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("trackType", item.trackType.name()));
            }
            // Enums are written by name() so fromJson can restore them with valueOf.
            return new JSONObject().put("id", playlist.id).put("className", playlist.className)
                    .put("folder", playlist.folder).put("source", playlist.source.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("fileSource", playlist.fileSource).put("titleSource", playlist.titleSource)
                    .put("descriptionSource", playlist.descriptionSource).put("typeSource", playlist.typeSource)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Going through the builder reapplies its rules: a SHUFFLE list comes back with a new
            // random order, because the order itself is not saved.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.optString("uri", null), AudioItem.TrackType.valueOf(item.getString("trackType")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                builder.items.add(audioItem);
            }
            builder.id = json.optString("id", null);
            builder.className = json.optString("className", null);
            builder.sourceType = SourceType.valueOf(json.getString("source"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.fileSource = json.getInt("fileSource");
            builder.titleSource = json.getInt("titleSource");
            builder.descriptionSource = json.getInt("descriptionSource");
            builder.typeSource = json.getInt("typeSource");
            Playlist playlist = builder.build();
            // The saved folder replaces the one build() derived from the id; a missing key gives
            // null.
            playlist.folder = json.optString("folder", null);
            return playlist;
        }
    }

    /**
     * Turns the screens' four arrays into a playlist on the manager's worker thread. An entry of type
     * REMOTE_LIST names an M3U list on a web server: it is fetched and its entries take its place as
     * REMOTE_FILE tracks (title from #EXTINF, description the list entry's title). Other entries
     * stay as they are.
     */
    public static class PlaylistExpander {
        public int fileSource;
        public int titleSource;
        public int descriptionSource;
        public int typeSource;
        public String className;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final String id;
        private final SourceType source;
        private List<AudioItem> entries = new ArrayList<>();
        /**
         * Volatile because cancel() writes it on the main thread while build() runs on the worker
         * thread.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The connection of the fetch in progress, published so cancel() can disconnect it from
         * the other thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, SourceType source) {
            this.id = id;
            this.source = source;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier entries instead of appending to them.
            entries = toItems(files, titles, descriptions, types);
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /** Called from the main thread: build() then returns null, and a running fetch is cut off. */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            // Read once into a local, so fetchList clearing the field between the check and the
            // call cannot lead to a null dereference.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /** Returns null when a fetch fails or the expansion is cancelled. */
        public Playlist build() {
            // Cancelled before starting, so nothing is fetched.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            try {
                // Entries are handled in order, so a list's fetched tracks take the list entry's
                // position in the playlist.
                for (AudioItem entry : entries) {
                    if (entry.trackType == AudioItem.TrackType.REMOTE_LIST) {
                        builder.items.addAll(fetchList(entry));
                    } else {
                        builder.items.add(entry);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A fetch cut off by cancel() may end in either.
                if (!isCancelled()) {
                    // Only a real failure becomes FAILED; a run that was cancelled stays
                    // CANCELLED.
                    state = PlaylistLoader.LoadState.FAILED;
                }
                return null;
            }
            // A cancel that comes after the last fetch still discards the result.
            if (isCancelled()) {
                return null;
            }
            // Reached only when every list was fetched; the builder then applies the shuffle mode
            // to the combined tracks.
            state = PlaylistLoader.LoadState.DONE;
            builder.id = id;
            builder.className = className;
            builder.sourceType = source;
            builder.repeatMode = repeatMode;
            builder.shuffleMode = shuffleMode;
            builder.fileSource = fileSource;
            builder.titleSource = titleSource;
            builder.descriptionSource = descriptionSource;
            builder.typeSource = typeSource;
            return builder.build();
        }

        private List<AudioItem> fetchList(AudioItem list) throws IOException {
            // Relative entries in the list are resolved against this URL below.
            URL url = new URL(list.uri);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Published before the cancel check, so a cancel() on either side of it takes effect:
            // either the check throws or cancel() disconnects this connection.
            connection = http;
            try {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                // Both limits are 15 seconds, so a stalled server fails the expansion instead of
                // blocking the worker thread without end.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // getResponseCode() performs the request; any status but 200 fails the whole
                // expansion.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + list.uri);
                }
                List<AudioItem> items = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // The text after the first comma of an #EXTINF line titles the next entry:
                    // "#EXTINF:123,Episode 4" gives "Episode 4". An #EXTINF without a comma falls
                    // through and is skipped as a comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Without an #EXTINF title, the entry's own text serves as its title; a
                        // relative entry is resolved against the list's URL, and an absolute one
                        // is kept as it is.
                        items.add(new AudioItem(title != null ? title : line, list.title,
                                new URL(url, line).toString(), AudioItem.TrackType.REMOTE_FILE));
                        // A title applies to one entry only.
                        title = null;
                    }
                }
                return items;
            } finally {
                // Cleared on success, failure and cancellation alike, so a later cancel() finds no
                // connection to disconnect.
                connection = null;
                http.disconnect();
            }
        }
    }

    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // The loop runs over the files array's length: the other three arrays must be at least
        // that long, and every type must be a TrackType name, or this throws.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.valueOf(types[i])));
        }
        return items;
    }
}
