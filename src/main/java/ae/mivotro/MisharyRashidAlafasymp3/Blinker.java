package ae.mivotro.MisharyRashidAlafasymp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public Blinker(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        stop();
        handler.post(repeat);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
