/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on a
 * worker thread, and reports each outcome by broadcast. LOAD reads a file into the static
 * currentPlaylist when it is fresh enough. EXPAND builds a new playlist from currentPlaylist plus
 * string-array resources and can then save it. SAVE writes currentPlaylist to a file, so EXPAND
 * and SAVE rely on an earlier LOAD or setCurrentPlaylist. Each step's status is kept both in a
 * field and in shared preferences, where the static is* helpers read it without a service
 * instance. A CANCEL intent takes effect in onStartCommand on the main thread, by flagging
 * whichever loader or expander is running.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164017_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.action.SAVE";
    /**
     * Every broadcast is sent with the DEFAULT category, so a receiver's intent filter must list
     * that category to match.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name, so receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * setStatus persists the status name under this preferences file and key, and readStatus reads
     * it back.
     */
    private static final String PREFS_NAME = "com.telvovo.bcs.lagupss.sleman.Audio164017.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * which is why the field is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Each request replaces these, so onStartCommand and onDestroy can reach the active worker
     * from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = null;
    /**
     * Static, so it is shared by every instance of the service and by the package-level getter and
     * setter, and it outlives a destroyed service within the process.
     */
    private static Playlist currentPlaylist = null;

    public Audio164017_PlaylistManager() {
        super("Audio164017_PlaylistManager");
        // Only the in-memory status is reset here; the value persisted by an earlier run stays in
        // preferences until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the load finishes and the file's timestamp is within maxAgeMillis. A
     * maxAgeMillis of zero or less turns off the age check. A negative age, where the timestamp is
     * in the future, counts as stale. If the loader ends cancelled without throwing, the status is
     * left unchanged; if it fails without throwing, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from when the
                // request began rather than from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: with the default maxAgeMillis of 86400000 and a file timestamp
                    // 90000000 ms old, age exceeds the limit, so the status becomes STALE and null
                    // is returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        Playlist loaded = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return loaded;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has written a value at least once. The stored string always
     * comes from an enum name(), so valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
     * during the write also falls through to that path. A successful write broadcasts SAVED along
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is visible to readStatus callers as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads this.status, so callers must call setStatus before this to report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts here, because an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when it is pending or running and the status is not
        // SAVING, so a save that is underway is allowed to go on.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Resources resources;
        Intent broadcast;
        if (intent != null) {
            String action = intent.getAction();
            Playlist source;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, and loadPlaylist
                // is never called.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three cancellation sources are checked: the service flag, the loader and a
                    // leftover expander. Any one of them turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is set before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The status tells receivers why loading failed: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever playlist was loaded or set earlier. With none, it
                // fails with ERROR_EXPANDING and no id.
                source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // All four array ids are needed. A missing extra defaults to 0, which
                    // getStringArray cannot resolve, so it throws.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A missing filename does not, because
                    // "".equals(null) is false. The save then reaches savePlaylist with null and
                    // ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null && (resources = getResources()) != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata that the expander's constructor does not take is copied
                            // across from the source playlist.
                            this.expander.description = source.description;
                            this.expander.copyright = source.copyright;
                            this.expander.creator = source.creator;
                            this.expander.info = source.info;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces currentPlaylist before receivers hear
                            // of it. The optional save follows, so the EXPANDED broadcast comes
                            // before SAVED or ERROR.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist; if nothing has been loaded or set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag the loader or expander that the worker is
        // busy with. stopSelf then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // CANCEL intents are still passed on and queued, but onHandleIntent does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
