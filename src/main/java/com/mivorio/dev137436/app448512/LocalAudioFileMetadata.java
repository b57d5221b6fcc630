package com.mivorio.dev137436.app448512;

/**
 * A file's tags as MediaMetadataRetriever reads them; a missing tag is an empty string.
 */
class LocalAudioFileMetadata {
    String artist = "";
    String album = "";
    String year = "";
}
