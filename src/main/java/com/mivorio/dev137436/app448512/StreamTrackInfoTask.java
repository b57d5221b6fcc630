/*
 * Runs load on the AsyncTask background thread through TrackInfoTask. It reuses
 * LocalTrackInfoTask.readTags, so remote files yield the same tag set as local ones, and it
 * releases the retriever even when reading throws; a throw or a null result ends in the base
 * fail().
 */
package com.mivorio.dev137436.app448512;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags with MediaMetadataRetriever and hands them to the listener.
 */
class StreamTrackInfoTask extends TrackInfoTask<String, LocalAudioFileMetadata> {
    final LocalTrackInfoTask.OnLocalAudioFileMetadataReceivedListener listener;

    StreamTrackInfoTask(LocalTrackInfoTask.OnLocalAudioFileMetadataReceivedListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    LocalAudioFileMetadata load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one for network URIs; no extra headers are sent.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return LocalTrackInfoTask.readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    void deliver(LocalAudioFileMetadata tags) {
        listener.onTagsLoaded(tags);
    }
}
