/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread. The result is kept in a static playlist
 * that other code reads or replaces through getCurrentPlaylist and setCurrentPlaylist, and EXPAND
 * and SAVE act on whatever playlist is stored there. Each step records a PlaylistStatus in both a
 * volatile field and private SharedPreferences, so the static readStatus helpers can report
 * progress to other components. Outcomes go out as broadcasts carrying filename, status or
 * playlist id extras. CANCEL is caught in onStartCommand on the main thread and flags the running
 * loader and expander, and onHandleIntent checks those flags after each step.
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
 * This Service runs in the background to load, expand and save the playlist.
 */
public class Audio164023_PlaylistManager extends IntentService {


    /**
     * Set only by CANCEL in onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * The last value given to setStatus; broadcasts copy it into their STATUS extra, and onDestroy
     * reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in fields so onStartCommand and onDestroy, running on another thread, can cancel the
     * work that is in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so every instance of the service and any caller in the same process shares one
     * playlist.
     */
    private static Playlist currentPlaylist;



	public Audio164023_PlaylistManager() {
		super("Audio164023_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}


    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is young
     * enough; otherwise it returns null with the reason recorded in status. A cancelled load sets
     * no status, so status stays LOADING and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String databaseFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, databaseFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. With the default of
                    // 86400000 ms, a timestamp 90000000 ms before now gives STALE, and a timestamp
                    // later than now (negative age) is also treated as stale.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any context, even while the service is not running, because it reads the
     * preferences that setStatus writes. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Saves the playlist and broadcasts a confirmation message.
	 *
	 * @param playlistToSave  The playlist that needs to be saved.
	 * @param databaseFilename  The name of the file in which it will be saved.
	 *
	 */
	private void savePlaylist(Playlist playlistToSave, String databaseFilename) {
	    // A null or empty filename is reported at once. broadcastError leaves out the FILENAME
	    // extra when the name is null.
	    if (playlistToSave == null || databaseFilename == null ||
	    		"".equals(databaseFilename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(databaseFilename, null);
	    } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one that wraps the playlist to save; onDestroy
            // skips cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
	        if (loader != null) {
	            try {
	                loader.save(this, databaseFilename);
	                // SAVED is set only after save returns without throwing.
	                setStatus(PlaylistStatus.SAVED);
	                Intent intent = new Intent();
	                intent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", databaseFilename);
	                sendBroadcast(intent);
	            } catch (IOException ie) {
	                ie.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(databaseFilename, null);
	            }
		    }
        }
	}

	/**
	 * Sets the current processing status, both locally and in shared preferences.
	 *
	 * @param newStatus  The current processing status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager",
                Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns
				// already sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 *
	 * @param fileName  The name of the file where the playlist was.
	 * @param playlistId  The ID of the playlist that triggered the error
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at send time, so callers set the error status before calling
		// this method.
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
		    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
		    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	static boolean isExpanding(ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Cancels a running load (unless this is a save operation) and a running expansion of a playlist.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load and any expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// saving is not cancelled
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String databaseFilename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// A missing extra means a maximum age of one day.
				long maxAgeMillis = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (databaseFilename == null || "".equals(databaseFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(databaseFilename, null);
				} else {
					Playlist playlist = loadPlaylist(databaseFilename, maxAgeMillis);
					// Cancellation wins over any result, so a playlist loaded before the cancel is
					// thrown away. A cancelled expander left from an earlier EXPAND in this
					// instance also leads here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(databaseFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers can fetch it at once
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", databaseFilename);
							sendBroadcast(broadcastIntent);
						}
					} else {
					    // No playlist and no cancel: the STATUS extra (for example STALE,
					    // NOT_FOUND or ERROR_LOADING) tells receivers why.
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
					    broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", databaseFilename);
				        sendBroadcast(broadcastIntent);
				    }
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
				    final String playlistId = playlist.id;
			        // Callers must supply all four resource ids, because the default of 0 is not a
			        // valid resource id for getStringArray.
			        int filesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int descriptionsResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int trackTypesResId = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    final String databaseFilename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				    // An empty filename turns saving off; a null filename still passes through,
				    // and savePlaylist then reports ERROR_SAVING.
				    boolean saveAfterExpanding = "".equals(databaseFilename) ? false : intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			        Playlist playlistToExpand = null;
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	    broadcastError(null, playlistId);
			        } else {
			            Resources resources = getResources();
			            if (resources != null) {
	                        // Stored in the field before expansion starts so that a CANCEL
	                        // arriving meanwhile can reach it.
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                        if (expander != null) {
	                            String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expansion inherits mode, order, filter and flags from the
                                // current playlist and takes only the track lists from resources.
                                Playlist.PlaylistExpander tempExpander = expander;
                                tempExpander.mode = playlist.mode;
                                tempExpander.order = playlist.order;
                                tempExpander.filter = playlist.filter;
                                tempExpander.flags = playlist.flags;
                                playlistToExpand = tempExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
			            }
			        }
			        // Checked after expansion, so a cancel during expand discards the result even
			        // if one was built.
			        if (expander != null && expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	    broadcastError(null, playlistId);
			        } else if (playlistToExpand != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    if (playlistToExpand != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the stored one before the broadcast
	                        // and before any save.
	                        currentPlaylist = playlistToExpand;
	                        broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistToExpand.id);
	                        sendBroadcast(broadcastIntent);
	                    }
	                    if (saveAfterExpanding) {
	                        // Runs on the same worker thread after the EXPANDED broadcast and
	                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
	                        savePlaylist(playlistToExpand, databaseFilename);
	                    }

	                } else if (!cancelled) {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
				} else {
					// There is no current playlist to expand, so no playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist so that isSavingOrExpanding reports true at once;
				// savePlaylist may replace it with ERROR_SAVING right away.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				savePlaylist(playlistToSave, intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME"));
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.CANCEL".equals(action)) {
    			// handled in onStartCommand()
    		}
		}
	}

	/**
     * Handles cancellation of current playlist activity, and then
     * asks Android to send the cancel command to onHandleIntent()
     * again to make sure it is run.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a CANCEL reaches
        // work that is already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included; onHandleIntent receives it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
