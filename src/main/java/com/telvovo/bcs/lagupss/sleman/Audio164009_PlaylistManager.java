/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with category DEFAULT. LOAD reads a file and keeps the
 * result in a static cache only when it is fresh enough. EXPAND builds a fuller playlist from the
 * cached one plus four string-array resources and can go on to save it. SAVE writes the cached
 * playlist. Each step records a PlaylistStatus both in a field and in shared preferences, which
 * the static isLoading, isExpanding and isSaving read. A CANCEL intent is acted on in
 * onStartCommand on the main thread by flagging the current loader or expander, and the request
 * code checks those flags after each task.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164009_PlaylistManager extends IntentService {
	public static final String BROADCAST_ACTION_ERROR = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	public static final String EXTRA_PLAYLIST_FILENAME = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_STATUS = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String ACTION_PLAYLIST_CANCEL = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_EXPAND = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_LOAD = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_SAVE = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.SAVE";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager";
	private static final String SHARED_PREF_STATUS_ID = "STATUS";
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcastError and the NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with getCachedPlaylist
	 * and setCachedPlaylist callers; LOAD and EXPAND replace it, SAVE reads it.
	 */
	private static Playlist cachedPlaylist;
	/**
	 * Holds the loader for the current load or save so cancel and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by this
	 * same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio164009_PlaylistManager() {
		super("Audio164009_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because the worker thread is busy with the request being cancelled; the
			// intent still goes to super, is queued, and later reaches the empty CANCEL branch.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		final String actionString = intent.getAction();

		if (ACTION_PLAYLIST_LOAD.equals(actionString)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; zero or
			// less turns the age check off in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
			if (fileName != null && !"".equals(fileName)) {
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked after the load returns, so a playlist read while a
				// cancel arrived is dropped without touching the cache.
				if (!cancelled && ((fileTask == null) || !fileTask.isCancelled()) && ((expandTask == null) || !expandTask.isCancelled())) {
					if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						bi.addCategory(BROADCAST_CATEGORY_DEFAULT);
						// The cache is set before sending so receivers calling getCachedPlaylist
						// see the new playlist.
						cachedPlaylist = playlist;
						bi.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
						this.sendBroadcast(bi);
					} else {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						bi.addCategory(BROADCAST_CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						bi.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						bi.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
						this.sendBroadcast(bi);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else {
				// A missing or empty file name is reported as ERROR_LOADING; a null name is left
				// out of the error broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_PLAYLIST_EXPAND.equals(actionString)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion works on the playlist left by an earlier LOAD or by setCachedPlaylist;
			// with none, it fails at once with ERROR_EXPANDING.
			final Playlist cached = Audio164009_PlaylistManager.getCachedPlaylist();
			if (cached != null) {
				final String playlistId = cached.id;
				// The resource ids default to 0, which getStringArray cannot resolve, so callers
				// must pass all four array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int flagsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) 
						&& intent.getBooleanExtra(Audio164009_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cached.id);
					return;
				} else if (cached != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Kept in the field before expanding so onStartCommand and onDestroy can
						// cancel it while expand runs.
						expandTask = new Playlist.PlaylistExpander(cached.id, cached.title);
						if (expandTask != null) {
							String [] files = resources.getStringArray(filesResId);
							String [] names = resources.getStringArray(titlesResId);
							String [] descs = resources.getStringArray(descsResId);
							String [] flags = resources.getStringArray(flagsResId);
							expandTask.description = cached.description;
							expandTask.info = cached.info;
							expandTask.image = cached.image;
							expandTask.info = cached.info;
							// The arrays are passed in the order files, titles, descriptions,
							// track types.
							playlist = expandTask.expand(files, names, descs, flags).build();
						}
					}
				}
				// Cancellation wins over a built playlist: the result is discarded and the cache
				// keeps the unexpanded playlist.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						bi.addCategory(BROADCAST_CATEGORY_DEFAULT);
						// The expanded playlist replaces the cached one, and this same object is
						// what gets saved next.
						cachedPlaylist = playlist;
						bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.sendBroadcast(bi);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_PLAYLIST_SAVE.equals(actionString)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// Saves whatever is cached; a null cache or a missing name ends in ERROR_SAVING.
			savePlaylist(Audio164009_PlaylistManager.getCachedPlaylist(), fileName);
		} else if (ACTION_PLAYLIST_CANCEL.equals(actionString)) {
			/*
			 * noop. this is really just here for completeness as the cancel causes onStartCommand
			 * (above) to get executed - where much cancel action will get taken actually
			 */
		}
	}

	
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try { 
				// Taken before loading so time spent reading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				fileTask.load(this, fileName);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long age = now - fileTask.timestamp;
					// A future timestamp (negative age) also counts as stale; e.g. now 100,000,000
					// and timestamp 10,000,000 give age 90,000,000 > 86,400,000, so STALE and a
					// null return.
					if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	
	/**
	 * Reads what setStatus wrote, so any component can poll progress without binding, and gets
	 * UNKNOWN before any write; valueOf throws IllegalArgumentException for a stored string that
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (sharedPrefs != null 
				&& sharedPrefs.contains(SHARED_PREF_STATUS_ID)) {
			return PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS_ID, defStatus.name()));
		} else {
			return defStatus;
		}
	}

	
	static void setCachedPlaylist(Playlist cached) {
		Audio164009_PlaylistManager.cachedPlaylist = cached;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	private void savePlaylist(Playlist playlist, final String fileName) {		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces fileTask, and with status SAVING onDestroy
			// lets this write finish.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					// lets the compiler accept the IOException handler below
					if (false) {
						throw (IOException) null;
					}
					fileTask.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent bi = new Intent();
					bi.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					bi.addCategory(BROADCAST_CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
					this.sendBroadcast(bi);
					// Returns so the error path below runs only on bad input or an IOException.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	

	/**
	 * Updates the field first for broadcastError and NOT_LOADED, then persists the name with
	 * commit, which writes synchronously on the worker thread before the next step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString(SHARED_PREF_STATUS_ID, status.name());
				ed.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status, so callers must call setStatus first; a null file name or id is
	 * left out.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ACTION_ERROR);
		bi.addCategory(BROADCAST_CATEGORY_DEFAULT);
		bi.putExtra(Audio164009_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
		if (fileName != null) bi.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(bi);
	}
}
