package com.mivorio.dev137436.app448512;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Lists podcast settings and keeps the list preference summaries in step with the stored values
 * while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		 SharedPreferences.OnSharedPreferenceChangeListener {

	// Class members
	private ListPreference playModePreference;
	
	// Callbacks
	@Override
	public final void a() {
        // This must only run after super.onCreate; otherwise it throws.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen newRoot = this.a_4.a(d_3, this.a_4.b);

        PreferenceManager preferenceManager = this.a_4;
        boolean result = false;
        PreferenceScreen oldRoot = preferenceManager.b;
        // The root is replaced only when a different one was built, and result records whether
        // that happened.
        if (newRoot != oldRoot) {
            if (oldRoot != null) {
                oldRoot.l();
            }
            preferenceManager.b = newRoot;
            result = true;
        }
        
		if (result && newRoot != null) {
	        b = true;
	        // Message 1 is posted only if none is already queued, so repeated calls do not stack
	        // duplicates.
	        if (c_3 && !e.hasMessages(1)) {
	        	e.obtainMessage(1).sendToTarget();
	        }
	    }
		
		// This is the same key that PodcastPreferences.getDefaultPlayMode reads. onResume relies
		// on this lookup being non-null.
		playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is added in onResume and removed here, so changes are only heard while the
		// fragment is in front.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs
					.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPrefs != null)
			sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		Preference preference = a(key);
		// Only list preferences are refreshed; changes to other keys are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			listPref.a(listPref.f());
		}
	}
}
