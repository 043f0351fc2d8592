/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast,
 * with the owner serving as the Context.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164022TrackInfoErrorRunnable implements Runnable {
    final Audio164022 owner;

    Audio164022TrackInfoErrorRunnable(Audio164022 audio164022) {
        owner = audio164022;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
