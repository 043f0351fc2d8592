/*
 * Handles each request on the IntentService worker thread, one at a time. It builds media store
 * columns for the requested type and writes the track bytes in one of two ways: through a new
 * media store entry on API 29 and up, or straight into the public folder on older systems. It then
 * points the system default of that type at the resulting uri. Any exception on that path becomes
 * one ERROR broadcast, so callers learn only success or failure.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, a local file or a web file) into the public Ringtones, Notifications
 * or Alarms folder and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A request without a type is treated as a phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // The last path segment of the item's uri names the copy, so "sounds/bell.mp3" gives
            // "bell.mp3". A missing item extra throws here and so ends in the ERROR broadcast.
            String name = new File(Uri.parse(item.uri).getPath()).getName();

            ContentValues values = new ContentValues();
            // Falls back to the file name when the item has no title.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of these three flags is true for each of the three known types; music is
            // always off.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type) + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The media store creates the row and its file, and the returned uri is both the
                // copy target and the uri made default below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                InputStream in = open(item, folder);
                try {
                    // copy closes the output stream itself, so the finally below closes only the
                    // input.
                    copy(in, getContentResolver().openOutputStream(uri));
                } finally {
                    in.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                // The older path writes into the public folder directly, creating it first.
                // FileOutputStream replaces any file of the same name.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot make " + dir);
                }
                File file = new File(dir, name);
                InputStream in = open(item, folder);
                try {
                    copy(in, new FileOutputStream(file));
                } finally {
                    in.close();
                }
                // DATA records the real path, so the media store row points at the file just
                // written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                // If the media store gives back no row, the plain file uri becomes the default
                // instead.
                if (uri == null) {
                    uri = Uri.fromFile(file);
                }
            }
            // Runs only after every step above has succeeded, and the success broadcast follows
            // it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (Exception e) {
            sendBroadcast(new Intent(ACTION_ERROR));
        }
    }

    /**
     * The track: a file uri, a web file, or else an asset at folder + "/" + uri (the uri alone
     * without a folder).
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        Uri source = Uri.parse(item.uri);
        // The checks run in order, so a file scheme wins even when the item would also count as an
        // asset.
        if ("file".equals(source.getScheme())) {
            return new FileInputStream(source.getPath());
        } else if (item.isAsset()) {
            // For example, folder "tones" and uri "bell.mp3" open the asset "tones/bell.mp3"; a
            // null or empty folder opens "bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.hasShareableUri()) {
            return new URL(item.uri).openStream();
        }
        // An item that matches none of the three cases fails the whole request.
        throw new IOException("no track at " + item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until the end of the input, and closes out even when a read or
            // write throws.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private static String directoryFor(int type) {
        // Any type other than notification or alarm maps to the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
