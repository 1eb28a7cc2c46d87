package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen when run, for instance once an interstitial ad is closed.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
