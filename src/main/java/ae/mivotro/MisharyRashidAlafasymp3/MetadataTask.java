package ae.mivotro.MisharyRashidAlafasymp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a remote or local audio file.
 */
public class MetadataTask extends InfoTask<String> {
    public MetadataTask(InfoTask.Listener listener) {
        super(listener);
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

    /** The title tag, or TrackInfo.empty() for a file without one. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null && !title.isEmpty() ? new TrackInfo(title) : TrackInfo.empty();
    }
}
