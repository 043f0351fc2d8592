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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Audio164015
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Root of the inflated track-info dialog layout. It is created in onCreateDialog, read by
   * onPrepareDialog to fill the sections, and read by onSaveInstanceState to capture the scroll
   * offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the info dialog's scroll view. It is saved and restored through the bundle,
   * zeroed by showTrackInfo for a fresh dialog, and reapplied in onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo text fields hold what the info dialog displays. setTrackInfo fills them, and
   * they travel through the saved-state bundle so a recreated dialog can show the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up. It is set by the
   * context-menu info entry, consumed by onPrepareDialog, and cleared once showTrackInfo runs or
   * the fetch is cancelled. Its presence in a restored bundle makes onCreate load the playlist
   * with a max age of 0.
   */
  AudioItem gettingTrackItem;
  /**
   * Background fetch currently running for the info dialog, if any. It is kept so that a dialog
   * cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose fetch returned no metadata. hasNewHtml reports false for it,
   * so the next info request for that uri skips the network call. The field is volatile, so a
   * write made on one thread is visible to reads on another.
   */
  volatile String lastBadHtml;

  private static boolean enabled = true;

  /**
   * Taken from the binder in onServiceConnected and nulled only in onDestroy, so it can still
   * point at the service after a disconnect or an unbind. Check serviceBound to know whether the
   * connection is live.
   */
  private AudioService audioService;
  /**
   * serviceBound is set by onServiceConnected, and serviceBinding is set whenever bindService is
   * called. onStart binds only when both are false; onStop unbinds when either is true and then
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone action that is
   * waiting on a permission dialog, the system write-settings screen or a runtime permission
   * result. A value of -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Playlist playlist;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * When true, track 0 is started once the service connects, or when refreshList runs with a
   * service available. onCreate clears it.
   */
  private boolean pendingRefresh;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Static, so all instances of this activity share one reachability helper.
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

  /**
   * -1 means the app-name string resource has not been looked up yet; onCreate resolves it once.
   */
  int appNameResId = -1;
  private Toast toast = null;
  /**
   * Starting colors, kept until applyToolbarColors replaces them from the theme or a swatch. That
   * method runs at the end of onCreate and again on swatch callbacks.
   */
  private int accentColor = -536870913;
  private int primaryColor = -536870913;
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, even when the title view was missing. It is saved across
   * recreation and compared against the no_track string when playback stops.
   */
  private String statusText;

  /**
   * True when the manager builds the playlist from resource arrays, and false when onCreate builds
   * it directly. It gates the refresh action, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view is swapped for a spinner. It is null before the menu
   * exists, or when the refresh entry was removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu reads it and
   * shows the spinner then. It is saved across recreation along with needRefreshAction.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The running info fetch is cancelled and its item dropped, so no fetch stays tied to this
    // destroyed instance. Passing true also asks AsyncTask to interrupt the worker thread.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;

    audioService = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      // Request codes 1 to 3 are the ones ensureStoragePermission passes to requestPermissions,
      // and they match the context-menu groups. A grant starts the matching ringtone type for
      // pendingItemIndex; a denial or an empty result does nothing.
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending values are cleared on every path, including codes handled by the superclass, so
    // a later result cannot reuse a stale row index.
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    // screen. resultCode is not read; canWriteSettings is checked again instead, and on success
    // the saved request moves on to the storage step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // We have permission to write settings
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          ensureStoragePermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        // Permission not granted
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef, and the result of its get() is cast.
      // The seek bar is refreshed first so its state reflects the service that is now available.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      // If the service is already paused on this playlist, the blinking time label is restored,
      // just as AudioServiceReceiver does on a Paused broadcast.
      if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Ensure playlist and list adapter have properly initialized shuffle and repeat modes
      if (playlist != null && audioService != null) {
        // Reconciles the two playlists in three cases. A non-empty service playlist that is the
        // same playlist replaces the local one, so both sides share one object and the service's
        // current index. A different non-empty one keeps playing and the local list stays
        // separate. An empty or missing one is replaced by the local list. Each hand-over resets
        // startIndex to 0 and turns auto-play off.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      // The indicators are redrawn from the stored preferences once the playlist has been chosen.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private CacheLoader cacheLoader;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // Points the cache service at this activity's own cache file name, so cache lookups use this
      // playlist's records.
      cacheService.switchCache("Audio164015_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio164015_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout rather than
      // taking a new one.
      stub.setInflatedId(-1);

      // "Inflate" ViewStub so it can be used like a View
      // If inflate() returns null, hide the stub
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are fetched lazily and kept in fields so updatePlayPauseButtons
    // can reuse them. Every control shares onClick, which switches on the view id, and missing
    // views are skipped.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it can
    // skip a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

    boolean showingCache = false;
    // Restores what onSaveInstanceState wrote. The keys must match those in that method, including
    // "LastBad7Html" exactly as spelled.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved item means a track-info fetch was under way. showingCache then makes the playlist
      // load below use a max age of 0 instead of one day.
      if (gettingTrackItem != null) {
        showingCache = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The title text is restored right away, so the control bar shows it before the service
      // reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingRefresh = false;
    // When the manager is idle, the playlist is set up here. An expandable one turns on the
    // refresh action and is loaded from its saved JSON file, with a max age of
    // DateUtils.DAY_IN_MILLIS (86,400,000 ms) unless an info dialog or fetch is being restored. A
    // non-expandable one is built directly from the resource arrays.
    if (!Audio164015_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio164015_track_types, R.array.Audio164015_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        if (showingTrackInfo || showingCache) {
          loadPlaylist(0);
        } else {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
      } else {
        // This playlist is hard-coded, we have expanded already.
        // We still need to remember which class created it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id and owner are the same ones expandPlaylist uses, so the hard-coded list carries
        // the same identity along with the current shuffle and repeat preferences.
        expander.id = "Audio164015/playlist_635739_495624_164015";
        expander = expander.fromResources(this,
            R.array.Audio164015_track_files,
            R.array.Audio164015_track_titles,
            R.array.Audio164015_track_descriptions,
            R.array.Audio164015_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // The manager is busy. A fresh start recomputes the expandable flag and the refresh action,
      // while a recreation keeps the restored values. The outcome arrives later through
      // PlaylistManagerReceiver, which is registered in onStart.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio164015_track_types, R.array.Audio164015_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio164015_PlaylistManager.isExpanding(this)) {
        // The service is expanding the playlist, so show the user that something is happening.
        showProgressIndicator();
      }
    }

    // While this activity is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentLayout);

    // The display rotation at creation time is stored in lastRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the accent color from the toolbar theme.
    applyToolbarColors(-1);
  }

  private void ensureStoragePermission(int requestCode, int itemIndex) {
    // The request is recorded before any dialog or permission prompt, so the asynchronous
    // callbacks (dialog buttons and onRequestPermissionsResult) know which row and type to act on.
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(
        Audio164015.this,  Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // When the platform says a rationale should be shown, a dialog explains the need first. OK
      // requests the permission under pendingRequestCode; any other button, or a cancel, drops the
      // pending request. Without a rationale the permission is requested directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio164015.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio164015.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(Audio164015.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // The permission is already held. Codes 1 to 3 start their ringtone type at once, any other
      // code is ignored, and the pending request is cleared.
      switch (requestCode) {
        case 1:
          startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          // not interested
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  private void loadPlaylist(long cacheMilliSeconds) {
    // The manager answers with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED, which
    // PlaylistManagerReceiver turns into expandPlaylist. cacheMilliSeconds is passed through as
    // the maximum acceptable age of the saved file.
    Intent loadPlaylist = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.LOAD", null,
        Audio164015.this, Audio164015_PlaylistManager.class);
    loadPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164015_playlist.json");
    loadPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliSeconds);
    startService(loadPlaylist);
  }

  private void savePosition() {
    if (layoutManager != null) {
      // The first fully visible row is stored under listIndex for refreshList to scroll back to.
      // NO_POSITION, from an empty or unlaid list, is stored as 0, and commit writes
      // synchronously.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) pos = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    // Start service to save the playlist to internal memory
    Intent savePlaylist = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.SAVE", null,
        Audio164015.this, Audio164015_PlaylistManager.class);
    savePlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164015_playlist.json");
    // The intent carries only the file name, so the playlist itself is handed to the manager
    // through its static slot before the service starts.
    Audio164015_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylist);
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists only from API level 23, so older versions skip the call.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      // Before API 23, permissions were automatically granted if declared in the manifest
      return true;
    }
  }

  private void expandPlaylist() {
    Intent expandPlaylist = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio164015_PlaylistManager.class);
    // Only a shell carrying the shared id, the modes and the owner class is built here. The
    // manager fills it from the resource arrays named in the extras and saves it to the JSON file
    // because of SAVE_AFTER_EXPANDING. It replies with PLAYLIST_EXPANDED or an ERROR broadcast,
    // and either one hides the spinner started below.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio164015/playlist_635739_495624_164015";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio164015_PlaylistManager.setCurrentPlaylist(expander.build());
    expandPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio164015_track_files);
    expandPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio164015_track_titles);
    expandPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio164015_track_descriptions);
    expandPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio164015_track_types);
    expandPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164015_playlist.json");
    expandPlaylist.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandPlaylist);

    showProgressIndicator();
  }

  private boolean hasTelephony() {
    // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
    // manager counts as having telephony. The result hides the ringtone menu entry and blocks
    // setting a ringtone.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  private int lastRotation = -1;

  private CacheStatusTask cacheStatusTask;
  /**
   * Reconciles cache records with playback off the main thread. The activity field must be set
   * before execute, because every step reads through it. The result is a Boolean telling whether
   * any record changed.
   */
  final class CacheStatusTask extends AsyncTask {

    Audio164015 activity;

    @Override
    protected Object doInBackground(Object... nothing) {

      boolean modified = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // keepExisting and autoDownload come from the cache preferences and are read once per run.
        boolean keepExisting = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownload();
        if (activity.audioService != null) {
          // When the service holds a different playlist, sync is false and currentItem is an empty
          // item, so no row is treated as the current track.
          boolean sync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = (sync ? activity.audioService.getCurrentItem() : AudioItem.empty());
          final int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean currentTrack = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // The cached flag is kept only when existing files are kept and a non-empty url
                // maps to a file that exists; otherwise it is cleared.
                if (cacheItem.cached &&
                    !(keepExisting && activity.cacheService != null && url != null && url.length() > 0
                        && new File(activity.cacheService.getPath(url)).exists())) {
                  // Clear the cached flag unless existing files are kept and the file is present.
                  activity.cacheService.setCached(url, false);
                  modified = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, QUEUED items that are cacheable and not live start a
                // download. Otherwise an entry still marked PLAYING or STREAMING is reset to
                // STOPPED, unless it is the current track of a synced service. Example: the
                // service plays another playlist, so sync is false, and a STREAMING entry here
                // becomes STOPPED with modified set.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING)
                    && (!sync || !currentTrack)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while it plays, and PAUSED
              // while it is paused. These writes set modified even when the state was already the
              // same.
              if (sync && currentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    modified = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    modified = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          // Without a bound service, only the cached-flag check runs.
          final int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached &&
                    !(keepExisting && activity.cacheService != null && url != null && url.length() > 0
                        && new File(activity.cacheService.getPath(url)).exists())) {
                  // Clear the cached flag unless existing files are kept and the file is present.
                  activity.cacheService.setCached(url, false);
                  modified = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(modified);
    }

    @Override
    protected void onPostExecute(Object modified) {
      // The adapter is redrawn only when the task was not cancelled and something changed.
      if (!isCancelled() &&
          ((Boolean) modified).booleanValue() != false) {

        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private void syncPlaylist(Playlist targetPlaylist) {
    // Hands targetPlaylist to the service, after first carrying over where the service currently
    // is in it. Both the service and the target must be non-null; when the service has no
    // playlist, the target is handed over as is.
    if (audioService != null && targetPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();

        // If the service playlist matches the local field, the index work is skipped. If it is not
        // the same playlist as the target, the method returns early and leaves the service
        // untouched.
        if (!servicePlaylist.matches(playlist)) {
          // Only sync playlists that are the same as the target
          if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
            return;
          }

          // The service's own index is trusted only when it points at the item the service is
          // playing. Otherwise that item is looked up in the target, first as an item and then by
          // uri. Example: the service index is 3 but its current item now sits at 5 in the
          // reloaded list, so indexOf gives 5 and the target's current index becomes 5.
          int servIndex = servicePlaylist.getCurrentIndex();
          if (servIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servIndex), audioService.getCurrentItem())) {
            // Service playlist's current index is not valid; look up the service's current item instead.
            AudioItem servItem = audioService.getCurrentItem();
            if (servItem != null) {
              servIndex = targetPlaylist.indexOf(servItem);
              if (servIndex == -1) {
                servIndex = targetPlaylist.indexOfUri(servItem.uri);
              }
            } else {
              servIndex = -1;
            }
          }

          if (targetPlaylist.isValidIndex(servIndex)) {
            targetPlaylist.setCurrentIndex(servIndex);
          }
        }
        // The target also takes the service's playback state, and then it replaces the service's
        // playlist with startIndex 0.
        targetPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(targetPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void applyToolbarColors(int swatch) {
    int attrResId;

    // -1 means no swatch, so the accent comes from the toolbar theme's primary color. If the theme
    // attribute does not resolve, the accent stays unchanged.
    if (swatch == -1) {
      attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attrResId != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrResId));
      }
    } else {
      accentColor = swatch;
    }

    // Try to set an explicit primary color
    primaryColor = accentColor;
    attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attrResId != 0) {
      primaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrResId), accentColor);
    }

    // The transport buttons and the time and title labels take the accent color. Shuffle and
    // repeat take the primary color, which updateShuffleIndicator and updateRepeatIndicator use
    // for their off state.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textSwatch) {
    // A real swatch paints the control bar. textSwatch goes to applyToolbarColors, where -1 falls
    // back to the theme.
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarColors(textSwatch);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // Shuffle on is drawn in the accent color. Sequential, and any other mode, use the primary
      // color and the plain shuffle icon.
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // Both the local and the service playlist take the mode. The local one is shuffled first, and
    // the service one is reshuffled only when its order differs from the local one, so an object
    // shared by both is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The mode is persisted under PLAYLIST_MODE, where getShuffleMode and onPrepareOptionsMenu
    // read it. commit writes synchronously.
    SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      // Off shows the plain repeat icon in the primary color. One-track shows the repeat-one icon
      // and all-tracks shows the plain icon, both in the accent color.
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The service, the local playlist, the indicator and the REPEAT_MODE preference all take the
    // new mode. The toast appears only for a non-empty message.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The stored preference wins, defaulting to SEQUENTIAL when it is absent; an unknown stored
    // name makes Enum.valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL
    // fallbacks apply only if getSharedPreferences returns null.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          pref.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Uses the same lookup as getShuffleMode, with the REPEAT_MODE key and an OFF default.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          pref.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void showToast(String message) {
    // One Toast instance is reused, so each message replaces the text of the previous one. Null or
    // empty messages show nothing.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio164015.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Builds share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
   * 1999)", then a space and the URL if the item has one. A non-empty result is then wrapped in
   * the listening_to string; an empty one is returned as "".
   */
  private String getNowPlayingText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      // A titled item gets its details in parentheses. Example without an artist: album "B" and
      // year "1999" give "Song (B, 1999)".
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          // Append the available details in parentheses, separated by commas
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        // An item with no title falls back to its uri alone, or to "" when it has no uri, which
        // the final step returns as "".
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is on, the share entry is always shown as an action with its icon; otherwise it
    // is removed from the inflated menu.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh entry is kept only when needRefreshAction is set. Its MenuItem is stored for the
    // spinner, and a spinner that was requested earlier is shown now.
    if (!needRefreshAction) {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    } else {
      refreshItem = menu.findItem(R.id.refresh);

      // Check if we should manually start progress indication.
      if (startProgressWhenReady) {
        showProgressIndicator();
      }
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // The radio items are checked from the stored modes. Any shuffle mode other than SEQUENTIAL
    // checks the "on" entry, and an unknown repeat mode checks "off".
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        item = sub.findItem(
            (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on));
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        item = sub.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean used = false;
    int id = item.getItemId();
    switch (id) {
      // Playback commands reach the service as start intents built from its action strings, not as
      // direct method calls.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio164015.this, audioService.getClass()));
        }
        used = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(Audio164015.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        used = true;
        break;
      // The scroll position is saved first because expansion replaces the list, and refreshList
      // then scrolls back to the stored row.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        used = true;
        break;
      case R.id.share:
        String title = "";
        String url = "";
        String nowPlayingText = "";
        // A prepared service supplies the text, skipping its no_track placeholder, with the
        // current item's uri appended when it is shareable. Otherwise getNowPlayingText describes
        // the local current item. Empty text falls back to the app name.
        if (audioService != null && audioService.isPrepared()) {
          title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.hasShareableUri()) {
            url = item1.uri;
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1){
          AudioItem item1 = playlist.getCurrentItem();
          nowPlayingText = getNowPlayingText(item1);
        }
        if (nowPlayingText.length() == 0) {
          String appName = AppUtils.getAppName(Audio164015.this, appNameResId);
          nowPlayingText = getString(R.string.listening_to, appName);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(share);
        used = true;
        break;
      // The shuffle choices leave used false, so the superclass also sees the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // The repeat choices count as handled only when there is a playlist. Without one, the mode
      // is left unchanged and the superclass gets the item.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          used = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          used = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          used = true;
        }
        break;
      }
      default:
        break;
    }
    return used ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean used = false;
    // The item id is the row index and the group id is the action, as added in
    // onCreateItemContextMenu.
    int index = item.getItemId();
    if (index != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {
        // Ringtone, notification and alarm start a chain of steps. Without write-settings access,
        // requestWriteSettingsPermission opens the system screen and onActivityResult resumes the
        // request. ensureStoragePermission then asks for storage if needed,
        // onRequestPermissionsResult resumes, and startSetRingtone runs last. A disabled type
        // still counts as handled.
        case 1: {
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        }
        case 2: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        }
        case 3: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        }
        case 4: {
          if (shareEnabled) {
            // Sharing a row uses getNowPlayingText and falls back to the app name. A missing
            // playlist or item shows an error toast instead.
            Intent share = null;

            if (playlist != null) {
              AudioItem currItem = playlist.getItem(index);
              if (currItem != null) {
                String nowPlayingText = getNowPlayingText(currItem);
                if (nowPlayingText.length() == 0) {
                  String appName = AppUtils.getAppName(Audio164015.this, appNameResId);
                  nowPlayingText = getString(R.string.listening_to, appName);
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(Audio164015.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio164015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (share != null) {
              startActivity(share);
            }
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              // The progress dialog's onPrepareDialog picks up gettingTrackItem and starts the
              // fetch.
              gettingTrackItem = item1;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        }
        case 11: {
          if (playlist != null) {
            AudioItem currItem = playlist.getItem(index);
            if (currItem != null) {
              // Download requests apply only to items that are cacheable and not live. Without a
              // bound cache service, an intent carries the uri and the autoplay flag, which is
              // true here and false in group 12.
              if (currItem.isCacheable() && !currItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(currItem.uri, false, true);
                } else {
                  Intent cache = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cache.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", currItem.uri);
                  cache.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                  startService(cache);
                }
              }
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem currItem = playlist.getItem(index);
            if (currItem != null) {
              if (currItem.isCacheable() && !currItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(currItem.uri, false, false);
                } else {
                  Intent cache = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cache.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", currItem.uri);
                  cache.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                  startService(cache);
                }
              }
            }
          }
          break;
        }
        case 13: {
          // Cancelling needs the bound cache service; without it the request does nothing.
          if (playlist != null && cacheService != null) {
            AudioItem currItem = playlist.getItem(index);
            if (currItem != null) {
              cacheService.cancelDownload(currItem.uri);
            }
          }
          break;
        }
        case 14: {
          playTrackAt(index);
          break;
        }
        case 15: {
          playTrackAt(index);
          break;
        }
        case 16: {
          // Pause and stop act only on the row that is the current track of the playlist the
          // service holds.
          if (audioService != null && playlist != null) {
            boolean isSync = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isSync && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, Audio164015.this, audioService.getClass()));
            }
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null) {
            boolean isSync = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isSync && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, Audio164015.this, audioService.getClass()));
            }
          }
          break;
        }
        case 18: {
          if (audioService != null && playlist != null) {
            boolean isSync = false;
            isSync = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean changed = false;
            // On the current synced track, playback seeks to 0 and the cached size is reset. On
            // any other row only the cached size is reset, which needs the cache service. Either
            // change redraws the list.
            if (isSync && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setSize(playlist.getUri(index), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setSize(playlist.getUri(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            AudioItem currItem = playlist.getItem(index);
            if (currItem != null) {
              // Deletion goes straight to a bound cache service, or otherwise through a DELETE
              // intent.
              if (cacheService != null) {
                cacheService.deleteCachedFile(currItem.uri);
              } else {
                Intent delete = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                delete.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", currItem.uri);
                startService(delete);
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      // Every matched group reaches this line and sets used, so the superclass call below happens
      // only for NO_POSITION.
      used = true;
    }
    return used ? used : super.onContextItemSelected(item);
  }

  private void setCurrentTimeText(String formatted) {
    // The view is looked up once and cached; unlike the title view and the seek bar, onStop does
    // not clear it.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(formatted);
    }
  }

  private void setTotalTimeText(String formatted) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(formatted);
    }
  }

  private boolean isPlayingThisPlaylist() {
    // Returns true whenever the service holds this same playlist, whether or not anything is
    // playing.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSamePlaylist(servicePlaylist)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions such as NO_POSITION are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // The local playlist is handed to the service, and play starts at its current index, or at
        // 0 when there is no playlist. The tap does nothing while audioService is null.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio164015.this, audioService.getClass());
          playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, Audio164015.this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Audio164015.this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // If the service holds this playlist, the service steps tracks. Otherwise only the local
        // current index moves and the list is redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, Audio164015.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Audio164015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, Audio164015.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(Audio164015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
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

  private void playTrackAt(int index) {
    if (playlist != null) {
      // The local index is set before the adapter is read. A missing adapter or item, such as an
      // index out of range, stops here without starting playback.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
    if (currItem == null) return;

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio164015.this, audioService.getClass());
      playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Clearing trackTitleView makes the next updateSeekBar fetch the title from the service.
      // When the service reference exists but serviceBound is false, the play intent itself is
      // used to bind again; otherwise the seek bar is refreshed now.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void updateSeekBar() {
    // The seek bar is looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // The seek bar is enabled only while the service holds this playlist. When the service is
      // prepared, max becomes the duration and a position or duration of -1 shows 0:00. A playing
      // service starts the one-second progressUpdater loop.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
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

        // A user drag seeks the service only while it holds this playlist, and the current-time
        // label follows the drag either way. The listener is replaced on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Playing on another playlist counts as not playing, so the play button shows. When both views
    // exist, exactly one of play and pause is visible.
    playing &= isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Created on the thread that builds the activity, so posted runnables run on that thread's
   * looper. showTrackInfo and the error path of the info fetch post through it.
   */
  private final Handler handler = new Handler();
  /**
   * Reschedules itself every 1000 ms through the seek bar while the service plays. It stops once
   * the service is not playing, or the service or seek bar field is gone.
   */
  private Runnable progressUpdater = new Runnable() {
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
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private void setTrackTitle(String trackTitle) {
    // statusText is updated even when the view cannot be found, so the saved state and the stop
    // handling see the latest text.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Toggles the current time label on each tick. Started on Paused, and stopped on Preparing, Playing
   * and Stopped.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only react to events while the service plays this playlist
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
        intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);

        // The state name is parsed with Enum.valueOf, which throws for a null or unknown name.
        // After each state the list is redrawn so the row states follow.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // The blinker may have left the label invisible, so it is made visible again after
            // stopping.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop the title is blanked, unless it is the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            // updateSeekBar restarts the one-second progress loop.
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          default: {
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes from the SEEK_POSITION extra, defaulting to 0, and updates only a
          // seek bar that is already cached.
          int position = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          // A new non-empty text is blanked while the service is stopped and a real title is
          // showing. Example: stopped with "Song A" showing, a new text "Song B" sets the title to
          // "".
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title as it is.
        String errorMessage = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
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
      if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // isSync is taken before the playlist is replaced. It is true when the service is bound
        // and holds either no playlist or the same playlist as the current local one.
        boolean isSync = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The preference modes override whatever the loaded playlist carried. The playlist is then
        // synced with the service, shown, saved back, and handed to the service again if the two
        // were in step.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio164015_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (isSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // After loading, the seek bar and the blinking pause state are restored as in
          // onServiceConnected.
          updateSeekBar();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There is no usable saved file, so expansion from the resource arrays starts instead.
        expandPlaylist();
      } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Works like the loaded case, except there is no save here, because the expand request
        // already asked the manager to save. The spinner is hidden even when no playlist arrived.
        boolean isSync = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist expandedPlaylist = Audio164015_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideProgressIndicator();
      } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING hides the spinner. PlaylistStatus.valueOf throws for an unknown
        // name.
        String statusName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainingInstance is set here and cleared in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For an expandable playlist, the manager's stored status decides the reload. EXPANDED expands
    // again, SAVED loads the file with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus status = Audio164015_PlaylistManager.readStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding uses the START action intent with player type 0. serviceBinding prevents a second
    // bind while the first is still pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null,
          Audio164015.this, AudioService.class);
      bindIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null. onStop unregisters and nulls all
    // three, so every onStart after a stop registers fresh ones.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164015.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }
    // Brings the seek bar and buttons up to date when the service is already connected.
    updateSeekBar();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys mirror the reads in onCreate. The scroll offset is saved only while the info dialog
    // is shown.
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved on every pause, so refreshList can scroll back to it.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if (playlistExpandable &&
        !Audio164015_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    // Unbinds a completed or a pending connection. Both flags are reset so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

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

    // Stopping the blinker and showing the label leaves the time visible. The seek bar and title
    // views are dropped so they are looked up again after a restart.
    if (blinkTimer != null) blinkTimer.stop();
    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    trackTitleView = null;
    seekBar = null;

    // No longer trying to animate and update menu item action view
    hideProgressIndicator();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
  protected void onUserLeaveHint() {
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }

  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    // The request is recorded before the dialog is shown. OK opens the system screen for this
    // package under request code 50, which onActivityResult handles; any other button or a cancel
    // clears the request.
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                startActivityForResult(intent, 50);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  private void startSetRingtone(int position, int type) {
    // The checks run in this order: external storage mounted, playlist present, index valid and
    // item found, item not a live stream, and not a ringtone on a device without telephony. Each
    // failure shows its own toast. getTypeName throws for types other than the three passed here.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(Audio164015.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(Audio164015.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio164015.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The service receives the item, the playlist's folder and the RingtoneManager type.
            // Its result comes back as a RINGTONE_SET or ERROR broadcast, which
            // SetRingtoneReceiver is registered for.
            Intent setRingtone = new Intent(Audio164015.this, SetRingtoneService.class);
            setRingtone.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", item);
            setRingtone.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtone.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtone);
          }
        } else {
          Toast.makeText(Audio164015.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio164015.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    // Usable metadata appends the stream title after a blank line. It also builds a status block
    // of online state, listeners, peak, max and bitrate, one per line, using the platform line
    // separator. Without metadata the block is empty, so the dialog hides that section.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String sep = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0) {
        this.trackInfoTitle = item.title + sep + sep + metadata.getStreamTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      this.trackInfoShoutcast =
          (metadata.online != 0 ?
              getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline)) + sep +
              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
              getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    // Artist, album and year are always empty here, so onPrepareDialog hides those sections. The
    // description comes from the item.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The running task is done
    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Close the progress dialog
          removeDialog(DIALOG_PROGRESS);

          setTrackInfo(item, metadata);
          Audio164015.this.trackInfoScrollY = 0;
          Audio164015.this.showingTrackInfo = true;
          showDialog(DIALOG_TRACKINFO);

          // A live stream that returns no metadata has its uri remembered. hasNewHtml then makes
          // the next request skip the fetch and show empty metadata at once.
          if (item.type.isLiveStream() && hasNewHtml(item.uri)
              && (metadata == null || metadata == StreamMetadata.empty())) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Menu item ids carry the row index and group ids carry the action, which
    // onContextItemSelected reads. An invalid index gets no menu entries.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem currItem = playlist.getItem(index);
      if (currItem != null) {
        menu.setHeaderTitle(currItem.title);
        // The info entry is offered only when the row has an item.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in startSetRingtone.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private String getTypeName(int type) {
    // Maps a RingtoneManager type to its display name for toasts; any other value throws
    // IllegalArgumentException.
    String name = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return name;
  }

  /**
   * True while the info dialog is meant to be visible. It is set in showTrackInfo, cleared by the
   * dialog's OK or cancel, and saved across recreation.
   */
  boolean showingTrackInfo;
  /**
   * Ids for the legacy managed dialogs, passed to showDialog and removeDialog.
   */
  private static final int DIALOG_PROGRESS = 3;
  private static final int DIALOG_TRACKINFO = 2;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Managed dialogs are created once per id and reused, with onPrepareDialog run before each
    // show. The info view is inflated here and kept in trackInfoView.
    switch (id) {
      case DIALOG_TRACKINFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case DIALOG_PROGRESS: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running fetch and removes the dialog, so the
        // next showDialog builds a new one. With no task running, the cancel only dismisses it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;

              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACKINFO) {
      // Each section is shown only when its text is non-empty, and the heading, divider and text
      // are hidden together. An empty title shows the no-title string instead.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The saved scroll is applied in a posted runnable, so it runs after the dialog's
            // layout.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Reset to saved Y.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Starts the fetch for the chosen item. Live streams fetch stream metadata unless hasNewHtml
      // rejects the uri; assets read their file descriptor, with the playlist folder as a prefix
      // when one is set; other items use RemoteInfoTask. Each path ends in showTrackInfo.
      final AudioItem item = gettingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            gettingTrackItem = item;

            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
              @Override
              public void onLoaded(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;

            String[] params = new String[1];
            params[0] = item.uri;
            task.execute(params);
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          gettingTrackItem = item;
          // The listener calls showTrackInfo with null metadata, which setTrackInfo treats as no
          // metadata, so only the title and description appear.
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo metadata) {
              showTrackInfo(item, null);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String uri = item.uri;
              String folder = (playlist != null ? playlist.folder : null);
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor params = getAssets().openFd(uri);
              task.execute(new AssetFileDescriptor[] { params });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(item, StreamMetadata.empty());
                  }
                });
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            String[] params = new String[1];
            params[0] = item.uri;
            task.execute(params);
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_PROGRESS);
          }
        });
      }
    }
  }

  /**
   * Returns false for a null url or for the uri stored in lastBadHtml; onPrepareDialog and
   * showTrackInfo use it to skip live streams that already returned no metadata.
   */
  private boolean hasNewHtml(String url) {
    // Assume we have new html if url has a value
    return url != null && !url.equals(lastBadHtml);
  }

  private void refreshList() {
    if (recyclerView != null) {
      // The adapter is created once, with this activity as the click and context-menu listener;
      // later calls only swap its playlist. The row saved by savePosition is then scrolled back
      // into view.
      if (recyclerView.getAdapter() == null) {
        RecyclerView.Adapter adapter =
            new PlaylistAdapter(Audio164015.this, this, Audio164015.this, playlist, R.layout.audio_list_row_audio164015);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scroll to the last saved list position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listPos = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listPos);
        }
      }

      // A pending refresh starts track 0 when the service is stopped, or paused on another
      // playlist. The flag is cleared only once a service is available, so a call without one
      // leaves it for onServiceConnected.
      if (pendingRefresh && playlist != null) {
        if (audioService != null) {
          boolean isSync = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isSync)) {
            playTrackAt(0);
          }
          pendingRefresh = false;
        }
      }
    }
  }

  private void showProgressIndicator() {
    // Without the refresh item, the request is deferred through startProgressWhenReady, which
    // onCreateOptionsMenu honors.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideProgressIndicator() {
    // Also clears the deferred request, so a later menu creation does not start the spinner.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }
}
