/*
 * Opens the settings screen and checks its toolbar title, the play-mode list's summary and stored
 * value before and after a change, and that the toolbar's up button finishes the activity.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeIsShownChangedAndReadBackAndUpCloses() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The starting summary and mode are Stream when nothing has been stored.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // As the list dialog does when the user picks the other entry.
        if (playMode.callChangeListener("DOWNLOAD_AND_PLAY")) {
            playMode.setValue("DOWNLOAD_AND_PLAY");
        }
        // Runs work posted to the main looper before the summary and stored mode are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        // Up: the toolbar's navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
