/*
 * Closes dialog 3 and shows a long toast that the track info could not be got; no owner field is
 * touched.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164014TrackInfoErrorRunnable implements Runnable {
    final Audio164014 owner;

    Audio164014TrackInfoErrorRunnable(Audio164014 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
