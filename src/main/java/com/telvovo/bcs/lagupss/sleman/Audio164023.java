/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, seek and mode
 * controls, and drives playback by binding to AudioService and sending it command intents through
 * startService. The playlist is either built straight from the track resource arrays or loaded,
 * expanded and saved by Audio164023_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver applies. Service binding and the three broadcast receivers are set up in
 * onStart and torn down in onStop, so every UI update from playback happens only between those two
 * calls. Repeat and shuffle modes are kept in shared preferences and pushed to both the local
 * playlist and the service copy. A per-track context menu offers track info dialogs, sharing,
 * cache actions and setting a track as ringtone, notification or alarm sound through a chain of
 * permission requests.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter, which refreshList constructs with this passed in.
 */
public class Audio164023 extends AndromoActivity
				implements	View.OnClickListener,
							PlaylistAdapter.ItemClickListener,
							PlaylistAdapter.ContextMenuListener {
	//region Variables
	//region Private static variables
	private static boolean autoplayEnabled = true;
	/**
	 * Static, so one instance is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static ParentReachability parentReachability = new ParentReachability();
	//endregion

	//region Private variables
	// Default label resource
	int defaultLabelRes = -1;

	// Permission requests
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position of the track waiting for permission; each path that finishes or abandons
	 * the request resets both fields to -1 together.
	 */
	private int pendingTrackIndex = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Toasts
	private Toast toast = null;

	// Color
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor; // note that this is the toolbar color, not the primary color

	// Binding flags
	private boolean serviceBound = false;
	/**
	 * True between bindService and either onServiceConnected or onStop, so onStart and playTrackAt
	 * do not bind twice; onStop unbinds when this or serviceBound is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set and cleared only by the cacheConnection callbacks.
	 */
	private boolean cacheBound;

	// Context menu flags
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Services and broadcast receivers
	private AudioService audioService;
	/**
	 * While null, cache actions are sent as intents to AudioCacheService instead of direct calls.
	 */
	private AudioCacheService cacheService;
	/**
	 * These receivers are non-null only between onStart and onStop, which is how onStart avoids
	 * registering a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Blinker
	private boolean blinkVisible = false;

	// Handler
	private final Handler handler = new Handler();

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader loadTask;

	// Syncs the cache states with the playlist
	private CacheSyncTask cacheSyncTask;

	// Layout manager
	protected LinearLayoutManager layoutManager;

	// RecyclerView
	protected RecyclerView recyclerView;

	// Seek bar
	private SeekBar seekBar;

	// Time views
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Track title
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle; saved with the instance state and shown again by onCreate
	 * after recreation.
	 */
	private String statusText;

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// We need to hold a reference to the refresh MenuItem so we can replace the View on it
	// with an indeterminate progress indicator
	private MenuItem refreshMenuItem;

	// Indicates whether the refresh action is needed
	private boolean needRefreshAction;
	/**
	 * Records a request to show the progress spinner that arrived before refreshMenuItem existed,
	 * so onCreateOptionsMenu can show it once the menu is built.
	 */
	private boolean progressActive;

	// Playlist and whether it can be expanded
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports so for the track type and file arrays; selects
	 * between loading through the playlist manager and building the list directly.
	 */
	private boolean playlistExpandable;

	// Play the first track after the playlist is shown?
	private boolean pendingReload;

	// Display rotation at creation
	private int lastRotation = -1;
	/**
	 * Set when the activity is being recreated with a retained instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the text shown by dialog 2; they are filled before showDialog(2), read in
	 * onPrepareDialog and carried across recreation in the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is shown; null when no
	 * fetch is pending.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	// Stream whose info page last failed
	volatile String lastBadHtml;
	//endregion
	//endregion

	//region Events
	//region Event handling
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for a row with no adapter position, are ignored.
		if (position >= 0)
			playTrackAt(position);
	}

	/**
	 * Each menu item's id is the playlist position and its group id selects the action, which
	 * onContextItemSelected decodes; the track info entry (group 6) is added only when the row's
	 * item can be read.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackInfo = playlist.getItem(position);
			if (trackInfo != null) {
				menu.setHeaderTitle(trackInfo.title);

				final int TRACK_INFO_GROUP = 6;
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasPhoneRadio also returns true when no TelephonyManager is available, so only a
			// device reporting no phone type loses this entry.
			if (ringtoneEnabled && hasPhoneRadio()) {
				final int RINGTONE_GROUP = 1;
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				final int NOTIFICATION_GROUP = 2;
				menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				final int ALARM_GROUP = 3;
				menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				final int SHARE_GROUP = 4;
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources r = getResources();

		return r.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettings passes to startActivityForResult; the
	 * permission is checked directly rather than read from resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case 50:
				// We've returned from the write settings screen
				if (canWriteSettings()) {
					// Resumes the chain with the sound kind and position saved before leaving for
					// the settings screen.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						// We can write to settings, so we can ask for permission to write to external storage
						requestWriteStorageForSound(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					// We cannot write to settings, so clear the pending request
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// Every request code, including 50, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this activity's playlist and asks it to start at the
			// playlist's current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					// startIndex is reset to 0 each time the service receives a playlist or
					// command from this activity.
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist the command goes to the service;
				// otherwise only the local current index moves and the list is redrawn to show the
				// new selection.
				if (isPlayingOurPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Just move to the previous track; the user can start audio by clicking Play afterwards
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Just advance to the next track; the user can start audio by clicking Play afterwards
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each change shown in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id is the playlist position put there by onCreateItemContextMenu; -1 means the
		// item is not a track entry and goes to the base class.
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 start the same chain: write settings permission first when needed,
				// then external storage permission, then setRingtone; the group number doubles as
				// the sound kind code.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// We can already write to settings, so we can ask for permission to write external storage
							requestWriteStorageForSound(1, position);
						} else {
							// We need to request permission to write to settings before we can set the ringtone
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							// We can already write to settings, so we can ask for permission to write external storage
							requestWriteStorageForSound(2, position);
						} else {
							// We need to request permission to write to settings before we can set the sound
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							// We can already write to settings, so we can ask for permission to write external storage
							requestWriteStorageForSound(3, position);
						} else {
							// We need to request permission to write to settings before we can set the sound
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						// Share text comes from formatNowPlaying; an empty result falls back to
						// "listening to" plus the app name.
						Intent intent = null;

						if (playlist != null) {
							final AudioItem trackInfo = playlist.getItem(position);
							if (trackInfo != null) {
								String nowPlayingText = formatNowPlaying(trackInfo);
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultLabelRes));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;
				// Stores the item as pendingTrack and shows the progress dialog; onPrepareDialog
				// for id 3 starts the fetch.
				case 6: // Track info
					if (playlist != null) {
						final AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null) {
							trackInfo.type.isLiveStream();

							pendingTrack = trackInfo;
							showDialog(3);
						}
					}
					break;
				// Groups 11 to 19 act on the cache and on playback; when the cache service is not
				// bound, download and delete requests go as intents to AudioCacheService.
				case 11: // Cache and auto-play
					if (playlist != null) {
						final AudioItem trackInfo = playlist.getItem(position);
						// Live streams and items that report themselves not cacheable are never
						// downloaded.
						if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
							if (cacheService != null) {
								// The third argument mirrors the AUTOPLAY extra: true here, false
								// for cache only.
								cacheService.download(trackInfo.uri, false, true);
							} else {
								final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", trackInfo.uri);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12: // Cache only
					if (playlist != null) {
						final AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(trackInfo.uri, false, false);
							} else {
								final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", trackInfo.uri);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; with no service the selection is
					// ignored.
					if (playlist != null && cacheService != null) {
						final AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null)
							cacheService.cancelDownload(trackInfo.uri);
					}
					break;
				// Both groups play the selected position through playTrackAt.
				case 14: // Play
					playTrackAt(position);
					break;
				case 15: // Start track
					playTrackAt(position);
					break;
				case 16: // Pause
					if (audioService != null) {
						// Pause and stop act only when the service is playing this playlist and
						// the selected row is its current track; autoplay is turned off first.
						final boolean samePlaylist = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());

						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null) {
						final boolean samePlaylist = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the playing track of this playlist the service seeks to 0 and the cached
				// size is cleared; for any other track only the cached size is cleared, which
				// needs the cache service.
				case 18: // Reset track
					if (audioService != null && playlist != null) {
						boolean listUpdated = false;

						final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setSize(playlist.getUri(position), 0);

							listUpdated = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(position), 0);

							listUpdated = true;
						}

						// The list is redrawn only when something was reset.
						if (listUpdated) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // Delete
					if (playlist != null) {
						final AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackInfo.uri);
							} else {
								final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", trackInfo.uri);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups return the base class result directly and skip the handled flag.
				default:
					return super.onContextItemSelected(item);
			}

			// Every recognised group counts as handled, even when a disabled flag made it do
			// nothing.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio164023_activity_title);

		// Replaces the stub with the music_controls layout; setInflatedId(-1) lets the inflated
		// root keep whatever id its layout file gives it.
		final ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(-1);
			final View inflatedLayout = vs.inflate();
			if (inflatedLayout == null)
				vs.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not yet cached; each null check lets a layout omit a
		// control.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);

		// Indicators
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		final ImageButton ibRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ibRepeat != null)
			ibRepeat.setOnClickListener(this);

		// RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so RecyclerView can skip full relayouts
		// when items change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name resource is looked up only once per instance.
		if (defaultLabelRes == -1)
			defaultLabelRes = AppUtils.getAppNameResId(this);

		boolean loadingTrackInfo = false;
		// Restores what onSaveInstanceState stored; the keys here must match the ones used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending track means an info fetch was running, which later forces the reload
			// threshold to 0.
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				loadingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on the track title view.
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingReload = false;
		// When the playlist manager is idle: an expandable playlist is loaded from its saved file
		// through the manager; otherwise the playlist is built from the resource arrays here.
		if (!Audio164023_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check for playlist data
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio164023_track_types, R.array.Audio164023_track_files);

			if (playlistExpandable) {
				// Playlist data exist, so the playlist can be refreshed
				needRefreshAction = true;

				// Reload the saved playlist if it is older than a day
				final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
				// 1000*60*60*24 = 86,400,000 ms, which fits in an int so the multiplication does
				// not overflow before widening; while the track info dialog or its fetch is active
				// the age passed is 0 instead.
				final long reloadThreshold = !showingTrackInfo && !loadingTrackInfo ? ONE_DAY_MILLISECS : 0;

				// Load playlist
				loadPlaylistIfStale(reloadThreshold);
			} else {
				// Create playlist from the resource arrays
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id string that expandPlaylist gives its expander.
				expander.id = "Audio164023/playlist_635739_495624_164023";
				final Playlist.PlaylistExpander arrayExpander = expander.fromResources(this, R.array.Audio164023_track_files,
					R.array.Audio164023_track_titles, R.array.Audio164023_track_descriptions, R.array.Audio164023_track_types);
				// Modes come from the saved preferences so a rebuilt playlist keeps the user's
				// choice.
				arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				arrayExpander.shuffleMode = getShuffleMode();
				arrayExpander.repeatMode = getRepeatMode();
				arrayExpander.ownerClassName = getClass().getName();

				playlist = arrayExpander.build();
				// Populate the list
				refreshList();
			}
		} else {
			// With the manager busy, a fresh start computes the flags here; after recreation they
			// were already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio164023_track_types, R.array.Audio164023_track_files);
				needRefreshAction = playlistExpandable;
			}

			// PlaylistManagerReceiver hides the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// error.
			if (Audio164023_PlaylistManager.isExpanding(this)) {
				// If we're already expanding the playlist, show the progress indicator.
				// The receiver will hide it when expansion ends
				showProgressIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// 0xFFFFFFFF is -1 as an int, so applyThemeColors takes its branch that reads the color
		// from the toolbar theme.
		applyThemeColors(0xFFFFFFFF);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// The dialog's view is kept in trackInfoView; onPrepareDialog fills it each time the
			// dialog is shown.
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// Cancelling stops the fetch, forgets the pending track and removes the dialog so it
			// is built fresh the next time.
			case 3: // Getting track info progress dialog
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			default: dialog = super.onCreateDialog(id); break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its share icon.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share menu item
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh makes sense; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			// Save a reference to the refresh MenuItem so we can replace its view
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive)
				showProgressIndicator();
		} else {
			// Hide refresh MenuItem
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference after the base class has
		// run.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.share: {
				// Prefers the service's now-playing text when it has a prepared track, adding the
				// track uri if it is shareable; otherwise formats the playlist's current item; an
				// empty result falls back to the app name.
				String nowPlayingText = "";

				if (audioService != null && audioService.isPrepared()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
									!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem trackInfo = playlist.getCurrentItem();
					nowPlayingText = formatNowPlaying(trackInfo);
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio164023.this, defaultLabelRes));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Saves the list scroll position, then re-expands the playlist from the resource
			// arrays.
			case R.id.refresh:
				saveListState();

				// Expand the playlist from scratch
				expandPlaylist();

				handled = true;
				break;
			case R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
			case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This action always just shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here stores scroll position, player state and current index each time the
		// activity leaves the foreground.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (heading, divider line and text) is shown only when its string is
		// non-empty; an empty title shows the no-title string instead.
		if (id == 2) { // ID = 2 Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the dialog's views are laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) { // ID = 3 Getting track info progress dialog
			// The fetch depends on the item: a live stream gets StreamInfoTask unless its uri last
			// failed, an asset gets AssetInfoTask on an opened file descriptor, and anything else
			// gets RemoteInfoTask on its uri.
			final AudioItem trackInfo = pendingTrack;
			if (trackInfo != null) {
				if (trackInfo.type.isLiveStream()) {
					// A stream whose last fetch returned no metadata goes straight to the plain
					// info dialog.
					if (hasNewHtml(trackInfo.uri)) {
						// Get info about the stream when it is available
						pendingTrack = trackInfo;

						final StreamInfoTask.Listener streamInfoListener = new StreamInfoTask.Listener() {
							@Override
							public void onLoaded(StreamMetadata metadata) {
								showTrackInfo(trackInfo, metadata);
							}
						};

						final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackInfo.uri});
					} else { // Show the track info without stream metadata
						showTrackInfo(trackInfo, StreamMetadata.empty());
					}
				} else {
					// Get info about the file when it is available
					pendingTrack = trackInfo;

					final TrackInfoListener fileInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) { String title = info.title, album = info.album, artist = info.artist, year = info.year;
							trackInfoTask = null;
							pendingTrack = null;

							removeDialog(3);

							trackInfoTitle = title != null && title.length() > 0 ? title : trackInfo.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = trackInfo.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (trackInfo.isAsset()) {
						// Track info task for asset item
						final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
						trackInfoTask = assetInfoTask;

						try {
							final String trackUri = trackInfo.uri;
							final String audioFolder = (playlist != null ? playlist.folder : null);
							// Asset path is folder plus "/" plus uri when the playlist has a
							// non-empty folder, so folder "audio" and uri "a.mp3" give
							// "audio/a.mp3"; otherwise the uri alone.
							final String trackPath = audioFolder != null && !"".equals(audioFolder)
								? audioFolder + "/" + trackUri : trackUri;

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
						} catch (IOException ioe) {
							// Cleanup is posted to the handler because this runs inside
							// onPrepareDialog for the same dialog it removes.
							ioe.printStackTrace();

							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										Toast.makeText(Audio164023.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Track info task for remote item
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackInfo.uri});
					}
				}
			} else { // No pending track
				// With no pending track, for example after recreation without one, the dialog is
				// dismissed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);

							Toast.makeText(Audio164023.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the modes stored in preferences each time the menu
		// is about to show.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int subMenuItemId = -1;
				switch (getRepeatMode()) {
					case OFF: subMenuItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: subMenuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: subMenuItemId = R.id.repeat_mode_all; break;
				}
				// OFF is checked when the repeat mode matched none of the cases.
				if (subMenuItemId == -1)
					subMenuItemId = R.id.repeat_mode_off;
				final MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound kinds passed to requestPermissions; only the first
		// result is read. The pending request is cleared after every code, including those passed
		// to the base class.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}

		// We're done trying to set the ringtone, so clear the pending request
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload here: an EXPANDED status expands again, a SAVED status
		// reloads the file if it is more than a day old, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus playlistStatus = Audio164023_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Expand the playlist from scratch
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day
				final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
				loadPlaylistIfStale(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only when a fetch is pending; onCreate treats its presence as a fetch in
		// progress.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once; serviceBinding stops a second bind while the first is still waiting for
		// onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, matching onStop which
			// unregisters it and sets the field back to null.
			IntentFilter iFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, iFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, iFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.ERROR");

			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, iFilter);
		}

		// Seek bar setup runs each start, including before the service connects, in which case it
		// disables the bar.
		setupSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (playlistExpandable && !Audio164023_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Flags are reset after unbinding so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unsubscribe from broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next use looks them up again.
		titleView = null;
		seekBar = null;

		// Restore refresh icon
		hideProgressIndicator();

		// The blinker restarts from onServiceConnected when the service is bound again
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// Set music control bar color
		if (primaryColor != 0xFFFFFFFF) {
			toolbarColor = primaryColor;

			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// Set theme colors
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region Receivers and tasks
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the main thread to bring cache records in line with the playlist and playback state
	 * through the activity reference, returning whether any record changed; onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio164023 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean listUpdated;

			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoCacheEnabled = CachePrefs.isAutoDownload();
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// The service's current item counts only when the service is playing this
					// playlist; otherwise AudioItem.empty() is compared against each track.
					final AudioItem currentTrackInfo = samePlaylist ? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					final int size = activity.playlist.size();
					listUpdated = false;
					for (int ii = 0; ii < size && !isCancelled(); ii++) {
						final AudioItem trackInfo = activity.playlist.getItem(ii);
						if (trackInfo != null) {
							final String fileToCache = trackInfo.uri;
							final boolean isCurrentTrackInfo = trackInfo.isSameAs(currentTrackInfo);

							if (activity.cacheService.hasItem(fileToCache)) {
								// A cached flag is cleared when caching is turned off or the file
								// at the cache path is missing.
								final CacheItem cacheInfo = activity.cacheService.getItem(fileToCache);
								// Clear the cached flag if caching is disabled or the file is gone
								if (cacheInfo.cached && !(cacheEnabled && activity.cachedFileExists(fileToCache))) {
									activity.cacheService.setCached(fileToCache, false);

									listUpdated = true;
								}

								final CacheItem.CacheState cacheState = cacheInfo.state;
								// With auto download on, queued tracks start downloading, except
								// live streams and items that are not cacheable.
								if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading queued tracks
									if (trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
										activity.cacheService.download(trackInfo.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) &&
											(!samePlaylist || !isCurrentTrackInfo)) {
									// No longer playing/streaming cached track
									activity.cacheService.setStatus(fileToCache, CacheItem.CacheState.STOPPED);

									listUpdated = true;
								}
							}

							// The current track's status follows the service: playing and
							// streaming gives STREAMING, playing otherwise gives PLAYING, paused
							// gives PAUSED; any other state leaves it as it was.
							if (samePlaylist && isCurrentTrackInfo) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fileToCache, CacheItem.CacheState.STREAMING);

										listUpdated = true;
									} else {
										activity.cacheService.setStatus(fileToCache, CacheItem.CacheState.PLAYING);

										listUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fileToCache, CacheItem.CacheState.PAUSED);

									listUpdated = true;
								}
							}
						}
					}
				} else {
					// The service is not bound, so just check the cached flags
					int size = activity.playlist.size();
					listUpdated = false;
					for (int ii = 0; ii < size && !isCancelled(); ii++) {
						final AudioItem trackInfo = activity.playlist.getItem(ii);
						if (trackInfo != null) {
							final String fileToCache = trackInfo.uri;

							if (activity.cacheService.hasItem(fileToCache)
									&& activity.cacheService.getItem(fileToCache).cached
									&& !(cacheEnabled && activity.cachedFileExists(fileToCache))) {
								activity.cacheService.setCached(fileToCache, false);

								listUpdated = true;
							}
						}
					}
				}
			} else {
				listUpdated = false;
			}

			return new Boolean(listUpdated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean listUpdated) {
			// The list is redrawn only when the task was not cancelled and some record changed.
			if (!isCancelled() && listUpdated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loaded and expanded playlists replace the activity's playlist, a missing saved playlist
	 * triggers expansion, an expansion error hides the spinner, and a saved notice needs no
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compared against the old playlist before it is replaced; also true when the
				// service has no playlist yet.
				final boolean samePlaylist = audioService != null &&
										(audioService.getPlaylist() == null ||
											audioService.getPlaylist().isSamePlaylist(playlist));

				// Save data
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio164023_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Replace items
					playlist = loadedPlaylist;

					// Use old saved data
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Carries the service's current track and state over into the new playlist
					// before the list is redrawn.
					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// A loaded playlist is saved again; an expanded one is saved by the manager
					// itself because expandPlaylist asks it to save after expanding.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					// Keep the blinker going while paused
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand the playlist and save it to a file
				expandPlaylist();
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement steps as for a loaded playlist, except no save and no seek bar
				// or blinker update.
				final boolean samePlaylist = audioService != null &&
										(audioService.getPlaylist() == null ||
											audioService.getPlaylist().isSamePlaylist(playlist));

				// Save data
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				final Playlist expandedPlaylist = Audio164023_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Replace items
					playlist = expandedPlaylist;

					// Use old saved data
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Turn off refresh indicator
				hideProgressIndicator();
			} else if (!"com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (isPlayingOurPlaylist()) {
				if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
					final int playerTypeNumber = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
					// A STATE extra that is missing or not a PlaybackState name makes valueOf
					// throw.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						// Preparing shows the pause button and resets the seek bar and time to
						// zero ahead of the new track.
						case Preparing: {
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						// A stopped service clears the title unless it already shows the no-track
						// text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							setupSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Update the list so that the play/pause indicators are refreshed
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The broadcast position drives both the seek bar and the current time
						// text.
						final int seekPosition = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string; non-empty text is cleared when the
					// service has stopped and the title does not already show the no-track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// Clear the text if the service has stopped
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)
						&& "com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the track title.
					final String log = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
					if (log != null)
						setTrackTitle(log);
				}
			}
		}
	}
	//endregion
	//endregion

	//region Methods
	private void applyThemeColors(int secondaryToolbarColor) {
		// Set primary color
		if (secondaryToolbarColor == -1) {
			// An argument of -1 takes the primary color from the toolbar theme, keeping the
			// previous value when no theme is set; any other value is used as is. The secondary
			// color derives from the theme and equals primary without one.
			final int toolbarThemeResid =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResid != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResid));
		} else {
			primaryColor = secondaryToolbarColor;
		}

		secondaryColor = primaryColor;

		final int toolbarThemeResid =
			ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResid != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResid), primaryColor);

		// Tint the music controls
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(primaryColor);

		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(primaryColor);
	}

	/**
	 * False for a null or empty uri or an unbound cache service; otherwise checks the file at the
	 * cache service's path for the uri.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id and current modes, then asks it to
	 * fill that playlist from the resource arrays and save it; PLAYLIST_EXPANDED brings the result
	 * back.
	 */
	private void expandPlaylist() {
		// Expand it and save it
		final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio164023_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio164023/playlist_635739_495624_164023";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio164023_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164023_track_files);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164023_track_titles);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164023_track_descriptions);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164023_track_types);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164023_playlist.json");
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The receiver hides the progress indicator when the expansion has finished
		showProgressIndicator();
	}

	/**
	 * Builds the share text, wrapped in listening_to unless empty. Album, artist and year go
	 * in parentheses after the title, comma separated in that order: "Song" with album "A" and
	 * artist "B" gives "Song (A, B)". A web link adds a space and the uri. Without a title the uri
	 * is used alone; with neither, the text is empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		// With only album "A" and year "1999" the parentheses hold "A, 1999"; the year is never
		// placed before the artist.
		String nowPlayingText = "";

		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";

					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist)
							trackTitle += ", " + artist;
						if (hasYear)
							trackTitle += ", " + year;
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear)
							trackTitle += ", " + year;
					} else if (hasYear) {
						trackTitle += year;
					}

					trackTitle += ")";
				}

				// Append the link
				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
			} else {
				// No title, so use the uri
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackTitle = item.uri;
				else
					trackTitle = "";
			}

			nowPlayingText = trackTitle;
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Also clears any spinner that was waiting for the menu to be built.
	 */
	private void hideProgressIndicator() {
		// Restore the refresh button
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);

		progressActive = false;
	}

	/**
	 * True for a non-null uri that differs from the last stream whose metadata came back empty.
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNewHtml = html != null &&
								!html.equals(lastBadHtml);

		return hasNewHtml;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything but none.
	 */
	private boolean hasPhoneRadio() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist reports as this activity's
	 * playlist.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager compares the saved file's age with maxAgeMillis and replies with PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Start playlist manager
		final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.LOAD", null, this,
									Audio164023_PlaylistManager.class);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164023_playlist.json");
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: ringtoneTypeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: ringtoneTypeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: ringtoneTypeName = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	/**
	 * Read from preferences under REPEAT_MODE with OFF as default; a stored string that is not a
	 * mode name makes valueOf throw. The playlist and service fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final String defaultRepeatModeString = Playlist.RepeatMode.OFF.name();
			final String repeatModeString = prefs.getString("REPEAT_MODE", defaultRepeatModeString);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final String defaultShuffleModeString = Playlist.ShuffleMode.SEQUENTIAL.name();
			final String shuffleModeString = prefs.getString("PLAYLIST_MODE", defaultShuffleModeString);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * When the service already holds a non-empty copy of this playlist, the activity adopts that
	 * copy so both work on one object; when it has none or an empty one, it is given ours; a
	 * different playlist in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ServiceBinder sb = (ServiceBinder)binder;

			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			setupSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingOurPlaylist())
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of our playlist
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingReload) {
					playTrackAt(0);
					pendingReload = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is switched to this activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ServiceBinder sb = (ServiceBinder)binder;

			cacheService = (AudioCacheService)sb.serviceRef.get();

			cacheBound = true;

			cacheService.switchCache("Audio164023_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible; stopBlinking leaves it
	 * visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms while the service is playing, so the loop ends by itself once
	 * playback stops; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Loop this Runnable while the service is playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Sets the local index, reads the item from the adapter and, with a service, hands it the
	 * playlist and a play command for that position; without a service only the index changes.
	 */
	private void playTrackAt(int position) {
		// Change activity playlist index
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem trackInfo = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			trackInfo = (AudioItem)adapter.getItem(position);
		if (trackInfo != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", position);
				startService(intent);

				// So the title view is looked up again
				titleView = null;

				// An unbound service is bound with the same play intent; a bound one just
				// refreshes the seek bar and title.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Restart seek bar and update track info
					setupSeekBar();
				}
			}
		}
	}

	/**
	 * The adapter is created on the first call and later only given the new playlist; the scroll
	 * position saved by saveListState under listIndex is restored each time.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				final PlaylistAdapter audioListAdapter =
						new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164023);
				recyclerView.setAdapter(audioListAdapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the scroll position of the list
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int defaultLastTrackPosition = 0;
				final int lastTrackPosition = prefs.getInt("listIndex", defaultLastTrackPosition);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastTrackPosition);
				}
			}

			// A pending reload starts track 0 when the service is stopped, or paused on a
			// different playlist, and is cleared either way.
			if (pendingReload && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}

				pendingReload = false;
			}
		}
	}

	/**
	 * Records the pending request, then asks before opening the system write settings screen for
	 * this package; onActivityResult picks up request code 50. Cancel or the negative button
	 * clears the request.
	 */
	private void requestWriteSettings(final int ringtoneType, final int position) {
		// Save the fact that we are waiting.
		// When we return from the write settings screen,
		// we will ask for write external storage permission.
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = position;

		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear the pending request if the dialog is cancelled
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		// Ask the user if they want to grant write settings permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask for permission to write settings
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Clear the pending request if the user does not grant permission
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, onCancelListener);
	}

	/**
	 * Records the pending request; without storage permission it asks first when the platform
	 * wants a rationale, otherwise requests at once with the sound kind as request code. With
	 * permission already granted it sets the sound now and clears the request.
	 */
	private void requestWriteStorageForSound(final int ringtoneType, final int position) {
		// Save the fact that we are waiting, so the sound can be set
		// once the user grants permission to write external storage
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear the pending request if the dialog is cancelled
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission to save sound by writing to external storage
								ActivityCompat.requestPermissions(Audio164023.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							default:
								// Clear the pending request if the user does not grant permission
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, onCancelListener);
			} else {
				// Ask for permission to save sound by writing to external storage
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								ringtoneType);
			}
		} else {
			// We have permission to write to external storage, so save the sound
			switch (ringtoneType) {
				case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}

			// We're done trying to set the sound, so clear the pending request
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finds the seek bar if needed and resets the bar and current time to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Stores the first fully visible row (or 0 when none is fully visible) plus the player state
	 * and current index; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Save the first completely visible track position
			int lastTrackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// Set position to 0 if no item is completely visible
			if (lastTrackPosition == -1)
				lastTrackPosition = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", lastTrackPosition);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static current playlist, not the intent; the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164023.PlaylistManager.action.SAVE", null, this,
									Audio164023_PlaylistManager.class);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164023_playlist.json");
		Audio164023_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Needs mounted external storage; live streams are refused, and so is the ringtone kind on a
	 * device without a phone radio. Otherwise SetRingtoneService receives the item, folder and
	 * type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// Set the sound to this selected position in the playlist
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackInfo = null;
				if (playlist.isValidIndex(position))
					trackInfo = playlist.getItem(position);
				if (trackInfo != null) {
					if (trackInfo.type.isLiveStream()) {
						final String notificationSoundText = getRingtoneTypeName(ringtoneType);
						final String message = getString(R.string.unable_to_set_live_stream, notificationSoundText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", trackInfo);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Set playlist repeat mode so the UI updates right away
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the repeat indicator icon
		updateRepeatIndicator(repeatMode);

		// Save preference so we can restore the repeat mode at next startup
		final SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * After the local shuffle, a service copy already in the same order is left as is, so a copy
	 * shared with the activity is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// Update the shuffle indicator icon
		updateShuffleIndicator(shuffleMode);

		// Save preference so we can restore the shuffle mode at next startup
		final SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives into the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The bar is enabled only while the service plays this playlist; with a prepared track it
	 * shows duration, position and total time, and starts the progress loop when playing.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when titleView was cleared, as playTrackAt and
					// onStop do.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set the text on the total time view
					final int trackDuration = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					if (trackDuration != -1) {
						setTotalTimeText(TimeFormatter.format(trackDuration));
					} else {
						setTotalTimeText("0:00");
					}

					// Start the seek bar loop if the service is playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist; the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Positive and negative buttons share one listener, which tells them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener onClickListener,
		final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Replaces the refresh button with a spinner; without a menu yet the request is kept in
	 * progressActive until onCreateOptionsMenu runs.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			// Show animated indeterminate progress indicator instead of refresh button
			MenuItemCompat.setActionView(refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);

			progressActive = false;
		} else {
			// If there is no action, save and wait for when it is created
			progressActive = true;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Audio164023.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Clears the fetch state at once, then builds the dialog text on the handler's thread.
	 * Metadata other than the shared empty instance adds the station name and listener lines;
	 * otherwise the uri is recorded as the last failed stream.
	 */
	void showTrackInfo(final AudioItem trackInfo, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;

		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					final String newLine = System.getProperty("line.separator");
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String txt;

						if (metadata.getStreamTitle().length() > 0) {
							final String stationName = metadata.getStreamTitle();
							// Title "Radio" with station "Hits" becomes "Radio", a blank line,
							// then "Hits".
							txt = trackInfo.title + newLine + newLine + stationName;
						} else {
							txt = trackInfo.title;
						}
						trackInfoTitle = txt;

						// Any online value other than 0 shows as online.
						txt = getString(metadata.online != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenerText = getString(R.string.metadata_current_listeners,
											metadata.currentListeners, metadata.uniqueListeners);
						txt += newLine + listenerText;
						listenerText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						txt += newLine + listenerText;
						listenerText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						txt += newLine + listenerText;
						listenerText = getString(R.string.metadata_bitrate, metadata.bitrate);
						txt += newLine + listenerText;
						trackInfoShoutcast = txt;
					} else {
						trackInfoTitle = trackInfo.title;
						trackInfoShoutcast = "";
						lastBadHtml = trackInfo.uri;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfo.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2); // Track Info dialog

					hasNewHtml(trackInfo.uri);
				}
			});
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Acts only when the current time view has been found, and leaves it visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the service's list does not match the activity's current playlist but is the same
	 * playlist as the new one, its current track is located in the new list by index, item or uri;
	 * the state is copied and the new list handed to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.reset();

				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = currentPlaylist.getCurrentIndex();
					// The service list's index is reused when its item equals the service's
					// current item; otherwise the new list is searched by item, then by uri.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
										audioService.getCurrentItem())) {
						// Find the index of the current track in the new playlist
						final AudioItem trackInfo = audioService.getCurrentItem();
						if (trackInfo != null) {
							index = newPlaylist.indexOf(trackInfo);
							if (index == -1)
								index = newPlaylist.indexOfUri(trackInfo.uri);
						} else {
							index = -1;
						}
					}

					// Set the current track
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Both icons follow the modes stored in preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Pause shows only when playing and the service is playing this playlist; play shows
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingOurPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * OFF uses the plain icon in the secondary color; ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			switch (repeatMode) {
				case OFF:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ivRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ivRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton ivShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ivShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	//endregion
}
