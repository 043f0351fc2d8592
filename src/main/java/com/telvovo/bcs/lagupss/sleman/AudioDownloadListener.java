/*
 * Passes download callbacks for one AudioItem on to an Audio164017: metadata goes to access$3000
 * along with the item, status codes -1 and -3 store their message in statusMessage, and other
 * codes are ignored.
 */
package com.telvovo.bcs.lagupss.sleman;

final class AudioDownloadListener implements StreamInfoTask.DownloadListener {
     AudioDownloadListener(Audio164017 a, AudioItem i) {
          audio = a; item = i;
     }
     @Override
     public final void onMetadata(final StreamMetadata v) {
          Audio164017.access$3000(audio, item, v);
     }     
     @Override
     public final void onStatus(String s, int code) {
          switch (code) {
          case -1:
          case -3:
               audio.statusMessage = s;
               break;
          default:
               break;
          }
     }
     private final Audio164017 audio;
     private final AudioItem item;
}
