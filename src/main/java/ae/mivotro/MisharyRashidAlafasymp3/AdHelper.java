package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.Activity;

/**
 * Stand-in for the app's wrapper of an ad service, which is not rebuilt here: it shows no ads.
 */
public class AdHelper {
    public static void onActivityStop(Activity activity) {
    }
}
