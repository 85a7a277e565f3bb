/*
 * Plain value object for one playlist track, passed between components as a Parcelable. isSameAs
 * treats two items as the same when their track type, URI and title match. The type helpers decide
 * how AudioService opens a track: assets through the asset manager, every other type by its URI.
 * Only remote files go through the cache.
 */
package com.mivorio.dev542547.app872069;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file, a live stream, or
 * a remote list that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /** The names in the AudioNNN_track_types arrays. */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_LIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every caller of empty(), so its public fields must be left unchanged.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    /**
     * These three are not constructor parameters; they default to empty strings and are set
     * afterwards, as createFromParcel does.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same reference even EMPTY, count as same. A null a with a non-null b
        // gives false, and a null b is rejected by isSameAs.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // description, artist, album and year are ignored, so two items differing only in
        // description match. TextUtils.equals treats two nulls as equal, and EMPTY never matches
        // here.
        return (other != null) && (this != EMPTY) && (other != EMPTY) && (trackType == other.trackType)
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isCacheable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isWebLink() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field for field.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by its name, so trackType must not be null here.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            // trackType comes last in the parcel, so the item is built with null and the type is
            // filled in after the three tag strings.
            AudioItem item = new AudioItem(title, description, uri, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
