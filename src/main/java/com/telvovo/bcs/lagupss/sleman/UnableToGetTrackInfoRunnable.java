/*
 * Closes dialog 3 on the Audio164021 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio164021 audio;


	UnableToGetTrackInfoRunnable(final Audio164021 audio)
	{
		this.audio = audio;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
