package com.mivorio.dev137436.app448512;

/** The same thing as LocalTrackInfoTask.OnLocalAudioFileMetadataReceivedListener, under its shorter name. */
interface TrackTagsListener extends LocalTrackInfoTask.OnLocalAudioFileMetadataReceivedListener {
}
