/*
 * Shows the preferences from the XML resource and keeps each list preference's summary equal to
 * the label of its selected entry. Changes are listened for only between onResume and onPause.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Find pre-defined preferences
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            // Unregisters here to pair with the registration in onResume, so no callbacks arrive
            // while paused.
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires a stored value that matches an entry. Otherwise getEntry returns null and
        // toString throws.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen. The instanceof check skips
        // those and any non-list preference.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence selection = listPreference.getEntry();
            preference.setSummary(selection);
        }
    }
}
