/*
 * Replaces the waiting dialog with the track-info dialog. The fields are filled from the item's
 * title and description only, and the other track fields are blanked.
 */
package com.telvovo.bcs.lagupss.sleman;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio164019 audio;
	
	ShowTrackInfoRunnable(Audio164019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// waiting dialog
		audio.removeDialog(3);
		
		// Clearing the task fields marks the lookup as finished before the info dialog opens.
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		// track info dialog
		audio.showDialog(2);
	}
}
