/*
 * Switches an Audio164017 to an AudioItem without fetched track info. It removes dialog 3, calls
 * access$5000 and access$5200, takes the path and name from the item, blanks the other track
 * fields, calls access$4800, sets trackChanged and shows dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class AudioReloadRunnable implements Runnable {
     AudioReloadRunnable(Audio164017 a, AudioItem i) {
              audio = a; item = i;
     }
     @Override
     public final void run() {
          audio.removeDialog(3);
          Audio164017.access$5000(audio);
          Audio164017.access$5200(audio);
          audio.trackPath = item.path;
          audio.trackArtist = audio.trackAlbum = audio.trackDetails = audio.trackTitle = "";
          audio.trackName = item.name;
          Audio164017.access$4800(audio);
          audio.trackChanged = true;
          audio.showDialog(2);
     }
     private final Audio164017 audio;
     private final AudioItem item;
}
