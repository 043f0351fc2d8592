package com.telvovo.bcs.lagupss.sleman;

/**
 * Shows dialog 2 without tags. Artist, album, year and shoutcast are always blank, and only title
 * and description come from the item.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio164021 audio;
	final AudioItem item;


	ShowTrackInfoRunnable(final Audio164021 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideProgressSpinner();
		audio.setRequestedOrientation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
