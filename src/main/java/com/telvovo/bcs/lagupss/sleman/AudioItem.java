package com.telvovo.bcs.lagupss.sleman;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names a file in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    String track;
    StreamType type = StreamType.FILE;

    AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A blank item that stands for "no track" and is the same as nothing. */
    static AudioItem empty() {
        return new AudioItem(null, null, null, StreamType.FILE);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other == this || (other != null && uri != null && uri.equals(other.uri));
    }

    boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /** A web file that can be downloaded for offline play; a live stream or a list cannot. */
    boolean isCacheable() {
        return hasShareableUri() && type == StreamType.FILE;
    }

    /** Whether the uri is a web address worth adding to a shared text. */
    boolean hasShareableUri() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(track);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.track = in.readString();
            item.type = StreamType.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
