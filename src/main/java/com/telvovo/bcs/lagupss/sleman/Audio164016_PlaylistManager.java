/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in the status
 * field and in SharedPreferences, so the static readers (isLoading, isSaving, isExpanding) can
 * check progress from another component without a service instance. Results go out as broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the
 * status name. The loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work
 * on whatever that field holds, so LOAD or setCurrentPlaylist must fill it first. Cancellation
 * arrives through onStartCommand on the main thread while a request may still be running on the
 * worker.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for managing playlists in the background.
 * Requests to do management tasks are each made in a separate Intent.
 * The IntentService class creates a worker thread and queue that you can use to
 * off-load separate tasks so they don't run in the ui thread.
 *
 * This class relies on PlaylistStatus, Playlist, PlaylistExpander,
 * and PlaylistLoader classes.
 *
 */

public class Audio164016_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save, replaced on each request; volatile because
	 * onStartCommand and onDestroy read it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander for the current EXPAND request, read from the main thread for cancellation in the
	 * same way as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance and by the static accessors; set by a successful
	 * load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last value passed to saveStatus; the NOT_LOADED and ERROR broadcasts
	 * send its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL start command and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the value written by saveStatus from the same preferences file and returns UNKNOWN
	 * when nothing has been saved yet. Enum.valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences saved = contextWrapper.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager", 0);
		if (saved != null && saved.contains("STATUS"))
			result = PlaylistStatus.valueOf(saved.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
		// one sees work in progress during an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio164016_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio164016_PlaylistManager");
	}

	@Override 
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, which leaves an in-progress save
		// to run to completion; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// LOAD records LOADING before reading, then reports one of three outcomes: cancelled,
			// loaded, or not loaded.
			if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// Maximum age of the stored playlist. The default of 86400000 ms is 24 hours, and
				// a value of zero or less turns off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Don't broadcast loaded or not loaded status messages if the loading or expanding
					//    has been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// This check runs after loadPlaylist returns, so a cancel that arrives
						// mid-load overwrites whatever status loadPlaylist saved.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast playlist loaded message
							if (playlist != null) {
								Intent playlistMessage = new Intent();
								playlistMessage.setAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes the shared current playlist before the
								// broadcast goes out, so receivers calling getCurrentPlaylist see
								// it. The FRESH status saved by loadPlaylist is left in place.
								currentPlaylist = playlist;
								playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistMessage);
							}
						} else {
							// Broadcast playlist not loaded message and the associated status value
							Intent playlistMessage = new Intent();
							playlistMessage.setAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
							playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistMessage);
						}
					}
				} else {
					// A null or empty filename skips loading entirely.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND rebuilds the current playlist from four string-array resources whose ids
				// come as extras, then saves it if asked to.
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean openExpanded = false;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					// A missing extra gives id 0; getStringArray throws
					// Resources.NotFoundException for 0 or for any id that does not exist.
					int filesResourceId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so SAVE_AFTER_EXPANDING can still be
					// set, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						openExpanded = intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Don't expand the playlist or broadcast expanded playlist status messages if the loading or expanding has been cancelled
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returns before an expander is created, so no resources are read.
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] playlistFiles = resources.getStringArray(filesResourceId);
									String[] playlistTitles = resources.getStringArray(titlesResourceId);
									String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
									String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);
									// Carry the current playlist's attributes over to the expander
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.description = playlist.description;
									currentExpander.flags = playlist.flags;
									currentExpander.optionFlags = playlist.optionFlags;
									currentExpander.title = playlist.title;
									// The arrays are passed in the order files, titles,
									// descriptions, track types, and build() produces the new
									// Playlist from the expander.
									expandedPlaylist = currentExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
								else
									expandedPlaylist = null;
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					// Broadcast playlist expanded or not expanded status message
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							saveStatus(PlaylistStatus.EXPANDED);
							// Broadcast playlist expanded message
							if (expandedPlaylist != null) {
								Intent playlistMessage = new Intent();
								playlistMessage.setAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast, which carries its id rather than a filename.
								currentPlaylist = expandedPlaylist;
								playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(playlistMessage);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an ERROR with
							// ERROR_SAVING.
							if (openExpanded)
								savePlaylist(expandedPlaylist, filename);
						} else {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else {
					// There is no current playlist to expand, so the error is sent with neither a
					// filename nor an id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.CANCEL".equals(action)) {
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.SAVE".equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently shared; savePlaylist reports ERROR_SAVING
				// if it is null or the filename is missing.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onStartCommand runs on the main thread as soon as the
		// intent arrives. onHandleIntent would only see it after the requests queued ahead of it.
		// The intent is still passed to super, so it is queued as well and reaches the CANCEL
		// branch of onHandleIntent.
		if (intent != null && "com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses a new loader and returns a playlist only when the status becomes FRESH. Otherwise it
	 * saves STALE, NOT_FOUND or ERROR_LOADING; a loader that was cancelled without failing saves
	 * nothing and leaves LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load playlist now if it is not too old
				long timestampNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestampNow - loader.timestamp;
					// Check playlist age only if maximum playlist age greater than zero
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it; the order makes a missing file report NOT_FOUND rather than
				// ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Any path that misses the success return falls through to ERROR_SAVING and an error
		// broadcast. That covers a null playlist, a null or empty filename, and an IOException
		// from save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist. onDestroy sees it but does
			// not cancel it, because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent playlistMessage = new Intent();
					playlistMessage.setAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
					playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistMessage);
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		// Sends the general ERROR broadcast with the current status name, so callers set the
		// status with saveStatus first. The filename and playlist id are added only when they are
		// non-null.
		Intent playlistMessage = new Intent();
		playlistMessage.setAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.ERROR");
		playlistMessage.addCategory(Intent.CATEGORY_DEFAULT);
		playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			playlistMessage.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(playlistMessage);
	}

	private void saveStatus(PlaylistStatus newStatus) {
		// Updates the field and the preferences so the broadcasts and the static readers agree.
		// commit blocks until the value is written; it only runs on the worker thread, since
		// saveStatus is called only from onHandleIntent and its helpers.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
}
// END OF PlaylistManager CLASS DEFINITION
