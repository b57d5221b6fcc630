/*
 * Shows the owner's track-info dialog with only the item's title and description, clearing the
 * artist, album, year and shoutcast fields. Unlike the local-tag callback, it calls
 * prepareTrackInfoDialog before the fields are set and updateTrackInfo after.
 */
package com.mivorio.dev137436.app448512;

final class Radio88684RefreshRunnable implements Runnable
{
	final Radio88684 owner;
	final AudioItem  item;

	Radio88684RefreshRunnable(final Radio88684 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.ensureTrackInfoWidgets();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
