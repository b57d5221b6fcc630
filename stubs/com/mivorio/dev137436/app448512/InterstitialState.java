package com.mivorio.dev137436.app448512;

/**
 * Stand-in for the ad network's interstitial states, as InterstitialHelperBase compares them.
 * It shows no ad.
 */
public final class InterstitialState {
    public static final int UNLOADED = 0;
    public static final int SHOWING = 1;
    public static final int SHOWN = 2;
    public static final int FINISHED = 3;

    private InterstitialState() {
    }
}
