package com.telvovo.bcs.lagupss.sleman;

final class Audio164016TrackInfoListener implements TrackInfoListener {
	final Audio164016 audio;
	final AudioItem item;
	Audio164016TrackInfoListener(Audio164016 audio, AudioItem object) {
		this.audio = audio;
		this.item = object;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// now show track info
		audio.removeDialog(3);	// remove retrieving info progress dialog if you haven't already							
		audio.trackInfoTask=null; // the lookup is over						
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
				
		// The scroll is reset before showingTrackInfo is set and the pending item cleared after
		// it, then dialog 2 is shown.
		audio.trackInfoScrollY=0;
		audio.showingTrackInfo=true;
		audio.pendingTrackInfoItem=null;
		audio.showDialog(2);
	}
}
