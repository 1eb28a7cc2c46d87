/*
 * Reads the tags of a bundled asset from its file descriptor range. A plain InfoTask listener is
 * used as it is, while a MetadataTask listener is first wrapped by MetadataTask.forTags.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(InfoTask.Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(MetadataTask.forTags(listener));
    }

    @Override
    protected TrackInfo read(AssetFileDescriptor file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MetadataTask.readTags(retriever);
        } finally {
            retriever.release();
            file.close();
        }
    }
}
