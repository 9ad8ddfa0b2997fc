package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Gets the default play mode from shared preferences.
     *
     * @param context A context.
     * @return The {@link PlayMode} from the default shared
     *         preferences.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        // STREAM is the fallback when no preferences are available or the key is unset.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no PlayMode
            // constant.
            playMode = PlayMode.valueOf(
                    prefs.getString("DEFAULT_PLAY_MODE",
                            PlayMode.STREAM.name()));
        }
        return playMode;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // show fragment
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // toolbar setup
        this.toolbar = findViewById(R.id.toolbar);
        // Without this toolbar, the activity keeps any action bar its theme provides.
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        // up navigation
        ActionBar bar = getSupportActionBar();
        // Null when the theme has no action bar and no toolbar was found.
        if (bar != null) {
            bar.show();
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // on up navigation, finish this activity
        int id = item.getItemId();
        // Up finishes the activity, but the item is still passed on to the base class.
        if (id == android.R.id.home)
            finish();

        // fall through
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // let base class do it's thing
        super.onResume();
    }

    @Override
    protected void onStart() {

        // let base class do its thing
        super.onStart();
    }

    @Override
    protected void onStop() {

        // let base class do its thing
        super.onStop();

        // Reported after the base class stops, on every stop, including when the activity goes to
        // the background.
        AppEvents.activityStopped(this);
    }
}
