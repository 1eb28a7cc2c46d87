package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;

/**
 * The station a screen plays: the app itself, named for the share text when no track is known.
 */
public class Stations {
    public static int getDefaultStationId(Context context) {
        return 0;
    }

    public static String getStationName(Context context, int id) {
        return context.getString(R.string.app_name);
    }
}
