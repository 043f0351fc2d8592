package com.telvovo.bcs.lagupss.sleman;

final class Audio164016$17 implements TrackInfoListener {
	final Audio164016 audio;
	final AudioItem item;
	Audio164016$17(Audio164016 audio, AudioItem object) {
		this.audio = audio;
		this.item = object;
	}
	
	@Override
	public final void onMetadata(final TrackInfo trackInfo) {
		// now show track info
		audio.removeDialog(3);	// remove retrieving info progress dialog if you haven't already							
		audio.hideProgressIndicator(); // remove any other progress indicator						
		audio.trackInfoTitle=item.title;
		// A null trackInfo clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo!=null){
			audio.trackInfoArtist=trackInfo.artist;
			audio.trackInfoAlbum=trackInfo.album;
			audio.trackInfoYear=trackInfo.year;
		} else {
			audio.trackInfoArtist="";
			audio.trackInfoAlbum="";
			audio.trackInfoYear="";
		}
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description; 							
				
		// The views are prepared before showingTrackInfo is set and refreshed after it, then
		// dialog 2 is shown.
		audio.prepareTrackInfoViews();
		audio.showingTrackInfo=true;
		audio.refreshTrackInfoViews();
		audio.showDialog(2);
	}
}
