package com.mivorio.dev665279.app677809;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens put it into intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track locator names; the words of a screen's track-types array are these names in
     * lower case: asset (a file in the playlist's assets folder), url (an audio file on the web),
     * live (a live stream) and playlist (a .pls or .m3u file naming live streams).
     */
    public enum TrackType {
        ASSET, URL, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType parse(String word) {
            return valueOf(word.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    /** An asset file name relative to the playlist's folder, or a URL. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type = TrackType.URL;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The asset's path: its locator in the playlist's folder, or alone when there is none. */
    String getAssetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /** True for a track that is not bundled; callers rule out live streams themselves. */
    public boolean isDownloadable() {
        return !isAsset();
    }

    /** True when the locator is a web address worth sharing. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
