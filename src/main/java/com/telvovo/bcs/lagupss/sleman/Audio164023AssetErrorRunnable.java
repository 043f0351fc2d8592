/*
 * Ends a track-info lookup for Audio164023 without metadata, opening dialog 2 with the item's
 * title and description and blank artist, album, year and shoutcast.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164023AssetErrorRunnable
	implements Runnable
{
	final Audio164023 owner;
	final AudioItem item;

	Audio164023AssetErrorRunnable(Audio164023 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Task and pendingTrack are nulled before the fields are written.
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
