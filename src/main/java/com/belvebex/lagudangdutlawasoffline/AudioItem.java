package com.belvebex.lagudangdutlawasoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name in the playlist folder,
 * otherwise it is the URL. album, artist and shoutcastInfo are share-text details that stay null
 * unless the player sets them.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem NONE = new AudioItem();

    static {
        NONE.uri = "";
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String shoutcastInfo;
    public TrackType type = TrackType.ASSET;

    public boolean isUrl() {
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** Same non-empty uri and same type. */
    public boolean matches(AudioItem o) {
        return o != null && uri != null && uri.length() > 0 && uri.equals(o.uri) && type == o.type;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.matches(b);
    }

    /** Shared stand-in for "no item"; it matches nothing. */
    public static AudioItem none() {
        return NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(shoutcastInfo);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcastInfo = in.readString();
            item.type = TrackType.fromString(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
