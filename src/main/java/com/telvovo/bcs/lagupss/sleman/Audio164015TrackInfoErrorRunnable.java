package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164015TrackInfoErrorRunnable implements Runnable {

	final Audio164015 this$0;

	Audio164015TrackInfoErrorRunnable(Audio164015 audio164015) {
		this$0 = audio164015;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
