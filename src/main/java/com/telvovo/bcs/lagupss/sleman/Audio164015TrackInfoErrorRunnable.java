/*
 * Ends a failed lookup by removing dialog 3 and showing a long toast; the info dialog is not
 * opened.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164015TrackInfoErrorRunnable implements Runnable {

	final Audio164015 owner;

	Audio164015TrackInfoErrorRunnable(Audio164015 audio164015) {
		owner = audio164015;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
