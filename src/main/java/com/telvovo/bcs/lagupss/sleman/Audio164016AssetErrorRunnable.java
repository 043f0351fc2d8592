/*
 * Ends a track-info lookup for Audio164016 with no metadata, opening dialog 2 with only the item's
 * title and description and every other field blank.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164016AssetErrorRunnable implements Runnable {
	final Audio164016 audio;
	final AudioItem item;
	Audio164016AssetErrorRunnable(Audio164016 audio, AudioItem object) {
		this.audio = audio;
		this.item = object;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);	// remove retrieving info dialog if you haven't already							
		// The task and the pending item are both nulled before the fields are filled.
		audio.trackInfoTask=null;
		audio.pendingTrackInfoItem=null;
		audio.trackInfoTitle=item.title;
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description; 							
				
		audio.trackInfoScrollY=0;
		audio.showingTrackInfo=true;
		audio.showDialog(2);										
	}
}
