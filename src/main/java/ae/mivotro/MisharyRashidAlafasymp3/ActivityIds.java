package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the screens for the analytics names: an id per class name, and the screen's short name back.
 */
public class ActivityIds {
    private static final List<String> names = new ArrayList<>();

    public static synchronized int idForClass(Context context, String className) {
        if (!names.contains(className)) {
            names.add(className);
        }
        return names.indexOf(className);
    }

    public static synchronized String nameForId(Context context, int id) {
        return id >= 0 && id < names.size() ? names.get(id).substring(names.get(id).lastIndexOf('.') + 1) : "";
    }
}
