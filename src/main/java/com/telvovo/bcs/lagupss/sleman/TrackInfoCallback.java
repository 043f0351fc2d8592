/*
 * Takes a track-info lookup result, fills the activity's track-info fields from it and the item,
 * then closes dialog 3 and opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class TrackInfoCallback implements TrackInfoListener {
	
	final AudioItem item;
	final Audio164010 activity;
	
	TrackInfoCallback(Audio164010 audio, final AudioItem item1) {
		activity = audio;
		item = item1;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year empty.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
