package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names match the track type names of the
     * Audio470303_track_types array ("asset", "remote", "stream"), ignoring case.
     */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static Source fromTypeName(String name) {
            return Source.valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        String sourceName = in.readString();
        this.source = (sourceName != null) ? Source.valueOf(sourceName) : null;
    }

    /**
     * @return the one shared empty item, standing for "no item".
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * @return the uri without its '#fragment', if it has one.
     */
    public static String stripFragment(String uri) {
        if (uri == null) {
            return null;
        }
        int hash = uri.indexOf('#');
        return (hash >= 0) ? uri.substring(0, hash) : uri;
    }

    /**
     * @return true when both items are equal, or both have the same uri ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (Equality.areEqual(a, b)) {
            return true;
        }
        return (a != null) && (b != null) && (a.uri != null) && a.uri.equalsIgnoreCase(b.uri);
    }

    public boolean isUrl() {
        return (this.source == Source.REMOTE) || (this.source == Source.STREAM);
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /**
     * @return true for a remote file reached over http or https, which can be downloaded.
     */
    public boolean isCacheable() {
        if ((this.source != Source.REMOTE) || (this.uri == null)) {
            return false;
        }
        String lower = this.uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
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
        return Equality.areEqual(this.uri, other.uri) && Equality.areEqual(this.title, other.title)
                && Equality.areEqual(this.artist, other.artist) && Equality.areEqual(this.album, other.album)
                && Equality.areEqual(this.year, other.year) && Equality.areEqual(this.description, other.description)
                && (this.source == other.source);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.uri, this.title, this.artist, this.album, this.year, this.description, this.source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.description);
        dest.writeString((this.source != null) ? this.source.name() : null);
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
}
