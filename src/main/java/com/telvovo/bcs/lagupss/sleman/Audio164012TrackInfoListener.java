/*
 * Track-info callback for Audio164012 that closes dialog 3, copies the result into the owner's
 * track fields and opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

/* Listener that fills the track info fields and shows the info dialog */
final class Audio164012TrackInfoListener implements TrackInfoListener {
	
	final Audio164012 owner;
	final AudioItem item;

	Audio164012TrackInfoListener(Audio164012 activity, AudioItem item) {
	    this.owner = activity;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// access$5000, access$4800 and access$5200 are owner calls run in this fixed order around
		// the field writes.
		Audio164012.access$5000(owner);
		owner.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
			}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio164012.access$4800(owner);
		owner.showingTrackInfo = true;
		Audio164012.access$5200(owner);
		owner.showDialog(2);
	}

}
