/*
 * Closes dialog 3, clears the pending item and info task, and fills the track-info fields with
 * only the item's title and description, leaving artist, album, year and shoutcast blank, before
 * showing dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class AssetErrorRunnable implements Runnable
{
	final Audio164021 audio;
	final AudioItem item;


	AssetErrorRunnable(final Audio164021 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
