package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists.
 * 
 * The status is stored in shared preferences so it can be read without starting the service.
 */
public class Audio164018_PlaylistManager extends IntentService {
	// set when a cancel action is received.
	private volatile boolean cancelled;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// the last loaded or expanded playlist, or null if there isn't one.
	private static Playlist currentPlaylist;
	
	// default = UNKNOWN
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an IntentService.
	 */
	public Audio164018_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio164018_PlaylistManager.class.getSimpleName());
	}

	/**
	 * @return The current playlist that is loaded or null if there isn't one.
	 */
	static Playlist getPlaylist() { return currentPlaylist; }
	
	/**
	 * Load playlist from file.
	 * @param filename The filename to load
	 * @param maxAgeMilliSec The max age in milli seconds the file can be to load. If this has expired the file will
	 * not be loaded and a status of STALE will be set.
	 * @return null if unable to load or if file is stale.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMilliSec) {
		// Stays null unless the file was read; a cancelled load leaves the status unchanged.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				// Taken before open so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
		        loader.load(this, filename);
				
				// always check cancel state encase an explicit cancel is received.
				if (loader.isCancelled()) {
					// cancelled, nothing is loaded
                } else if (loader.hasFailed()) {
                	// stopped, nothing is loaded
                	setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                	// age of the file; negative if it was modified in the future
            		long tDiff = now - loader.timestamp;
    				// A maxAge of zero or less turns the check off. With 86400000 ms, a file
    				// modified 90000000 ms ago, or one dated in the future, is STALE.
    				if (maxAgeMilliSec > 0 && (tDiff < 0 || tDiff > maxAgeMilliSec)) {
    					// the file may exist but the supplied maxAge value has been exceeded
                    	setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
                }
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}
	
	// available to activities to find out the status without starting the service.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing key gives UNKNOWN. The preferences name and key must match those written by
		// setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// Enum.valueOf throws if the stored string is not a constant name.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	// available to other activities
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename reports ERROR_SAVING with an error broadcast and writes
		// nothing.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		    	try {
		    		loader.save(this, filename);
		        	
		        	// Set before the broadcast so receivers that call readStatus see SAVED.
		        	setStatus(PlaylistStatus.SAVED);
		    	
		        	Intent broadcastIntent = 
		        			new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(broadcastIntent);

		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		
		        	broadcastError(filename, null);
		    	}
			}
			
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// save the status in shared preferences so it can be read without starting the service
		SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = 
				new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistID != null) {
	    	broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistID);
	    }
	    sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These read the persisted value, so they report the last status set by any instance, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context); 
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context); 
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy() {
		// cancel whatever is still running, unless it is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning() )) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Intents are handled one at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// this method runs on a worker thread so disk operations are okay here.
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// default is one day old
				long recent = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
					
		        	broadcastError(filename, null);
				} else {
					Playlist playlist = loadFromFile(filename, recent);
					
					// Cancellation is checked after the load and wins over any result it produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
            			
                    	broadcastError(filename, null);
                    // null means file not loaded or is stale
					} else if (playlist != null) {
						if (playlist != null) {
				        	Intent broadcastIntent = 
				        			new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // keep it for later access
				            currentPlaylist = playlist;
				            
				            // only the filename is broadcast, the playlist itself stays in currentPlaylist.
				            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
				            
				            sendBroadcast(broadcastIntent);
						}
					} else {
			        	Intent broadcastIntent = 
			        			new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries whatever loadFromFile left: STALE, NOT_FOUND, ERROR_LOADING, or
			            // LOADING for a cancelled load.
			            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", status.name());
			            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
			            
			            sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local copy so a concurrent setCurrentPlaylist cannot change it mid-expansion.
				Playlist trPlaylist = currentPlaylist;
				if (trPlaylist != null) {
					String trPlaylistID = trPlaylist.id;
					// Each ID must name a string array; a missing extra leaves 0.
					int filesResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfter = 
							!"".equals(filename)	&& 
							intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			
                    	broadcastError(null, trPlaylist.id);
                    	return;
                	} else if (trPlaylist != null) {
						// load up the array properly
						Resources resources = getResources();
						if (resources != null) {
							// A new expander per request so a cancel reaches the one in use.
							expander = new Playlist.PlaylistExpander(trPlaylist.id, trPlaylist.title);
        		            if (expander != null) {
        		            	String[] files = resources.getStringArray(filesResID);
        		            	String[] titles = resources.getStringArray(titlesResID);
        		            	String[] descriptions = resources.getStringArray(descriptionsResID);
        		            	String[] trackTypes = resources.getStringArray(trackTypesResID);
        		        		
        		    			// Metadata comes from the current playlist; only the tracks come
        		    			// from the resource arrays.
        		    			expander.title = trPlaylist.title;
        		    			expander.category = trPlaylist.category;
        		    			expander.description = trPlaylist.description;
        		    			expander.image = trPlaylist.image;
        		    			playlist = 
        		    					expander.expand(files, titles, descriptions, trackTypes)
        		    							.build();
        		            }
						}
					}
			   		
					// A cancel received during expansion overrides a playlist that was built.
					if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			
                    	broadcastError(null, trPlaylistID);

                    } else if (playlist != null) {   
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
				        	Intent broadcastIntent = 
				        			new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // keep it for later access
				            currentPlaylist = playlist;
				            
				            broadcastIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfter) {
			        		savePlaylist(playlist, filename);
						}

			    	} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
						
			    		broadcastError(null, trPlaylistID);

			    	}
				} else {
            		// equivalent to playlist being null
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
				
			    	// With no current playlist there is no ID to report.
			    	broadcastError(null, null);
            	}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist reports ERROR_SAVING if there is no current playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME"));
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing. Handled by onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) { 	
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread.
        if (intent != null && "com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
                if (loader != null) {
                	loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }

                // Ends the service, which runs onDestroy.
                stopSelf();
        }
        
        // Queues every intent, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startID);
	}
}
