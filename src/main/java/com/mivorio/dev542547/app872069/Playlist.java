package com.mivorio.dev542547.app872069;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order (the list order while SEQUENTIAL,
 * a shuffled order while SHUFFLE) and a repeat mode.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the tracks come from: AUTOMATIC lets the arrays' track types decide. */
    public enum SourceType { AUTOMATIC }

    /** MANUAL is a user's skip; AUTOMATIC is the advance at a track's end. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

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
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items;
    /** The shuffled play order, as indices into items. */
    private List<Integer> order;
    private int currentIndex = -1;

    public Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
        order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /** True when called on the main thread, where the screens and the service touch playlists. */
    public static boolean checkState() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** True when a track type in the types array names a remote list that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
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
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The cache key of a track: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: equal ids and the same tracks in the same list order. */
    public boolean matches(Playlist other) {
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
        return other == this || (matches(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /** Makes a new random play order over the same tracks. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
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
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC && currentIndex != -1) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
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
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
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
        private final List<AudioItem> items = new ArrayList<>();
        private int fileSource;
        private int titleSource;
        private int descriptionSource;
        private int typeSource;

        public PlaylistBuilder(Context context) {}

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            items.addAll(toItems(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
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
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.valueOf(types[i])));
        }
        return items;
    }
}
