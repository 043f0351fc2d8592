/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome with broadcast intents. LOAD reads a file through Playlist.PlaylistLoader and rejects it
 * when it is older than a maximum age. EXPAND builds a new playlist from the current one plus
 * string-array resources through Playlist.PlaylistExpander, and can then save it; SAVE writes the
 * current playlist. The loaded or expanded playlist sits in a static field read through
 * getCurrentPlaylist. Each status change goes both to a field and to shared preferences, so
 * readStatus and the isLoading, isSaving and isExpanding checks work from any context. CANCEL is
 * acted on in onStartCommand, ahead of the queue, by flagging the service and cancelling the
 * loader and expander, which the worker checks once a load or expansion returns.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164012_PlaylistManager extends IntentService {

    // Key for storing the current status in SharedPreferences.
    private final static String STATUS = "STATUS";

    // Reads or writes the playlist file
    private volatile Playlist.PlaylistLoader fileHandler;

    /**
     * Expander from the most recent EXPAND request; it is kept in a volatile field so
     * onStartCommand and onDestroy can cancel it from outside the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // True, if playlist processing has been cancelled
    private volatile boolean cancelled;

    // The current status of playlist handling
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    public Audio164012_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio164012_PlaylistManager.class.getSimpleName());
    }



    // The currently 'loaded' playlist.
    private static Playlist currentPlaylist;



    /**
     * Shared by every instance in the process; null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * Returns a playlist only when the status ends as FRESH; every other outcome returns null and
     * leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a CANCEL arriving during the read can reach
        // it.
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before the read, so the age is measured from when the request began.
                long currentTime = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // On cancel the status is left as the caller set it, usually LOADING. A failure
                // without an exception gives ERROR_LOADING.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long age = currentTime - fileHandler.timestamp;
                    // With the default one-day maxAge of 86,400,000 ms, a file stamped 90,000,000
                    // ms ago gives STALE and null. A timestamp in the future also counts as stale,
                    // and a maxAge of zero or less turns the age check off.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only fresh files are turned into a playlist.
                        playlist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!fileHandler.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Reads the same preferences file that setStatus writes, so any context can query progress;
     * gives UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedState = context.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager", 0);
        if (sharedState != null) {
            if (sharedState.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedState.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }



    /**
     * SAVE and EXPAND work on whatever playlist is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching any file; for example, SAVE before any load finds currentPlaylist null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, but onDestroy leaves it uncancelled while the status is
            // SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    // Set before the broadcast, so receivers that call readStatus already see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }



    /**
     * commit writes synchronously, so a broadcast sent right after this call is received only once
     * the new value is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedState = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager", 0);
        if (sharedState != null) {
            SharedPreferences.Editor editor = sharedState.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }



    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first; the
     * filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }




    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }



    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }



    /**
     * Also true during EXPANDING, which may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }



    @Override
    public void onDestroy() {
        // While SAVING the loader is not cancelled, so a write in progress runs to its end.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null) {
                if (fileHandler.isPending() || fileHandler.isRunning()) {
                    fileHandler.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands over one queued intent at a time on its worker thread; the intent
        // may be null.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.action.LOAD".equals(action)) {

                // Set before the extras are read, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // cancelled is only set in onStartCommand and never cleared here, so a CANCEL
                    // sent earlier also marks this load. The expander field keeps the one from the
                    // last EXPAND, so its cancelled state counts here too.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {

                            // Broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;

                            // Extras
                            broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells
                        // receivers which one.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");

                        // Extras
                        broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename fails without any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.action.EXPAND".equals(action)) {

                // Set first, so isLoading, isSaving and isExpanding are all true while the request
                // runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Get Intent extra data
                Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (oldPlaylist != null) {
                    // Holds the old playlist id, which the error broadcasts below send as
                    // PLAYLIST_ID.
                    String filename = oldPlaylist.id;
                    // Each id is 0 when its extra is missing, and each is passed to getStringArray
                    // below.
                    int chapterFilesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
                    int chapterTitlesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int chapterDescriptionsResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int chapterTypesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveOverwrite = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                    // An empty FILENAME forces false. An absent one (null) still reads the flag,
                    // and savePlaylist then gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(saveOverwrite) ? false : intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Stops before any resources are read, and the return skips the status
                    // handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so CANCEL can interrupt the
                            // expansion.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                // Load the resources for the expansion
                                String[] chapterFiles = resources.getStringArray(chapterFilesResId);
                                String[] chapterTitles = resources.getStringArray(chapterTitlesResId);
                                String[] chapterDescriptions = resources.getStringArray(chapterDescriptionsResId);
                                String[] chapterTypes = resources.getStringArray(chapterTypesResId);
                                // Metadata is copied from the old playlist, while the chapter
                                // lists come from the resource arrays.
                                expander.creator = oldPlaylist.creator;
                                expander.description = oldPlaylist.description;
                                expander.annotation = oldPlaylist.annotation;
                                expander.image = oldPlaylist.image;
                                playlist = expander.expand(chapterFiles, chapterTitles,
                                        chapterDescriptions, chapterTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filename);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {

                            // Broadcast
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replaces the shared playlist before the broadcast, as LOAD does.
                            currentPlaylist = playlist;

                            // Extras
                            broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveOverwrite);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, filename);
                    }
                } else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.action.SAVE".equals(action)) {
                // Uses whatever currentPlaylist holds when this queued request is reached, not
                // when it was sent.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164012.PlaylistManager.action.CANCEL".equals(action)) {

                // Makes onHandleIntent treat pending load and expand requests
                // as cancelled, so no playlist is saved after expanding
                cancelled = true;

                // Cancel any file operation in progress
                if (fileHandler != null) {
                    fileHandler.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                // Cancel any expansion in progress
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, and onHandleIntent then ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


}
