/*
 * Holds a playlist's descriptive fields, source addresses and shuffle and repeat modes, which
 * default to sequential and off. copyInfo overwrites all fourteen fields from another instance.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * What a playlist says of itself beside its tracks; Playlist and its PlaylistExpander both hold it.
 */
public class PlaylistInfo {
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String imageUrl;
    public String link;
    public String sourceId;
    public String adMessageTarget;
    public String httpReferrer;
    public String mediaBaseUrl;
    /** The screen that shows an item. */
    public String activityClassName;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Assigns each field by reference; a field added to the class must also be added here, or
     * copies keep their old value for it.
     */
    void copyInfo(PlaylistInfo from) {
        title = from.title;
        description = from.description;
        author = from.author;
        category = from.category;
        artwork = from.artwork;
        imageUrl = from.imageUrl;
        link = from.link;
        sourceId = from.sourceId;
        adMessageTarget = from.adMessageTarget;
        httpReferrer = from.httpReferrer;
        mediaBaseUrl = from.mediaBaseUrl;
        activityClassName = from.activityClassName;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
    }
}
