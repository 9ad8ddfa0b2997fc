package com.callevio.machidelphinasa7biwadlxij;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Needs the preference manager that super.onCreate sets up.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // inflate the preferences and install them as this fragment's screen
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
        PreferenceManager manager = this.a_4;
        boolean changed;
        // A screen is replaced only when it differs from the installed one. The old screen's l()
        // is called before it is dropped.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            b = true;
            // The hasMessages check keeps repeated calls from queuing message 1 more than once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // look up the play mode preference
        this.playModePreference =
                (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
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
        this.playModePreference.a(
                (CharSequence) this.playModePreference.f().toString());

        // register preference change listener
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered only while resumed, matching the unregister in onPause.
        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        Preference connectionPref = a(key);

        // Only list preferences get a new summary. Other keys, and keys with no preference on this
        // screen, are ignored.
        if (connectionPref instanceof ListPreference) {
            ListPreference lPref = (ListPreference) connectionPref;
            connectionPref.a(lPref.f());
        }
    }
}
