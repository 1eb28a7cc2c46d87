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

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    }
}
