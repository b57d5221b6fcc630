/*
 * Listener that, once a local file's tags are read, removes the owner's dialog 3 and fills the
 * owner's track-info fields from the tags and the AudioItem. It then calls updateTrackInfo and
 * prepareTrackInfoDialog, in that order, before showing dialog 2.
 */
package com.mivorio.dev137436.app448512;

final class Radio88684DialogCallback implements LocalTrackInfoTask.OnLocalAudioFileMetadataReceivedListener
{
	final Radio88684 owner;
	final AudioItem  item;

	Radio88684DialogCallback(final Radio88684 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(final LocalAudioFileMetadata trackInfo) {
		this.owner.removeDialog(3);
		this.owner.ensureTrackInfoWidgets();
		this.owner.trackInfoTitle = this.item.title;
		// Without tags, artist, album and year become empty strings rather than null.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
	
}
