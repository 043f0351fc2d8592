/*
 * Runs load, expand, save and cancel requests one at a time on an IntentService worker thread, and
 * keeps the latest playlist in a static field that other classes read through getCurrentPlaylist.
 * Each request moves a PlaylistStatus through steps such as LOADING then FRESH or STALE. Each
 * setStatus call also writes that status to shared preferences, so the static is...Expanding
 * checks can read it from any context. Results go out as default-category broadcasts carrying a
 * filename, playlist id or status. Cancel requests act in onStartCommand, flagging the service and
 * the current loader or expander while queued work runs in onHandleIntent.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio164020_PlaylistManager extends IntentService {

	/**
	 * The loader and expander of the request now running; volatile because onStartCommand and
	 * onDestroy reach them from the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus, mirrored in preferences; broadcastError and
	 * broadcastPlaylistNotLoaded send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across the process: set by setPlaylist and by the loaded and expanded broadcasts, and
	 * read as the source for expand and save requests.
	 */
	private static Playlist currentPlaylist;


	static final String PACKAGE_NAME = "com.telvovo.bcs.lagupss.sleman.Audio164020";

	/**
	 * Request actions handled in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
	 * instead.
	 */
	private static final String	ACTION_LOAD		= PACKAGE_NAME		+ ".PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND	= PACKAGE_NAME		+ ".PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE		= PACKAGE_NAME		+ ".PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL	= PACKAGE_NAME		+ ".PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back to receivers; only the first three are visible outside this
	 * class.
	 */
	static final String	ACTION_PLAYLIST_LOADED							= PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String	ACTION_PLAYLIST_NOT_LOADED						= PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String	ACTION_PLAYLIST_EXPANDED						= PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String		ACTION_PLAYLIST_SAVED			= PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String		ACTION_ERROR					= PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

	private static final String	EXTRA_FILENAME	= "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file holding the status under PREF_STATUS, so the status outlives the service
	 * and can be read by the static helpers.
	 */
	private static final String PREF_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio164020_PlaylistManager()
	{
		super("Audio164020_PlaylistManager");
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Returns a playlist only when the load finished and the file is fresh enough. Otherwise it
	 * returns null and the status says why. A cancelled load without an exception leaves the status
	 * unchanged.
	 */
	private Playlist loadFile(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is read before loading, so time spent in the load is not counted in the
				// file's age.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAgeMilliseconds = nowMilliseconds - loader.timestamp;

					// A max age of zero or less accepts any age; otherwise the age must fall in
					// 0..max. With the one-day default of 86400000 ms, a file stamped 90000000 ms
					// ago is STALE, and a timestamp in the future gives a negative age, also
					// STALE.
					if (maxAgeMilliseconds <= 0L || (fileAgeMilliseconds >= 0L && fileAgeMilliseconds <= maxAgeMilliseconds))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the persisted status rather than asking a live service, and returns UNKNOWN when none
	 * was ever stored; setStatus stores PlaylistStatus.name(), which is the form valueOf expects.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Replaces the shared playlist that later expand and save requests read.
	 */
	static void setPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Writes the playlist through a PlaylistLoader built from it. A null playlist, a null or empty
	 * filename, or an IOException all end as ERROR_SAVING with an error broadcast; success sets
	 * SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			// While the status is SAVING, onDestroy leaves the loader alone instead of cancelling
			// it.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Updates the in-memory status and commits it synchronously on this thread, so a readStatus
	 * made afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}


	/**
	 * Sends ERROR with the current status name; filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}


	/**
	 * These checks go by the last stored status, not by whether this service is running.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * On teardown, a pending or running loader is cancelled unless a save is in progress, and a
	 * pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Called on the worker thread for one queued intent at a time; a null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String action;

		if (intent != null)
		{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so even a request without a
				// filename passes through it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadFile(filename, maxAgeMilliseconds);

					// Cancellation is checked after the load returns because onStartCommand can
					// flag it during the load; a cancelled load reports CANCELLED_LOADING and its
					// playlist is never made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// The loaded broadcast also makes this playlist the shared current
							// one.
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand builds a new playlist from four parallel string-array resources whose ids
				// come in the intent, copying id, title, creator, image, description and category
				// from the current playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = "";
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Playlist expandedPlaylist = null;
				String filename = "";
				boolean saveAfterExpanding = false;

				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = currentPlaylist.id;
					// Resource-id extras that are absent default to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string; savePlaylist itself rejects a null one.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the request here, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (expander == null)
							{
								expandedPlaylist = null;
							}
							else
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								// A cancel() from onStartCommand can reach the expander while
								// expand runs; the check below then discards the result.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is stored and broadcast before any save, so a save that follows
						// moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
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
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the shared current playlist; savePlaylist deals with a null playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing as the real action, if needed, was already taken in onStartCommand()
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, which is how a cancel reaches a load or
	 * expand already running in onHandleIntent. It marks the service cancelled, flags the current
	 * loader and expander, and asks the service to stop; the cancel intent still goes to super and
	 * is queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Immediate cancellation here:
			if (loader != null)
			{
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Stores the playlist as the shared current one before broadcasting the filename; with a null
	 * playlist nothing is stored or sent.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null)
		{
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}


	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}


	/**
	 * Stores the expanded playlist as current and broadcasts only its id, so receivers fetch the
	 * playlist itself through getCurrentPlaylist; a null playlist sends nothing.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null)
		{
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcast);
		}
	}
}
