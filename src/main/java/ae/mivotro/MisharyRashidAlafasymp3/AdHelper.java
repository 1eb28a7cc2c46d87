package ae.mivotro.MisharyRashidAlafasymp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's wrapper of an ad service, which is not rebuilt here: it shows no ads.
 */
public class AdHelper {
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would show an interstitial ad when one is due; the starter runs at once. */
    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    public static void resetInterstitial() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
