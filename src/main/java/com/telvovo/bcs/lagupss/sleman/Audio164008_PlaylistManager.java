/*
 * Runs playlist work on a background worker thread: each started intent names a load, expand or
 * save action, and onHandleIntent handles them one at a time, reporting each outcome as a
 * broadcast. The static currentPlaylist holds the playlist in memory, so a load must succeed
 * before an expand, or a save without an explicit playlist, has anything to work on. Every status
 * change goes through setStatus, which keeps it in a field for the broadcasts and also writes it
 * to private shared preferences, where the static readStatus helpers read it. A cancel intent is
 * acted on in onStartCommand, on the calling thread, so it can flag the loader and expander while
 * an earlier intent is still being handled.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164008_PlaylistManager extends IntentService {

    /**
     * Holds the loader from the most recent load or save; volatile because onStartCommand and
     * onDestroy read and flag it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the expander from the most recent expand, shared across threads for the same reason as
     * playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Playlist Manager internal status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist Manager internal cancel request
    private volatile boolean cancelled;

    // Currently loaded playlist
    static private Playlist currentPlaylist;

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a status first, then ends
     * in exactly one result or error broadcast, except SAVE, which broadcasts from savePlaylist.
     */
    @Override
    protected final void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.action.LOAD".equals(action)) {

                // LOAD action
                // request to load a playlist from a file

                setStatus(PlaylistStatus.LOADING);

                // get filename to load
                final String filename =
                        intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");

                // get maximum age of cached playlist file. Defaults to 24 hours.
                final long maxAge = intent.getLongExtra(
                        "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000L * 60L * 60L * 24L);

                // load playlist
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist records its own status and returns a playlist only when the
                    // file loaded and is fresh; with the default maxAge of 1000*60*60*24 =
                    // 86,400,000 ms, a file saved 25 hours ago comes back null as STALE.
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // was the cancel flag set while we were loading? Or maybe we were called
                    // before a previous call finished?
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancellation wins even if a playlist was returned: the new playlist is
                        // dropped and currentPlaylist keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // let app know we have a playlist
                        if (newPlaylist != null) {
                            // success
                            if (newPlaylist != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(
                                        "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist already sees the new
                                // playlist.
                                currentPlaylist = newPlaylist;

                                resultIntent.putExtra(
                                        "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            // failed to load from file
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(
                                    "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after a cancelled load.
                            resultIntent.putExtra(
                                    "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra(
                                    "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends here; broadcastError then adds the filename
                    // extra only when the filename is non-null, that is, when it is empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND action

                setStatus(PlaylistStatus.EXPANDING);

                // get the playlist that is currently in memory
                final Playlist currentPl = currentPlaylist;
                // EXPAND works only on a playlist already in memory; with none, the final else
                // reports ERROR_EXPANDING with neither a filename nor a playlist ID.
                if (currentPl != null) {
                    final String currentPlId = currentPl.id;

                    // extract given resources used to construct the new playlist
                    final int filesId = intent.getIntExtra(
                            "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // filename to save the expanded playlist to (could be "")
                    String expandedFilename =
                            intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");

                    // should we save the expanded playlist? Default is false
                    boolean saveExpandedPlaylist = "".equals(expandedFilename) ? false :
                            intent.getBooleanExtra(
                                    "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // expand the playlist
                    Playlist newPlaylist = null;
                    // The cancel flag is checked once before expanding; returning here leaves
                    // currentPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else if (currentPl != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // get a playlist expander object
                            expander = new Playlist.PlaylistExpander(
                                    currentPl.id, currentPl.title);
                            // From here the expander sits in the shared field, so a CANCEL or
                            // onDestroy during expand can reach it.
                            if (expander != null) {

                                // get actual resource strings
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // copy the current playlist's properties to the expander
                                expander.creator = currentPl.creator;
                                // The expander starts from the current playlist's ID and title,
                                // and these lines carry the remaining header fields over before
                                // the tracks are added.
                                expander.info = currentPl.info;
                                expander.annotation = currentPl.annotation;
                                expander.image = currentPl.image;

                                // now expand the playlist
                                newPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // was the cancel flag set while we were expanding? Or maybe we were called
                    // before a previous call finished?
                    if (expander != null && expander.isCancelled()) {
                        // Checked after expand returns, so a cancelled expansion's result is
                        // discarded and currentPlaylist keeps the old playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlId);
                    } else {

                        // let requester know whether we successfully expanded the playlist
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // success
                            if (newPlaylist != null) {
                                // The broadcast carries only the new playlist's ID; receivers get
                                // the playlist itself through getCurrentPlaylist, which already
                                // returns it.
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(
                                        "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // let app know the new playlist
                                currentPlaylist = newPlaylist;
                                resultIntent.putExtra(
                                        "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                sendBroadcast(resultIntent);
                            }

                            // save the playlist
                            if (saveExpandedPlaylist) {
                                // A null filename passes the empty-string check above, so the save
                                // flag may still be set; savePlaylist then records ERROR_SAVING
                                // and sends an error after PLAYLIST_EXPANDED has already gone out.
                                savePlaylist(newPlaylist, expandedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE action

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with no playlist loaded, or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME"));

            } else //noinspection StatementWithEmptyBody
                if ("com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.action.CANCEL".equals(action)) {

                // CANCEL action is handled in onStartCommand

            }
        }
    }

    // constructor
    public Audio164008_PlaylistManager() {
        // The name given to the superclass is used for its worker thread.
        super("Audio164008_PlaylistManager");
    }

    // onDestroy
    @Override
    public void onDestroy() {
        // cancel file operations if we were to quit now
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isRunning()
                || playlistFile.isPending())) {
            // Skipped while status is SAVING, so a save in progress is not flagged; a load that is
            // running or pending is marked cancelled so its result is discarded.
            playlistFile.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            // An expander still running or pending is cancelled whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    // loadPlaylist
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;

        // A new loader for every load, stored in the field so a CANCEL arriving meanwhile can flag
        // it.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {

            try {
                // The clock is read before loading, so the time the load takes does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                // load playlist from file
                playlistFile.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING.
                if (playlistFile.isCancelled()) {
                    // operation was stopped
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds maxAge and the result is STALE; a negative age (timestamp
                    // after now) is stale too, and a maxAge of zero or less turns the check off.
                    final long age = now - playlistFile.timestamp;

                    // skip if too old
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // get playlist object
                        p = playlistFile.getPlaylist(this);
                        // update status
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file becomes
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    // getCurrentPlaylist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // setCurrentPlaylist
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // readStatus
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        // Falls back to UNKNOWN when preferences are unavailable or no status was ever written.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final String status =
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for any stored text that is not an exact
                // constant name; setStatus writes only enum names.
                value = PlaylistStatus.valueOf(status);
            }
        }
        return value;
    }

    // isExpanding
    static boolean isExpanding(final ContextWrapper cw) {
        // True only while the last recorded status is EXPANDING, which also holds after the
        // service has stopped mid-expand without writing a later status.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    // isLoadingOrExpanding
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        // Reads the stored status once, so both comparisons test the same value.
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    // isSavingOrExpanding
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        // Reads the stored status once, so both comparisons test the same value.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // onCreate
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // onStartCommand
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null &&
                "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // cancelled is never cleared, so any later LOAD or EXPAND handled by this same service
            // instance also reports cancellation.
            cancelled = true;

            // if loading is going on, cancel it
            if (playlistFile != null) {
                playlistFile.cancelState =
                        Playlist.PlaylistLoader.CancelState.CANCELLED;
            }

            // cancel expand if in progress
            if (expander != null) {
                expander.cancel();
            }

            // cancel this service
            stopSelf();
        }

        // The superclass still queues the CANCEL intent; onHandleIntent receives it later and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // savePlaylist
    private void savePlaylist(final Playlist p, final String filename) {
        boolean error = false;

        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING.
        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy sees this saver rather
            // than an earlier loader.
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile != null) {
                // save playlist to a file
                try {
                    playlistFile.save(this, filename);
                    // SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without
                    // an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    // intent to notify playlist was saved
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // send the filename we created as a result
                    resultIntent.putExtra(
                            "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(resultIntent);

                } catch (final IOException e) {
                    //noinspection CallToPrintStackTrace
                    e.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        } else {
            // The filename sent with the error is the same, possibly null, value that failed the
            // check.
            error = true;
        }

        // error
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    // setStatus
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it to fill in the status extra.
        status = newStatus;

        // always persist the status to the preferences so that readStatus
        // can report the last status of the service
        final SharedPreferences prefs =
                getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is in preferences once setStatus
                // returns and any readStatus call after that sees it.
                editor.commit();
            }
        }
    }

    // broadcastError
    // broadcast error information, either while loading, expanding or saving
    private void broadcastError(final String filename, final String playlistId) {
        // Carries the status field as last set, so callers must call setStatus before calling
        // this.
        final Intent resultIntent = new Intent();
        resultIntent.setAction(
                "com.telvovo.bcs.lagupss.sleman.Audio164008.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // send the status information and whatever other information may make
        // sense
        resultIntent.putExtra(
                "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra(
                    "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(
                    "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(resultIntent);
    }
}
