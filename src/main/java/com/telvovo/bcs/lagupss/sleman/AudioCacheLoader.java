/*
 * Runs on the IntentService worker thread and loads a cache map from the app's private file named
 * by the FILENAME extra. The result goes back as a broadcast that echoes the filename. A missing
 * file still counts as LOADED, carrying an empty map.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_FILENAME;

/**
 * Reads a map AudioCacheSaver wrote and answers LOADED with it, or with a new empty map when the
 * file is not there yet; a file that cannot be read answers ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The filename is copied into the reply in both outcomes, so a receiver can match a reply
        // to its request.
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = new AudioCacheMap();
            if (file.exists()) {
                // try-with-resources closes the stream even when readFrom throws partway through.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            reply.setAction(BROADCAST + "LOADED").putExtra(EXTRA_AUDIO_CACHE, map);
        } catch (IOException | IllegalArgumentException e) {
            Log.w("AudioCacheLoader", "Unable to load " + filename, e);
            reply.setAction(BROADCAST + "ERROR");
        }
        // Sent after either outcome, so every request gets exactly one reply.
        sendBroadcast(reply);
    }
}
