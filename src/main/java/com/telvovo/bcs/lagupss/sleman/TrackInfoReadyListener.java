/*
 * Callback that copies a finished track-info lookup into its owner's fields and clears the owner's
 * pending task and track. It then removes dialog 3 and shows dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class TrackInfoReadyListener
	implements TrackInfoListener
{
	final Audio164023 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio164023 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result blanks artist, album and year, so values from the previously shown
			// track are not kept.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
