package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

/* Runnable that reports that the track info could not be obtained */
final class Audio164012TrackInfoErrorRunnable implements Runnable {

	final Audio164012 owner;

	Audio164012TrackInfoErrorRunnable(Audio164012 activity) {
		this.owner = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is dismissed first so it does not stay on screen behind the toast.
		owner.removeDialog(3);
		Toast toastIgnore = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toastIgnore.show();
	}
}
