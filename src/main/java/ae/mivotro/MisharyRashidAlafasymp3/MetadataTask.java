package ae.mivotro.MisharyRashidAlafasymp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file.
 */
public class MetadataTask extends InfoTask<String> {
    /** Takes the tags as an AudioItem, or null for a file without any. */
    public interface Listener {
        void onMetadata(AudioItem tags);
    }

    public MetadataTask(InfoTask.Listener listener) {
        super(listener);
    }

    public MetadataTask(MetadataTask.Listener listener) {
        super(forTags(listener));
    }

    static InfoTask.Listener forTags(final MetadataTask.Listener listener) {
        return new InfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                listener.onMetadata(info.tags);
            }
        };
    }

    @Override
    protected TrackInfo read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    /** The tags, their title as the song title; TrackInfo.empty() for a file without a title. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (tags.title == null || tags.title.isEmpty()) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo(tags.title);
        info.tags = tags;
        return info;
    }
}
