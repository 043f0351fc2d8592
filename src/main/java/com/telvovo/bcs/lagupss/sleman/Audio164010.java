/*
 * Shows one audio playlist in a RecyclerView above a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound AudioService. The playlist is
 * either built at once from resource arrays or, when it needs expansion, loaded or expanded by
 * Audio164010_PlaylistManager, which reports back by broadcast; PlaylistManagerReceiver then
 * adopts the manager's list and reconciles it with the service's own copy. onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters, so the two must stay paired.
 * Shuffle and repeat modes live in shared preferences and are reapplied to every list the activity
 * adopts.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener of the control bar buttons and as both row listeners of
 * PlaylistAdapter, so row taps, row context menus and button presses all land in this class.
 */
public class Audio164010 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enableLogging = true;

	/**
	 * One instance is shared by every instance of this activity; isParentReachable asks it about
	 * the material parent.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	// Context menu groups
	private static final int MEDIA_ITEM_MENU_RINGTONE = 1;
	private static final int MEDIA_ITEM_MENU_NOTIFICATION = 2;
	private static final int MEDIA_ITEM_MENU_ALARM = 3;
	private static final int MEDIA_ITEM_MENU_SHARE = 4;
	private static final int MEDIA_ITEM_MENU_TRACK_INFO = 6;
	private static final int MEDIA_ITEM_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MEDIA_ITEM_MENU_DOWNLOAD = 12;
	private static final int MEDIA_ITEM_MENU_CANCEL = 13;
	private static final int MEDIA_ITEM_MENU_PLAY = 14;
	private static final int MEDIA_ITEM_MENU_PLAY_POSITION = 15;
	private static final int MEDIA_ITEM_MENU_PAUSE = 16;
	private static final int MEDIA_ITEM_MENU_STOP = 17;
	private static final int MEDIA_ITEM_MENU_RESTART = 18;
	private static final int MEDIA_ITEM_MENU_DELETE_FILE = 19;

	// Permission request codes
	private static final int MEDIA_ITEM_PERMISSION_RINGTONE = 1;
	/**
	 * These codes are sent as the request code of requestPermissions and come back in
	 * onRequestPermissionsResult, which maps each one to a RingtoneManager type; they are also
	 * held in pendingRequestCode while the write-settings screen is open.
	 */
	private static final int MEDIA_ITEM_PERMISSION_NOTIFICATION = 2;
	private static final int MEDIA_ITEM_PERMISSION_ALARM = 3;

	/**
	 * Ids for the managed dialogs: showDialog builds them in onCreateDialog and fills or starts
	 * them in onPrepareDialog each time they are shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code of the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult acts only on this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Playlist

	private Playlist playlist;

	// Toolbar controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	// App name resource used by the Share action
	int fallbackAppNameRes = -1;

	// Background color of the music controls
	private int toolbarColor;

	// Used in onActivityResult to check write settings permission result
	private int pendingRequestCode = -1;

	// Used to identify list item selected in context menu.
	private int pendingPosition = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so each new message updates one toast instead of creating another per
	 * message.
	 */
	private Toast toast = null;

	/**
	 * Both start equal and are replaced by applyToolbarColors, first from the theme in onCreate
	 * and later from the toolbar swatch; the indicators use inactiveColor for their off states.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Last text passed to setTrackTitle; it is saved and restored across recreation, and compared
	 * with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * serviceBinding marks a bindService call made by onStart or playTrackAt, serviceBound a live
	 * connection; onStart binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; isPlayingCurrentTrack
	 * returns false while it is null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection; while it is null the download and delete actions fall back to
	 * starting AudioCacheService with an intent, and cancel does nothing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Gate both the entries added in onCreateItemContextMenu and the handling of the matching
	 * groups in onContextItemSelected; showShareMenuItem instead keeps or removes the Share item
	 * of the options menu.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenuItem = true;

	/**
	 * Flipped on every blinker run; its value decides whether the next run shows or hides the
	 * current-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
	 * onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheRefreshTask refreshTask;

	/**
	 * showingTrackInfo and the trackInfo strings hold the content of the track info dialog; they
	 * are saved in onSaveInstanceState and read back in onCreate so onPrepareDialog can refill the
	 * dialog after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched: set before DIALOG_GETTING_TRACK_INFO is shown, consumed
	 * by onPrepareDialog, cleared when the result is shown or the fetch is cancelled, and saved
	 * under GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares stream URIs with this value; when a live stream's URI equals it,
	 * onPrepareDialog shows empty metadata at once instead of starting a StreamInfoTask.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource track list needs expansion by the playlist manager; it decides load
	 * versus direct build in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once, either after the service connects or in
	 * refreshList; onCreate starts it as false.
	 */
	private boolean needsRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Set in onCreate; several methods call getAdapter on it without a null check, so they must
	 * not run before onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh progress bar

	private MenuItem refreshMenuItem;
	/**
	 * Progress requested before the refresh menu item existed; onCreateOptionsMenu shows it once
	 * the item is found. Saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the Refresh item; it is only set true for expandable
	 * playlists or restored from saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader cacheLoader;

	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Keeps the service reference from the binder, marks the binding live and redraws the seek
		// bar, then reconciles playlists: a non-empty service list with the same tracks replaces
		// the activity's own, so the adapter shows the service's current track; a null or empty
		// service list is replaced by the activity's list. needsRefresh then plays track 0 once,
		// and the indicators are redrawn from the saved modes.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			checkSeekBar();

			// The time label blinks only while the service is paused on this activity's list.
			if ((audioService.getState() == AudioService.PlaybackState.Paused) && isPlayingCurrentTrack()) {
				if (blinker != null)
					blinker.start();
			}

			// If it is the same list as the service is using, use the service's copy of
			// the playlist, which preserves the changes in track currently playing.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty list of different tracks falls through both branches, so the service
				// keeps playing it untouched.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sync with service
						playlist = servicePlaylist;
						// startIndex is reset to 0 wherever this class assigns or adopts the
						// service playlist. refreshCacheStatus() always returns false, so
						// setAutoPlay() receives false.
						audioService.startIndex = 0;
						audioService.setAutoPlay(refreshCacheStatus());
						refreshCacheStatus();

						// The adapter must switch too, or its rows would keep showing the replaced
						// list.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give list to service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(refreshCacheStatus());
				}

				refreshCacheStatus();

				// Cleared after one use, so later reconnects do not restart playback.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			// Indicators follow the saved preferences, not the service's own modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only the flag is cleared; audioService keeps pointing at the old service object until
		// onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the cache data file named for this activity on the service before the first
		// status refresh.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio164010_cache.dat");
			refreshCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService itself is kept; only the bound flag and the loader are dropped.
			cacheServiceBound = false;
			cacheLoader = null;
			refreshCacheStatus();
		}
	};

	// Blinking time

	private Blinker blinker = new Blinker(new Runnable() {
		// Each run flips the current-time view between visible and invisible, so repeated runs
		// make it blink while playback is paused; onStop and the Preparing, Stopped and Playing
		// states stop the blinker and force the view visible again.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	// SeekBar

	private Runnable seekBarUpdater = new Runnable() {
		// Polls the service position into the seek bar and time label, and reposts itself 1000 ms
		// later only while the service is playing, so the loop ends on pause or stop and is
		// restarted by updateSeekBar. A position of -1 means none and shows 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Repeat once a second
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					checkSeekBar();
				}
			}
		}
	};

	// Constant status checks; their results are not used.

	private static boolean prepareSeekBar() {
		return true;
	}

	private static boolean checkSeekBar() {
		return false;
	}

	private static boolean checkNowPlayingText() {
		return true;
	}

	private static boolean refreshCacheStatus() {
		return false;
	}

	// Utility methods

	private String describeTrack(AudioItem item) {
		// Builds the text used by the Share actions. Example: title "Song", artist "A", no album,
		// year "1999" gives "Song (A, 1999)", followed by " " and the URI when it is visible. The
		// result is wrapped in the listening_to string only when it is not empty, so a null item
		// or a blank title and URI yield "" and the callers fall back to the app name.
		String details;

		if (item != null) {
			//---------------------------------------------------------------------------------------
			// Show title. If it is blank, the URI is used instead, without further details.
			//---------------------------------------------------------------------------------------

			details = item.title;

			// Fields join with ", " in the fixed order artist, album, year; for example album "B"
			// and year "2001" without an artist add " (B, 2001)".
			if ((details != null) && (details.length() > 0)) {
				//-----------------------------------------------------------------------------------
				// Show other available fields within parentheses
				//-----------------------------------------------------------------------------------

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					details += " (";

					if (hasArtist) {
						details += artist;

						if (hasAlbum)
							details += ", " + album;

						if (hasYear)
							details += ", " + year;
					} else if (hasAlbum) {
						details += album;

						if (hasYear)
							details += ", " + year;
					} else if (hasYear) {
						details += year;
					}

					details += ")";
				}

				//-----------------------------------------------------------------------------------
				// Show URI if it is a visible address.
				//-----------------------------------------------------------------------------------

				if (item.hasShareableUri()) {
					// In this branch details starts with a non-empty title, so the space before
					// the URI is always added.
					if (details.length() > 0)
						details += " ";

					details += item.uri;
				}
			} else {
				// Without a title the URI stands alone and is used whether or not hasShareableUri
				// would allow it.
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0))
					details = item.uri;
				else
					details = "";
			}
		} else {
			details = "";
		}

		// details is passed as the format argument of the listening_to string.
		return (details.length() > 0) ? getString(R.string.listening_to, details) : "";
	}

	private void requestStoragePermission(int requestCode, int position) {
		// Remembers the request code and row so the asynchronous paths (rationale dialog,
		// onRequestPermissionsResult, onActivityResult) know which item and sound type to use.
		// With the permission already held it sets the sound at once and clears the pending pair;
		// otherwise the dialog or the system prompt finishes the work later.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial, in which case the rationale dialog is shown before the
			// system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio164010.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Declining clears the pending pair so a later
									// onActivityResult cannot resume the request.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// The result arrives in onRequestPermissionsResult, which reads the row from
				// pendingPosition rather than from this call.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Request codes map one to one onto RingtoneManager types; unknown codes do
				// nothing but still clear the pending pair.
				case MEDIA_ITEM_PERMISSION_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case MEDIA_ITEM_PERMISSION_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MEDIA_ITEM_PERMISSION_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds; onCreate passes 0 when track info state is being restored and a day
	 * otherwise, and onRestart passes a day. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.LOAD", null,
				this, Audio164010_PlaylistManager.class);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164010_playlist.json");
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the running task and pending item at once, then on the handler's thread removes the
	 * progress dialog, fills the dialog fields and shows DIALOG_TRACK_INFO. With stream metadata
	 * the stream title follows the track title after a blank line, so "Radio" and "Song" give
	 * "Radio", two line separators, then "Song". Artist, album and year are always emptied, which
	 * hides those rows in onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The empty metadata is compared by reference, so only the shared empty()
					// object counts; then the shoutcast section is blank and hidden.
					if ((metadata == null) || (metadata == StreamMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");

						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// Five lines joined by the line separator: online or offline status,
						// current and unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast =
								((metadata.online != 0) ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline)) + newLine +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A newly shown result always starts scrolled to the top; only a restored
					// dialog reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL and any unlisted mode reset the shuffle drawable with the inactive tint;
		// SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (image != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
		// Applies the mode to the activity's list and to the service's list, saves it under
		// PLAYLIST_MODE and shows the prompt if it is non-empty; the options menu passes null and
		// gets no toast.
		Playlist currentPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			currentPlaylist = audioService.getPlaylist();

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled again only when its order differs from the already
				// shuffled activity list, so a list already in the same order is not shuffled a
				// second time.
				boolean differentPlaylist;
				if (playlist != null)
					differentPlaylist = (currentPlaylist.hasSameOrder(playlist) == false);
				else
					differentPlaylist = true;

				if (differentPlaylist)
					currentPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The preference file is shared by name with the repeat mode and read back by
		// loadShuffleMode.
		SharedPreferences prefs
				= getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
			showToast(prompt);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
		// the active tint, and ALL_TRACKS the plain icon in the active tint.
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
		// The service gets the mode through its setter while the activity list's field is set
		// directly; the mode is then drawn, saved under REPEAT_MODE and announced if prompt is
		// non-empty.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs
				= getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
			showToast(prompt);
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs the user's grant, checked with
		// Settings.System.canWrite; earlier versions grant it at install, so the answer there is
		// true.
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	private boolean hasPhoneService() {
		// Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager
		// counts as a phone. It hides the ringtone entry and blocks the ringtone type in
		// setAsRingtone, while notification and alarm sounds stay allowed.
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager
				= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasPhoneService = false;
		}

		return hasPhoneService;
	}

	private void showRefreshProgress() {
		// With the menu item present the refresh icon is replaced by an indeterminate progress
		// view and the deferred flag cleared; without it the flag asks onCreateOptionsMenu to show
		// progress later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			// Shown once onCreateOptionsMenu() has created the refresh item.
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		// Clearing the action view brings back the plain Refresh icon; the deferred flag is
		// cleared too so a later menu creation shows no progress.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		refreshInProgress = false;
	}

	/**
	 * Unlike onCreate(), this expander gets no fromResources(). The resource array ids travel in
	 * the intent instead. The built list is handed to the manager before the EXPAND intent is
	 * sent.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio164010_PlaylistManager.class);

		// Starts expansion of the playlist

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same playlist id as onCreate's direct build.
		expander.id = "Audio164010/playlist_635739_495624_164010";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist list = expander.build();
		Audio164010_PlaylistManager.setCurrentPlaylist(list);

		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio164010_track_files);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio164010_track_titles);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio164010_track_descriptions);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio164010_track_types);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164010_playlist.json");
		// The manager is asked to write the expanded list to the playlist file, so a later
		// startPlaylistLoad can find it.
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop hides it.
		showRefreshProgress();
	}

	private void savePlaylist() {
		// The manager takes the list through its static current playlist, so it must be set before
		// the SAVE intent is started; the resulting PLAYLIST_SAVED broadcast is ignored.
		Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.action.SAVE", null,
				this, Audio164010_PlaylistManager.class);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164010_playlist.json");

		Audio164010_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentTrack() {
		// True when the service's playlist is the same as the activity's per isSamePlaylist,
		// whatever the playback state; false without a service or a list.
		boolean isPlayingCurrentTrack = false;

		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlayingCurrentTrack = playlist.isSamePlaylist(servicePlaylist);
		}

		return isPlayingCurrentTrack;
	}

	// Makes the given playlist the service's playlist, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service list does not match the current field, the new list is only handed over
		// if it has the same tracks, and its current index is set to the track the service is on:
		// first the service list's own current index if that still points at the service's current
		// item, else a search of the new list by item and then by URI. For example, the service on
		// index 3 with a matching item sets index 3.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist listeningPlaylist = audioService.getPlaylist();

			if (listeningPlaylist != null) {
				Playlist.reset();

				// When it matches the current field, the index is left as is and only the player
				// state is copied.
				if (listeningPlaylist.matches(playlist) == false) {
					if (listeningPlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}

					int newIndex = listeningPlaylist.getCurrentIndex();

					if ((newIndex == -1) ||
							!AudioItem.areSame(listeningPlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem listeningItem = audioService.getCurrentItem();

						if (listeningItem != null) {
							newIndex = newPlaylist.indexOf(listeningItem);

							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(listeningItem.uri);
						} else {
							newIndex = -1;
						}
					}

					// The index is applied only if isValidIndex accepts it, so a failed search
					// leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				newPlaylist.playerState = audioService.getState();
			}

			// A null service list skips all of the above and the new list is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void applyToolbarColors(int catalogColor) {
		// -1 means no swatch color: the active color then comes from the toolbar theme's primary
		// color, or stays unchanged without a theme. The inactive color starts equal to the active
		// one and is replaced by the theme's secondary color, derived with the active color, when
		// a toolbar theme exists. onCreate passes -1 and onToolbarSwatchReady passes the vibrant
		// swatch.
		if (catalogColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = catalogColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		//---------------------------------------------------------------------------------------
		// Apply the current color to the relevant views
		//---------------------------------------------------------------------------------------

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start with the inactive color.

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	private void updateControlButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service is on this list; otherwise play
		// shows. Buttons are looked up lazily if not yet found.
		isPlaying = (isPlaying && isPlayingCurrentTrack());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateSeekBar() {
		// Looks up the seek bar anew on each call, since onStop drops it. With the service on this
		// list the bar is enabled and, once prepared, gets the duration as maximum, the current
		// position and both time labels, and the one-second poller restarts while playing.
		// Otherwise the bar is disabled. A fresh change listener replaces the old one on each
		// call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentTrack()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only after the view was dropped by
					// onStop or playTrackAt; otherwise the broadcast text already shown is kept.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list; the
						// label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentTrack()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				}
				);

				// Button visibility follows the service at the end of each enabled update.
				updateControlButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up once and cached in the field.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private boolean isNewBadHtml(String html) {
		// null never counts as new; any other string counts unless it equals lastBadHtml,
		// including while lastBadHtml is null.
		return ((html != null) && (html.equals(lastBadHtml) == false));
	}

	private void showToast(String text) {
		// Null or empty text is ignored; the single toast is created on first use.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void requestSettingsPermission(int requestCode, int pos) {
		// Stores the pair, then asks the user to open the system write-settings screen for this
		// app; returning from it lands in onActivityResult, which moves on to the storage
		// permission. Declining or cancelling clears the pair.
		pendingRequestCode = requestCode;
		pendingPosition = pos;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Open the appropriate Android settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// with back runs the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void setAsRingtone(int pos, int type) {
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and a phone for the ringtone type; each failure shows a long toast. Passing them starts
		// SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
		// whose outcome is broadcast to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem;

				if (playlist.isValidIndex(pos))
					selectedItem = playlist.getItem(pos);
				else
					selectedItem = null;

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// Tell user can't use a live stream for a ringtone
						CharSequence text = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type));
						Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
						toast.show();
					} else if ((hasPhoneService() == false) &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
						// Tell user can't set ringtone on Wi-Fi
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					// Unable to get item
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Tell user that they are unable to set a ringtone without external storage
			CharSequence text = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// The saved name defaults to SEQUENTIAL and must name a current constant, since
		// Enum.valueOf throws otherwise. The fallback chain of playlist, service and SEQUENTIAL
		// only runs when no preferences object was returned.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultName));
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

	private Playlist.RepeatMode loadRepeatMode() {
		// Same scheme as loadShuffleMode, with the REPEAT_MODE key and a default of OFF.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String defaultName = Playlist.RepeatMode.OFF.name();
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultName));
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

	private String ringtoneTypeName(int type) {
		// Only the three RingtoneManager types used by setAsRingtone have names; any other value
		// throws.
		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	// Activity methods

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the grant is now present and a row is pending,
		// the storage permission step runs with the same code and row; if not, the pending pair is
		// dropped. Other request codes go straight to super.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Check WRITE_EXTERNAL_STORAGE permission
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					requestStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Dispatches by view id; clicks on any other view are ignored.
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's list to the service and starts it at the list's
					// current index, or 0 without a list, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", trackIndex);
					int playerType = 0;
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", playerType);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentTrack is only true with a service, so the service is non-null
				// here. Otherwise the activity's own list moves its current index and the rows are
				// redrawn without any playback.
				if (isPlayingCurrentTrack()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentTrack()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Any mode other than SEQUENTIAL counts as on, so a click always toggles between
				// the two.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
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

	/**
	 * onCreateItemContextMenu() puts the list position in the item id and the action in the group id.
	 * A position of -1 goes to super. Any known group returns true, even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean selectedItem;
		// The item id carries the list row; -1 is passed to super untouched.
		int pos = item.getItemId();

		if (pos != -1) {
			switch (item.getGroupId()) {
				case MEDIA_ITEM_MENU_RINGTONE:
					if (showRingtoneAction) {
						// The settings grant is asked first because onActivityResult chains into
						// the storage permission request; with the grant present the storage step
						// runs directly.
						if (canWriteSettings() == false) {
							// Ask first to grant Settings permission
							requestSettingsPermission(MEDIA_ITEM_PERMISSION_RINGTONE, pos);
						} else {
							// Ask to grant external storage permission
							requestStoragePermission(MEDIA_ITEM_PERMISSION_RINGTONE, pos);
						}
					}
					break;

				case MEDIA_ITEM_MENU_NOTIFICATION:
					if (showNotificationAction) {
						if (canWriteSettings() == false) {
							// Ask first to grant Settings permission
							requestSettingsPermission(MEDIA_ITEM_PERMISSION_NOTIFICATION, pos);
						} else {
							// Ask to grant external storage permission
							requestStoragePermission(MEDIA_ITEM_PERMISSION_NOTIFICATION, pos);
						}
					}
					break;

				case MEDIA_ITEM_MENU_ALARM:
					if (showAlarmAction) {
						if (canWriteSettings() == false) {
							// Ask first to grant Settings permission
							requestSettingsPermission(MEDIA_ITEM_PERMISSION_ALARM, pos);
						} else {
							// Ask to grant external storage permission
							requestStoragePermission(MEDIA_ITEM_PERMISSION_ALARM, pos);
						}
					}
					break;

				case MEDIA_ITEM_MENU_SHARE:
					if (showShareAction) { // Don't need permission, don't need to go to Settings
						Intent shareIntent = null;
						String shareText;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(pos);

							if (shareItem != null) {
								// An empty description falls back to listening_to with the app
								// name.
								shareText = describeTrack(shareItem);
								if (shareText.length() == 0) {
									String appName = AppUtils.getAppName(this, fallbackAppNameRes);
									shareText = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case MEDIA_ITEM_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(pos);

						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// Only the item is stored here; the fetch itself starts in
							// onPrepareDialog of the progress dialog.
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MEDIA_ITEM_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(pos);

						// Only cacheable, non-live items are downloaded; the bound service is
						// called directly, else AudioCacheService is started with the URI and
						// AUTOPLAY true.
						if ((downloadItem != null) && (downloadItem.isCacheable()) && (downloadItem.type.isLiveStream() == false)) {
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				case MEDIA_ITEM_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(pos);

						// Same as download-and-play, with autoplay off in both the call and the
						// intent extra.
						if ((downloadItem != null) && (downloadItem.isCacheable()) && (downloadItem.type.isLiveStream() == false)) {
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case MEDIA_ITEM_MENU_CANCEL:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem cancelItem = playlist.getItem(pos);

						if (cancelItem != null)
							cacheService.cancelDownload(cancelItem.uri);
					}
					break;

				case MEDIA_ITEM_MENU_PLAY:
					playTrackAt(pos);
					break;

				case MEDIA_ITEM_MENU_PLAY_POSITION:
					playTrackAt(pos);
					break;

				case MEDIA_ITEM_MENU_PAUSE:
					// Pause and stop act only when the row is the current track of the list the
					// service is playing; autoplay is turned off first.
					if ((audioService != null) && (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;

				case MEDIA_ITEM_MENU_STOP:
					if ((audioService != null) && (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;

				case MEDIA_ITEM_MENU_RESTART:
					if ((audioService != null) && (playlist != null)) {
						boolean needRefresh;

						// For the current track the service also seeks to 0; in every branch with
						// a cache service the recorded size for the row's URI is set to 0 and the
						// rows are redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(pos), 0);
							}

							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(pos), 0);
							needRefresh = true;
						} else {
							needRefresh = false;
						}

						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MEDIA_ITEM_MENU_DELETE_FILE:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(pos);

						if (deleteItem != null) {
							// Deletion uses the bound cache service when present, else a DELETE
							// intent carrying the URI.
							if (cacheService != null) {
								cacheService.deleteCachedFile(deleteItem.uri);
							} else {
								Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups return super's answer instead of true.
					return super.onContextItemSelected(item);
			}

			selectedItem = true;
		} else {
			selectedItem = super.onContextItemSelected(item);
		}

		return selectedItem;
	}

	// AndromoActivity

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio164010.parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//-----------------------------------------------------------------------------------------
		// Set the activity title text
		//-----------------------------------------------------------------------------------------

		setToolbarTitle(R.string.Audio164010_activity_title);

		//-----------------------------------------------------------------------------------------
		// Inflate ViewStub for the media controls
		//-----------------------------------------------------------------------------------------

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared by the inflated layout's root instead of replacing it
			// with one from the stub.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		//-----------------------------------------------------------------------------------------
		// Retrieve the controls in the bottom panel and set click listeners
		//-----------------------------------------------------------------------------------------

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// Shuffle and repeat indicators

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		//-----------------------------------------------------------------------------------------
		// Set up the playlist view
		//-----------------------------------------------------------------------------------------

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//-----------------------------------------------------------------------------------------
		// Retrieve the app name resource, for use by the Share action
		//-----------------------------------------------------------------------------------------

		if (fallbackAppNameRes == -1)
			fallbackAppNameRes = AppUtils.getAppNameResId(this);

		//-----------------------------------------------------------------------------------------
		// Restore the track info dialog state
		//-----------------------------------------------------------------------------------------

		boolean trackInfoWasShowing = false;

		if (savedInstanceState != null) {
			// Restore happens before the playlist setup below, because that setup reads
			// showingTrackInfo and the restored refresh flags.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a fetch was running; it forces a load with maximum age 0
			// below, just as an open dialog does.
			if (pendingTrackItem != null)
				trackInfoWasShowing = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Update the track title

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Refresh progress state

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//-----------------------------------------------------------------------------------------
		// Initialize and populate the playlist
		//-----------------------------------------------------------------------------------------

		needsRefresh = false;

		// While the manager is still loading or expanding no new request is sent, and the playlist
		// stays null until its broadcast arrives. The expandable flag is computed only on a fresh
		// start, since a recreation restored it above.
		if (Audio164010_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio164010_track_types,
						R.array.Audio164010_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio164010_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			//-------------------------------------------------------------------------------------
			// Load or build the playlist, depending on whether it needs expansion.
			//-------------------------------------------------------------------------------------

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio164010_track_types,
					R.array.Audio164010_track_files);

			// An expandable list is loaded from the saved file; a plain list is built at once from
			// the four resource arrays with the saved modes and shown.
			if (playlistExpandable) {
				needRefreshAction = true;

				if (showingTrackInfo || trackInfoWasShowing) {
					startPlaylistLoad(0);
				} else {
					// Load if it was saved less than a day ago.
					startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
				}
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio164010/playlist_635739_495624_164010";
				expander = expander.fromResources(this,
						R.array.Audio164010_track_files,
						R.array.Audio164010_track_titles,
						R.array.Audio164010_track_descriptions,
						R.array.Audio164010_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				// refreshList creates the adapter the first time.
				refreshList();
			}
		}

		//-----------------------------------------------------------------------------------------
		// Allow user to adjust music volume with device volume buttons
		//-----------------------------------------------------------------------------------------

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//-----------------------------------------------------------------------------------------
		// Set the content ad banner
		//-----------------------------------------------------------------------------------------

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//-----------------------------------------------------------------------------------------
		// Save current screen rotation.
		//-----------------------------------------------------------------------------------------

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColors(-1);
	}

	@Override
	protected void onDestroy() {
		// The running track info task is cancelled with interruption and the pending item and
		// service reference dropped; unbinding was already done in onStop.
		super.onDestroy();

		// Request cancellation.

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both mark the dialog closed, so it is not treated
								// as open on recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next showDialog builds
				// a new one; without a running task nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The Share item is forced onto the action bar with its icon when enabled, else removed.
		if (showShareMenuItem) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//-----------------------------------------------------------------------------------------
		// The Refresh item is only kept for expandable playlists. If a refresh was started before
		// the menu existed, its progress is shown now.
		//-----------------------------------------------------------------------------------------

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean selectedItem = true;

		switch (id) {
			case R.id.share: {
				// Share text comes, in order, from the prepared service's now-playing text plus
				// the current item's shareable URI, from describeTrack of the activity's current
				// row, or from the app name. For example, now-playing text T with shareable URI U
				// gives listening_to of T, a space, then U; a now-playing text equal to no_track
				// is skipped.
				String shareText = "";

				if ((audioService != null) && audioService.isPrepared()) {
					String serviceShareText = audioService.getNowPlayingText();

					if ((serviceShareText != null) && (serviceShareText.length() > 0) &&
							(serviceShareText.equals(getString(R.string.no_track)) == false)) {
						shareText = getString(R.string.listening_to, serviceShareText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (shareText.length() > 0)
							shareText += " ";

						shareText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					String appName = AppUtils.getAppName(this, fallbackAppNameRes);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// These cases return false so super.onOptionsItemSelected also sees the item.
				selectedItem = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				selectedItem = false;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat items are left to super and nothing is changed.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					selectedItem = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					selectedItem = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					selectedItem = false;
				break;

			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				selectedItem = false;
				break;
		}

		// Super is consulted only for items not handled here.
		return selectedItem || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll row, player state and current index are saved on every pause.
		saveListPosition();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section follows the same rule: a non-empty value shows heading, divider and
			// text, while an empty or null one hides all three. The title instead falls back to
			// track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Set title
				final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				// Set artist

				final View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineText = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.VISIBLE);

					if (artistLineText != null)
						artistLineText.setVisibility(View.VISIBLE);

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.GONE);

					if (artistLineText != null)
						artistLineText.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Set album

				final View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineText = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingText != null)
						albumHeadingText.setVisibility(View.VISIBLE);

					if (albumLineText != null)
						albumLineText.setVisibility(View.VISIBLE);

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingText != null)
						albumHeadingText.setVisibility(View.GONE);

					if (albumLineText != null)
						albumLineText.setVisibility(View.GONE);

					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// Set year

				final View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineText = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingText != null)
						yearHeadingText.setVisibility(View.VISIBLE);

					if (yearLineText != null)
						yearLineText.setVisibility(View.VISIBLE);

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingText != null)
						yearHeadingText.setVisibility(View.GONE);

					if (yearLineText != null)
						yearLineText.setVisibility(View.GONE);

					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// Set shoutcast

				final View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineText = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingText != null)
						shoutcastHeadingText.setVisibility(View.VISIBLE);

					if (shoutcastLineText != null)
						shoutcastLineText.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingText != null)
						shoutcastHeadingText.setVisibility(View.GONE);

					if (shoutcastLineText != null)
						shoutcastLineText.setVisibility(View.GONE);

					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// Set description

				final View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineText = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingText != null)
						descriptionHeadingText.setVisibility(View.VISIBLE);

					if (descriptionLineText != null)
						descriptionLineText.setVisibility(View.VISIBLE);

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout pass, when
							// the scroll view has content to scroll.
							scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (descriptionHeadingText != null)
						descriptionHeadingText.setVisibility(View.GONE);

					if (descriptionLineText != null)
						descriptionLineText.setVisibility(View.GONE);

					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for the pending item; results come back through the callbacks, and
			// without an item an error runnable is posted.
			AudioItem trackItem = pendingTrackItem;

			if (trackItem != null) {
				// Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
				// case empty metadata is shown at once.
				if (trackItem.type.isLiveStream()) {
					// Get stream metadata and show it when finished
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						TrackLoadCallback callback = new TrackLoadCallback(this, trackItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);

					// Non-asset tracks are read remotely; asset tracks are opened from the app's
					// assets.
					if (!trackItem.isAsset()) {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						String trackUri;

						try {
							String uri = trackItem.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// A null or empty folder means the URI is the asset path; otherwise
							// folder "music" and URI "a.mp3" give "music/a.mp3".
							if ((folder == null) || ("".equals(folder))) {
								trackUri = uri;
							} else {
								trackUri = folder + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackUri);

							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new TrackDialogRunnable(this, trackItem));
							}
						}
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entry matching the saved shuffle and repeat modes
		// is checked; an unlisted repeat mode checks Off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				int modeItemId;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					modeItemId = R.id.shuffle_mode_off;
				else
					modeItemId = R.id.shuffle_mode_on;

				MenuItem modeItem = submenu.findItem(modeItemId);

				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int modeItemId;

				switch (repeatMode) {
					case OFF:
						modeItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;

					default:
						modeItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = submenu.findItem(modeItemId);

				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Requesting permissions at run time

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A grant sets the sound for pendingPosition; a denial or an empty result does nothing.
		// The pending pair is cleared for every code, including ones passed to super.
		switch (requestCode) {
			case MEDIA_ITEM_PERMISSION_RINGTONE:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MEDIA_ITEM_PERMISSION_NOTIFICATION:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MEDIA_ITEM_PERMISSION_ALARM:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status triggers a new
		// expansion and a SAVED status a load accepting a file up to a day old.
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio164010_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		// Set when the framework asks for a retained object; onPause sets it back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only when present; onCreate reads a missing key as null.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				// Save track info scroll position
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh progress state

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text shown in the track title view

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind audio service

		if ((serviceBound == false) && (serviceBinding == false)) {
			// The bind passes player type 0 and BIND_AUTO_CREATE, which creates the service if it
			// is not running; audioConnection receives the result.
			serviceBinding = true;

			Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for AudioService broadcasts

		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start and unregistered in onStop; the null
			// checks keep the pairs balanced.
			IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Register receiver for SetRingtoneService broadcasts

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register receiver for PlaylistManager broadcasts

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the seek bar with whatever service reference is already held; the connection
		// callback redraws it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save shuffle mode, repeat mode, etc.

		if (playlistExpandable && (Audio164010_PlaylistManager.isSavingOrExpanding(this) == false)) {
			savePlaylist();
		}

		// Cancel cache refresh task if it is still running

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbind from playback service

		if (serviceBound || serviceBinding) {
			// A connected binding and a bind still pending are both unbound.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister broadcast receivers

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking stops with the time label left visible, and the cached title view and seek bar
		// are dropped so the next start looks them up again.
		if (blinker != null)
			blinker.stop();
		if (timeCurrentView != null)
			timeCurrentView.setVisibility(View.VISIBLE);

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryHex, int vibrantHex) {
		// -1 means the swatch has no primary color and the control bar keeps its background; the
		// vibrant color goes to applyToolbarColors, where -1 falls back to the theme.
		if (primaryHex != -1) {
			toolbarColor = primaryHex;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(vibrantHex);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void playTrackAt(int pos) {
		// Moves the activity list's current index first, then reads the row from the adapter;
		// without a row or a service nothing more happens. Otherwise the service gets this list
		// with autoplay off and a play intent for the row. The title view is dropped so
		// updateSeekBar refills it from the service, and an unbound activity binds with the same
		// intent.
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;

		if ((trackItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", pos);
			startService(intent);

			trackTitleView = null;

			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Set track title (status) text

	private void setTrackTitle(String trackTitle) {
		// statusText is kept even when the view is missing, so it survives recreation.
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void refreshList() {
		// Creates the adapter on first use and swaps the list later, restores the saved scroll row
		// (default 0), and when needsRefresh is set plays track 0 if the service is stopped or
		// paused on another list; needsRefresh is cleared once that check runs.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio164010));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			// Restore list scroll position

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Play the first track if the service is stopped, or paused on another list.

			if (needsRefresh && (playlist != null) && (audioService != null)) {
				boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
					playTrackAt(0);
				}

				needsRefresh = false;
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			// Save list scroll position

			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// playerState must not be null here, because name() is called on it.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Menu items carry the action as group id and the row as item id, which
		// onContextItemSelected reads back. Only valid rows get a menu; Track info needs an item
		// and Ringtone needs a phone.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MEDIA_ITEM_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone (if supported)

			if (showRingtoneAction && hasPhoneService()) {
				contextMenu.add(MEDIA_ITEM_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Set notification sound

			if (showNotificationAction) {
				contextMenu.add(MEDIA_ITEM_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// Set alarm sound

			if (showAlarmAction) {
				contextMenu.add(MEDIA_ITEM_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share track

			if (showShareAction) {
				contextMenu.add(MEDIA_ITEM_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are matched and left without any handling.
			String action = intent.getAction();

			if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the loaded playlist if it has none or the same tracks.
				boolean updateService = true;

				// The check runs against the previous list, before the field is replaced below; a
				// service with no list accepts the new one.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio164010_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved modes override those stored in the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Written back so the file holds the list with the current modes.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					prepareSeekBar();
					updateSeekBar();
					checkSeekBar();

					if ((audioService != null) && isPlayingCurrentTrack()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null)
							blinker.start();
					}

					refreshCacheStatus();
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist in the background
				expandPlaylist();
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;

				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio164010_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshCacheStatus();
				}

				// Progress is hidden even when no expanded list was available.
				hideRefreshProgress();
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164010.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes anything.
				String stringExtra = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");

				if (stringExtra != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast received here triggers a cache status refresh.
			refreshCacheStatus();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All broadcasts are ignored unless the service plays this activity's list.
			String action = intent.getAction();

			if (isPlayingCurrentTrack()) {
				if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
					intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateExtra);

					switch (playbackState) {
						// Preparing shows the pause button, stops blinking and resets the bar and
						// label to zero before the track starts.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updateControlButtons(true);

							if ((blinker != null) && (timeCurrentView != null)) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");

							break;

						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");

							updateControlButtons(false);

							if ((blinker != null) && (timeCurrentView != null)) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// A title other than no_track is blanked when playback stops.
							if ((statusText != null) &&
									(statusText.equals(getString(R.string.no_track)) == false))
								setTrackTitle("");

							break;

						case Playing:
							// updateSeekBar restarts the once-a-second poller for the new playing
							// state.
							prepareSeekBar();
							updateSeekBar();
							updateControlButtons(true);

							if ((blinker != null) && (timeCurrentView != null)) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							break;

						case Paused:
							// Paused shows the play button and starts the time label blinking.
							updateControlButtons(false);

							if (blinker != null)
								blinker.start();

							break;

						default:
							break;
					}

					// Update indicator for current item

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The bar and label jump to the broadcast position, 0 when the extra is
						// missing.
						int seekPosition = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						checkSeekBar();
					}
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					checkNowPlayingText();
					String nowPlaying = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; otherwise, while stopped, the text is
					// blanked unless the title already reads no_track. For example, text "Song"
					// after a stop with title "Song" shows an empty title.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
								(statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						// The error text replaces the track title.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	final class CacheRefreshTask extends AsyncTask {
		/**
		 * activity must be set before execute, since every step reads the activity's playlist and
		 * services through it. The background pass reconciles each row's cache record with its
		 * file and the service's playback and returns whether any record changed.
		 */
		Audio164010 activity;

		@Override
		protected final Object doInBackground(Object[] p) {
			boolean invalidate;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// With keepFiles false every cached flag is cleared, even when the file exists.
				boolean keepFiles = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownload();

				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean hasSameTracks = activity.playlist.isSamePlaylist(servicePlaylist);
					AudioItem currentItem;

					// Against another list the current item is the empty item, and the isCurrent
					// checks below are gated on hasSameTracks as well.
					if (hasSameTracks)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int size = activity.playlist.size();
					invalidate = false;

					// The loop stops early once the task is cancelled.
					for (int i = 0; (i < size) && (isCancelled() == false); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached && !(keepFiles && activity.cachedFileExists(uri))) {
									activity.cacheService.setCached(uri, false);
									invalidate = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued rows start downloading only when auto-download is on and
								// the item is cacheable and not live.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && (item.type.isLiveStream() == false)) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A row still marked playing or streaming that is not the
									// service's current track is reset to STOPPED.
									if ((hasSameTracks == false) || (isCurrent == false)) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										invalidate = true;
									}
								}
							}

							// The service's current track is then marked STREAMING, PLAYING or
							// PAUSED from the service state; a stopped service leaves its record
							// alone.
							if (hasSameTracks && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										invalidate = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										invalidate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									invalidate = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flags are checked.
					int size = activity.playlist.size();
					invalidate = false;

					for (int i = 0; (i < size) && (isCancelled() == false); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
									&& !(keepFiles && activity.cachedFileExists(uri))) {
								activity.cacheService.setCached(uri, false);
								invalidate = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				invalidate = false;
			}

			return new Boolean(invalidate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean invalidate = (Boolean) result;

			// Rows are redrawn only when something changed and the task was not cancelled.
			if ((isCancelled() == false) && invalidate && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean cachedFileExists(String uri) {
		// False without a cache service or with a null or empty URI; otherwise the file at the
		// service's path for the URI must exist.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}
}
