/*
 * Track-info callback for Audio164019 that closes dialog 3, fills the owner's trackInfo fields
 * from the result and the item, then opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164019TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio164019 audio;
	
	Audio164019TrackInfoListener(Audio164019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// waiting dialog
		audio.removeDialog(3);
		// The task is nulled first, and gettingTrackInfo only after all fields are filled, just
		// before dialog 2 is shown.
		audio.trackInfoTask = null;
		
		audio.trackInfoTitle = item.title;
		
		// blank when nothing was returned
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		// Cleared after the fields and the scroll reset, so it is null once dialog 2 opens.
		audio.gettingTrackInfo = null;
		// track info dialog
		audio.showDialog(2);
	}
}
