/*
 * Loads a playlist from a file, expands the current playlist from resource string arrays, and
 * saves it, reporting each outcome as a broadcast. Work requests reach onHandleIntent on the
 * IntentService worker thread one at a time. A CANCEL request is also caught earlier, in
 * onStartCommand on the main thread, which flags the running loader or expander as cancelled. A
 * loaded or expanded playlist is kept in a static field that other package code reads and
 * replaces. Every status change is written to shared preferences, so the static helpers can query
 * progress from any ContextWrapper.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164015_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance; replaced only after a successful load or
	 * expansion, and read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // last status, also persisted to shared preferences
	
	/**
	 * Holds the loader from the latest load or save, so onStartCommand and onDestroy on the main
	 * thread can flag it cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
		
	public Audio164015_PlaylistManager() {
		super("Audio164015_PlaylistManager");
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist=playlist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet; the preferences name and key must match
	 * those used by setStatus.
	 */
	static PlaylistStatus readStoredStatus(final ContextWrapper c){
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager", 0);
		if (sp!=null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c){
		return (readStoredStatus(c)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c){
		PlaylistStatus status=readStoredStatus(c);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Expansion can end in a save, so both count as touching the playlist file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c){
		PlaylistStatus status=readStoredStatus(c);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override 
	public void onCreate() {
		super.onCreate(); 
	}
	
	@Override
	public void onDestroy() {
		// A running load is flagged cancelled unless the last status is SAVING, so a save in
		// progress is left to finish; the expander is cancelled whenever it is pending or running.
		if (status!=PlaylistStatus.SAVING && store!=null && (store.isPending() || store.isRunning())) store.cancelState=Playlist.PlaylistLoader.CancelState.CANCELLED;
		if (expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if (intent!=null) {
			final String action = intent.getAction(); 
			// CANCEL is handled here because onHandleIntent would reach it only after earlier
			// queued work had finished.
			if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled=true;
				if (store!=null) store.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				if (expander!=null) expander.cancel();
				this.stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean save;
		if (intent != null) { 
			final String action = intent.getAction(); 
            if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String playlistFilename = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
                if (playlistFilename!=null && !"".equals(playlistFilename)){
                	Playlist playlist = loadPlaylist(playlistFilename,maxAgeMillis);
                	// Cancellation is checked after loading, so a cancelled load reports
                	// CANCELLED_LOADING even if a playlist came back; the expander here is
                	// whatever an earlier EXPAND left.
                	if (cancelled || (store!=null && store.isCancelled()) || (expander!=null && expander.isCancelled())){ // cancelled flag set by onStartCommand
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
                	} else {
						if (playlist!=null){
							if (playlist!=null){
								Intent broadcast = new Intent();
								broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The field is set before the broadcast goes out, so receivers
								// that call getCurrentPlaylist see the new playlist.
								currentPlaylist=playlist;
								broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", playlistFilename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS",status.name());
							broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", playlistFilename);
	                		sendBroadcast(broadcast);
	                	}
                	}
                } else {
                	// A null or empty filename never reaches the loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Snapshot of the static field, used for the rest of the expansion.
            	Playlist playlist = currentPlaylist;
            	String filename=null;
            	String playlistId=null;
            	Playlist expandedPlaylist=null;
            	int filesResID=0;
            	int titlesResID=0;
            	int descriptionsResID=0;
            	int trackTypesResID=0;
            	if (playlist!=null){
            		playlistId=playlist.id;
            		filesResID=intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
            		titlesResID=intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
            		descriptionsResID=intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		trackTypesResID=intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		filename=intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
            		// Saving needs the flag set and a non-empty filename; a null filename passes
            		// this check, and savePlaylist then reports ERROR_SAVING.
            		save=(!"".equals(filename) && intent.getBooleanExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
            		if (cancelled){
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
            		} else if (playlist!=null){
	            		Resources resources = getResources();
	            		if (resources!=null){	
                			// Stored in the field before expand runs, so a CANCEL arriving
                			// meanwhile can reach it.
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	            			if (expander!=null) {
	            				expander.baseUrl=playlist.baseUrl;
	            				expander.stationId=playlist.stationId;
	            				expander.stationName=playlist.stationName;
	            				expander.defaultTrackLength=playlist.defaultTrackLength;
	            				String files[]=resources.getStringArray(filesResID);
	            				String titles[]=resources.getStringArray(titlesResID);
	            				String descriptions[]=resources.getStringArray(descriptionsResID);
                    			String types[]=resources.getStringArray(trackTypesResID);
	            				expandedPlaylist=expander.expand(files, titles, descriptions, types).build();
	            			}
	            		}
                	}
            		// Cancellation is tested before the null result, so a cancelled expansion
            		// reports CANCELLED_EXPANDING even if build returned a playlist.
            		if (expander!=null && expander.isCancelled()){ // cancelled
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
            		} else if (expandedPlaylist==null){ // error
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
            		} else { // success
            			setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist!=null){
							Intent broadcast = new Intent();
							broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// With saving on, the status moves EXPANDED, then SAVING, then SAVED
							// or ERROR_SAVING, after the expanded broadcast has been sent.
							currentPlaylist=expandedPlaylist;
							broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
                		if (save) savePlaylist(expandedPlaylist,filename);
                	}
            	} else {
            		// Without a current playlist there is nothing to expand, so the error
            		// broadcast carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; a null playlist or a missing filename yields
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist,intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME"));
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.CANCEL".equals(action)) {
            	// do nothing - intent procesed in onStartCommand, which always runs before onHandleIntent
            	// if this service is handling cancel, there is no task to cancel anyway
            } 			
		} // end if null intent
	} // end method

	
	/**
	 * Returns a playlist only when it is fresh; otherwise it returns null and the status holds the
	 * reason. For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
	 * exceeds the limit and the status becomes STALE. A maxAgeMillis of zero or less turns the age
	 * check off.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis){
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store!=null){
			try {
				// Taken before loading, so the time spent loading is not counted toward the
				// playlist's age.
				long currentTimeMillis=System.currentTimeMillis();
				store.load(this, playlistFilename);
				// load and prepare playlist on success...
				if (!store.isCancelled() && !store.hasFailed()){
					long ageMillis=currentTimeMillis-store.timestamp;
					if (maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis)){ // negative age also counts as too old
						setStatus(PlaylistStatus.STALE);						
					} else{
						playlist=store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				} else if (store.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		} catch (final FileNotFoundException e){ 
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	private void savePlaylist(final Playlist playlist, final String filename){		
		if (playlist==null || filename==null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader in the field; because the status is already SAVING, onDestroy
			// will not flag this one cancelled.
			store = new Playlist.PlaylistLoader(playlist);
			if (store!=null){
				try {
					store.save(this, filename);
					// success
					setStatus(PlaylistStatus.SAVED);
					// send new broadcast with filenames for loading from local file
					Intent broadcast = new Intent();
					broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (final IOException e) {
					// respond to exceptions
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(filename, null);
				}
			}
		}	
	}
	
	/**
	 * The field is set first, and commit writes synchronously, so readStoredStatus elsewhere sees
	 * the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus){
		status=newStatus;
		SharedPreferences sp = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager", 0);
		if (sp!=null){
			SharedPreferences.Editor e = sp.edit();
			if (e!=null){
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}
	
 	
	/**
	 * Carries the current status so receivers can tell which stage failed; the filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS",status.name());
		if (filename!=null) broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null) broadcast.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);	
	}
	
}
