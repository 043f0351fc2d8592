/*
 * Removes dialog 3 from an Audio164017 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
     AudioTrackInfoErrorRunnable(Audio164017 a) {
          audio = a;
     }
     @Override
     public final void run() {
          audio.removeDialog(3);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
     private final Audio164017 audio;
}
