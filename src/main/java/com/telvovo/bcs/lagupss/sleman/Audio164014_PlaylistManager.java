/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The results pass through the static loadedPlaylist field, which
 * EXPAND and SAVE read and which a successful LOAD or EXPAND replaces. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static query helpers
 * can see progress from other components. Outcomes are sent as broadcasts with the default
 * category. CANCEL is handled in onStartCommand on the main thread, where it flags the loader or
 * expander that the worker is currently using.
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

public class Audio164014_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; EXPAND and SAVE act on whatever it
	 * holds, so an EXPAND before any load or setPlaylist ends in ERROR_EXPANDING.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileStore;

	/**
	 * In-memory copy of the last status set; broadcasts take their STATUS extra from here rather
	 * than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio164014_PlaylistManager() {
		super("Audio164014_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * A missing STATUS key yields UNKNOWN, while a stored name is turned back into the enum with
	 * valueOf, which throws IllegalArgumentException for any string that names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 * @param filename The filename to use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, and the
		// error broadcast then carries no filename extra when filename is null.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					// On success the early return skips the error path; an IOException is printed
					// and then falls through to ERROR_SAVING.
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcast = new Intent();
					savedBroadcast
					.setAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedBroadcast
					.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast
					.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedBroadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns reads the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged while a save is in progress, so only a pending or running load
		// is cancelled here.
		if (status != PlaylistStatus.SAVING &&
				fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty filename moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a value of zero or less turns the age
				// check off in loadPlaylist.
				final long maxPlaylistAge =
						intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked after the load and outranks a result, so a playlist
					// that loaded just before CANCEL is dropped.
					if (cancelled || ((fileStore != null) && fileStore.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast
							.setAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast
							.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so that receivers
							// calling getPlaylist see it; the status stays FRESH as loadPlaylist
							// left it.
							loadedPlaylist = playlist;
							loadedBroadcast
							.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedBroadcast);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast
						.setAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast
						.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast
						.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast
						.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on a local copy of the reference, so a setPlaylist call
				// during expansion does not change what is expanded.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// expand
					final int filesResId =
							intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId =
							intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId =
							intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId =
							intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String saveAfterFilename =
							intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
					// A null filename passes the emptiness test, so with the flag set savePlaylist
					// still runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveAfterFilename)) &&
							intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// This checks for a CANCEL that arrived before the expansion started; the
					// expander's own flag is checked after expand returns.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] audioFiles =
										res.getStringArray(filesResId);
								String[] titles =
										res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist =
										expander.expand(audioFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander outranks a built result, which is then discarded
					// without replacing loadedPlaylist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast
							.setAction(
									"com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedBroadcast
							.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
							sendBroadcast(expandedBroadcast);
						}
						// The chained save runs after the EXPANDED broadcast, so receivers see
						// EXPANDED first and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAfterFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier call also covers the
				// null-playlist case before the status becomes ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * @param intent Can be null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService processes intents one at a time, so a CANCEL queued behind a running LOAD
		// or EXPAND would wait; catching it here on the main thread lets it reach the active
		// loader or expander at once. The super call still queues the intent, and onHandleIntent
		// ignores it.
		if (intent != null &&
				"com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast
		.setAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.ERROR");
		errorBroadcast
		.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast
		.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast
			.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast
			.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
	}

	/**
	 * @param filename The filename to load.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// call. For example, with a timestamp of 1,000 and a current time of 90,000,000,
				// the age is 89,999,000, which exceeds 86,400,000 and gives STALE.
				long millisecs = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long playlistAge = millisecs - fileStore.timestamp;
					// A negative age, meaning the timestamp is later than the current time, counts
					// as STALE unless the check is off.
					if ((maxPlaylistAge <= 0) ||
							((playlistAge >= 0) && (playlistAge <= maxPlaylistAge))) {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!fileStore.isCancelled()) {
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

}
