package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is an {@link IntentService subclass of IntentService} that manages a current
 * {@link Playlist}, in order to off-load that task from the UI.
 */
public class Audio164021_PlaylistManager extends IntentService {

	/**
	 * Also used as the SharedPreferences file name for the status, so changing it resets the
	 * stored status and renames every action and broadcast.
	 */
	private static final String BASE_NAME = "com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager";

	/**
	 * Extras use a different prefix from actions and broadcasts, so senders must use these
	 * constants rather than build the names from BASE_NAME.
	 */
	private static final String EXTRA_BASE_NAME = "com.telvovo.bcs.lagupss.sleman.PlaylistManager";

	/**
	 * Shared preferences key under which the current status is stored.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Default maximum age of a loaded {@link Playlist}: one day.
	 */
	private static final long DEFAULT_PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

    /**
     * Action: Load the specified {@link Playlist}. Specify the {@code Playlist} file name using the
     * {@link #EXTRA_FILENAME} extra.
     */
    public static final String ACTION_LOAD		= BASE_NAME + ".action.LOAD";

    /**
     * Action: Expand the current {@link Playlist}.
     */
    public static final String ACTION_EXPAND	= BASE_NAME + ".action.EXPAND";

    /**
     * Action: Save the current {@link Playlist}. Specify the {@code Playlist} file name using the
     * {@link #EXTRA_FILENAME} extra.
     */
    public static final String ACTION_SAVE	    = BASE_NAME + ".action.SAVE";

    /**
     * Action: Cancel the current loading or expanding operation.
     */
    public static final String ACTION_CANCEL	= BASE_NAME + ".action.CANCEL";

    /** 
     * A {@link Playlist} file name.
     */
    public static final String EXTRA_FILENAME					= EXTRA_BASE_NAME + ".extra.FILENAME";

    /** 
     * If more than this number of milliseconds has passed since a loaded {@link Playlist}'s
     * timestamp, set the status to {@code PlaylistStatus.STALE}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS			= EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";

    /** 
     * Resource ID of a string array containing the track files.
     */
    public static final String EXTRA_FILES_RES_ID				= EXTRA_BASE_NAME + ".extra.FILES_RES_ID";

    /** 
     * Resource ID of a string array containing the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID				= EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";

    /** 
     * Resource ID of a string array containing the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";

    /** 
     * Resource ID of a string array containing the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";

    /** 
     * If {@code true}, automatically save the {@link Playlist} after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    /** 
     * One of the values of the {@link PlaylistStatus} enumeration.
     */
    public static final String EXTRA_STATUS						= EXTRA_BASE_NAME + ".extra.STATUS";

    /** 
     * The {@link Playlist#id} value of the playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID				= EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";

	// Broadcasts
	
	static final String BROADCAST_BASE_NAME = BASE_NAME + ".broadcast";

    /**
     * Broadcast sent when the {@link Playlist} has been loaded.
     * <p>
     * <dl>
     * 	<dt>Extras</dt><dd><ul>
     * 		<li>{@link #EXTRA_FILENAME}</li>
     *  </ul></dl>
     */
    public static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_BASE_NAME + ".PLAYLIST_LOADED";

