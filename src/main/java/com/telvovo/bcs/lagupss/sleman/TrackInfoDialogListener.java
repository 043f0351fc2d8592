/*
 * Once track info arrives, closes dialog 3, clears the info task and pending item, and fills the
 * track-info fields from the item and the result before showing dialog 2. A null result leaves
 * artist, album and year empty, and shoutcast is blanked in every case.
 */
package com.telvovo.bcs.lagupss.sleman;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Audio164021 audio;
	final AudioItem item;


	TrackInfoDialogListener(final Audio164021 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
