/*
 * Handles download requests one at a time on the IntentService worker thread, while cancel
 * requests take effect right away on the main thread through a volatile uri mark. The mark is
 * polled between buffers by the copy loop. The download writes into a sibling .part file, which is
 * only renamed over the target after the whole body has been read. Each outcome is announced as a
 * broadcast whose action is the prefix plus a status word, and each broadcast carries the source
 * uri.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_ACCEPT_HEADER;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_AUTOPLAY;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_FROM_URI;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_OVERWRITE;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_TO_PATH;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES;

/**
 * Downloads one file for AudioCacheService into TO_PATH + ".part" and renames it to TO_PATH when
 * complete, reporting by broadcast: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    /**
     * Intents with this action only set the cancel mark; onHandleIntent drops them later, along
     * with any other intent that has a non-null action.
     */
    static final String ACTION_CANCEL = "com.telvovo.bcs.lagupss.sleman.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.";
    /**
     * Both timeouts apply separately, to connecting and to each blocking read, so a stream that
     * stalls fails after 30 s without data, not after 30 s in total.
     */
    private static final int TIMEOUT_MS = 30000;

    // The uri whose running download is to stop. It is set as the CANCEL arrives, since in the
    // queue the CANCEL would only be handled after that download.
    private volatile String cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, not in queue order, so the mark
        // reaches a download already in progress; the super call still queues the CANCEL.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled = intent.getStringExtra(EXTRA_FROM_URI);
        return super.onStartCommand(intent, flags, startId);
    }

    // A CANCEL has done its work in onStartCommand.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A download request is known by having no action at all.
        if (intent != null && intent.getAction() == null) download(intent);
    }

    private void download(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // Only a running download is ever cancelled, so an older mark is stale.
        cancelled = null;
        File target = new File(to);
        // A complete file only appears at TO_PATH through the rename below.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            // The DOWNLOADED broadcast for an existing file has the same extras as the one sent
            // after a real download.
            sendBroadcast(broadcast("DOWNLOADED", from).putExtra(EXTRA_TO_PATH, to).putExtra(EXTRA_AUTOPLAY, autoplay));
            return;
        }
        File part = new File(to + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(from).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Any status outside 200–299 fails the request; for example 404 / 100 = 4, and the
                // catch below then deletes the part file and broadcasts ERROR.
                if (code / 100 != 2) throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the bare media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
            // and a missing header becomes "", which is refused only if the list contains "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) throw new IOException("Unacceptable content type: " + type);
            // DOWNLOADING is sent only after the status and type checks pass, so a refused
            // response yields ERROR with no DOWNLOADING before it.
            sendBroadcast(broadcast("DOWNLOADING", from).putExtra(EXTRA_TO_PATH, to));
            // A cancelled copy leaves a partial .part file; it is deleted and only CANCELLED is
            // reported.
            if (!copy(connection.getInputStream(), part, from)) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                sendBroadcast(broadcast("CANCELLED", from));
                return;
            }
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            if (!part.renameTo(target)) throw new IOException("Unable to rename " + part + " to " + target);
            sendBroadcast(broadcast("DOWNLOADED", from).putExtra(EXTRA_TO_PATH, to).putExtra(EXTRA_AUTOPLAY, autoplay));
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // e.toString() includes the exception class, for example "java.io.IOException: HTTP
            // 404 Not Found".
            sendBroadcast(broadcast("ERROR", from).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            // Only HttpURLConnection has disconnect; other URL schemes have nothing to release
            // here.
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    // Returns false when the download of from was cancelled before the end.
    private boolean copy(InputStream in, File file, String from) throws IOException {
        // try-with-resources closes both the network stream and the .part file on every exit,
        // including the early return on cancel, so the part file is closed before it is deleted.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                // The mark is checked after each read but before the write, so a cancel takes
                // effect within one read, which is bounded by the read timeout.
                if (from.equals(cancelled)) return false;
                out.write(buffer, 0, n);
            }
            return true;
        }
    }

    private static Intent broadcast(String what, String from) {
        // Every status broadcast carries FROM_URI, so a receiver can tell which download a status
        // belongs to.
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, from);
    }
}