    /**
     * Broadcast sent when the {@link Playlist} is not loaded.
     * <p>
     * <dl>
     * 	<dt>Extras</dt><dd><ul>
     * 		<li>{@link #EXTRA_FILENAME}</li>
     * 		<li>{@link #EXTRA_STATUS}</li>
     *  </ul></dl>
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_BASE_NAME + ".PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when the {@link Playlist} has been expanded.
     * <p>
     * <dl>
     * 	<dt>Extras</dt><dd><ul>
     * 		<li>{@link #EXTRA_PLAYLIST_ID}</li>
     *  </ul></dl>
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_BASE_NAME + ".PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when the {@link Playlist} has been saved.
     * <p>
     * <dl>
     * 	<dt>Extras</dt><dd><ul>
     * 		<li>{@link #EXTRA_FILENAME}</li>
     *  </ul></dl>
     */
    public static final String BROADCAST_PLAYLIST_SAVED			= BROADCAST_BASE_NAME + ".PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error occurs.
     * <p>
     * <dl>
     * 	<dt>Extras</dt><dd><ul>
     * 		<li>{@link #EXTRA_STATUS}</li>
     * 		<li>{@link #EXTRA_FILENAME} (optional)</li>
     * 		<li>{@link #EXTRA_PLAYLIST_ID} (optional)</li>
     *  </ul></dl>
     */
    public static final String BROADCAST_ERROR					= BROADCAST_BASE_NAME + ".ERROR";

	// Member variables
    
	private static Playlist currentPlaylist;
    
	/**
	 * Volatile because onHandleIntent runs on the worker thread while onStartCommand and onDestroy
	 * read and write these fields on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Never reset, so once a cancel arrives every later intent handled by this instance also sees
	 * it.
	 */
	private volatile boolean cancelled;

    /**
     * Gets the current {@link Playlist}.
     * @return
     * The current playlist, or {@code null} if none is currently loaded or expanded.
     */
    static Playlist getPlaylist() {
    	// Static, so the playlist is shared across service instances and outlives the service
    	// while the process lives.
    	return currentPlaylist;
    }

    /**
     * Sets the current {@link Playlist}.
     * @param playlist
     */
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Gets the status of the most recent operation of this service,
     * even if the service is not currently running.
     * @param context
     * Any subclass of {@code ContextWrapper}.
     * @return
     * One of the values of the {@link PlaylistStatus} enumeration.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Declarations
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs;

    	// Get the shared preferences.
    	prefs = context.getSharedPreferences(BASE_NAME, 0);
    	// With no stored key the result stays UNKNOWN.
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		// valueOf throws if the stored name is no longer a constant, so renaming a
    		// PlaylistStatus value breaks reading a previously persisted status.
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * Returns {@code true} if this service is currently
     * expanding a {@link Playlist}.
     * @param context
     * The context to retrieve the shared preferences from.
     * @return
     * {@code true} if expanding, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Declarations
        PlaylistStatus status;

        // Get the status.
        status = getStatus(context);

        // Return the result.
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns {@code true} if this service is currently
     * either loading or expanding a {@link Playlist}.
     * @param context
     * The context to retrieve the shared preferences from.
     * @return
     * {@code true} if loading or expanding, {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// Declarations
        PlaylistStatus status;

        // Get the status.
        status = getStatus(context);

        // Return the result.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns {@code true} if this service is currently
     * either saving or expanding a {@link Playlist}.
     * @param context
     * The context to retrieve the shared preferences from.
     * @return
     * {@code true} if saving or expanding, {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	// Declarations
        PlaylistStatus status;

        // Get the status.
        status = getStatus(context);

        // Return the result.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio164021_PlaylistManager() {
		super(Audio164021_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		// Call the superclass implementation.
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file and is left alone; an active
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// Notify the PlaylistLoader.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
			}
		}
		// Notify the PlaylistExpander.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		// Call the superclass implementation.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Is the Intent null?
		if (intent != null) {
			// Get the action.
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Update the status.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra means one day; zero or a negative value turns the age check off
				// (see loadPlaylist).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRATION_MILLISECS);

				// Is the filename valid?
				if (filename != null && !"".equals(filename)) {
					// Load the Playlist.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Has loading been cancelled?
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// Is the Playlist not null?
						if (playlist != null) {
							// Make it the current Playlist and broadcast it.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getPlaylist().
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast the Intent.
							sendBroadcast(broadcastIntent);
						}
						else {
							// Broadcast the error.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is what loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast the Intent.
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Update the status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast the error.
						broadcastError(filename, null);
					}
				}
				else {
					// Update the status.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast the error.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Update the status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field so the whole expansion works on one playlist even
				// if it is replaced meanwhile.
				final Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					// Kept so the error broadcasts below can still name the playlist.
					final String playlistID = oldPlaylist.id;
					int filesResource;
					int titlesResource;
					int descriptionsResource;
					int trackTypesResource;
					String filename;
					boolean saveAfterExpanding = false;
					
					Playlist playlist = null;

					// Get the resource IDs.
					filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra gives 0, which is never a valid resource ID, so
					// getStringArray would throw; all four IDs are required.
					titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the filename.
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Unless the filename is empty, get the "save after expanding" boolean.
					if (!"".equals(filename)) {
						// An empty filename never auto-saves; a null filename still reads the flag
						// and then fails in savePlaylist with ERROR_SAVING.
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Is a cancel requested?
					if (cancelled) {
						// Update the status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error.
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						// Get the Resources.
						final Resources res = getResources();
						
						if (res != null) {
							// Create an expander.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] files;
								final String[] titles;
								final String[] descriptions;
								final String[] trackTypes;
		
								// Retrieve the resource arrays.
								files = res.getStringArray(filesResource);
								titles = res.getStringArray(titlesResource);
								descriptions = res.getStringArray(descriptionsResource);
								trackTypes = res.getStringArray(trackTypesResource);
		
								// Initialize the expander.
								expander.description = oldPlaylist.description;
								expander.location = oldPlaylist.location;
								expander.creator = oldPlaylist.creator;
								expander.image = oldPlaylist.image;

								// Expand.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
		
					// Cancellation outranks a finished result, so a cancel during expand()
					// discards the expanded playlist.
					if (expander != null && expander.isCancelled()) {
						// Update the status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast the error.
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						// Update the status.
						setStatus(PlaylistStatus.EXPANDED);

						// Make it the current Playlist and broadcast it.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers see the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the Intent.
						sendBroadcast(broadcastIntent);
						
						// Automatically save the Playlist?
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Update the status.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast the error.
						broadcastError(null, playlistID);
					}
				}
				else {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Update the status.
				setStatus(PlaylistStatus.SAVING);
				
				// A null or empty filename, or no current playlist, ends in ERROR_SAVING inside
				// savePlaylist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the current Playlist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Is the Intent null?
		if (intent != null) {
			// Get the action.
			final String action = intent.getAction();

			// Handled here on the main thread so a cancel takes effect while the worker is still
			// busy with an earlier intent; the CANCEL intent still reaches onHandleIntent, which
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled boolean to true.
				cancelled = true;
				
				// Notify the PlaylistLoader.
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				// Notify the PlaylistExpander.
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, so it must be called for every
		// action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Declarations
		Playlist playlist = null;

		// Create a new PlaylistLoader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		// Load the Playlist.
		try {
			// Taken before reading so the age is measured from when the load started.
			final long createdDateMillis = System.currentTimeMillis();
			long difference;

			// Read the Playlist file.
			loader.load(this, filename);
			
			// If the PlaylistLoader has not been cancelled and has not failed,
			// check the age of the Playlist.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms ago gives a
				// difference over the limit, so STALE; a timestamp in the future gives a negative
				// difference and is also STALE.
				difference = createdDateMillis - loader.timestamp;
	    		if (maxAge > 0 && (difference < 0 || difference > maxAge)) {
	    			setStatus(PlaylistStatus.STALE);
	    		}
	    		else {
	    			// Only a fresh playlist is read; a stale one is returned as null.
	    			playlist = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    		}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// Caught before IOException, its superclass; Java rejects the catches in the other
			// order.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Are the Playlist and the filename valid?
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Create a new PlaylistLoader.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onStartCommand and onDestroy act on the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			// Save the Playlist.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returns here so a successful save skips the error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Saving failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Update the status variable.
		this.status = status;
		// Get the shared preferences.
    	SharedPreferences prefs = getSharedPreferences(BASE_NAME, 0);
    	if (prefs != null) {
        	// Get the shared preferences editor.
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		// Set the status preference.
        		editor.putString(KEY_STATUS, status.name());
        		// commit() writes synchronously, so getStatus() in other components sees the new
        		// value once this returns.
        		editor.commit();
        	}
    	}
	}
	
	private void broadcastError(String filename, String playlistID) {
		// Broadcast the error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Called after setStatus, so the extra carries the error status just set.
		intent.putExtra(EXTRA_STATUS, status.name());

		// Is the filename valid?
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// Is the Playlist ID valid?
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		// Broadcast the Intent.
		sendBroadcast(intent);
	}
}
