/*
 * Runs on the IntentService worker thread and writes the AudioCacheMap from the AUDIO_CACHE extra
 * into the app's private file named by FILENAME, in writeTo's format. AudioCacheLoader reads that
 * format back. Every request ends with one broadcast, SAVED or ERROR, that echoes the filename.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_FILENAME;

/** Writes AudioCacheService's map to a file of the app's and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        // A missing map, or a null or empty filename, skips writing and reports ERROR.
        if (map != null && filename != null && filename.length() > 0) {
            // Written aside and renamed, so a failed write leaves the last saved map whole.
            String temp = filename + ".tmp";
            try {
                // MODE_PRIVATE overwrites any temp file left by an earlier attempt. The stream is
                // closed before the rename.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(temp, MODE_PRIVATE)))) {
                    map.writeTo(out);
                }
                File file = getFileStreamPath(filename);
                // renameTo signals failure by returning false, so that result is turned into an
                // IOException to reach the ERROR path.
                if (!getFileStreamPath(temp).renameTo(file)) throw new IOException("Unable to rename to " + file);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                Log.w("AudioCacheSaver", "Unable to save " + filename, e);
            }
        }
        // filename is still null here when the extra was missing.
        sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
