/*
 * Checks the podcast preferences screen under Robolectric: the toolbar serves as the support
 * action bar, titled Preferences, with an up arrow that finishes the activity. It also checks that
 * the play-mode list shows the chosen mode as its summary and stores it where getDefaultPlayMode
 * reads it.
 */
package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void screenShowsToolbarAsActionBarAndUpFinishes() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertNotNull(bar);
        assertEquals("Preferences", activity.toolbar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit must be set, and the toolbar must carry a navigation icon for
        // the up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(activity.toolbar.getNavigationIcon());
        // A menu item with android.R.id.home acts as the up press, which must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playModeListShowsAndStoresTheChosenMode() {
        // Before any choice is stored, the default read from the application context is STREAM.
        assertSame(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", list.getSummary().toString());
        // The value is set by enum name. The summary follows it, and the value is stored, so
        // reading through the activity context gives DOWNLOAD.
        list.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download", list.getSummary().toString());
        assertSame(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
