/*
 * Holds the data of one track and carries it between screens and AudioService as a Parcelable. Its
 * type checks compare trackType with the four constants, so a null or unknown type makes every
 * check false, and AudioService then plays the uri as given.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type, as written in the podcast's track types array, tells
 * where the uri points: "asset" (a file in the app's assets), "file" (a local file path),
 * "remote" (a file on a server, streamed or downloaded) or "live" (a live stream on a server).
 */
public class AudioItem implements Parcelable {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";

    /**
     * Its meaning depends on trackType; isSameItem compares only this field.
     */
    public String uri;
    public String title;
    public String description;
    /** The publication date as the feed gives it; DateParser reads it. */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String author;
    public String authorEmail;
    public String trackType;

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(trackType);
    }

    public boolean isLocalFile() {
        return TYPE_FILE.equals(trackType);
    }

    public boolean isLiveStream() {
        return TYPE_LIVE.equals(trackType);
    }

    /** Remote files and live streams both come from a server. */
    public boolean isRemote() {
        return TYPE_REMOTE.equals(trackType) || isLiveStream();
    }

    /** Two items are the same track when they point at the same uri. */
    public boolean isSameItem(AudioItem other) {
        // A null uri on this side never matches anything, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in exactly this order, so the two must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(author);
        out.writeString(authorEmail);
        out.writeString(trackType);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings go to the constructor in its parameter order: uri, title,
            // description. trackType is read last, after authorEmail, matching writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.author = in.readString();
            item.authorEmail = in.readString();
            item.trackType = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
