/*
 * Runs playlist work on a background worker thread: loading a playlist from a named file with an
 * age limit, expanding the current playlist with track data from resource string arrays, and
 * saving it back to a file. Requests arrive as intents that onHandleIntent handles one at a time.
 * A cancel intent is caught earlier in onStartCommand on the main thread, so it can flag the task
 * that is running. Results go out as default-category broadcasts carrying the filename, playlist
 * id or status name. The latest playlist sits in a static field, and each status change is written
 * to shared preferences so the static helpers can read it from any context.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164019_PlaylistManager extends IntentService
{
    /**
     * These action strings select the branch onHandleIntent runs; CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to receivers; ERROR and PLAYLIST_NOT_LOADED carry the status
     * name in STATUS_EXTRA so a receiver can tell what went wrong.
     */
    private static final String PLAYLIST_SAVED_ACTION
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_ACTION
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION
        = "com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the intents sent to this service and the broadcasts it sends; senders
     * and receivers must use these exact strings.
     */
    private static final String STATUS_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS";
    private static final String FILENAME_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four extras name string-array resources read during expansion; each falls back to 0
     * when the intent lacks it.
     */
    private static final String FILES_RES_ID_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA
        = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Static, so it outlives each service instance. A successful load or expand sets it, save and
     * expand read it, and other code can replace it through setPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the current loader or saver so a cancel on the main thread can mark it; each load and
     * save replaces it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a cancel intent; nothing in this class sets it back to false, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio164019_PlaylistManager()
    {
        // The name is given to the worker thread that IntentService creates.
        super("Audio164019_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and sets the matching status. If
     * the read is cancelled, the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if(fileTask != null)
        {
            try
            {
                // The time is taken before the read, so age is measured from the start of the
                // request. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                // before now, fileAge is 90,000,000, which is over the limit, so the status is
                // STALE.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if(!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    long fileAge = now - fileTask.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. A negative fileAge,
                    // meaning a timestamp later than now, counts as stale.
                    if(maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
                    {
                        // Only a fresh file is turned into a Playlist; every other outcome leaves
                        // playlist null.
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(fileTask.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or an empty or null filename is reported as ERROR_SAVING; the error
        // broadcast then omits the filename when it is null.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write and is kept in fileTask; onDestroy does not mark
        // it cancelled while the status is SAVING.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if(fileTask != null)
        {
            try
            {
                fileTask.save(this, filename);
                // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent result = new Intent();
                result.setAction(PLAYLIST_SAVED_ACTION);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(result);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Persists every change with a synchronous commit so readStatus, possibly called from another
     * component, sees it at once. The preference file name and the "STATUS" key must match
     * readStatus, and mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences
            = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager", 0);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it is at send time, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent result = new Intent();
        result.setAction(ERROR_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(STATUS_EXTRA, status.name());
        if(filename != null)
        {
            result.putExtra(FILENAME_EXTRA, filename);
        }
        if(playlistId != null)
        {
            result.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(result);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name is not a current PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
            = context.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager", 0);
        if(preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers let other components ask whether work is under way. They see only the last
     * persisted status, not the state of any task object.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone. A pending or running load is marked CANCELLED through
        // its cancelState field.
        if(status != PlaylistStatus.SAVING && fileTask != null)
        {
            if(fileTask.isPending() || fileTask.isRunning())
            {
                fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }

        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // tasks while onHandleIntent is busy with an earlier request. The cancel intent still goes
        // to super and is queued, where onHandleIntent does nothing with it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true; // Don't resume processing if this was set.

            if(fileTask != null)
            {
                fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if(expandTask != null)
            {
                expandTask.cancel();
            }

            // The task is no longer needed. Allow it to be destroyed.
            stopSelf();
        }
        // The superclass queues the intent for the worker thread and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default age limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra
                    (MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation, whether from the flag or from either task, takes priority
                    // over the result, so a playlist that was read is discarded rather than
                    // stored. expandTask may still hold the expander from an earlier expand
                    // request.
                    if(cancelled || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent result = new Intent();
                                result.setAction(PLAYLIST_LOADED_ACTION);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so a
                                // receiver can fetch it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                result.putExtra(FILENAME_EXTRA, filename);
                                sendBroadcast(result);
                            }
                        }
                        else
                        {
                            // The status extra tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING if the read was cancelled.
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(STATUS_EXTRA, status.name());
                            result.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(result);
                        }
                    }
                }
                else
                {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist in the static field, so a load or setPlaylist
                // must come first. If there is none, the request ends in ERROR_EXPANDING with no
                // id.
                Playlist partialPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if(partialPlaylist != null)
                {
                    playlistId = partialPlaylist.id;
                    // If an extra is missing, its id stays 0 and is passed to getStringArray
                    // unchanged.
                    int filesResId
                        = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId
                        = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId
                        = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId
                        = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test and is then rejected in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding
                        = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before this point skips reading resources and reports
                    // the partial playlist's id.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    }
                    else if(partialPlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander takes the partial playlist's id and title, and the
                            // lines below copy over its description, date, creator and image.
                            expandTask = new Playlist.PlaylistExpander
                                (partialPlaylist.id, partialPlaylist.title);
                            if(expandTask != null)
                            {
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, trackTypes.
                                String[] files =
                                    resources.getStringArray(filesResId);
                                String[] titles =
                                    resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = expandTask;
                                expander.description = partialPlaylist.description;
                                expander.date = partialPlaylist.date;
                                expander.creator = partialPlaylist.creator;
                                expander.image = partialPlaylist.image;
                                expandedPlaylist = expander.expand
                                    (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancel during expansion
                    // wins even if a playlist was built.
                    if(expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null)
                        {
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_EXPANDED_ACTION);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // and a following save writes this same instance.
                            currentPlaylist = expandedPlaylist;
                            result.putExtra
                                (PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            sendBroadcast(result);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again in savePlaylist. With no current playlist or
                // filename, savePlaylist changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist
                    (currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
