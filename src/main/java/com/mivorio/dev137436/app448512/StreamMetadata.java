package com.mivorio.dev137436.app448512;

/**
 * A stream server's SHOUTcast status. empty() is one shared instance standing for "no details",
 * which callers recognise by identity.
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
