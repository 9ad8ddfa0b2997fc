package com.callevio.machidelphinasa7biwadlxij;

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
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // inflate the preferences and install them as this fragment's screen
        addPreferencesFromResource(R.xml.podcast_preferences);

        // look up the play mode preference
        this.playModePreference =
                (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        // let base class do its thing
        super.onPause();

        // unregister preference change listener
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {

        // let base class do it's thing
        super.onResume();

        // set initial summary text
        this.playModePreference.setSummary(
                this.playModePreference.getEntry().toString());

        // register preference change listener
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered only while resumed, matching the unregister in onPause.
        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        Preference connectionPref = findPreference(key);

        // Only list preferences get a new summary. Other keys, and keys with no preference on this
        // screen, are ignored.
        if (connectionPref instanceof ListPreference) {
            ListPreference lPref = (ListPreference) connectionPref;
            connectionPref.setSummary(lPref.getEntry());
        }
    }
}
