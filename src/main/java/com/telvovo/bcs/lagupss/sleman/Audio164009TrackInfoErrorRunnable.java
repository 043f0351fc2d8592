/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got, leaving every
 * owner field as it was.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164009TrackInfoErrorRunnable implements Runnable {
    final Audio164009 owner;

    Audio164009TrackInfoErrorRunnable(final Audio164009 av) {
        owner = av;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
