package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that take none (ConnectivityChecker, AudioCacheMap).
 */
public class AudioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
