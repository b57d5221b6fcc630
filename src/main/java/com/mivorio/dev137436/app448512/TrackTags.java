package com.mivorio.dev137436.app448512;

/** The same thing as LocalAudioFileMetadata, under its shorter name. */
class TrackTags extends LocalAudioFileMetadata {
}
