/*
 * Passes remote stream metadata to the owner: on success it hands the item and the result to
 * showTrackInfo. A failure never changes the display.
 */
package com.mivorio.dev137436.app448512;

final class Radio88684TrackInfoCallback implements RemoteTrackInfoTask.OnShoutcastMetadataReceivedListener
{
	final Radio88684 owner;
	final AudioItem  item;

	Radio88684TrackInfoCallback(final Radio88684 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(StreamMetadata result) {
		this.owner.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackInfoFailed(String htmlBody, int status)
	{
		// Only these failure codes keep the returned body
		switch(status)
		{
		case -3:
		case -1:
			this.owner.lastBadHtml = htmlBody;
			break;
		// Other statuses leave the owner's lastBadHtml unchanged.
		default:
			break;
		}
	}
}
