/*
 * Closes dialog 3 and shows a long toast that the track info could not be got, leaving every owner
 * field as it was.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164019TrackInfoErrorRunnable implements Runnable {
	final Audio164019 audio;
	
	Audio164019TrackInfoErrorRunnable(Audio164019 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
        // waiting dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
