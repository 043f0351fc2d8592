/*
 * Closes dialog 3 and shows a long toast that the track info could not be got; no owner field is
 * changed.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164016TrackInfoErrorRunnable implements Runnable {
	final Audio164016 audio;
	Audio164016TrackInfoErrorRunnable(Audio164016 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);	// remove retrieving info dialog if you haven't already								
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
