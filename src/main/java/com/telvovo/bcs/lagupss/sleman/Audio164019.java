package com.telvovo.bcs.lagupss.sleman;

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
 * Implements the button click listener plus the adapter's item click and context menu callbacks,
 * so taps and long presses on playlist rows come back to playTrackAt and onCreateItemContextMenu
 * here.
 */
public class Audio164019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" tag.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	private static boolean firstLaunch = true;
	/**
	 * -1 means not resolved yet; onCreate fills it once through AppUtils, and the share paths use
	 * it for the app-name fallback text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is absent; it is saved
	 * in instance state and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	/**
	 * pendingRestore asks the next refreshTrackList or service connection to start track 0;
	 * onCreate sets it false. retainingInstance is set true when a non-configuration instance is
	 * retained and false again in onPause.
	 */
	private boolean pendingRestore, retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * startProgressWhenReady remembers a spinner request made before the refresh menu item exists;
	 * needRefreshAction decides whether that menu item is kept at all, and is true only for
	 * expandable playlists.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * Held only while needRefreshAction is true; when null, showRefreshProgress and
	 * hideRefreshProgress work through startProgressWhenReady alone.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Looked up lazily through findViewById; onStop sets seekBar to null so the next updateSeekBar
	 * or broadcast looks it up again.
	 */
	private SeekBar seekBar;
	/**
	 * trackTitleText is also set to null by onStop and playTrackAt, which makes updateSeekBar
	 * refill the title from the service on the next pass.
	 */
	private TextView currentTimeText, totalTimeText, trackTitleText;
	private ImageButton playButton, pauseButton;
	/**
	 * -1 means nothing pending. pendingRingtoneType holds a request code 1, 2 or 3 (ringtone,
	 * notification, alarm) and pendingTrackIndex the row, carried across permission dialogs and
	 * the settings screen round trip.
	 */
	private int pendingRingtoneType = -1, pendingTrackIndex = -1;
	private Playlist playlist;
	/**
	 * Replaced from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is created once and reused, so quick shuffle or repeat taps replace the shown
	 * message rather than queue new toasts.
	 */
	private Toast toast = null;
	/**
	 * Start-up tints; applyToolbarColor overwrites both. The primary color tints active controls
	 * and the secondary color the inactive shuffle and repeat states.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * True when the track arrays need expansion by the manager service; it selects service loading
	 * over the local build in onCreate and controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBound is set by playerConnection once connected; serviceStarted is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. onStop resets both.
	 */
	private boolean serviceBound = false, serviceStarted = false;
	/**
	 * Each flag gates both the context-menu entry in onCreateItemContextMenu and its handler in
	 * onContextItemSelected.
	 */
	private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true, showShareMenu = true;
	/**
	 * When true the share item is pinned to the toolbar; when false it is removed from the options
	 * menu.
	 */
	private boolean showShareAction = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set only by cacheConnection; while it is null, download and delete requests go to
	 * AudioCacheService as intents, and reset and cancel do nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheLoader cacheLoader;
	/**
	 * Flipped on every blinker tick; the value before the flip decides which visibility is
	 * applied.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from track-info results run on the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * While playback is paused the blinker makes the current time flash by alternating VISIBLE and
	 * INVISIBLE each tick. Every path that stops it also forces the label back to VISIBLE so it
	 * never stays hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Polls the service position and reposts itself every 1000 ms, but only while the service
	 * reports isPlaying, so a pause or stop ends the loop until updateSeekBar starts it again. A
	 * position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Supplies the base class with the class names listed in the activity_000_classes resource
	 * array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.telvovo.bcs.lagupss.sleman.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(com.telvovo.bcs.lagupss.sleman.R.layout.audio_main);
	}

	/**
	 * Saves the track-info dialog state, including an item whose info was still being fetched and
	 * the dialog's scroll offset, so onCreate can rebuild the dialog and the refresh spinner state
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		// The key "LastBad7Html" must match the one read back in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(com.telvovo.bcs.lagupss.sleman.R.string.Audio164019_activity_title);

		// setInflatedId(View.NO_ID) keeps the root id of the music_controls layout instead of
		// replacing it with the stub's id, so later lookups by id in onToolbarSwatchReady reach
		// the inflated layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The null checks let buttons already assigned be reused; every button that is found gets
		// this activity as its click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Not null-checked: the audio_main layout must contain R.id.recycler or the next line
		// throws.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameResId(this);
		}
		// savedShowingTrackInfo is also forced true when a fetch was in flight, so the playlist
		// load below uses a zero max age while info is shown or being fetched.
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title right away so the title bar is not blank until the service
			// reports again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so a fresh create never auto-starts track 0 on the later service
		// connection.
		pendingRestore = false;
		// When the manager is already loading or expanding, no new request is sent; the activity
		// waits for that request's broadcast instead.
		if (!Audio164019_PlaylistManager.isLoadingOrExpanding(this)) {
			// Read playlist
			playlistExpandable = Playlist.isExpandable(this, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_types, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same figure onRestart passes;
				// it is sent to the manager as MAX_AGE_MILLISECS.
				long maxAge = 24/*hours*/ * 60/*minutes*/ * 60/*seconds*/ * 1000/*milliseconds*/;
				// While track info is shown or being fetched, always expand
				// instead of loading the saved playlist.
				if (savedShowingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
				// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
				// the receiver call expandPlaylist.
				loadPlaylist(maxAge);
			} else {
				// Expand local playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id string as expandPlaylist sets, so both build paths produce a
				// playlist with one identity.
				expander.id = "Audio164019/playlist_635739_495624_164019";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_files, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_titles, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_descriptions, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshTrackList();
			}
		} else {
			// Only on a fresh start; after recreation these flags come from the saved bundle
			// instead.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_types, com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_files);
			}
			// An expansion already running gets the spinner now, or later through
			// startProgressWhenReady if the menu is not built yet.
			if (Audio164019_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the primary color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(colorSecondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog can fill the fields and
				// onSaveInstanceState can read the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(com.telvovo.bcs.lagupss.sleman.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so saved state does
								// not reopen the dialog after it was closed.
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

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog dialogProgress = new ProgressDialog(this);
				dialog = dialogProgress;
				dialogProgress.setMessage(getString(com.telvovo.bcs.lagupss.sleman.R.string.getting_track_info));
				dialogProgress.setIndeterminate(true);
				dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
				// The fields are filled only while showingTrackInfo is true; the title falls back
				// to track_has_no_title, and each other section shows its heading, divider and
				// text only when its value is non-empty, otherwise all three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(com.telvovo.bcs.lagupss.sleman.R.string.track_has_no_title));
						}
					}

					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						// Show Artist header, divider, and text
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide Artist header, divider, and text
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						// Show Album header, divider, and text
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide Album header, divider, and text
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						// Show Year header, divider, and text
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide Year header, divider, and text
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						// Show SHOUTcast header, divider, and text
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						// SHOUTcast hide header, divider, and text
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						// Show Description header, divider, and text
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						// Hide Description header, divider, and text
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// Live streams get stream metadata only when their uri differs from lastBadHtml;
				// otherwise the dialog is shown at once with empty metadata. Other items use an
				// asset task or a remote task depending on isAsset.
				AudioItem item = gettingTrackInfo;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							gettingTrackInfo = item;
							AudioItemLoadListener listener = new AudioItemLoadListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						gettingTrackInfo = item;
						TrackInfoListener listener = new Audio164019TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								// The asset path joins a non-empty playlist folder and the uri,
								// for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
								String filename = item.uri;
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch(IOException ex) {
								// If the asset cannot be opened, the fetch state is cleared so
								// onDestroy and saved state see no task, and the info runnable is
								// posted to the handler.
								ex.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, an error runnable is posted to the handler.
					if (handler != null) {
						handler.post(new Audio164019TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	private boolean hasNewHtml(String url) {
		// True for a non-null url that differs from lastBadHtml; a null url gives false, so a live
		// stream with no uri goes straight to the empty-metadata dialog.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.telvovo.bcs.lagupss.sleman.R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Stores the refresh item for the spinner and applies any spinner request made before
			// the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean retry = false;
		switch (requestCode) {
			case ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					retry = true;
				}
				break;
			case ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					retry = true;
				}
				break;
			case ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					retry = true;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending row is copied before both pending fields are cleared, so a denial also
		// clears them and a grant still knows the row.
		int index = pendingTrackIndex;

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;

		if (!retry) {
			return;
		}

		switch(requestCode) {
			case 1: startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: startSetRingtoneService(index, RingtoneManager.TYPE_ALARM); break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final int position = item.getItemId();
		if (position != -1) {
			switch(item.getGroupId()) {
				case 1: // Set ringtone
					if (showRingtoneMenu) {
						// Setting a sound needs write-settings access first (only checked on API
						// 23 and later), then storage access; the requestWriteSettingsPermission
						// path stores the pending fields so onActivityResult can continue.
						if (canWriteSettings()) {
							requestStorageThenSave(Audio164019.ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(Audio164019.ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						}
					}
					break;
				case 2: // Set notification sound
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStorageThenSave(Audio164019.ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(Audio164019.ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case 3: // Set alarm sound
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStorageThenSave(Audio164019.ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(Audio164019.ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
						}
					}
					break;
				case 4: // Share
					if (showShareMenu) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem itemObj = playlist.getItem(position);
							if (itemObj != null) {
								// Builds share text for the long-pressed row; if the row gives no
								// text, the listening_to string with the app name is used.
								String text = buildNowPlayingText(itemObj);

								if (text.length() == 0) {
									text = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: // Track Info
					// Only records the item and shows the progress dialog; onPrepareDialog starts
					// the actual fetch.
					if (playlist != null) {
						AudioItem itemObj = playlist.getItem(position);
						if (itemObj != null) {
							itemObj.type.isLiveStream();
							gettingTrackInfo = itemObj;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case 11: // Download
					// Group 11 downloads with autoplay on and group 12 with autoplay off; live
					// streams and non-cacheable items are skipped, and without a bound cache
					// service the request goes as a DOWNLOAD intent.
					if (playlist != null) {
						AudioItem itemObj = playlist.getItem(position);
						if (itemObj != null && itemObj.isCacheable()) {
							if (!itemObj.type.isLiveStream()) { // Don't do it for streaming
								if (audioCacheService != null) {
									audioCacheService.download(itemObj.uri, false, true);
								} else {
									Intent intent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, itemObj.uri);
									intent.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY, true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12: // Download Only
					if (playlist != null) {
						AudioItem itemObj = playlist.getItem(position);
						if (itemObj != null && itemObj.isCacheable()) {
							if (!itemObj.type.isLiveStream()) { // Don't do it for streaming
								if (audioCacheService != null) {
									audioCacheService.download(itemObj.uri, false, false);
								} else {
									Intent intent = new Intent(AUDIOCACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, itemObj.uri);
									intent.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13: // Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem itemObj = playlist.getItem(position);
						if (itemObj != null) {
							audioCacheService.cancelDownload(itemObj.uri);
						}
					}
					break;
				case 14: // Play
					playTrackAt(position);
					break;
				case 15: // Play Selected
					playTrackAt(position);
					break;
				case 16: // Pause the current track
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing; startIndex is reset and autoplay turned off before
					// the action intent is sent.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, Audio164019.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17: // Stop the current track
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getStopAction(), null, Audio164019.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18: // Reset
					// Reset rewinds the service when the row is its current track and zeroes the
					// cached size of the row's uri when the cache service is bound; the list is
					// redrawn only when one of these happened.
					if (audioService != null && playlist != null) {
						boolean playListDirty = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									String uri = playlist.getUri(position);
									audioCacheService.setSize(uri, 0);
								}
								playListDirty = true;
							} else if (audioCacheService != null) {
								String uri = playlist.getUri(position);
								audioCacheService.setSize(uri, 0);
								playListDirty = true;
							}
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setSize(uri, 0);
							playListDirty = true;
						}

						if (playListDirty) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete
					// Deletes the cached file directly when the cache service is bound, otherwise
					// through a DELETE intent carrying the uri.
					if (playlist != null) {
						AudioItem itemObj = playlist.getItem(position);
						if (itemObj != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(itemObj.uri);
							} else {
								Intent intent = new Intent(AUDIOCACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, itemObj.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		switch(id) {
			case R.id.share: {
				// Share text comes from the service when it is prepared: "listening to" plus its
				// now-playing text, unless that text is empty or equals no_track, followed by the
				// current item's uri when it is shareable. Otherwise it comes from the playlist's
				// current item, and the app-name text is the last fallback.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track))) {
						text = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to, nowPlayingText);
					}

					AudioItem icyItem = audioService.getCurrentItem();
					if (icyItem != null && icyItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += icyItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					text = buildNowPlayingText(item2);
				}

				if (text.length() == 0) {
					text = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio164019.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saves scroll position and player state before asking the manager to expand the
				// playlist again.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				// The shuffle items leave handled false, so the superclass also receives them; the
				// repeat items count as handled only when a playlist exists.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio164019.this, audioService.getClass());
					int selectedIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", selectedIndex);
					intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio164019.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio164019.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves to the previous track itself;
				// otherwise only the local current index moves and the list is redrawn, without
				// any playback.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio164019.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio164019.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between sequential and shuffle; repeat cycles off, one track,
				// all tracks, and back to off, with a toast for each new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.telvovo.bcs.lagupss.sleman.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.telvovo.bcs.lagupss.sleman.R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.telvovo.bcs.lagupss.sleman.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.telvovo.bcs.lagupss.sleman.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.telvovo.bcs.lagupss.sleman.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio164019_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Player Service
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// BIND_AUTO_CREATE creates the service if it is not running; playerConnection receives
			// it asynchronously.
			Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field to null, so registrations and unregistrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone Service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist Manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing beyond disabling the seek bar until the service has connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio164019_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Player Service
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Ringtone Service
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Playlist Manager
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinkTimer != null) blinkTimer.stop();
		if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
		// Clearing these forces fresh lookups, and updateSeekBar refills the title from the
		// service on the next start.
		trackTitleText = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case Audio164019.ACTIVITY_REQUEST_CODE_REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestStorageThenSave(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int pos) {
		// Negative positions are ignored.
		if (pos >= 0) {
			playTrackAt(pos);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_title);
			}

			// Ringtones only work on phones so if this is not a phone
			// don't show it in the context menu
			if (showRingtoneMenu && isPhoneAvailable()) {
				// Shown only on devices reporting a phone radio, matching the check in
				// startSetRingtoneService.
				menu.add(1, pos, 0, com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, pos, 0, com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, pos, 0, com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, pos, 0, com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_share);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
					intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws for null
					// or unknown names.
					switch(AudioService.PlaybackState.valueOf(stateStr)) {
						// Preparing shows the new title and the pause button, stops the blinker
						// and resets progress to 0:00.
						case Preparing:
							// Service has changed track
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeText != null) {
								blinkTimer.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// A stopped service resets progress and buttons and blanks the title,
							// unless the title already shows no_track.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeText != null) {
								blinkTimer.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							// Playing restarts the seek bar polling through updateSeekBar.
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeText != null) {
								blinkTimer.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							// Paused starts the blinker so the time label flashes until playback
							// changes.
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
					}

					// The list is redrawn after every state change so row indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
					// Moves the seek bar and time label to the broadcast position, 0 when the
					// extra is absent.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
					// An empty or absent now-playing text is shown as no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track))) {
							// Avoid setting track title back after service has set it to ""
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
					// Service errors are shown in the title bar in place of the track title.
					String errMsg = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
					if (errMsg != null) {
						setTrackTitle(errMsg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Replies from the playlist manager: a loaded or expanded playlist replaces the current
		 * one, a missing saved playlist triggers expansion, and an expansion error hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or is playing the same playlist as the old local one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static field rather than through
				// the intent.
				Playlist aPlaylist = Audio164019_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					// The persisted modes are read before the swap and applied to the new
					// playlist, so shuffle and repeat survive a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// A loaded playlist is written back to the file at once.
					savePlaylistToFile();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// Resumes the blinker when the service is paused on this playlist.
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but without writing the file here, since the expand
				// request already asked for SAVE_AFTER_EXPANDING; the spinner is hidden even when
				// no playlist came back.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist aPlaylist = Audio164019_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null) {
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides
				// the spinner.
				String result = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Remembers the request, then either runs it at once when storage access is already granted or
	 * asks for it, showing a rationale dialog first when the system suggests one. The ringtone
	 * type doubles as the permission request code, so onRequestPermissionsResult can resume the
	 * same action.
	 */
	private void requestStorageThenSave(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(com.telvovo.bcs.lagupss.sleman.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio164019.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio164019.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else {
			// With access already granted the sound is set immediately and the pending fields are
			// cleared.
			switch(ringtoneType) {
				case 1: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending request, then a confirmed dialog opens the system write-settings screen
	 * for this package; the answer comes back in onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(com.telvovo.bcs.lagupss.sleman.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
						startActivityForResult(intent, Audio164019.ACTIVITY_REQUEST_CODE_REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Background pass that brings cache records into line with the playlist and the player, and
	 * reports whether any record changed. owner must be set before execute, and its playlist and
	 * services are read from the worker thread.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio164019 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean keepCache = CachePrefs.isCacheEnabled();
				boolean cacheAll = CachePrefs.isAutoDownload();
				if (owner.audioService != null) {
					boolean playlistService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item; the checks that mark an item as playing also require
					// playlistService, so no item is marked then.
					AudioItem currentItem = (playlistService ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int ndx, max = owner.playlist.size();
					for (ndx = 0; ndx < max && !isCancelled(); ndx++) {
						AudioItem item = owner.playlist.getItem(ndx);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(currentItem);

							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// A record marked cached is cleared unless keep-cache is on and the file is
								// still on disk.
								if (cacheItem.cached && !(keepCache && owner.isCacheFileAvailable(uri))) {
									// Clear the cached mark
									owner.audioCacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued non-live cacheable items start
								// downloading without autoplay; a record marked playing or
								// streaming that is not the current track is set back to STOPPED.
								if (cacheAll && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) { // For streaming, we do this on Play
										owner.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistService || !isPlaying)) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistService && isPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player connected, only stale cached marks are cleared.
					int ndx, max = owner.playlist.size();
					for (ndx = 0; ndx < max && !isCancelled(); ndx++) {
						AudioItem item = owner.playlist.getItem(ndx);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).cached && !(keepCache && owner.isCacheFileAvailable(uri))) {
								// Clear the cached mark
								owner.audioCacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when the pass finished without cancellation and reported a
			// change.
			Boolean deleted = (Boolean) result;
			if (!isCancelled() && deleted && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Connection to the player service; on connect it restores the seek bar and blinker,
	 * reconciles the playlist with the one the service holds, and refreshes the mode buttons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose serviceRef holds the AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlayingPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist service = audioService.getPlaylist();
				// When the service already holds this same non-empty playlist, its object is
				// adopted and given to the adapter, so activity and service share one current
				// index; a different playlist in the service is left alone.
				if (service != null && service.size() != 0) {
					if (playlist.isSamePlaylist(service)) {
						playlist = service;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending restore starts track 0 once the service is available.
				if (pendingRestore) {
					playTrackAt(0);
					pendingRestore = false;
				}
			}

			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service; on connect it switches the service to this activity's cache
	 * file, and on disconnect it drops the cache loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio164019_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}

	};

	private void setCurrentTimeText(String text) {
		// Looks the label up once and keeps it; missing views are ignored.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		// Shuffle on only changes the tint to the primary color and keeps the current drawable;
		// sequential and unknown modes restore the shuffle icon with the secondary tint.
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch(mode) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					b.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Shuffles the local playlist only when switching to SHUFFLE; going back to sequential
		// just changes the mode flag.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist service = null;
		if (audioService != null) {
			service = audioService.getPlaylist();
		}
		if (service != null) {
			service.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local list or hasSameOrder
				// reports that its order differs from the local one.
				if (playlist == null || !service.hasSameOrder(playlist)) {
					service.shuffle();
				}
			}
		}

		updateShuffleButton(mode);

		// Stored under PLAYLIST_MODE in the preferences that getShuffleMode reads; commit writes
		// synchronously, so the next read sees the new mode.
		SharedPreferences playlistPrefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode mode) {
		// Repeat one uses its own icon with the primary tint; all tracks uses the plain repeat
		// icon with the primary tint; off and unknown modes use the secondary tint.
		ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
		if (b != null) {
			switch(mode) {
				case OFF:
					b.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					b.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_one_black_24dp));
					b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					b.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(ThemeUtils.resolveColor(this, com.telvovo.bcs.lagupss.sleman.R.attr.colorPrimary));
					b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					b.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the local playlist, the indicator and the persisted
		// REPEAT_MODE value, in that order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatButton(mode);

		SharedPreferences playlistPrefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when playing and the service is playing this playlist;
		// otherwise play is shown, so exactly one of the two found buttons is visible.
		boolean usePause = isPlaying && isServicePlayingPlaylist();

		// play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel; the listener tells them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings() {
		// Below API 23 no write-settings grant exists, so the answer is always true there.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getRingtoneTypeLabel(int type) {
		// Accepts only the three RingtoneManager types and throws IllegalArgumentException for
		// anything else.
		String label;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(com.telvovo.bcs.lagupss.sleman.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(com.telvovo.bcs.lagupss.sleman.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(com.telvovo.bcs.lagupss.sleman.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * For example title "Song", artist "Band" and year "1999" give "Song (Band, 1999)", then " "
	 * and the uri when it is shareable, all wrapped in listening_to. A track without a title
	 * yields its uri alone, with no details added.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				text = item.uri;
				if (text != null && text.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			} else {
				String art = item.artist;
				String alb = item.album;
				String yea = item.year;

				boolean hasArt = art != null && art.length() > 0;
				boolean hasAlb = alb != null && alb.length() > 0;
				boolean hasYea = yea != null && yea.length() > 0;

				if (hasArt || hasAlb || hasYea) {
					text += " (";
					if (hasArt) {
						text += art;
						if (hasAlb) {
							text += ", " + alb;
						}
						if (hasYea) {
							text += ", " + yea;
						}
					} else if (hasAlb) {
						text += alb;
						if (hasYea) {
							text += ", " + yea;
						}
					} else if (hasYea) {
						text += yea;
					}
					text += ")";
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}

		// The result passes through the listening_to format only when the text is not empty.
		if (text.length() > 0) {
			text = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to, text);
		}
		return text;
	}

	private void showRefreshProgress() {
		// Without the menu item the request is stored in startProgressWhenReady and applied in
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Clears the action view and any stored spinner request, so a later menu rebuild does not
		// show it again.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// Enables seeking only while the service plays this playlist; then it sets the range from
		// the duration, shows position and total time (0:00 for -1), restarts polling while
		// playing and lets user drags seek the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enabled = (audioService != null && isServicePlayingPlaylist());
			seekBar.setEnabled(enabled);
			if (enabled) {
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by the code or by broadcasts comes
						// through with fromUser false and is ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void applyToolbarColor(int colorSecondary) {
		// -1 takes the primary color from the toolbar theme's attribute, keeping the previous
		// color when no theme resolves; any other value is used directly.
		if (colorSecondary == -1) {
			int themeResId = ThemeUtils.resolveResourceId(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio164019.this, themeResId));
			}
		} else {
			primaryColor = colorSecondary;
		}
		// The secondary color equals the accent unless a toolbar theme is found; then it is the
		// theme's secondary color, or the accent when it has none. It marks the inactive shuffle
		// and repeat states.
		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.resolveResourceId(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio164019.this, themeResId), primaryColor);
		}

		// Play, pause, previous, next and the time texts use the primary color; the shuffle and
		// repeat indicators start with the secondary color until updateShuffleButton and
		// updateRepeatButton retint them.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found, so saved state still has
		// the latest text.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void startSetRingtoneService(int position, int type) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream and, for ringtones, that a phone exists; each failure
		// shows its own toast. On success SetRingtoneService gets the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio164019.this, getString(com.telvovo.bcs.lagupss.sleman.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio164019.this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio164019.this, getString(com.telvovo.bcs.lagupss.sleman.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void playTrackAt(int position) {
		// Sets the current index even when no service is bound; the item itself is read from the
		// adapter, so nothing plays when the adapter is missing.
		if (playlist != null) {
			// This sets the current position
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio164019.this, audioService.getClass());
				intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", position);

				startService(intent);
				// Forces the title view lookup again so updateSeekBar refills it for the new
				// track.
				trackTitleText = null;
				// If the connection is not up yet, the play intent is also used to bind, and the
				// seek bar is updated when the connection arrives.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the saved playlist file, subject to maxAge in milliseconds; 0
		// is passed while track info is involved.
		Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.LOAD", null, this, Audio164019_PlaylistManager.class);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164019_playlist.json");
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		// The expander's empty playlist with this activity's id and modes is handed to the manager
		// through its static field, and the four resource array ids tell it what to expand; it is
		// asked to save the result to the same file that load reads.
		Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164019_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio164019/playlist_635739_495624_164019";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio164019_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_files);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_titles);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_descriptions);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164019_track_types);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164019_playlist.json");
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	private void savePlaylistToFile() {
		// The playlist to save is passed through the manager's static field before the SAVE intent
		// is sent.
		Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164019.PlaylistManager.action.SAVE", null, this, Audio164019_PlaylistManager.class);
		intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164019_playlist.json");
		Audio164019_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void refreshTrackList() {
		// The first call creates the adapter; later calls give the existing adapter the new
		// playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.telvovo.bcs.lagupss.sleman.R.layout.audio_list_row_audio164019));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Restores the scroll position stored by savePlaybackState, 0 when none was
				// stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRestore && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this starts track 0 when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingRestore = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads the persisted REPEAT_MODE, defaulting to OFF when nothing was stored; a stored
		// value must be a RepeatMode constant name or valueOf throws.
		Playlist.RepeatMode mode = null;
		SharedPreferences playlistPrefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (playlistPrefs != null) {
			mode = Playlist.RepeatMode.valueOf(playlistPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads the persisted PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored value must be a
		// ShuffleMode constant name or valueOf throws.
		Playlist.ShuffleMode mode = null;
		SharedPreferences playlistPrefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
		if (playlistPrefs != null) {
			mode = Playlist.ShuffleMode.valueOf(playlistPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible, under
			// listIndex for refreshTrackList, plus the playlist's player state and current track.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True only when both references exist and isSamePlaylist matches the service's playlist
		// to this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCacheFileAvailable(String uri) {
		// False for a missing cache service or an empty uri; otherwise checks that the file at the
		// cache path exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the fetch fields first, so a new request can start, then posts the dialog switch
		// to the handler so dialog calls run on its thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the spinner, fills the fields, resets the scroll to the top and
					// shows the info dialog, in that order, since onPrepareDialog reads those
					// fields.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		// With metadata, the title gains a blank line and the stream title when that is non-empty,
		// and the SHOUTcast section gets status, listeners, peak, maximum and bitrate on separate
		// lines; with no metadata that section is empty and so hidden.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String property = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + property + property + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_status_online)
							: getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_status_offline))
					.append(property)
					.append(getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(property)
					.append(getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(property)
					.append(getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_max_listeners,
							metadata.maxListeners)).append(property)
					.append(getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so the dialog hides those sections for
		// stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Brings the given playlist in line with the service's current track and state before handing it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist matches the activity's current playlist, only the player state
		// is copied. Otherwise the handover stops unless the service list is the same playlist as
		// the new one; then the index is the service's current index when it still points at the
		// service's current item, or else that item's position in the new list by item and then by
		// uri. For example, a stale index 3 with the current item at position 5 in the new list
		// gives 5.
		if (audioService != null && newPlaylist != null) {
			Playlist service = audioService.getPlaylist();
			if (service != null) {
				Playlist.reset();
				if (!service.matches((Object) playlist)) {
					if (!service.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = service.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * View of the info dialog, created in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across recreation and reset to 0 for each newly
	 * shown dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog, filled by setStreamTrackInfo and carried through instance state;
	 * an empty or null value hides its section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null only between a request and its result or
	 * cancellation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info fetch, cancelled by the spinner's cancel and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A url compared by hasNewHtml: while it equals a stream's uri, that stream shows empty
	 * metadata instead of starting a new fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be shown; cleared by the dialog's OK and cancel.
	 */
	boolean showingTrackInfo;


	/**
	 * Action and extra names for AudioCacheService intents, used for downloads and deletes while
	 * the cache service is not bound.
	 */
	final static private String AUDIOCACHE_ACTION_DOWNLOAD = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD";
	final static private String AUDIOCACHE_ACTION_DELETE = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE";

	final static private String AUDIOCACHE_EXTRA_FROM_URI = "com.telvovo.bcs.lagupss.sleman.extra.FROM_URI";
	final static private String AUDIOCACHE_EXTRA_AUTOPLAY = "com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY";


	/**
	 * 50 is kept apart from the storage codes 1 to 3, which double as ringtone type selectors in
	 * requestStorageThenSave and onRequestPermissionsResult.
	 */
	final private static int ACTIVITY_REQUEST_CODE_REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	final private static int ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	final private static int ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	final private static int ACTIVITY_REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	final private static int DIALOG_TRACK_INFO = 2;
	final private static int DIALOG_TRACK_INFO_PROGRESS = 3;

}
