/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, handling one
 * queued intent at a time. The current playlist lives in a static field, so it is shared by every
 * instance of the service in the process. Progress is tracked as a PlaylistStatus that is held in
 * memory and also written to SharedPreferences, so other components can poll it through readStatus
 * and the is* helpers. Each action sets its status before working and ends with a broadcast:
 * loaded, not loaded, expanded, saved or error. CANCEL is handled on the main thread in
 * onStartCommand by flagging the active loader and expander. EXPAND and SAVE act on whatever an
 * earlier LOAD or EXPAND left in the static field.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164013_PlaylistManager extends IntentService
{
    /**
     * Set only after a successful LOAD or EXPAND and read by EXPAND, SAVE and getLoadedPlaylist;
     * it stays null until the first success.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; savePlaylist also reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, every later LOAD or EXPAND
     * handled by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; onDestroy checks it, and broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio164013_PlaylistManager()
    {
        super("Audio164013_PlaylistManager");
    }

    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
     * expander while the worker is still inside a load or expand. The intent is still passed to
     * super and later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }        
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * May return null before any load or expand has succeeded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Returns null on every path except a fresh, uncancelled, successful read. If the read is
     * cancelled, the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;

        // Stored in the field before loading so that a CANCEL or onDestroy on the main thread can
        // flag this loader mid-read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from when loading
                // started, not from when it finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed())
                {
                    // Example: with maxAgeMillis 86400000 (one day) and a timestamp two days old,
                    // age is 172800000, which is greater than the limit, so the status becomes
                    // STALE and null is returned. A timestamp in the future gives a negative age
                    // and is also STALE, and a maxAgeMillis of zero or less turns the age check
                    // off.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        pl = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fex) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the same preference file and key that setStatus writes, and returns UNKNOWN when
     * nothing is stored yet. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final String STATUS = "STATUS";
        final SharedPreferences preferences = ctx.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager",
                0);
        if (preferences != null
                && preferences.contains(STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }


    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or if the write throws
     * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if (pl != null
                && filename != null
                && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so after a save the loader visible to onStartCommand and
            // onDestroy is this saving loader, not the one used for loading.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return;

                }
                catch(IOException e) { e.printStackTrace(); }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is readable through readStatus as soon as
     * this returns. The field and the preference are updated together so that they stay in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        final String STATUS = "STATUS";
        final SharedPreferences preferences = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager",
                0);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra uses the current status field, so every caller sets the failure status
     * before calling this. A null filename or ID is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null)
            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        sendBroadcast(broadcastIntent);
    }


    /**
     * These helpers read the persisted status rather than the field, so they can be called from
     * any component that holds a context.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While the status is SAVING the loader is not flagged, so only a pending or running load is
     * cancelled here. The expander is cancelled whatever the status is.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                // Asynchronously cancel the loading
                if (playlistLoader.isPending()
                        || playlistLoader.isRunning())
                    playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first so that isLoading reports true for the whole read, including the
                // empty-filename check below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is 86400000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null
                        || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // The load counts only if no CANCEL arrived and neither the loader nor any earlier
                // expander was cancelled; otherwise the result is dropped with CANCELLED_LOADING.
                if (!cancelled
                        && (playlistLoader == null
                        || !playlistLoader.isCancelled())
                        && (playlistExpander == null
                        || !playlistExpander.isCancelled()))
                {
                    if (pl != null)
                    {
                        if (pl != null)
                        {
                            // Broadcast event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers can fetch the playlist
                            // through getLoadedPlaylist when the broadcast arrives.
                            setLoadedPlaylist(pl);
                            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why the load produced nothing: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled.
                        broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Any playlist returned by the cancelled load is dropped and not stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND needs a playlist already held in the static field from an earlier LOAD or
                // EXPAND; without one it ends in ERROR_EXPANDING with no filename or ID.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist != null)
                {
                    final String unexpandedPlaylistID = unexpandedPlaylist.id;
                    // All four extras must name string array resources, because each ID is passed
                    // straight to getStringArray.
                    final int filesResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String saveAfterExpanding = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                    // doSave needs SAVE_AFTER_EXPANDING set to true and a filename that is not "".
                    // A missing (null) filename passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean doSave = !"".equals(saveAfterExpanding) && intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Expand the playlist
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null)
                            {
                                final String[] filenames = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypesStrs = resources.getStringArray(trackTypesResID);
                                // The header fields are copied from the unexpanded playlist so
                                // that the built playlist keeps them alongside the expanded
                                // tracks.
                                playlistExpander.creator = unexpandedPlaylist.creator;
                                playlistExpander.info = unexpandedPlaylist.info;
                                playlistExpander.annotation = unexpandedPlaylist.annotation;
                                playlistExpander.image = unexpandedPlaylist.image;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypesStrs).build();
                            }
                        }
                    }

                    // fall-through handles cancelled, error and playlist loaded cases
                    if (playlistExpander == null
                            || !playlistExpander.isCancelled())
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null)
                            {
                                // Broadcast intent
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // or EXPAND works on the expanded version.
                                setLoadedPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            if (doSave)
                            {
                                // savePlaylist sets the status to SAVING and then SAVED or
                                // ERROR_SAVING, so after a save the final status is no longer
                                // EXPANDED.
                                savePlaylist(expandedPlaylist, saveAfterExpanding);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistID);
                        }
                    }
                    else
                    {
                        // The expanded result is not stored here; the error broadcast carries the
                        // ID of the unexpanded playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever getLoadedPlaylist returns; if that is null, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here, handled in onStartCommand()
            }
        }
    }
}
