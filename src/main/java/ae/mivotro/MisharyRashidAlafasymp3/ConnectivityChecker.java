/*
 * Reads two yes/no conditions from system state on each call: whether an active network exists and
 * is connected, and whether external storage is mounted.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the cache storage can be used now.
 */
public class ConnectivityChecker {
    public static boolean isOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
