/*
 * Immutable track description, passed between components as a Parcelable. Builder makes items with
 * artist, album and year left null, while empty() fills every text with "". Two kinds of identity
 * exist: equals compares every field, while isSameItem compares only trimmed, decoded uris,
 * ignoring case.
 */
package com.mivorio.dev137436.app448512;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are equal when all their fields are equal.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        STREAM,
        FILE;

        /**
         * Only STREAM counts as live; FILE is the default wherever no type is given.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type = TrackType.FILE;

        public AudioItem build() {
            // artist, album and year are always null for built items, so such an item never equals
            // one read with other values there.
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }

    AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // A null type becomes FILE, so type is never null and hashCode and writeToParcel can use
        // it directly.
        this.type = (type != null ? type : TrackType.FILE);
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", "", "", "", TrackType.FILE);
    }

    // http and https uris, such as the station's stream and files.
    public boolean isWebUri() {
        String lower = (uri != null ? uri.toLowerCase() : "");
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isWebUri();
    }

    // A relative path inside the app's assets (under the playlist folder).
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    // The same track: the uris match, ignoring case.
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // For example " Song%20One.MP3" and "song one.mp3" match after trimming, percent-decoding
        // and ignoring case; a null item matches only another null.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String uri) {
        return (uri != null ? Uri.decode(uri.trim()) : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only uri and type, both compared in equals, so equal items always get equal hashes.
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes by its enum name, which createFromParcel turns back with valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads the fields in the order writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
