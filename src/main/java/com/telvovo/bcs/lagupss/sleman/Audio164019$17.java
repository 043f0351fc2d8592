package com.telvovo.bcs.lagupss.sleman;

/**
 * Replaces the waiting dialog with the track info dialog, filling fields from the lookup result.
 */
final class TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audio164019 audio;
	
	TrackInfoListener(Audio164019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// waiting dialog
		audio.removeDialog(3);
		audio.stopWaitingForTrackInfo();
		
		// Title and description always come from the item, never from the lookup.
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
		
		audio.shouldAutoDismissTrackInfo();
		audio.showingTrackInfo = true;
		
		audio.ensureTimerStarted();
		// track info dialog
		audio.showDialog(2);
	}
}
