package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the settings and keeps each list preference's summary set to its current entry, listening
 * for changes only while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws if a is still null.
        if (a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        PreferenceScreen screen = a.a(d_3, a.c);
        final PreferenceManager manager = a;
        boolean result = false;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            result = true;
        }
        // Schedule binding of the new preference screen
        if (result && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Find pre-defined preferences
        playModePreference = (ListPreference) a.c.c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so there are no callbacks while paused.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on playModePreference having been found when the screen was set up.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only list preferences get their summary refreshed.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence selection = listPreference.f();
            preference.a(selection);
        }
    }
}
