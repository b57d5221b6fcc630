package com.mivorio.dev137436.app448512;

/**
 * How a track is played by default: streamed, or downloaded first. The settings screen lists these
 * names and PodcastPreferences.getDefaultPlayMode reads one back by name.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
