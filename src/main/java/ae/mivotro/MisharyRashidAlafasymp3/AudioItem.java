package ae.mivotro.MisharyRashidAlafasymp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The kinds of *_track_types tokens ("asset", "remote", "stream", "feed"). */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    /** The raw date or year of the track. */
    public String date;
    /** The asset name within the playlist folder, or the URL. */
    public String uri;
    /** Seconds, 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    /** A file on the device. */
    public boolean isLocal() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A live stream: it can only be streamed, not downloaded or played from a file. */
    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.uri = "";
        return item;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(author);
        out.writeString(date);
        out.writeString(uri);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.author = in.readString();
            item.date = in.readString();
            item.uri = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
