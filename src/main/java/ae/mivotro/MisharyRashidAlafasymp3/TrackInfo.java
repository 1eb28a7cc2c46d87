package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * What the track info dialog shows of a track: its song title and, for a live stream, its server's status.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String songTitle;
    /** 0 when the stream is offline. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /** The tags read from a file (title, artist, album, date), null for a stream. */
    AudioItem tags;

    TrackInfo(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** Nothing known; compared by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
