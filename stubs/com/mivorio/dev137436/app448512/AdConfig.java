package com.mivorio.dev137436.app448512;

/**
 * Stand-in for the ad network's configuration. It shows no ad; it names the banner placements
 * the pages ask for.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
