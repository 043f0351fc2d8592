/*
 * Closes dialog 3 and shows a long toast that the track info could not be got, with no owner field
 * changed.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164018TrackInfoErrorRunnable implements Runnable {

    final Audio164018 activity;

    Audio164018TrackInfoErrorRunnable(Audio164018 parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
