/*
 * Base class for interstitial ad helpers. show() stores an action to run once the ad is done, and
 * the ad callbacks run it depending on the state that subclasses report; every path also refreshes
 * AdBannerLoader. Static members shared by all helpers track audio playback through one receiver
 * of STATE_CHANGED broadcasts. When awaitingPause is set, the next Paused state records the
 * current AudioItem. registerReceiver and unregisterReceiver are meant to be paired on the same
 * context.
 */
package com.mivorio.dev137436.app448512;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;

    static Context appContext;

    static AudioItem currentAudioItem;
    static boolean audioPlaying;
    /**
     * When true, the next Paused broadcast stores the current item and clears this flag, so only
     * one pause is captured per request.
     */
    static boolean awaitingPause;

    // Receiver for audio playback state.
    private static AudioServiceReceiver stateReceiver;

    /**
     * Does nothing while a receiver is already registered, so repeated calls register it once.
     */
    static void registerReceiver(Context context) {
        if(stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app448512.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            //Register broadcast receiver to update audio player state
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if(stateReceiver != null) {
            try {
                // The exception raised when the receiver was not registered with this context is
                // logged. The field is cleared either way, so a later registerReceiver works.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            if((intent != null) && "com.mivorio.dev137436.app448512.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app448512.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if(awaitingPause) {
                            currentAudioItem = intent.getParcelableExtra("com.mivorio.dev137436.app448512.extra.CURRENT_ITEM");
                            awaitingPause = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    protected abstract int currentState();
    protected abstract boolean canShow(Activity activity);

    /**
     * Action to run after the ad; it runs at most once because runPending clears it.
     */
    private Runnable pendingAction;

    protected void onActivityPaused(Activity activity) {}

    protected final void onAdClosed() {
        // A close runs the action in SHOWING or SHOWN, while a failure runs it only in SHOWN.
        if(currentState() == InterstitialState.SHOWING || currentState() == InterstitialState.SHOWN) {
            runPending();
        }
        AdBannerLoader.refresh();
    }
    protected final void onAdFailed() {
        if(currentState() == InterstitialState.SHOWN) {
            runPending();
        }
        AdBannerLoader.refresh();
    }


    private void runPending() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * In UNLOADED state the action runs at once, but showAd is still tried. It also runs if showAd
     * fails or the state becomes FINISHED, unless it already ran. The return value is showAd's
     * result.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if(currentState() == InterstitialState.UNLOADED) {
            runPending();
            AdBannerLoader.refresh();
        }
        boolean success = showAd(activity);
        if(!success || currentState() == InterstitialState.FINISHED) {
            runPending();
            AdBannerLoader.refresh();
        }
        return success;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean showAd(Activity activity);

}
