/*
 * Static helpers that resolve colours and style ids from theme attributes, and that build a theme
 * which lays one style over the context's theme.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and themes resolved from theme attributes.
 */
public class ThemeUtils {
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true follows references, so data holds the final colour
        // value.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The style behind a reference attribute, 0 if none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first, then applies the style with force true so that its
        // values override the copied ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        // The fallback -1, as an ARGB int, is opaque white; it is returned when the theme has no
        // primary text colour.
        return getThemeColor(theme, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int primary) {
        // Falls back to the primary colour the caller passes in.
        return getThemeColor(theme, android.R.attr.textColorSecondary, primary);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, because TypedArrays are pooled.
            a.recycle();
        }
    }
}
