/*
 * Reads the artist, album and year tags of an asset through an AssetFileDescriptor. load points a
 * MediaMetadataRetriever at the descriptor's byte range, readTags collects the three tags, and
 * deliver passes the result to the listener. The failure runnable goes to the TrackInfoTask
 * constructor unchanged.
 */
package com.mivorio.dev137436.app448512;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags with MediaMetadataRetriever and hands them to the listener.
 */
class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, LocalAudioFileMetadata> {
    interface OnLocalAudioFileMetadataReceivedListener {
        void onTagsLoaded(LocalAudioFileMetadata tags);
    }

    final OnLocalAudioFileMetadataReceivedListener listener;

    LocalTrackInfoTask(OnLocalAudioFileMetadataReceivedListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    LocalAudioFileMetadata load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can sit inside the packed assets file, so the start offset and length
            // select just its bytes rather than the whole descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            // Runs on success and on failure, so both the retriever and the descriptor are closed
            // either way.
            retriever.release();
            fd.close();
        }
    }

    static LocalAudioFileMetadata readTags(MediaMetadataRetriever retriever) {
        LocalAudioFileMetadata tags = new LocalAudioFileMetadata();
        tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    void deliver(LocalAudioFileMetadata tags) {
        listener.onTagsLoaded(tags);
    }
}
