/*
 * An IntentService that loads, saves and expands a playlist on its worker thread, one intent at a
 * time. Each outcome is reported by broadcast, and a status string is written to private
 * SharedPreferences so other components can poll it through the static accessors. Loading and
 * expanding publish their result into the process-wide static currentPlaylist, which SAVE then
 * writes out. CANCEL is handled in onStartCommand on the main thread, so it can act while a task
 * is running; the volatile fields let the worker thread see its flags.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164010_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the "STATUS" key, so the last status outlives any single service
	 * instance.
	 */
	private static final String	PREFS_NAME = "com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager";

	// static accessors
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. Returns UNKNOWN when nothing has been written yet; a stored string that is not an
	 * enum constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus( ContextWrapper ctxWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding( ContextWrapper ctxWrapper ) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper ctxWrapper ) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper ctxWrapper ) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist( Playlist currentPlaylist ) {
		Audio164010_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// private variables
	private volatile boolean cancelRequested;

	/**
	 * Static, so it survives the service instance. It is set by successful loads and expansions
	 * and read by SAVE.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread assigns them; loadTask is also reused for saving.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader loadTask;

	// private methods
	private void setStatus( PlaylistStatus status ) {
		// The field is set first because sendErrorBroadcast reads it. commit writes synchronously,
		// so a poller of getStatus sees the value before any broadcast that follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH, and null otherwise, with the status
	 * recording why. Age is measured from the time captured before loading: with maxAge 86400000
	 * and a file timestamp two days old, age is 172800000, which exceeds maxAge, so the result is
	 * STALE and null. A maxAge of zero or less disables the check, and a timestamp later than now
	 * counts as stale.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else
					setStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING. On success the
	 * method returns early, so the error broadcast at the end is skipped.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to loadTask so onDestroy can see it; onDestroy leaves the task alone while
			// the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Carries the current status name, so callers set the status before calling this.
	 */
	private void sendErrorBroadcast( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
		return;
	}

	public Audio164010_PlaylistManager() {
		super("Audio164010_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. Pending or running loads are cancelled through
		// cancelState, and expansions through cancel().
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
			loadTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread, so CANCEL takes effect while onHandleIntent is busy. super
		// still queues the intent, and onHandleIntent then matches no action for it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loadTask != null)
					loadTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent != null) {
			Intent broadcastIntent;
			String action = intent.getAction();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel can arrive mid-load. It replaces
					// whatever status loadPlaylist set. A cancelled expander left from an earlier
					// EXPAND in the same instance also counts.
					if (cancelRequested || (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					// A non-null playlist means FRESH. Otherwise PLAYLIST_NOT_LOADED carries the
					// reason, such as STALE or NOT_FOUND.
					if (playlist != null)
						sendPlaylistLoadedBroadcast(filename, playlist);
					else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// Saves whatever the last load or expansion published; if nothing was published,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Taken as a local copy so that a concurrent setCurrentPlaylist does not change
				// which playlist is expanded.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldId = oldPlaylist.id;
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename with the flag set still
					// gives true. savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the old id, title and metadata, and builds its
							// tracks from the four parallel resource arrays.
							expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expandTask != null) {
								String[] items = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.description = oldPlaylist.description;
								expandTask.source = oldPlaylist.source;
								expandTask.creator = oldPlaylist.creator;
								expandTask.annotation = oldPlaylist.annotation;
								expandedPlaylist = expandTask.expand(items, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A null expandTask here means getResources returned null. In that case
					// expandedPlaylist is null too, so the result is ERROR_EXPANDING.
					if ((expandTask == null) || !(expandTask.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							sendPlaylistExpandedBroadcast(expandedPlaylist);
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, oldId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
		}
	}

	/**
	 * setCurrentPlaylist runs before sendBroadcast, so receivers calling getCurrentPlaylist see
	 * the new playlist; only the id travels in the intent.
	 */
	private void sendPlaylistExpandedBroadcast( Playlist expandedPlaylist ) {
		Intent intent = new Intent();
		intent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		sendBroadcast(intent);
	}

	/**
	 * The playlist is published statically before the broadcast; the intent carries only the
	 * filename.
	 */
	private void sendPlaylistLoadedBroadcast( String filename, Playlist playlist ) {
		Intent intent = new Intent();
		intent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}
