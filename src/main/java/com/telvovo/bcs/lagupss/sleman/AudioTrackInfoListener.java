/*
 * Applies the TrackInfo fetched for one AudioItem to an Audio164017. Like AudioReloadRunnable, it
 * removes dialog 3, updates the track fields, sets trackChanged and shows dialog 2, but it fills
 * title, artist and album from the info.
 */
package com.telvovo.bcs.lagupss.sleman;

final class AudioTrackInfoListener implements TrackInfoListener {
     AudioTrackInfoListener(Audio164017 audio, AudioItem item) {
          this.audio = audio; this.item = item;
     }
     @Override
     public final void onTrackInfo(TrackInfo t) {             
          audio.removeDialog(3);
          Audio164017.access$5000(audio);
          audio.trackPath = item.path;
          // A null TrackInfo blanks title, artist and album; details are blanked either way.
          if (t != null) {
               audio.trackTitle = t.title;
               audio.trackArtist = t.artist;
               audio.trackAlbum = t.album;
          } else {
               audio.trackArtist = audio.trackAlbum = audio.trackTitle = "";
          }
          audio.trackDetails = "";
          audio.trackName = item.name;
          Audio164017.access$4800(audio);
          audio.trackChanged = true;
          // access$5200 runs here after the track fields are set, whereas AudioReloadRunnable
          // calls it before setting them.
          Audio164017.access$5200(audio);
          audio.showDialog(2);
     }
     private final Audio164017 audio;
     private final AudioItem item;
}
