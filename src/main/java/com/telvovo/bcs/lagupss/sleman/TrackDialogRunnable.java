/*
 * Shows track details built from the item's own title and description, with artist, album, year
 * and shoutcast empty, by closing dialog 3 and opening dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class TrackDialogRunnable implements Runnable {
	
	final AudioItem item;
	final Audio164010 activity;
	
	TrackDialogRunnable(Audio164010 audio, final AudioItem item1) {
		activity = audio;
		item = item1;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
