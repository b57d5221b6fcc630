/*
 * Preference screen inflated from R.xml.preferences that keeps each list preference's summary
 * showing its chosen entry. It listens for shared preference changes only between onResume and
 * onPause. The play mode summary is refreshed on every resume, so changes made while paused still
 * show.
 */
package com.mivorio.dev137436.app448512;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		 SharedPreferences.OnSharedPreferenceChangeListener {

	// Class members
	private ListPreference playModePreference;
	
	// Callbacks
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // The current screen, if any, is passed as the root to inflate into, and the result
        // becomes the screen.
        final PreferenceScreen newRoot = getPreferenceManager().inflateFromResource(getContext(), R.xml.preferences, getPreferenceScreen());
        setPreferenceScreen(newRoot);
		
		// Cached for onResume. The cast throws if the preference with that key is not a
		// ListPreference.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs
					.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry is null when the stored value matches no entry; the toString call then throws,
		// so the value needs a matching entry.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		// Fires for any key in the default preferences. Keys not on this screen give null, which
		// fails the instanceof test, so nothing changes.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			listPref.setSummary(listPref.getEntry());
		}
	}
}
