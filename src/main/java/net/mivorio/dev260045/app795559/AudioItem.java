package net.mivorio.dev260045.app795559;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, how it is described and what kind of source it is.
 */
public final class AudioItem implements Parcelable {

    /**
     * The kind of source, as named in the stations' track type arrays.
     */
    public enum TrackType {
        STREAM, PLAYLIST, ASSET, URL;

        /**
         * A live stream can't be sought, downloaded or used as a ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.STREAM);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album,
            String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * The shared item that stands for "nothing", compared with ==.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both items exist and name the same uri, ignoring case.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri.equalsIgnoreCase(b.uri);
    }

    public boolean isSameAs(AudioItem o) {
        return areSame(this, o);
    }

    /**
     * The uri is an http(s) URL, so it can be shown or shared.
     */
    public boolean hasShareableUri() {
        String u = uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A remote file that can be fetched into the cache.
     */
    public boolean isDownloadable() {
        return hasShareableUri() && type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        return uri.equals(a.uri) && title.equals(a.title) && description.equals(a.description)
                && artist.equals(a.artist) && album.equals(a.album) && year.equals(a.year)
                && type == a.type;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = HashCodeHelper.combineHash(hash, uri);
        hash = HashCodeHelper.combineHash(hash, title);
        hash = HashCodeHelper.combineHash(hash, description);
        hash = HashCodeHelper.combineHash(hash, artist);
        hash = HashCodeHelper.combineHash(hash, album);
        hash = HashCodeHelper.combineHash(hash, year);
        hash = HashCodeHelper.combineHash(hash, type);
        return hash;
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
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            // Keep empty() comparable with == after a trip through a Parcel
            return EMPTY.equals(item) ? EMPTY : item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
