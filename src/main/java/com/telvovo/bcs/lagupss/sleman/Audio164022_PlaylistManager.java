/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent. Each status change goes through setStatus, which
 * also writes it to a private SharedPreferences entry so the static helpers can read it from any
 * context. The loaded or expanded playlist is kept in a static field that the rest of the app
 * reads. A CANCEL intent is caught in onStartCommand on the main thread, which flags the service
 * and the active loader or expander while queued work runs.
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

public class Audio164022_PlaylistManager
extends IntentService
{
	/**
	 * Static, so it outlives this service instance; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; volatile because the main thread
	 * writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand reach into it to cancel
	 * the current operation.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the status, which broadcastError reads; the persisted copy is what
	 * getStatus returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio164022_PlaylistManager ()
	{
		super ("Audio164022_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left unchanged.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader ();
		if (this.playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// add to its age.
				long nowMillis = System.currentTimeMillis ();
				this.playlistStore.load (this, fileName);
				// A cancelled loader that has not failed falls through both branches, so the
				// status stays at LOADING.
				if (! this.playlistStore.isCancelled () && ! this.playlistStore.hasFailed ())
				{
					// Example with the 86,400,000 ms default: a file saved 7,200,000 ms ago is
					// FRESH, and one saved 90,000,000 ms ago is STALE. A timestamp in the future
					// gives a negative age, which is STALE unless the maximum is non-positive.
					long fileAgeMillis = nowMillis - this.playlistStore.timestamp;
					// A non-positive maximum age accepts a file of any age
					if (maxAgeMillis <= 0
							|| (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)
							)
					{
						playlist = this.playlistStore.getPlaylist (this);
						this.setStatus (PlaylistStatus.FRESH);
					}
					else
					{
						this.setStatus (PlaylistStatus.STALE);
					}
				}
				else if (this.playlistStore.hasFailed ())
				{
					this.setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				this.setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string must be an enum
	 * constant name, which setStatus guarantees.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains ("STATUS"))
			{
				result = PlaylistStatus.valueOf (preferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist (Playlist playlist, String fileName)
	{
		// A null or empty name skips straight to the error tail, which broadcasts ERROR_SAVING and
		// omits the file name extra when it is null.
		if (playlist != null && fileName != null && ! "".equals (fileName))
		{
			this.setStatus (PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader (playlist);
			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.save (this, fileName);
					this.setStatus (PlaylistStatus.SAVED);
					Intent intent = new Intent ();
					intent.setAction ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory (Intent.CATEGORY_DEFAULT);
					intent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast (intent);
					// Returning here skips the shared error tail; an IOException falls through to
					// it.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		}
		this.setStatus (PlaylistStatus.ERROR_SAVING);
		this.broadcastError (fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before the caller sends its
	 * broadcast.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit ();
			if (editor != null)
			{
				editor.putString ("STATUS", newStatus.name ());
				editor.commit ();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", this.status.name ());
		if (fileName != null)
		{
			intent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast (intent);
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return (getStatus (context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus (context);
		return (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING
				);
	}
	
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus (context);
		return (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING
				);
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}
	
	@Override
	public void onDestroy ()
	{
		// A save in progress is not cancelled, so the file write can finish while the service
		// shuts down.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistStore != null && (this.playlistStore.isRunning () || this.playlistStore.isPending ())
				)
		{
			this.playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning () || this.playlistExpander.isPending ()))
		{
			this.playlistExpander.cancel ();
		}
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction ();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.LOAD".equals (action))
			{
				this.setStatus (PlaylistStatus.LOADING);
				String fileName;
				fileName = intent.getStringExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && ! "".equals (fileName))
				{
					Playlist playlist = this.loadPlaylist (fileName, maxAgeMillis);
					// This treats the load as cancelled if any one of three things holds: the
					// service flag is set, the loader was cancelled, or the expander is cancelled.
					if (! this.cancelled
							&& (this.playlistStore == null || ! this.playlistStore.isCancelled ())
							&& (this.playlistExpander == null || ! this.playlistExpander.isCancelled ())
							)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent setIntent = new Intent ();
								setIntent.setAction ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_LOADED");
								setIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								setIntent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", fileName);
								this.sendBroadcast (setIntent);
							}
						}
						else
						{
							Intent setIntent = new Intent ();
							setIntent.setAction ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							setIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader was cancelled.
							setIntent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS", this.status.name ());
							setIntent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast (setIntent);
						}
					}
					else
					{
						this.setStatus (PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError (fileName, null);
					}
				}
				else
				{
					// A missing or empty file name is reported as a load error without touching
					// the file system.
					this.setStatus (PlaylistStatus.ERROR_LOADING);
					this.broadcastError (fileName, null);
				}
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.EXPAND".equals (action))
			{
				this.setStatus (PlaylistStatus.EXPANDING);
				// Expansion always works from the playlist currently held in the static field.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int trackFileUrlsResId = intent.getIntExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int dlnaProfilesResId = intent.getIntExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName;
					fileName = intent.getStringExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null file name passes this check, so a requested save then runs
					// savePlaylist, which reports ERROR_SAVING.
					if (! "".equals (fileName))
					{
						save = intent.getBooleanExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist;
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (this.cancelled)
					{
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						expandedPlaylist = null;
						Resources resources = this.getResources ();
						if (resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
							if (this.playlistExpander != null)
							{
								String[] trackFileUrls = resources.getStringArray (trackFileUrlsResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descriptionsResId);
								String[] dlnaProfiles = resources.getStringArray (dlnaProfilesResId);
								this.playlistExpander.creator = playlist.creator;
								this.playlistExpander.image = playlist.image;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.info = playlist.info;
								// The four arrays are parallel, one entry per track; the metadata
								// copied above carries over into the new playlist.
								expandedPlaylist = this.playlistExpander.expand (trackFileUrls, titles, descriptions, dlnaProfiles).build ();
							}
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					// A cancelled expander takes precedence over any result it produced.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled ())
					{
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus (PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent setIntent = new Intent ();
							setIntent.setAction ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							setIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// As with loading, the static playlist is replaced before the
							// broadcast goes out.
							currentPlaylist = expandedPlaylist;
							setIntent.putExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast (setIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
						{
							this.savePlaylist (expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus (PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError (null, playlistId);
					}
				}
				else
				{
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null);
				}
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.SAVE".equals (action))
			{
				// savePlaylist sets SAVING again itself; setting it here also covers the case
				// where the current playlist is null.
				this.setStatus (PlaylistStatus.SAVING);
				this.savePlaylist (currentPlaylist, intent.getStringExtra ("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.CANCEL".equals (action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may still be busy, so it can reach the
		// loader or expander in flight. super.onStartCommand still queues the intent, and
		// onHandleIntent ignores it.
		if (intent != null && "com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
		{
			this.cancelled = true;
			if (this.playlistStore != null)
			{
				this.playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel ();
			}
			this.stopSelf ();
		}
		return super.onStartCommand (intent, flags, startId);
	}
	
}
