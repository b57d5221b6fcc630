package com.mivorio.dev137436.app448512;

/**
 * Hands on the attribute arrays of res/values/attrs.xml to the custom views.
 */
final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
