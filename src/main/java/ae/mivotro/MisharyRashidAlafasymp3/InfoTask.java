package ae.mivotro.MisharyRashidAlafasymp3;

import android.os.AsyncTask;

/**
 * Reads a track's info off the main thread and hands it to the listener; TrackInfo.empty() when it cannot be read.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    protected abstract TrackInfo read(P source) throws Exception;

    @Override
    protected TrackInfo doInBackground(P... sources) {
        try {
            return read(sources[0]);
        } catch (Exception e) {
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
