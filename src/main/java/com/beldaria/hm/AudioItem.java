/*
 * Holds one track's uri, display text and type, with helpers that normalize uris and compare items
 * by uri. The Parcelable members let an item be written to and rebuilt from a Parcel.
 */
package com.beldaria.hm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Parcelable, so it can travel in intents and saved state.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them (uri, title, artist, album, year,
     * description, type name); changing one order without the other shifts every field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // A null name gives a null type; a name that is not a TrackType constant makes valueOf
        // throw IllegalArgumentException.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An item with no uri and no title, that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** Trimmed, without a trailing '/', and "" for null. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Same track: both exist and their normalized uris match, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // An asset or any other non-FILE type is never downloadable, even with an http uri.
        return isRemote() && type == TrackType.FILE;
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
        // Unlike isSameItem, equality needs all seven fields to match; hashCode hashes the same
        // seven, so equal items hash alike.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && type == other.type
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { uri, title, description, type, artist, album, year });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type is written by name (null when unset) for the parcel constructor to read back
        // with valueOf.
        dest.writeString(type != null ? type.name() : null);
    }
}
