/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio164010 activity;
	
	TrackInfoErrorRunnable(Audio164010 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
