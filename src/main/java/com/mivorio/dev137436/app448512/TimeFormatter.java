package com.mivorio.dev137436.app448512;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a playback position as minutes and seconds, for example 75000 as "1:15" and 0 as
     * "0:00".
     */
    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
