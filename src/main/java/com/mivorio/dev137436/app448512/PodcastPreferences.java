/*
 * Activity that hosts PodcastPreferencesFragment beneath a toolbar with an up button. It also
 * offers a static read of the default play mode, using the same DEFAULT_PLAY_MODE key that the
 * fragment's list preference edits.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
	// Class members
	protected Toolbar toolbar;
	
	// Public class methods
	public static PlayerType getDefaultPlayMode(Context context) {
		// STREAM is used when no preferences object is available. valueOf throws
		// IllegalArgumentException if the stored string is not a PlayerType constant name.
		PlayerType defaultPlayMode = PlayerType.STREAM;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs != null)
			defaultPlayMode = PlayerType.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		return defaultPlayMode;
	}
	
	// Callbacks
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// The layout must provide the podcast_pref_content container, whose content the fragment
		// replaces.
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		
		// Initialize the toolbar
		toolbar = this.findViewById(R.id.toolbar);
		// The toolbar becomes the action bar only when the layout contains one. Otherwise
		// getSupportActionBar returns whatever the theme supplies, possibly null.
		if (toolbar != null)
			this.setSupportActionBar(toolbar);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Up closes the activity, but the superclass still handles the item and its result is
        // returned.
        case android.R.id.home:
            finish();
            break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The ad loader is told about every stop of this activity.
		AdBannerLoader.onActivityStopped(this);
	}
}
