/*
 * Tests the podcast preferences screen and its static getDefaultPlayMode. The screen test checks
 * the toolbar title and the up button, then checks that the play-mode summary follows a change
 * only while the screen is resumed. The other test reads the default play mode straight from the
 * default shared preferences.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void screenOpensAndItsSummaryFollowsAChangeWhileResumed() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        // Idling the main looper lets pending work run before the toolbar and fragment are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.toolbar.getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary reads Stream. Setting DOWNLOAD updates both the summary
        // and the value getDefaultPlayMode returns.
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Paused, the screen no longer listens.
        controller.pause();
        playMode.setValue("STREAM");
        assertEquals("Download", playMode.getSummary().toString());

        controller.resume();
        // The home (up) item finishes the activity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void defaultPlayModeIsStreamUntilAnotherIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        // When nothing is stored the default is STREAM. The DEFAULT_PLAY_MODE key holds the enum
        // name as a string.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
    }
}
