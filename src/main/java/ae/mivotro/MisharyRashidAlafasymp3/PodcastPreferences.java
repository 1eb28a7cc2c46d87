/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with up navigation. A
 * static helper reads the default play mode that the fragment edits, stored in the default shared
 * preferences under DEFAULT_PLAY_MODE.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    // Static method to read application preferences
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            // Falls back to STREAM when the key is absent. A stored string that is not a PlayMode
            // name makes valueOf throw IllegalArgumentException.
            defaultPlayMode = PlayMode.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so the container holds a single fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to the activity below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

        AdHelper.onActivityStop(this);
    }
}
