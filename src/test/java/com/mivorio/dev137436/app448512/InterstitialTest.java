/*
 * Tests InterstitialHelperBase.show and its close and failure callbacks through a subclass whose
 * ad state and show result are fixed for each test. Each check counts how often the passed
 * Runnable runs. JUnit makes a new instance for each test method, so runs starts at zero every
 * time.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    // A caller's helper over the ad network stand-in, whose state and show result the test sets.
    static class Helper extends InterstitialHelperBase {
        /**
         * Sets what currentState reports and, through isLoaded, whether an ad counts as loaded.
         */
        int state;
        boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int currentState() {
            return state;
        }

        @Override
        protected boolean canShow(Activity activity) {
            // Always allows showing, so only state and shows decide the outcome.
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return state != InterstitialState.UNLOADED;
        }

        @Override
        protected boolean showAd(Activity activity) {
            return shows;
        }
    }

    private int runs;
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Test
    public void noAdLoadedRunsTheActionAtOnceAndOnlyOnce() {
        // With nothing loaded, show returns false and runs the action itself before returning.
        assertFalse(new Helper(InterstitialState.UNLOADED, false).show(null, action));
        assertEquals(1, runs);
    }

    @Test
    public void failedOrFinishedAdRunsTheActionNow() {
        // A loaded ad that fails to show also makes show return false, and the action runs during
        // the call.
        assertFalse(new Helper(InterstitialState.SHOWING, false).show(null, action));
        assertEquals(1, runs);
        // FINISHED with a working show makes show return true, and the action still runs during
        // the call.
        assertTrue(new Helper(InterstitialState.FINISHED, true).show(null, action));
        assertEquals(2, runs);
    }

    @Test
    public void shownAdRunsTheActionOnceWhenClosedOrFailed() {
        Helper helper = new Helper(InterstitialState.SHOWING, true);
        assertTrue(helper.show(null, action));
        // While the ad is SHOWING, a failure report does not run the action.
        helper.onAdFailed();
        assertEquals(0, runs);
        helper.onAdClosed();
        // The second close is ignored, so the action runs exactly once.
        helper.onAdClosed();
        assertEquals(1, runs);
        // A failure after the ad was shown runs the action too.
        helper = new Helper(InterstitialState.SHOWN, true);
        helper.show(null, action);
        // For a SHOWN ad, show itself does not run the action; it waits for a later callback.
        assertEquals(1, runs);
        helper.onAdFailed();
        assertEquals(2, runs);
    }
}
