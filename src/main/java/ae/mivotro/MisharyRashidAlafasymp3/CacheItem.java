package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an audio cache index: the status of a URL, its downloaded file and its saved play position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(0),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /** The status line shown for this status; empty where none is shown. */
        public CharSequence getDisplayText(Context context) {
            return textId != 0 ? context.getText(textId) : "";
        }
    }

    /** The file is in the cache directory under fileName. */
    boolean downloaded;
    String fileName;
    CacheStatus status = CacheStatus.NONE;
    /** Saved play position in ms, -1 when none. */
    int progress = -1;
    String tempPath;

    static CacheItem empty() {
        return new CacheItem();
    }
}
