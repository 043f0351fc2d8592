/*
 * Handles a failed lookup by removing dialog 3 and showing a long toast, leaving the activity's
 * track fields untouched.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164020TrackInfoErrorRunnable implements Runnable {
    final Audio164020 activity;

    Audio164020TrackInfoErrorRunnable(Audio164020 act) {
        activity = act;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
