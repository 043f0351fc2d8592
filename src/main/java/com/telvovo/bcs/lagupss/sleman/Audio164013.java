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

public class Audio164013 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener
{

   /**
    * Keys used by savePlaylistState in the activity's own preferences; refreshList reads
    * LIST_INDEX_KEY back to scroll the list to the same row after the playlist is shown again.
    */
   private static final String LIST_INDEX_KEY = "listIndex";
   private static final String PLAYER_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   /**
    * Bundle key under which the item whose track info is being fetched is saved as a Parcelable;
    * its presence on restore marks a fetch as in progress in onCreate.
    */
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

   /**
    * Keys for the track-info dialog contents, written in onSaveInstanceState and read back in
    * onCreate so a recreated dialog shows the same text and scroll position.
    */
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume a
    * pending ringtone request.
    */
   private static final int ACTIVITY_WRITE_SETTINGS = 50;
   /**
    * These values serve both as the pending permission type and as the request code passed to
    * requestPermissions, so onRequestPermissionsResult can map the code straight to a ringtone
    * type.
    */
   private static final int REQUEST_RINGTONE = 1;
   private static final int REQUEST_NOTIFICATION = 2;
   private static final int REQUEST_ALARM = 3;
   /**
    * Dialog ids for showDialog and onCreateDialog; they share numbers with the request codes
    * above, but the two sets are never compared with each other.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GET_TRACK_INFO = 3;
   /**
    * Bundle key for the last text shown as the track title.
    */
   private static final String STATUS_TEXT_KEY = "StatusText";
   /**
    * Keys in the PREFERENCES_NAME file; the values stored are enum constant names, read back with
    * valueOf.
    */
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   /**
    * Context menu group id for the track-info item; onContextItemSelected switches on the group
    * id, not the item id.
    */
   private static final int CONTEXT_MENU_INFO = 6;

   /**
    * File name handed to the playlist manager for load, expand and save, so all three work on the
    * same stored playlist.
    */
   private static final String PLAYLIST_FILE = "Audio164013_playlist.json";

   /**
    * Resource id of the app name, resolved once in onCreate; -1 means it has not been looked up
    * yet.
    */
   int appNameResId = -1;

   /**
    * Name of the shared preferences file that holds the shuffle and repeat modes, kept apart from
    * the activity's own getPreferences file.
    */
   private static final String PREFERENCES_NAME = "com.telvovo.bcs.lagupss.sleman.AudioActivity";

   /**
    * Group ids for row context menu items; each added item carries the playlist position as its
    * item id, which onContextItemSelected reads back as the track index.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_PLAY = 14;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_STOP_AND_REWIND = 18;

   /**
    * Group ids handled by onContextItemSelected for pausing, deleting and caching actions;
    * onCreateItemContextMenu adds only the info, ringtone, notification, alarm and share groups.
    */
   private static final int CONTEXT_MENU_DELETE = 19;
   private static final int CONTEXT_MENU_CACHE = 11;
   private static final int CONTEXT_MENU_QUEUE = 12;
   private static final int CONTEXT_MENU_SELECT_QUEUE = 13;

   /**
    * Same file as PLAYLIST_FILE, so a save overwrites exactly what a later load reads.
    */
   private static final String SAVE_PLAYLIST_FILE = PLAYLIST_FILE;

   /**
    * Bundle key for lastBadHtml, used under the string shown.
    */
   private static final String LAST_BAD6_HTML_KEY = "LastBad7Html";
   /**
    * Bundle keys for the refresh-action flags and the track-info dialog flag, so the menu and
    * dialogs come back in the same state after recreation.
    */
   private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
   private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

   /**
    * A ringtone request waiting for a permission step: the REQUEST_* type and the playlist
    * position. -1 in either means nothing is pending; every outcome path (grant, refusal, cancel)
    * resets both to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingItemId = -1;

   /**
    * Player type read from the podcast preferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Static, so one reachability helper is shared by every instance of this activity; used by
    * isParentReachable.
    */
   private static AndromoActivity.ParentReachability parentReachability =
      new AndromoActivity.ParentReachability();

   /**
    * Receivers and the cache task; a non-null receiver field means it is registered. onStart
    * creates and registers them, onStop unregisters them and sets the fields back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Background task that reconciles cache entries with disk and playback state; onStop cancels it
    * and drops the reference.
    */
   private CacheStatusTask cacheStatusTask;

   private static boolean firstRun = true;

   /**
    * Set from the binder in audioConnection and cleared in onDestroy; almost every method checks
    * it for null because the bind is asynchronous.
    */
   private AudioService audioService;
   private TextView trackTitleView;
   private SeekBar seekBar;
   /**
    * The activity's track list; after onServiceConnected it can be the very object the service
    * uses, so index and mode changes made here are then seen by the service.
    */
   private Playlist playlist;
   /**
    * Set false in onCreate; when true, onServiceConnected or refreshList plays the first track
    * once and clears it.
    */
   private boolean refreshOnResume;
   /**
    * View of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Single toast reused by showToast so repeated shuffle or repeat taps replace the message
    * instead of queueing new toasts.
    */
   private Toast toast = null;

   /**
    * True from the bindService call until onStop unbinds, so onStart does not bind twice while a
    * connection is still pending.
    */
   private boolean serviceBindRequested = false;
   /**
    * Phase of the blinking current-time label; flipped on each blink step.
    */
   private boolean titleBlinkOn = false;

   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * Refresh menu item, set only when the options menu keeps the refresh action; null otherwise.
    */
   private MenuItem refreshMenuItem;

   /**
    * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
    * honours it once refreshMenuItem is available.
    */
   private boolean startProgressWhenReady;
   /**
    * True when the playlist is built by the manager service rather than straight from resources;
    * controls loading in onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Whether the options menu keeps its refresh action; set together with playlistExpandable.
    */
   private boolean needRefreshAction;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;

   /**
    * Switches for the context and options menu entries; all start enabled, and disabled entries
    * are neither added nor acted on.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   /**
    * Colours for the control icons and texts; the initial value stays in place when
    * applyToolbarColor finds no toolbar theme and gets no swatch colour.
    */
   private int inactiveColor = -536870913;
   private int activeColor = -536870913;
   /**
    * Light toolbar colour last applied to the controls background by onToolbarSwatchReady.
    */
   private int toolbarColor;

   /**
    * True while the track-info dialog is meant to be visible; it decides whether the scroll offset
    * is saved and makes onCreate ask for a fresh playlist (max age 0) instead of a cached one.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the track-info description, restored after layout in onPrepareDialog.
    */
   int trackInfoScrollY;

   /**
    * Text fields rendered by onPrepareDialog for DIALOG_TRACK_INFO; an empty or null value hides
    * that section of the dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Last text passed to setTrackTitle, kept even when the title view is not found, so it survives
    * in the saved state.
    */
   private String statusText;
   /**
    * True only between onServiceConnected and onServiceDisconnected or onStop; different from
    * serviceBindRequested, which is already true while the bind is pending.
    */
   private boolean serviceBound = false;
   /**
    * Tracks the cache service connection the same way serviceBound does for the audio service.
    */
   private boolean cacheServiceBound;

   /**
    * URI of the last live stream whose metadata fetch came back empty; isNewBadHtml compares
    * against it so the same stream is not fetched again straight after a failure. Volatile so a
    * write is visible to any thread that reads it.
    */
   volatile String lastBadHtml;
   /**
    * Item whose track info is being fetched, or null when no fetch is pending; saved as a
    * Parcelable so the fetch can be resumed after recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * Running track-info task, kept so the progress dialog's cancel and onDestroy can cancel it.
    */
   TrackInfoTask trackInfoTask;

   /**
    * Handler created with the activity on the main thread, so posted runnables touch views on that
    * thread.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation recorded in onCreate; -1 until a display is found.
    */
   private int lastRotationValue = -1;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheLoader pendingTask;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private AudioCacheService audioCacheService;

   /**
    * Connection for the audio service. On connect it adopts or seeds the service's playlist,
    * refreshes the seek bar and indicators, and plays the first track if refreshOnResume asks for
    * it.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder carries a reference to the service object itself, so calls below go straight
         // to the service instance.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Runs before the playlist reconciliation, so the controls first show whatever the
         // service is already doing.
         updateSeekBar();

         // A paused track on this activity's playlist shows as a blinking current time, as the
         // Paused broadcast case does.
         if (Audio164013.this.audioService.getState() == AudioService.PlaybackState.Paused
             && isPlayingCurrentPlaylist())
         {
            startBlinking();
         }

         // Reconcile the two lists: if the service already holds a non-empty list that is the same
         // playlist, the activity adopts the service's instance so its current index and play
         // state show; if the service list is null or empty, the service gets the activity's list.
         // A service playing some other non-empty playlist is left untouched.
         if (Audio164013.this.playlist != null && Audio164013.this.audioService != null)
         {
            Playlist newPlaylist = Audio164013.this.audioService.getPlaylist();
            if (newPlaylist != null && newPlaylist.size() != 0)
            {
               if (Audio164013.this.playlist.isSamePlaylist(newPlaylist))
               {
                  Audio164013.this.playlist = newPlaylist;
                  // Clears startIndex and auto-play on the service; the same pair is set wherever
                  // this activity hands the service a playlist.
                  Audio164013.this.audioService.startIndex = 0;
                  Audio164013.this.audioService.setAutoPlay(false);

                  final PlaylistAdapter adapter =
                     (PlaylistAdapter) Audio164013.this.recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(newPlaylist);
                  }
               }
            }
            else
            {
               // The service had no usable playlist, so it takes the activity's list without
               // starting playback.
               Audio164013.this.audioService.setPlaylist(Audio164013.this.playlist);
               Audio164013.this.audioService.startIndex = 0;
               Audio164013.this.audioService.setAutoPlay(false);

            }

            // One-shot autoplay: the first track starts once and the flag is cleared so
            // reconnections do not start it again.
            if (Audio164013.this.refreshOnResume)
            {
               Audio164013.this.playTrack(0);
               Audio164013.this.refreshOnResume = false;
            }
         }

         // Indicators come from the stored preferences, not from the service, so they match the
         // options menu checks.
         Audio164013.this.updateShuffleIndicator(Audio164013.this.getPlaylistMode());
         Audio164013.this.updateRepeatIndicator(Audio164013.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only serviceBound is cleared; serviceBindRequested stays true so onStart does not bind
         // again before onStop unbinds.
         serviceBound = false;
      }
   };
   /**
    * Connection for the cache service; on connect it points the service at this activity's own
    * cache data file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         // Same binder pattern as audioConnection: the service object comes straight from the
         // binder's reference.
         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.switchCache("Audio164013_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // Any pending cache load is dropped with the connection.
         pendingTask = null;
      }
   };

   /**
    * Blink step for a paused track: each run flips the current-time label between visible and
    * invisible. stopBlinking leaves it visible.
    */
   private Blinker blinkTask = new Blinker(new Runnable()
   {

      @Override
      public final void run()
      {
         // Nothing happens until the current-time view has been looked up by setCurrentTimeText.
         if (currentTimeView != null)
         {
            if (titleBlinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkOn = !titleBlinkOn;
         }
      }
   });
   /**
    * Polls the service once a second while it plays, moving the seek bar and current-time label;
    * it stops rescheduling itself as soon as isPlaying is false, and updateSeekBar starts it
    * again.
    */
   private Runnable progressUpdater = new Runnable()
   {

      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               final int currentPosition = audioService.getPosition();
               // -1 means the service has no position; the seek bar clamps a negative progress to
               // its minimum and the label shows 0:00.
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));

               }
               else
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText("0:00");
               }

               // Re-posting on the seek bar ties the next tick to that view; when playback stops,
               // the chain ends.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   // Brings the cache entries of the playlist in line with the files on disk
   // and with the current playback state.
   final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean>
   {
      /**
       * Must be assigned before execute; doInBackground dereferences it without a null check.
       */
      Audio164013 activity;

      @Override
      protected final Boolean doInBackground(Void... params)
      {
         // Becomes true whenever any cache entry is changed, so onPostExecute redraws the list
         // only when needed.
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Preferences are read once per run, so a change during the loop takes effect on the
            // next run.
            final boolean cacheEnabled = CachePrefs.isCacheEnabled();
            final boolean resumeQueued = CachePrefs.isAutoDownload();
            // With a bound audio service, playback state is reconciled too; without one, only the
            // cached flags are checked (the else branch below).
            if (activity.audioService != null)
            {
               // Only items of the playlist the service is actually playing can be the current
               // item.
               final boolean isCurrentPlaylist =
                  activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

               final AudioItem currentItem;
               if (isCurrentPlaylist)
               {
                  currentItem = activity.audioService.getCurrentItem();
               }
               else
               {
                  // For a different playlist, the empty item stands in as the current one, so no
                  // row is treated as the current track.
                  currentItem = AudioItem.empty();
               }

               final int trackCount = activity.playlist.size();
               String itemURI;
               AudioItem item;
               // The loop checks isCancelled on each item, so onStop's cancel(true) ends it early.
               for (int index = 0; index < trackCount && !isCancelled(); index++)
               {
                  item = activity.playlist.getItem(index);
                  // Null slots in the playlist are skipped rather than ending the loop.
                  if (item == null)
                  {
                     continue;
                  }

                  itemURI = item.uri;
                  final boolean isCurrentItem = item.isSameAs(currentItem);

                  // For items known to the cache service: clear the cached flag when caching is
                  // off or the file is missing; resume a queued download when auto-download is on;
                  // and mark a leftover PLAYING or STREAMING state as STOPPED unless it is the
                  // current item of the current playlist. Example: cached is true, caching is on,
                  // but the file is gone, so setCached(uri, false) runs and changed becomes true.
                  if (activity.audioCacheService.hasItem(itemURI))
                  {
                     final CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
                     // Both conditions are needed: caching switched off or the file deleted
                     // outside the app makes a cached entry stale.
                     if (cacheItem.cached
                         && (!cacheEnabled || !activity.isCachedFilePresent(itemURI)))
                     {
                        activity.audioCacheService.setCached(itemURI, false);
                        changed = true;
                     }

                     final CacheItem.CacheState state = cacheItem.state;
                     if (resumeQueued && state == CacheItem.CacheState.QUEUED)
                     {
                        // Live streams and non-cacheable items are never downloaded, even when
                        // queued.
                        if (item.isCacheable() && !item.type.isLiveStream())
                        {
                           activity.audioCacheService.download(item.uri, false, false);
                        }
                     }
                     else if (state == CacheItem.CacheState.PLAYING
                              || state == CacheItem.CacheState.STREAMING)
                     {
                        // A PLAYING or STREAMING state left on any row other than the one now
                        // playing is reset to STOPPED.
                        if (!isCurrentPlaylist || !isCurrentItem)
                        {
                           activity.audioCacheService.setStatus(itemURI,
                                                               CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // The current item gets its live state written every run, whether or not the
                  // cache already had an entry for it: STREAMING or PLAYING while playing, PAUSED
                  // while paused, and unchanged otherwise.
                  if (isCurrentPlaylist && isCurrentItem)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.audioCacheService.setStatus(itemURI,
                                                               CacheItem.CacheState.STREAMING);
                           changed = true;
                        }
                        else
                        {
                           activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.PLAYING);
                           changed = true;
                        }
                     }
                     else if (activity.audioService.isPaused())
                     {
                        // A paused current item is shown as PAUSED.
                        activity.audioCacheService.setStatus(itemURI,
                                                            CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without an audio service, only stale cached flags are cleared, with the same test
               // as above.
               final int trackCount = activity.playlist.size();
               String url;
               AudioItem item;
               for (int index = 0; index < trackCount && !isCancelled(); index++)
               {
                  item = activity.playlist.getItem(index);
                  if (item == null)
                  {
                     continue;
                  }

                  url = item.uri;
                  // hasItem is checked first so getItem is only called for URIs the cache service
                  // knows.
                  if (activity.audioCacheService.hasItem(url)
                      && activity.audioCacheService.getItem(url).cached
                      && (!cacheEnabled || !activity.isCachedFilePresent(url)))
                  {
                     activity.audioCacheService.setCached(url, false);
                     changed = true;
                  }
               }
            }
         }

         // Read by onPostExecute on the main thread.
         return changed;

      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the main thread; redraws every row when entries changed and the task was not
       * cancelled.
       */
      @Override
      protected final void onPostExecute(Boolean changed)
      {
         // A cancelled run does not redraw, since the activity may already be stopping.
         if (!isCancelled() && changed)
         {
            if (activity.recyclerView != null)
            {
               final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Builds the controls and list, restores saved state, then obtains the playlist in one of three
    * ways: waits for a manager load already in progress, asks the manager to load a saved
    * expandable playlist, or builds a fixed playlist from resource arrays at once. Finally it sets
    * up the volume stream, the ad, the rotation and the colours.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      // The findViewById calls below rely on the layout being in place once the base class's
      // onCreate returns.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio164013_activity_title);

      // The music controls come from a ViewStub; when the stub is missing, the button lookups
      // below simply find nothing.
      final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root's own id unchanged.
         controlsStub.setInflatedId(View.NO_ID);
         // If inflation yields nothing, the stub is hidden so it takes no space.
         if (controlsStub.inflate() == null)
         {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility
      // on every state change; the other buttons only need a listener.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
      if (previousButton != null)
      {
         previousButton.setOnClickListener(this);
      }

      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      final ImageButton shuffleButton =
         (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      final ImageButton repeatButton =
         (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      // The list view must exist in the layout; it is used without a null check here and in
      // several later methods.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The app name id is resolved once per instance and reused by the share actions.
      if (appNameResId == -1)
      {
         appNameResId = AppUtils.getAppNameResId(this);
      }

      // Becomes true when a track-info fetch was interrupted by recreation; it forces a fresh
      // playlist load like a visible info dialog does.
      boolean hasPendingTrackInfoTask = false;
      // Restore the state written by onSaveInstanceState; a missing key gives null, false or 0.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         lastBadHtml = savedInstanceState.getString(LAST_BAD6_HTML_KEY);
         pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         if (pendingTrackItem != null)
         {
            hasPendingTrackInfoTask = true;
         }

         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null)
         {
            // The title view is shown again with the saved text before any service broadcast
            // arrives.
            setTrackTitle(statusText);
         }

         startProgressWhenReady =
            savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }

      // Autoplay on connection is off for every new instance.
      refreshOnResume = false;
      // If the manager is already loading (for example after a rotation), no second load is
      // started; the result arrives through PlaylistManagerReceiver.
      if (!Audio164013_PlaylistManager.isLoading(this))
      {
         // Whether the track types and files call for manager expansion; decides both the loading
         // path and whether the refresh action is offered.
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio164013_track_types,
                                  R.array.Audio164013_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;

            // a saved playlist is reused for up to a day unless track info is being shown
            long maxAge =
               (!showingTrackInfo && !hasPendingTrackInfoTask) ? 24 * 60 * 60 * 1000L : 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // Fixed playlist: built straight from the four resource arrays with the stored shuffle
            // and repeat modes, then shown at once. The same id string is used in expandPlaylist.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio164013/playlist_635739_495624_164013";
            final Playlist.PlaylistExpander expanderFinal =
               expander.fromResources(this, R.array.Audio164013_track_files,
                                       R.array.Audio164013_track_titles,
                                       R.array.Audio164013_track_descriptions,
                                       R.array.Audio164013_track_types);
            expanderFinal.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expanderFinal.shuffleMode = getPlaylistMode();
            expanderFinal.repeatMode = getRepeatMode();
            expanderFinal.ownerClassName = getClass().getName();
            // refreshList needs the playlist, so it is called only after build.
            playlist = expanderFinal.build();

            refreshList();
         }
      }
      else
      {
         // Only a fresh start recomputes the flags; after recreation the values restored from the
         // bundle are kept.
         if (savedInstanceState == null)
         {
            needRefreshAction =
               playlistExpandable =
                  Playlist.isExpandable(this, R.array.Audio164013_track_types,
                                        R.array.Audio164013_track_files);
         }

         // A running expansion shows progress now; the spinner waits for the menu if that has not
         // been built yet.
         if (Audio164013_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adLayout);

      // The current rotation is recorded for the base activity's use.
      final WindowManager windowService =
         (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = windowService.getDefaultDisplay();
      if (display != null)
      {
         lastRotationValue = display.getRotation();
      }
      // -1 selects the theme's primary colour instead of a swatch colour.
      applyToolbarColor(-1);

   }

   /**
    * Sets the active colour from the given swatch, or from the toolbar theme when swatchColor is
    * -1, then derives the inactive colour from the theme and tints the controls. Play, pause,
    * previous, next and the time and title texts use the active colour; shuffle and repeat start
    * with the inactive one until their update methods pick a colour by mode.
    */
   private void applyToolbarColor(final int swatchColor)
   {
      // -1 is the marker for no swatch colour, as passed from onCreate and possibly from
      // onToolbarSwatchReady.
      if (swatchColor == -1)
      {
         final int toolbarTheme = ThemeUtils.resolveResourceId(Audio164013.this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            activeColor =
               ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio164013.this, toolbarTheme));
         }
      }
      else
      {
         activeColor = swatchColor;
      }

      // Inactive defaults to active, so without a toolbar theme both indicators look the same as
      // the other controls.
      inactiveColor = activeColor;

      // The theme is resolved again because the branch above may have skipped it when a swatch
      // colour was given.
      final int toolbarTheme = ThemeUtils.resolveResourceId(Audio164013.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         inactiveColor =
            ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio164013.this, toolbarTheme),
                                  activeColor);
      }

      // Views are looked up by id each time; any missing control is skipped.
      final ImageView playImageView = (ImageView) findViewById(R.id.play);
      if (playImageView != null)
      {
         playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
      if (pauseImageView != null)
      {
         pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
      if (trackTitleTextView != null)
      {
         trackTitleTextView.setTextColor(activeColor);
      }

      final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
      if (currentTimeTextView != null)
      {
         currentTimeTextView.setTextColor(activeColor);
      }

      final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
      if (prevImageView != null)
      {
         prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      final ImageView nextImageView = (ImageView) findViewById(R.id.next);
      if (nextImageView != null)
      {
         nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
      // updateRepeatIndicator switch to the active tint when a mode is on.
      final ImageView shuffleImageView =
         (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImageView != null)
      {
         shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      final ImageView repeatImageView =
         (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImageView != null)
      {
         repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
      if (totalTimeTextView != null)
      {
         totalTimeTextView.setTextColor(activeColor);
      }
   }

   /**
    * Receiver for the two SetRingtoneService result actions, registered in onStart.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action))
         {

         }
         else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action))
         {

         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {

      }
   }

   /**
    * Turns audio service broadcasts into UI updates: state changes, position ticks, now-playing
    * text and errors.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The broadcast action selects which update to run.
         String action = intent.getAction();

         // Broadcasts are ignored entirely unless the service is playing this activity's playlist,
         // so another playlist's playback never changes these controls.
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }

         if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
            intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);

            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when the extra is missing.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch (state)
            {
               // Preparing: show the now-playing text and the pause button, stop blinking and
               // reset the position to zero.
               case Preparing :
               {
                  // The now-playing text is read from the service itself.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  stopBlinking();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  break;
               }

               // Stopped: the seek bar is looked up again because onStop clears the field, the
               // position resets, and the play button returns.
               case Stopped :
               {
                  // The field may be null after onStop, so the view is found again here.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  stopBlinking();

                  // After a stop the title is blanked, unless it already shows the no-track text.
                  if (statusText != null
                      && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               // Playing: updateSeekBar resets the maximum and restarts the one-second progress
               // updater.
               case Playing :
               {
                  // Restarts the one-second progress polling.
                  updateSeekBar();

                  updatePlayPauseButtons(true);

                  stopBlinking();

                  break;
               }

               // Paused: show the play button and blink the current time.
               case Paused :
               {
                  updatePlayPauseButtons(false);

                  startBlinking();

                  break;
               }

               default :
                  break;
            }

            // Every state change redraws all rows so the per-row play state follows the service.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position ticks move the seek bar and time text; without a seek bar nothing is done.
            if (seekBar != null)
            {
               final int currentPosition =
                  intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
               seekBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
         }
         else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // An empty now-playing text shows the no-track string; a non-empty one is blanked when
            // the service is stopped and a title other than no-track is shown, matching the
            // Stopped case.
            String nowPlayingText =
               intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
            // Null and empty texts are treated the same.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               // Keeps a stopped player from bringing back a stale title.
               if (audioService != null
                   && audioService.getState() == AudioService.PlaybackState.Stopped
                   && statusText != null
                   && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action))
         {

         }
         else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title; a missing message leaves the title as it is.
            String errorMessage = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }

   }

   /**
    * Handles the playlist manager's results: a loaded playlist is adopted and shown, a missing
    * saved playlist triggers expansion, an expanded playlist is adopted and the spinner hidden,
    * and an expansion error also hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The five actions match the filter registered in onStart.
         final String action = intent.getAction();
         if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided against the old playlist, before it is replaced: the service gets the new
            // list only when it has no playlist or is already on this one. Example: the service is
            // playing another activity's list, so updatePlaylist is false and that playback is
            // left alone.
            boolean updatePlaylist = true;
            if (audioService == null
                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               updatePlaylist = false;
            }

            // Modes come from preferences so a loaded file cannot override the user's current
            // shuffle and repeat choice.
            Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistPlaylistMode = getPlaylistMode();

            // The manager hands the result over through its static field, not through the intent.
            Playlist newPlaylist =
               Audio164013_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
            {
               // The local playlist is replaced before syncServicePlaylist runs, which matters
               // because that method compares the service list against this field.
               playlist = newPlaylist;
               playlist.repeatMode = playlistRepeatMode;
               playlist.shuffleMode = playlistPlaylistMode;

               // Moves the service's current track into the new list before the rows are drawn.
               syncServicePlaylist(playlist);
               refreshList();

               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded list is written back at once, with the modes just applied.
               savePlaylist();

               // Handing the list over twice (inside syncServicePlaylist and here) leaves the
               // service on the new list with startIndex 0.
               if (updatePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // Refreshes the seek bar, and blinks if playback of this playlist is paused.
               updateSeekBar();

               // The blink matches the Paused broadcast case, for broadcasts missed while the list
               // was loading.
               if (audioService != null && isPlayingCurrentPlaylist())
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     startBlinking();

                  }
               }

            }

         }
         else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved playlist: build it again from resources through the manager.
            expandPlaylist();
         }
         else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {

            // Same adoption as PLAYLIST_LOADED, except nothing is saved here, since the expand
            // request asked the manager to save after expanding.
            boolean updatePlaylist = true;
            if (audioService == null
                || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               updatePlaylist = false;
            }

            Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistPlaylistMode = getPlaylistMode();

            Playlist newPlaylist =
               Audio164013_PlaylistManager.getLoadedPlaylist();
            // A null result leaves the current list, but the spinner is still hidden below.
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = playlistRepeatMode;
               playlist.shuffleMode = playlistPlaylistMode;

               syncServicePlaylist(playlist);
               refreshList();

               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());

               // Same rule as PLAYLIST_LOADED: only a service with no playlist or already on this
               // one gets the new list.
               if (updatePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Runs whether or not a playlist came back, so the spinner never outlives the request.
            hideRefreshProgress();
         }
         else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status is an enum name; valueOf throws if the name is unknown. A missing extra
            // is ignored.
            final String playlistStatusName =
               intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
            if (playlistStatusName != null)
            {
               final PlaylistStatus playlistStatus =
                  PlaylistStatus.valueOf(playlistStatusName);
               // Only a failed expansion clears the spinner; other error statuses change nothing
               // here.
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING :
                  {

                     hideRefreshProgress();

                     break;
                  }

                  default :
                     break;
               }

            }
         }
      }
   }

   // Hands a freshly loaded playlist to the service, keeping the service's
   // current track selected in it.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing when either the service or the new list is missing.
      if (audioService != null && newPlaylist != null)
      {
         // With no service playlist, the new list is handed over directly below.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.reset();
            // Both callers assign playlist = newPlaylist first, so this compares the service's
            // list with the new one. A match skips the index repair; an entirely different
            // playlist returns early and leaves the service alone.
            if (!servicePlaylist.matches(playlist))
            {
               // The service is playing some other playlist, so it is not touched.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service's index is trusted only if it still points at the service's current
               // item; otherwise the item is looked up in the new list, first by identity and then
               // by URI. Example: the current item was at index 2 and sits at index 5 after
               // expansion, so indexOf finds 5.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1
                   || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                         audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     // Identity lookup first, then URI, so a rebuilt item object with the same URI
                     // is still found.
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }

               // An index of -1 (not found) leaves the new list's own current index unchanged.
               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The service's player state is copied so rows for the new list show the same play or
            // pause state.
            newPlaylist.playerState = audioService.getState();
         }
         // Reached both after reconciliation and when the service had no playlist at all.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds;
    * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent =
         new Intent("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.LOAD", null,
                             Audio164013.this, Audio164013_PlaylistManager.class);
      // The manager reads the same file that savePlaylist writes.
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Shows text as the track title and remembers it in statusText; the view is found lazily, and
    * the field is reset in playTrack and onStop so it is looked up again.
    */
   private void setTrackTitle(String text)
   {
      // Stored first so the text is saved even while the title view is not available.
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * Shuffle on tints the icon with the active colour; any other mode restores the plain shuffle
    * icon and the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
   {
      final ImageButton shuffleIndicator =
         (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (playlistMode)
         {
            case SEQUENTIAL :
            {
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            // Only the tint changes, the drawable stays as it is.
            case SHUFFLE :
            {
               shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            default :
            {
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }

         }
      }
   }

   /**
    * Reads the stored shuffle mode, defaulting to SEQUENTIAL; the fallbacks to the playlist, the
    * service or SEQUENTIAL apply only when no preferences object is returned.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs =
         getSharedPreferences(Audio164013.PREFERENCES_NAME, MODE_PRIVATE);
      // With the default supplied, a stored value is always found, so result is non-null whenever
      // prefs is.
      if (prefs != null)
      {
         String playlistModeName =
            prefs.getString(Audio164013.PLAYLIST_MODE_KEY,
                                     Playlist.ShuffleMode.SEQUENTIAL.name());
         // valueOf throws if the stored text is not a ShuffleMode name.
         result = Playlist.ShuffleMode.valueOf(playlistModeName);
      }
      if (result == null)
      {
         if (playlist != null)
         {
            result = playlist.shuffleMode;
         }
         else
         {
            if (audioService != null)
            {
               result = audioService.getShuffleMode();
            }
            else
            {
               result = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }

      return result;
   }

   /**
    * Applies the shuffle mode to the local list and to the service's list, updates the indicator,
    * stores the mode and shows the optional toast. Turning shuffle off only changes the mode
    * field; no reordering happens here.
    */
   private void setPlaylistMode(Playlist.ShuffleMode playlistMode,
                                String toastMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = playlistMode;
         // Turning shuffle on reorders the local list immediately.
         if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist serviceCurrentPlaylist = null;
      if (audioService != null)
      {
         serviceCurrentPlaylist = audioService.getPlaylist();
      }

      // The service's list gets the same mode; it is only reshuffled if its order differs from the
      // local list, so a list just shuffled above keeps one shared order.
      if (serviceCurrentPlaylist != null)
      {
         serviceCurrentPlaylist.shuffleMode = playlistMode;
         if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist == null
                || !serviceCurrentPlaylist.hasSameOrder(playlist))
            {
               serviceCurrentPlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(playlistMode);

      // Stored under PLAYLIST_MODE_KEY so getPlaylistMode and the options menu read the new value.
      final SharedPreferences sp =
         getSharedPreferences(Audio164013.PREFERENCES_NAME, MODE_PRIVATE);
      if (sp != null)
      {
         final SharedPreferences.Editor editor = sp.edit();
         if (editor != null)
         {
            editor.putString(Audio164013.PLAYLIST_MODE_KEY,
                             playlistMode.name());

            // commit writes synchronously, so a getPlaylistMode call straight after sees the new
            // mode.
            editor.commit();
         }
      }

      // Menu selections pass null and show no toast; the indicator button passes a message.
      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }

   }

   /**
    * Picks the repeat icon and tint by mode: OFF and unknown modes use the plain icon with the
    * inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both with the
    * active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      final ImageView repeatIndicator =
         (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (repeatMode)
         {
            case OFF :
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

               break;
            }
            case ONE_TRACK :
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

               break;
            }
            // The second setColorFilter call replaces the first, so the active colour is what
            // shows.
            case ALL_TRACKS :
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

               break;
            }
            default :
            {
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

               break;
            }
         }
      }
   }

   /**
    * Reads the stored repeat mode, defaulting to OFF; the fallbacks work as in getPlaylistMode.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs =
         getSharedPreferences(Audio164013.PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         // valueOf throws if the stored text is not a RepeatMode name.
         result =
            Playlist.RepeatMode.valueOf(prefs.getString(Audio164013.REPEAT_MODE_KEY,
                                                                 Playlist.RepeatMode.OFF.name()));
      }
      if (result == null)
      {
         if (playlist != null)
         {
            result = playlist.repeatMode;
         }
         else
         {
            if (audioService != null)
            {
               result = audioService.getRepeatMode();
            }
            else
            {
               result = Playlist.RepeatMode.OFF;
            }
         }
      }

      return result;

   }

   /**
    * Applies the repeat mode to the service and the local list, updates the indicator, stores the
    * mode and shows the optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String toastMessage)
   {
      // The service gets the mode through its setter, while the local list field is set directly.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      final SharedPreferences sp =
         getSharedPreferences(Audio164013.PREFERENCES_NAME, MODE_PRIVATE);
      if (sp != null)
      {
         final SharedPreferences.Editor editor = sp.edit();
         if (editor != null)
         {
            editor.putString(Audio164013.REPEAT_MODE_KEY, repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }

   }

   /**
    * Starts the track at playPosition: marks it current in the local list, hands the list to the
    * service and sends the service its play action with the index. If the adapter has no item at
    * that position or the service is not bound yet, only the local index changes.
    */
   private void playTrack(int playPosition)
   {
      // The local current index moves even when nothing can be played.
      if (playlist != null)
      {
         playlist.setCurrentIndex(playPosition);
      }

      final PlaylistAdapter playlistAdapter =
         (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter, which shows the same playlist; the recycler view is
      // assumed to exist.
      final AudioItem audioItem = playlistAdapter != null
                                                           ? (AudioItem) playlistAdapter
                                                              .getItem(playPosition)
                                                           : null;

      if (audioItem != null)
      {
         if (audioService != null)
         {
            // The service always gets the current list before the play command, so the index
            // refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            String playerName =
               audioService.getPlayAction();
            Intent serviceIntent =
               new Intent(playerName, null, Audio164013.this, audioService.getClass());

            // The service reads this index to choose the track.
            serviceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX",
                                   playPosition);

            startService(serviceIntent);

            // Dropping the cached title view makes updateSeekBar fetch it again and show the new
            // now-playing text.
            trackTitleView = null;

            // If the connection is not up yet, binding with the play intent lets
            // onServiceConnected refresh the controls; otherwise the seek bar is updated at once.
            if (!serviceBound)
            {
               serviceBindRequested = true;
               bindService(serviceIntent, audioConnection,
                                    Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateSeekBar();
            }
         }
      }
   }

   /**
    * True only when the service exists, a local list exists, and the service is on that same
    * playlist; most UI updates are gated on it.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null
             && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Stores the first fully visible row and the playlist's player state and current index in the
    * activity's own preferences; refreshList uses the row to restore the scroll position.
    */
   private void savePlaylistState()
   {
      int listIndex = 0;
      if (layoutManager != null)
      {
         // NO_POSITION (nothing fully visible) is saved as 0, the top of the list.
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }

         // getPreferences is private to this activity and separate from the PREFERENCES_NAME file.
         final SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if (settings != null)
         {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
               editor.putInt(LIST_INDEX_KEY, listIndex);
               // Without a playlist only the list index is written.
               if (playlist != null)
               {
                  editor.putString(PLAYER_STATE_KEY,
                                     playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
    * bare playlist carrying the id and current modes is placed in the manager first, then the
    * EXPAND request is sent and progress is shown; the result arrives as PLAYLIST_EXPANDED or an
    * ERROR broadcast.
    */
   private void expandPlaylist()
   {
      Intent intent =
         new Intent("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.EXPAND", null,
                             getApplicationContext(), Audio164013_PlaylistManager.class);

      // Same id and modes as the fixed playlist built in onCreate.
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio164013/playlist_635739_495624_164013";
      Playlist.ExpandMode parser = Playlist.ExpandMode.AUTOMATIC;
      expander.expandMode = parser;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Playlist preloadedPlaylist = expander.build();
      // The manager's static slot holds this list while the expansion runs.
      Audio164013_PlaylistManager.setLoadedPlaylist(preloadedPlaylist);

      // The manager gets resource ids rather than the arrays, and looks them up itself.
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio164013_track_files);
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio164013_track_titles);
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio164013_track_descriptions);
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio164013_track_types);

      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      // Asks the manager to write the result to PLAYLIST_FILE, which is why the PLAYLIST_EXPANDED
      // handler does not save again.
      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Shown now; the broadcast handlers hide it again.
      showRefreshProgress();
   }

   /**
    * Writes the current playlist to the saved file through the manager service.
    */
   private void savePlaylist()
   {
      Intent intent =
         new Intent("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.action.SAVE", null,
                             Audio164013.this, Audio164013_PlaylistManager.class);

      intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME",
                              SAVE_PLAYLIST_FILE);

      // The intent carries only the file name; the playlist itself is handed over through the
      // manager's static slot, so this must come before startService.
      Audio164013_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);

   }

   /**
    * Runs the action picked from a row's context menu. The group id names the action and the item
    * id is the row's playlist position; every known group reports the event as handled, even when
    * its feature is disabled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled = false;
      // The item id is the playlist position set by onCreateItemContextMenu.
      int position = item.getItemId();

      // -1 is not a row position, so such items go to the base class.
      if (position == -1)
      {
         handled = super.onContextItemSelected(item);
      }
      else
      {
         // Groups are compared as ints, so each CONTEXT_MENU_* value must stay unique.
         switch (item.getGroupId())
         {
            // Ringtone, notification and alarm share one flow: write-settings permission first if
            // missing, then storage permission, then setRingtone. The type and position ride along
            // in pendingPermissionType and pendingItemId.
            case CONTEXT_MENU_RINGTONE :
               if (ringtoneMenuEnabled)
               {
                  // With write-settings already granted, the flow goes straight to the storage
                  // step.
                  if (canWriteSettings())
                  {
                     requestStoragePermission(REQUEST_RINGTONE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_RINGTONE,
                                                    position);
                  }
               }
               handled = true;
               break;

            case CONTEXT_MENU_NOTIFICATION :
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(REQUEST_NOTIFICATION,
                                              position);

                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_NOTIFICATION,
                                                    position);
                  }
               }
               handled = true;
               break;

            case CONTEXT_MENU_ALARM_SOUND :
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(REQUEST_ALARM, position);

                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_ALARM, position);
                  }
               }
               handled = true;
               break;

            // Shares a text about the chosen row through any app that accepts plain text.
            case CONTEXT_MENU_SHARE :
               if (shareMenuEnabled)
               {
                  Intent intent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem =
                        playlist.getItem(position);
                     if (audioItem != null)
                     {
                        // buildNowPlayingText already wraps the text in listening_to; an empty
                        // result falls back to the app name.
                        final String nowPlayingText =
                           buildNowPlayingText(audioItem);
                        // Example: an item with no title and no URI gives "", so the message
                        // becomes listening_to formatted with the app name.
                        final String shareMessage =
                           nowPlayingText.length() != 0 ? nowPlayingText
                                                        : getString(R.string.listening_to,
                                                                              AppUtils.getAppName(Audio164013.this,
                                                                                        appNameResId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                     }
                     else
                     {
                        Toast.makeText(Audio164013.this,
                                             R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(Audio164013.this,
                                          R.string.error_no_playlist,
                                          Toast.LENGTH_LONG).show();
                  }

                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               handled = true;
               break;

            case CONTEXT_MENU_PLAY :
               playTrack(position);
               handled = true;
               break;

            // Group 15 starts the track the same way as CONTEXT_MENU_PLAY.
            case 15 :
               playTrack(position);
               handled = true;
               break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; otherwise nothing is sent.
            case CONTEXT_MENU_PAUSE :
               if (audioService != null && playlist != null)
               {
                  boolean needPause = false;
                  // Both checks are needed: the same index on another playlist refers to a
                  // different track.
                  if (playlist
                     .isSamePlaylist(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position))
                  {
                     needPause = true;
                  }

                  if (needPause)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     Intent serviceIntent =
                        new Intent(
                                           audioService.getPauseAction(),
                                           null, this, audioService.getClass());

                     startService(serviceIntent);
                  }
               }
               handled = true;
               break;

            // Same rule as pause, but sends the service's stop action.
            case CONTEXT_MENU_STOP :
               if (audioService != null && playlist != null)
               {
                  boolean needStop = false;
                  if (playlist
                     .isSamePlaylist(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position))
                  {
                     needStop = true;
                  }

                  if (needStop)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     Intent serviceIntent =
                        new Intent(audioService.getStopAction(), null, this,
                                             audioService.getClass());

                     startService(serviceIntent);
                  }

               }
               handled = true;
               break;

            // Rewinds the row if it is the current track, resets its cached size to 0 when the
            // cache service is bound, and redraws the list if either happened.
            case CONTEXT_MENU_STOP_AND_REWIND :
               if (audioService != null && playlist != null)
               {
                  boolean needStop = false;
                  if (playlist
                     .isSamePlaylist(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position))
                  {
                     needStop = true;
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     // Seeks the service back to the start without stopping it.
                     audioService.seekTo(0);
                  }

                  // Either a rewind or a size reset is enough to trigger the redraw below.
                  if (audioCacheService != null)
                  {

                     // The size reset goes through the row's URI.
                     audioCacheService.setSize(playlist.getUri(position), 0);
                     needStop = true;
                  }

                  // Rows are redrawn so the reset shows at once.
                  if (needStop)
                  {
                     final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               handled = true;
               break;

            // Deletes the row's cached file, directly through the bound cache service or by a
            // DELETE intent to that service otherwise.
            case CONTEXT_MENU_DELETE :
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // Both paths key the cache by the item's URI.
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        // Started through the application context rather than the activity.
                        Intent cacheServiceIntent =
                           new Intent(
                                              "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE",
                                              null, getApplicationContext(),
                                              AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI",
                                                    audioItem.uri);
                        startService(cacheServiceIntent);
                     }
                  }
               }
               handled = true;
               break;

            // Downloads the row's file into the cache. Live streams and non-cacheable items are
            // skipped.
            case CONTEXT_MENU_CACHE :
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // Same eligibility test as CacheStatusTask uses for queued downloads.
                     if (audioItem.isCacheable()
                         && !audioItem.type.isLiveStream())
                     {
                        // The bound call passes true as its last argument where the intent
                        // fallback sets AUTOPLAY true.
                        if (audioCacheService != null)
                        {
                           audioCacheService.download(audioItem.uri, false, true);

                        }
                        else
                        {
                           // The intent path is used when the cache service is not bound.
                           Intent cacheServiceIntent =
                              new Intent(
                                                 "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);
                           cacheServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI",
                                                       audioItem.uri);
                           cacheServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY",
                                                       true);
                           startService(cacheServiceIntent);
                        }
                     }
                  }
               }
               handled = true;
               break;

            // Same as CONTEXT_MENU_CACHE, but with false in the last argument and the AUTOPLAY
            // extra.
            case CONTEXT_MENU_QUEUE :
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);
                  if (audioItem != null)
                  {
                     if (audioItem.isCacheable()
                         && !audioItem.type.isLiveStream())
                     {
                        // The bound path, mirrored by the intent fallback below.
                        if (audioCacheService != null)
                        {
                           audioCacheService.download(audioItem.uri, false, false);

                        }
                        else
                        {
                           Intent cacheServiceIntent =
                              new Intent(
                                                 "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);
                           cacheServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI",
                                                       audioItem.uri);
                           cacheServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY",
                                                       false);
                           startService(cacheServiceIntent);
                        }
                     }
                  }
               }
               handled = true;
               break;

            // Cancels the row's download; only possible while the cache service is bound.
            case CONTEXT_MENU_SELECT_QUEUE :
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               handled = true;
               break;

            // Track info: remembers the row's item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case CONTEXT_MENU_INFO :
               if (playlist != null)
               {
                  AudioItem audioItem =
                     playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // Must be set before showDialog, since onPrepareDialog reads it.
                     pendingTrackItem = audioItem;
                     showDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
               handled = true;
               break;

            // Unknown groups go to the base class.
            default :
               handled = super.onContextItemSelected(item);
               break;
         }
      }

      return handled;
   }

   /**
    * Asks the shared reachability helper with the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentReachability.isReachable(this, "material");
   }

   /**
    * Candidate parent activity class names, read from a resource array.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service also
    * counts as having one. Used to hide and refuse the ringtone option.
    */
   private boolean hasPhoneService()
   {
      boolean result = true;

      final TelephonyManager telephonyService =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // Null check first, so devices without telephony fall back to true.
      if (telephonyService != null
          && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
         result = false;

      }

      return result;
   }

   /**
    * Saves the pending fetch, the last failed stream, the track-info dialog contents and scroll,
    * the refresh flags and the title text; onCreate reads them back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The key is written only when a fetch is pending, so on restore its absence means none.
      if (pendingTrackItem != null)
      {
         outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
      }

      outState.putString(LAST_BAD6_HTML_KEY, lastBadHtml);

      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
      // The scroll offset is captured only while the dialog shows and its scroll view exists;
      // otherwise the key is left out and onCreate restores 0.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            final View scrollView =
               trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
         }
      }

      // The strings are written even when the dialog is closed, so they may be null.
      outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

      outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

      outState.putString(STATUS_TEXT_KEY, statusText);
   }

   /**
    * Only forwards to the base class; restoration happens in onCreate.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * When coming back to an expandable playlist, the ads resume and the manager's last status
    * decides what to do: EXPANDED starts a new expansion, SAVED reloads a saved file up to a day
    * old, any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Fixed playlists need no reload, since they are built from resources in onCreate.
      if (playlistExpandable)
      {
         AdHelper.resume();

         // The manager's stored status tells how far its last run got.
         PlaylistStatus playlistStatus =
            Audio164013_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();

         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            // The same one-day limit onCreate uses when no track info is shown.
            loadPlaylist(24 * 60 * 60 * 1000L);
         }
      }
   }

   /**
    * Reads the player type, binds the audio service once, registers the three receivers if they
    * are not registered yet, and refreshes the seek bar. onStop undoes each step.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Read again on every start, so a preference change applies after returning.
      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBindRequested prevents a second bind while the first is still pending.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;

         Intent intent =
            new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this,
                                AudioService.class);
         intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);

         // BIND_AUTO_CREATE creates the service if it is not running.
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Null means not registered; onStop sets the field back to null after unregistering.
      if (audioServiceReceiver == null)
      {
         // The five actions handled by AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter =
            new IntentFilter(
                                     "com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164013.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Runs with a possibly unbound service; the seek bar is then disabled until
      // onServiceConnected calls this again.
      updateSeekBar();

   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Sets retainingInstance before the base class returns its object.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the list scroll position and player state on every pause, so refreshList can restore
    * them.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      // The state is written before anything can destroy the activity.
      savePlaylistState();

      retainingInstance = false;

   }

   /**
    * Saves an expandable playlist, cancels the cache task, unbinds the service, unregisters the
    * receivers, stops blinking, drops cached views and hides the spinner, undoing onStart.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save is skipped when the manager is already saving, so two writes to the same file do not
      // overlap.
      if (playlistExpandable)
      {
         // isSaving asks the manager, which holds the state.
         if (!Audio164013_PlaylistManager.isSaving(this))
         {
            savePlaylist();
         }
      }

      // Cancelled with interruption; the task checks isCancelled each item.
      if (cacheStatusTask != null)
      {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }

      // A bind that was requested but has not connected yet also has to be unbound.
      if (serviceBound || serviceBindRequested)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      // Unregistered in the same order they were registered.
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Leaves the current time visible.
      stopBlinking();

      // Cleared so the next updates look the views up again, possibly in a newer layout.
      trackTitleView = null;
      seekBar = null;

      // No spinner remains while stopped; the manager's result will still arrive through the
      // receiver after onStart.
      hideRefreshProgress();

   }

   /**
    * Cancels any running track-info fetch and drops the pending item and service reference.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A fetch still running would otherwise call back into a destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;

      // The connection was already unbound in onStop; only the reference is cleared here.
      audioService = null;

   }

   /**
    * Row tap: plays the tapped track; negative positions such as RecyclerView.NO_POSITION are
    * ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position >= 0)
      {

         playTrack(position);
      }
   }

   /**
    * Inflates the menu, keeps or removes the share and refresh actions by their flags, and shows a
    * deferred refresh spinner.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // When sharing is enabled, the action is always shown in the toolbar with its share icon.
      if (shareOptionEnabled)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null)
            {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }

      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Refresh exists only for expandable playlists; otherwise it is removed and refreshMenuItem
      // stays null so progress calls turn into the deferred flag.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is shown now.
         if (startProgressWhenReady)
         {
            showRefreshProgress();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Delegates to the base activity's three-argument version with false as the last argument.
      return super.onCreateOptionsMenu(menuInflater, menu, false);

   }

   /**
    * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem modeMenuItem =
         menu.findItem(R.id.shuffle_mode);
      if (modeMenuItem != null)
      {
         SubMenu modeSubMenu =
            modeMenuItem.getSubMenu();
         if (modeSubMenu != null)
         {
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            MenuItem selectedModeMenuItem =
               modeSubMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                                         ? R.id.shuffle_mode_off
                                                                         : R.id.shuffle_mode_on);
            if (selectedModeMenuItem != null)
            {
               selectedModeMenuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItem =
         menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
         if (repeatSubMenu != null)
         {
            // Unknown repeat modes check the off entry, as the indicator does.
            int selectedRepeatId = 0;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case OFF :
               {
                  selectedRepeatId = R.id.repeat_mode_off;
                  break;
               }

               case ONE_TRACK :
               {
                  selectedRepeatId = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS :
               {
                  selectedRepeatId = R.id.repeat_mode_all;
                  break;
               }

               default :
               {
                  selectedRepeatId = R.id.repeat_mode_off;
                  break;
               }
            }

            MenuItem selectedRepeatMenuItem =
               repeatSubMenu.findItem(selectedRepeatId);
            if (selectedRepeatMenuItem != null)
            {
               selectedRepeatMenuItem.setChecked(true);
            }

         }
      }

      // The base class gets the final say on the prepared menu.
      return super.onPrepareOptionsMenu(menu);

   }

   /**
    * Handles menu choices. The shuffle entries leave handled false, so the base class is also
    * called for them; the repeat entries do something only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {

         // Shuffle choices go through setPlaylistMode without a toast.
         case R.id.shuffle_mode_off :
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;

         case R.id.shuffle_mode_on :
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;

         case R.id.repeat_mode_off :
            // Without a playlist the choice is ignored and handled stays false.
            if (playlist != null)
            {
               Playlist.RepeatMode selectedRepeatMode =
                  Playlist.RepeatMode.OFF;
               setRepeatMode(selectedRepeatMode, null);
               handled = true;
            }

            break;

         case R.id.repeat_mode_single :
            if (playlist != null)
            {
               Playlist.RepeatMode selectedRepeatMode =
                  Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(selectedRepeatMode, null);
               handled = true;
            }

            break;

         case R.id.repeat_mode_all :
            if (playlist != null)
            {
               Playlist.RepeatMode selectedRepeatMode =
                  Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(selectedRepeatMode, null);
               handled = true;
            }

            break;

         // Stops the service outright, whatever it is playing.
         case R.id.stop :
            if (audioService != null)
            {
               String playerName =
                  audioService.getStopAction();
               Intent serviceIntent =
                  new Intent(playerName, null, this, audioService.getClass());

               startService(serviceIntent);
            }
            handled = true;

            break;

         // Only shows a toast; no scrolling happens.
         case R.id.goto_current_track :
            Toast.makeText(this, R.string.no_current_track,
                                 Toast.LENGTH_LONG).show();
            handled = true;

            break;

         // Saves the scroll position first, since refreshList restores it after the expanded list
         // arrives.
         case R.id.refresh :
            savePlaylistState();
            expandPlaylist();
            handled = true;

            break;

         // Builds a share text from the service when it has a prepared track, else from the
         // playlist's current item, and finally falls back to listening_to with the app name.
         case R.id.share :
         {
            String shareMessage = "";
            // A prepared track gives listening_to formatted with the now-playing title, then a
            // space and the item's URI when it is shareable.
            if (audioService != null && audioService.isPrepared())
            {
               String trackTitle = audioService.getNowPlayingText();

               if (trackTitle != null
                   && trackTitle.length() > 0
                   && !trackTitle.equals(getString(R.string.no_track)))
               {
                  shareMessage =
                     getString(R.string.listening_to, trackTitle);
               }

               // The URI is added even when no title part was produced.
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null)
               {
                  if (audioItem.hasShareableUri())
                  {
                     if (shareMessage.length() > 0)
                     {
                        shareMessage += " ";
                     }
                     shareMessage += audioItem.uri;
                  }
               }
            }
            else
            {
               // Without a prepared service track, the playlist's current item is used; -1 means
               // none and leaves the message empty.
               if (playlist != null)
               {
                  int currentTrack = playlist.getCurrentIndex();
                  if (currentTrack != -1)
                  {
                     AudioItem audioItem = playlist.getCurrentItem();
                     shareMessage = buildNowPlayingText(audioItem);
                  }
               }
            }

            // An empty message means neither source gave text.
            if (shareMessage.length() == 0)
            {
               shareMessage =
                  getString(R.string.listening_to,
                                     AppUtils.getAppName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(shareIntent);

            handled = true;

            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Formats an item for sharing: title plus a parenthesised list of the artist, album and year
    * that are present, then the URI if shareable, all wrapped in listening_to. Example: title T,
    * artist A, no album, year Y gives "T (A, Y)". An empty result is returned as "" without
    * wrapping.
    */
   private String buildNowPlayingText(AudioItem audioItem)
   {
      String trackTitle = "";

      // A null item returns "".
      if (audioItem != null)
      {
         String title = "";
         if (audioItem != null)
         {
            title = audioItem.title;
         }

         // A title is needed for the detailed form; without one the URI is used alone.
         if (title != null && title.length() > 0)
         {
            trackTitle = title;

            String artist = "";
            if (audioItem != null)
            {
               artist = audioItem.artist;
            }

            String album = "";
            if (audioItem != null)
            {
               album = audioItem.album;
            }

            String year = "";
            if (audioItem != null)
            {
               year = audioItem.year;
            }

            boolean hasArtist = false;
            if (artist != null && artist.length() > 0)
            {
               hasArtist = true;
            }

            boolean hasAlbum = false;
            if (album != null && album.length() > 0)
            {
               hasAlbum = true;
            }

            boolean hasYear = false;
            if (year != null && year.length() > 0)
            {
               hasYear = true;
            }

            // The parentheses appear only if at least one of the three parts is present.
            if (hasArtist
                || hasAlbum
                || hasYear)
            {
               trackTitle = trackTitle + " (";

               // Parts join with ", " in the order artist, album, year, skipping the missing ones.
               if (hasArtist)
               {
                  trackTitle = trackTitle + artist;
                  if (hasAlbum)
                  {
                     trackTitle = trackTitle + ", " + album;
                  }
                  if (hasYear)
                  {
                     trackTitle = trackTitle + ", " + year;
                  }

               }
               else if (hasAlbum)
               {
                  trackTitle = trackTitle + album;
                  if (hasYear)
                  {
                     trackTitle = trackTitle + ", " + year;
                  }

               }
               else if (hasYear)
               {
                  trackTitle = trackTitle + year;

               }

               trackTitle = trackTitle + ")";
            }

            // The URI goes after the details, separated by one space.
            if (audioItem != null)
            {
               if (audioItem.hasShareableUri())
               {
                  if (trackTitle.length() > 0)
                  {
                     trackTitle += " ";
                  }
                  trackTitle += audioItem.uri;

               }
            }

         }
         else
         {
            // Without a title, the URI is used instead. A null item or a missing URI gives "", so
            // callers fall back to the app name.
            if (audioItem != null
                && audioItem.uri != null
                && audioItem.uri.length() > 0)
            {
               trackTitle = audioItem.uri;
            }
         }
      }

      // Only non-empty text is wrapped, so callers can test for "" and fall back.
      if (trackTitle.length() > 0)
      {
         trackTitle = getString(R.string.listening_to, trackTitle);
      }
      return trackTitle;
   }

   /**
    * Below Android M there is no runtime write-settings permission, so the answer is always true
    * there.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      // On M and later, the system's canWrite is asked.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * Remembers the ringtone request and asks the user to open the system write-settings screen; OK
    * opens it, and onActivityResult continues. Cancel or back clears the pending request.
    */
   private void requestWriteSettingsPermission(final int permissionType,
                                               final int itemId)
   {
      // Stored before the dialog so onActivityResult can resume the request.
      pendingPermissionType = permissionType;
      pendingItemId = itemId;

      final String message =
         getString(R.string.write_settings_permission_request);
      showPermissionDialog(message, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int button)
         {
            switch (button)
            {
               // The result comes back to onActivityResult with ACTIVITY_WRITE_SETTINGS.
               case DialogInterface.BUTTON_POSITIVE :
               {
                  final Intent intent =
                     new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data URI points the settings screen at this app's own package.
                  intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                  startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
                  break;
               }

               // Any button other than OK drops the pending request.
               case DialogInterface.BUTTON_NEGATIVE :
               default :
               {
                  pendingPermissionType = -1;
                  pendingItemId = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         // Dismissing the dialog drops the pending request too.
         @Override
         public void onCancel(DialogInterface dialogInterface)
         {

            pendingPermissionType = -1;
            pendingItemId = -1;
         }
      });
   }

   /**
    * After the write-settings screen, a granted permission moves the pending ringtone request on
    * to the storage step; a refusal clears it.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode,
      Intent data)
   {
      switch (requestCode)
      {
         case ACTIVITY_WRITE_SETTINGS :
         {
            // Permission is checked again instead of trusting resultCode.
            if (canWriteSettings())
            {
               // A request cleared meanwhile is not resumed.
               if (pendingPermissionType != -1
                   && pendingItemId != -1)
               {
                  requestStoragePermission(pendingPermissionType,
                                           pendingItemId);
               }
            }
            else
            {
               // Refused: the pending request is dropped.
               pendingPermissionType = -1;
               pendingItemId = -1;
            }

            break;
         }

         default :
            break;
      }

      // Every result is also passed to the base class.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Second permission step for ringtones: with storage permission, setRingtone runs at once and
    * the pending request is cleared; without it, the system prompt is requested (after a rationale
    * dialog if the system suggests one), using the request type as the request code.
    */
   private void requestStoragePermission(int permissionType, int itemId)
   {
      pendingPermissionType = permissionType;
      pendingItemId = itemId;
      // Writing the sound file needs external storage write permission.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog comes first when the system says an explanation should be shown.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            final String message =
               getString(R.string.file_save_permission_request);
            showPermissionDialog(message, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int button)
               {
                  switch (button)
                  {
                     case DialogInterface.BUTTON_POSITIVE :
                     {
                        // The pending type doubles as the request code, so
                        // onRequestPermissionsResult knows which kind of sound to set.
                        ActivityCompat.requestPermissions(Audio164013.this,
                                                          new String[]
                                                          {
                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                          },
                                                          pendingPermissionType);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE :
                     default :
                     {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {

                  pendingPermissionType = -1;
                  pendingItemId = -1;
               }
            });
         }
         else
         {

            // The permission prompt is requested directly, with the same type-as-code scheme.
            ActivityCompat.requestPermissions(this,
                                              new String[]
                                              {
                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE
                                              }, permissionType);
         }
      }
      else
      {
         // Already granted: the type picks the RingtoneManager kind.
         switch (permissionType)
         {
            case REQUEST_RINGTONE :
               setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_NOTIFICATION :
               setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_ALARM :
               setRingtone(itemId, RingtoneManager.TYPE_ALARM);
               break;
            default :
               break;
         }

         // Cleared only on this path; the request paths keep it for onRequestPermissionsResult.
         pendingPermissionType = -1;
         pendingItemId = -1;
      }
   }

   /**
    * Shows a message with OK and Cancel; the one click listener serves both buttons and tells them
    * apart by button id.
    */
   private void showPermissionDialog(final String message,
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener)
   {
      // Back or outside taps go to cancelListener instead of the click listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Handles the storage permission prompt: a grant for one of the three request codes sets that
    * kind of sound for the pending row. The pending request is cleared afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_RINGTONE :
         {

            // Only the first result is checked; an empty array, as for an interrupted prompt,
            // counts as denied.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case REQUEST_NOTIFICATION :
         {

            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingItemId,
                           RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case REQUEST_ALARM :
         {

            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default :
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
            break;

      }

      // Cleared whatever the outcome.
      pendingPermissionType = -1;
      pendingItemId = -1;
   }

   /**
    * Checks that external storage is mounted, that the position is valid, that the item is not a
    * live stream and, for ringtones, that the device has a phone; then hands the item, the
    * playlist folder and the sound type to SetRingtoneService. Each failed check shows a toast.
    */
   private void setRingtone(final int itemId, final int selectedType)
   {
      // Writing the sound file needs mounted external storage.
      boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (mediaMounted)
      {
         if (playlist != null)
         {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(itemId))
            {
               audioItem = playlist.getItem(itemId);
            }
            if (audioItem != null)
            {
               // Live streams have no file to use as a sound.
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(
                                  Audio164013.this,
                                  getString(R.string.unable_to_set_live_stream,
                                                     getTypeName(selectedType)),
                                  Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Only the ringtone type needs a phone; notification and alarm sounds work on
                  // any device.
                  if (!hasPhoneService()
                      && selectedType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(
                                     Audio164013.this,
                                     R.string.unable_to_set_ringtone_on_wifi,
                                     Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The folder is passed along with the item.
                     Intent intent =
                        new Intent(Audio164013.this, SetRingtoneService.class);

                     intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra(
                                     "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE",
                                     selectedType);

                     startService(intent);
                  }
               }

            }
            else
            {
               Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
            }

         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
         }

      }
      else
      {
         Toast.makeText(
                         this,
                         getString(R.string.unable_to_set_no_external_storage,
                                            getTypeName(selectedType)),
                         Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; only the three types used in this
    * class are accepted.
    */
   private String getTypeName(int selectedType)
   {
      String result = null;
      switch (selectedType)
      {
         case RingtoneManager.TYPE_RINGTONE :
         {
            result = getString(R.string.ringtone);
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION :
         {
            result = getString(R.string.notification_sound);
            break;
         }

         case RingtoneManager.TYPE_ALARM :
         {
            result = getString(R.string.alarm_sound);
            break;
         }

         // Any other type throws; all callers pass one of the three types above.
         default :
         {
            throw new IllegalArgumentException("Invalid type: " + selectedType);
         }
      }

      return result;
   }

   /**
    * Dispatches control button taps by view id: play, pause, stop, previous, next, shuffle toggle
    * and the repeat cycle.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         final int id = view.getId();
         // Play hands the service the local list and starts at its current index, or 0 with no
         // playlist.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // Same handover as playTrack, so the index refers to this playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               String playerName =
                  audioService.getPlayAction();
               Intent serviceIntent =
                  new Intent(playerName, null, Audio164013.this, audioService.getClass());

               // The service reads this index to choose the track.
               serviceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX",
                                      playlist != null
                                                      ? playlist.getCurrentIndex()
                                                      : 0);

               serviceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);

               startService(serviceIntent);
            }
         }
         else
         {
            // Pause goes to the service whatever playlist it is on.
            if (id == R.id.pause)
            {
               if (audioService != null)
               {
                  String playerName =
                     audioService.getPauseAction();
                  Intent serviceIntent =
                     new Intent(playerName, null, Audio164013.this, audioService.getClass());

                  startService(serviceIntent);
               }
            }
            else
            {
               if (id == R.id.stop)
               {
                  if (audioService != null)
                  {
                     String playerName =
                        audioService.getStopAction();
                     Intent serviceIntent =
                        new Intent(playerName, null,
                                             Audio164013.this,
                                             audioService.getClass());

                     startService(serviceIntent);
                  }
               }
               else
               {
                  // Previous and next are sent to the service only while it plays this playlist;
                  // otherwise they just move the local current index and redraw the rows, without
                  // starting playback.
                  if (id == R.id.prev)
                  {
                     // The service's own previous action only applies to this playlist.
                     if (isPlayingCurrentPlaylist())
                     {
                        String playerName =
                           audioService.getPreviousAction();
                        Intent serviceIntent =
                           new Intent(playerName, null,
                                                Audio164013.this,
                                                audioService.getClass());

                        startService(serviceIntent);
                     }
                     else
                     {
                        // Moves the highlighted track locally; nothing starts playing.
                        if (playlist != null)
                        {

                           playlist.previous();

                           RecyclerView.Adapter adapter =
                              recyclerView.getAdapter();
                           if (adapter != null)
                           {
                              adapter.notifyDataSetChanged();
                           }

                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  else
                  {
                     // Same rule as previous, using the service's next action or a manual advance.
                     if (id == R.id.next)
                     {
                        if (isPlayingCurrentPlaylist())
                        {
                           String playerName =
                              audioService.getNextAction();
                           Intent serviceIntent =
                              new Intent(playerName, null,
                                                   Audio164013.this,
                                                   audioService.getClass());

                           startService(serviceIntent);
                        }
                        else
                        {

                           // AdvanceReason.MANUAL marks the step as a user action.
                           if (playlist != null)
                           {
                              playlist.advance(Playlist.AdvanceReason.MANUAL);

                              RecyclerView.Adapter adapter =
                                 recyclerView.getAdapter();
                              if (adapter != null)
                              {
                                 adapter.notifyDataSetChanged();
                              }

                           }

                           else
                           {
                              Toast.makeText(this, R.string.error_no_playlist,
                                                   Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                     else
                     {
                        // Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new state
                        // in a toast.
                        if (id == R.id.indicator_shuffle)
                        {
                           Playlist.ShuffleMode playlistMode =
                              getPlaylistMode();
                           // Any mode other than SEQUENTIAL counts as on and turns off.
                           if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                           {
                              playlistMode = Playlist.ShuffleMode.SHUFFLE;
                              setPlaylistMode(playlistMode,
                                              getString(R.string.audio_shuffle_is_on));
                           }
                           else
                           {
                              playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                              setPlaylistMode(playlistMode,
                                              getString(R.string.audio_shuffle_is_off));
                           }
                        }
                        else
                        {
                           // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                           // toast for each step.
                           if (id == R.id.indicator_repeat)
                           {
                              Playlist.RepeatMode repeatMode =
                                 getRepeatMode();
                              // An unknown mode does nothing.
                              switch (repeatMode)
                              {
                                 case OFF :
                                 {
                                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                    setRepeatMode(repeatMode,
                                                  getString(R.string.repeating_current_song));

                                    break;
                                 }

                                 case ONE_TRACK :
                                 {
                                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                    setRepeatMode(repeatMode,
                                                  getString(R.string.repeating_all_songs));

                                    break;
                                 }

                                 case ALL_TRACKS :
                                 {
                                    repeatMode = Playlist.RepeatMode.OFF;
                                    setRepeatMode(repeatMode,
                                                  getString(R.string.repeat_is_off));

                                    break;
                                 }

                                 default :
                                    break;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Builds the two managed dialogs: the track-info view with an OK button, and an indeterminate
    * progress dialog shown while info is fetched. Android keeps created dialogs, so
    * onPrepareDialog refills them on each show.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
         // can reach its children.
         case DIALOG_TRACK_INFO :
         {
            LayoutInflater layoutInflater = LayoutInflater.from(Audio164013.this);
            // Inflated without a parent, since the dialog hosts it.
            trackInfoView =
               layoutInflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder =
               new android.support.v7.app.AlertDialog.Builder(Audio164013.this);
            // OK and cancel both clear showingTrackInfo, so the scroll offset stops being saved
            // once the dialog is closed.
            dialog =
               builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick(DialogInterface dialog,
                                               int button)
                     {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {

                     @Override
                     public final void onCancel(
                        DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;

                     }
                  }).create();

            break;
         }

         // The progress dialog has no buttons; back cancels it.
         case DIALOG_GET_TRACK_INFO :
         {
            ProgressDialog progressDialog = new ProgressDialog(Audio164013.this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling stops the fetch and removes the dialog, so the next request creates a
            // fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;

                     // Removal happens only when a task was running.
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }

               }
            });

            break;
         }

         // Other ids go to the base class.
         default :
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Fills the track-info dialog from the trackInfo fields, or for the progress dialog starts the
    * fetch for pendingTrackItem. Since this runs whenever the dialog is prepared, and
    * pendingTrackItem is restored by onCreate, an interrupted fetch starts again after recreation.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // The info fields are filled only while showingTrackInfo is set.
      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               final TextView titleTextView =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleTextView != null)
               {
                  // An empty title shows the no-title string instead.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                     titleTextView.setText(trackInfoTitle);

                  }
                  else
                  {
                     titleTextView.setText(getString(R.string.track_has_no_title));
                  }
               }

               // Each optional section (artist, album, year, shoutcast, description) has a
               // heading, a divider line and a text view, shown together when its text is
               // non-empty and all hidden otherwise.
               final View artistHeadingView =
                  trackInfoView.findViewById(R.id.artist_heading);
               final View artistLineView =
                  trackInfoView.findViewById(R.id.artist_line);
               final TextView artistTextView =
                  (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Same visibility rule in every section.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (artistHeadingView != null)
                  {
                     artistHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (artistLineView != null)
                  {
                     artistLineView.setVisibility(View.VISIBLE);
                  }

                  if (artistTextView != null)
                  {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeadingView != null)
                  {
                     artistHeadingView.setVisibility(View.GONE);
                  }

                  if (artistLineView != null)
                  {
                     artistLineView.setVisibility(View.GONE);
                  }

                  if (artistTextView != null)
                  {
                     artistTextView.setVisibility(View.GONE);
                  }
               }

               final View albumHeadingView =
                  trackInfoView.findViewById(R.id.album_heading);
               final View albumLineView =
                  trackInfoView.findViewById(R.id.album_line);
               final TextView albumTextView =
                  (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (albumHeadingView != null)
                  {
                     albumHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (albumLineView != null)
                  {
                     albumLineView.setVisibility(View.VISIBLE);
                  }

                  if (albumTextView != null)
                  {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeadingView != null)
                  {
                     albumHeadingView.setVisibility(View.GONE);
                  }

                  if (albumLineView != null)
                  {
                     albumLineView.setVisibility(View.GONE);
                  }

                  if (albumTextView != null)
                  {
                     albumTextView.setVisibility(View.GONE);
                  }
               }

               final View yearHeadingView =
                  trackInfoView.findViewById(R.id.year_heading);
               final View yearLineView =
                  trackInfoView.findViewById(R.id.year_line);
               final TextView yearTextView =
                  (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (yearHeadingView != null)
                  {
                     yearHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (yearLineView != null)
                  {
                     yearLineView.setVisibility(View.VISIBLE);
                  }

                  if (yearTextView != null)
                  {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeadingView != null)
                  {
                     yearHeadingView.setVisibility(View.GONE);
                  }

                  if (yearLineView != null)
                  {
                     yearLineView.setVisibility(View.GONE);
                  }

                  if (yearTextView != null)
                  {
                     yearTextView.setVisibility(View.GONE);
                  }
               }

               final View shoutcastHeadingView =
                  trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLineView =
                  trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutcastTextView =
                  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeadingView != null)
                  {
                     shoutcastHeadingView.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastLineView != null)
                  {
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastTextView != null)
                  {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeadingView != null)
                  {
                     shoutcastHeadingView.setVisibility(View.GONE);
                  }

                  if (shoutcastLineView != null)
                  {
                     shoutcastLineView.setVisibility(View.GONE);
                  }

                  if (shoutcastTextView != null)
                  {
                     shoutcastTextView.setVisibility(View.GONE);
                  }
               }

               final View descriptionHeadingView =
                  trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLineView =
                  trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionTextView =
                  (TextView) trackInfoView.findViewById(R.id.description_text);
               // The description section also restores the saved scroll offset.
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descriptionHeadingView != null)
                  {
                     descriptionHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLineView != null)
                  {
                     descriptionLineView.setVisibility(View.VISIBLE);
                  }

                  if (descriptionTextView != null)
                  {
                     descriptionTextView.setText(trackInfoDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);

                     // Scrolling is posted so it runs after layout, when the scroll view knows its
                     // content height.
                     final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // trackInfoScrollY is read when the runnable runs, not when it is posted.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeadingView != null)
                  {
                     descriptionHeadingView.setVisibility(View.GONE);
                  }
                  if (descriptionLineView != null)
                  {
                     descriptionLineView.setVisibility(View.GONE);
                  }

                  if (descriptionTextView != null)
                  {
                     descriptionTextView.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == DIALOG_GET_TRACK_INFO)
      {
         // Copied into a final local so the callbacks below keep the same item even if the field
         // changes.
         final AudioItem tempItem = pendingTrackItem;
         if (tempItem != null)
         {
            // Live streams, assets and remote files each use their own info task; every path ends
            // in showTrackInfo.
            final boolean isStream = tempItem.type.isLiveStream();
            if (isStream)
            {
               // A stream whose fetch just failed is not tried again; empty metadata is shown at
               // once.
               if (isNewBadHtml(tempItem.uri))
               {
                  Audio164013.this.pendingTrackItem = tempItem;
                  // The stream task calls onLoaded, which forwards to showTrackInfo.
                  final StreamInfoTask.Listener trackInfoTaskListener =
                     new StreamInfoTask.Listener()
                     {

                        @Override
                        public final void onLoaded(StreamMetadata metadata)
                        {
                           showTrackInfo(tempItem, metadata);
                        }
                     };

                  final StreamInfoTask streamInfoTask =
                     new StreamInfoTask(trackInfoTaskListener);
                  trackInfoTask = streamInfoTask;

                  // The stream URI is the task's only argument.
                  streamInfoTask.execute(new String[] {tempItem.uri});

               }
               else
               {
                  // Known failing stream: no network request; the dialog shows with empty
                  // metadata.
                  showTrackInfo(tempItem, StreamMetadata.empty());

               }
            }
            else
            {
               // Non-stream items use a listener class that receives the activity and the item.
               Audio164013.this.pendingTrackItem = tempItem;
               final TrackInfoListener trackInfoTaskListener =
                  new Audio164013TrackInfoListener(this, tempItem);

               // Assets are read through a file descriptor from the app's assets, other items by
               // their URI.
               if (tempItem.isAsset())
               {
                  final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                  trackInfoTask = assetInfoTask;

                  try
                  {
                     // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                     // folder leaves "a.mp3".
                     String filename = tempItem.uri;
                     final String groupPath = (playlist != null ? playlist.folder : null);
                     if (groupPath != null && !"".equals(groupPath))
                     {
                        filename = groupPath + "/" + filename;
                     }

                     // openFd throws IOException if the asset is missing.
                     assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});

                  }
                  catch (IOException ioe)
                  {
                     // On failure the fetch state is cleared and the dialog is shown with null
                     // metadata.
                     ioe.printStackTrace();

                     trackInfoTask = null;
                     Audio164013.this.pendingTrackItem = null;
                     if (handler != null)
                     {
                        // Posted, so the progress dialog is removed after this prepare call
                        // returns.
                        handler.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              showTrackInfo(tempItem, null);
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Remote files are fetched by URI.
                  final RemoteInfoTask remoteInfoTask =
                     new RemoteInfoTask(trackInfoTaskListener);
                  trackInfoTask = remoteInfoTask;

                  remoteInfoTask.execute(new String[] {tempItem.uri});

               }
            }
         }
         else
         {
            // No pending item: the progress dialog is removed and an error toast shown, posted so
            // it happens after this prepare call returns.
            if (handler != null)
            {
               // Posted instead of run directly, because the dialog is still being prepared.
               handler.post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     removeDialog(DIALOG_GET_TRACK_INFO);

                     Toast.makeText(Audio164013.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }

   /**
    * Receives fetched metadata (null or empty when none came), clears the fetch state, and on the
    * main thread replaces the progress dialog with the filled track-info dialog; an empty result
    * for a stream is remembered as its lastBadHtml.
    */
   void showTrackInfo(final AudioItem audioItem,
                              final StreamMetadata metadata)
   {
      // Cleared on the calling thread so a new request is not blocked by the finished one.
      trackInfoTask = null;
      pendingTrackItem = null;

      // UI work is posted to the main handler because callers may run on other threads.
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {

               // The progress dialog is removed before the info dialog is shown.
               removeDialog(DIALOG_GET_TRACK_INFO);

               // Real metadata adds the stream title and a multi-line status block; null or empty
               // metadata shows only the item's own title and no status block.
               if (metadata != null
                   && metadata != StreamMetadata.empty())
               {
                  String lineSeparator =
                     System.getProperty("line.separator");

                  // Example: item title "Radio" and stream title "Song" give "Radio", a blank
                  // line, then "Song".
                  if (metadata.getStreamTitle().length() > 0)
                  {
                     trackInfoTitle =
                        audioItem.title + lineSeparator
                                 + lineSeparator + metadata.getStreamTitle();
                  }
                  else
                  {
                     trackInfoTitle = audioItem.title;
                  }

                  // Any non-zero online value counts as online.
                  trackInfoShoutcast = metadata.online != 0
                                                       ? getString(R.string.metadata_status_online)
                                                       : getString(R.string.metadata_status_offline);
                  // Lines follow in the order status, current and unique listeners, peak, maximum,
                  // bitrate, separated by the system line separator.
                  trackInfoShoutcast +=
                     lineSeparator
                              + getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners,
                                          metadata.uniqueListeners)
                              + lineSeparator;
                  trackInfoShoutcast +=
                     getString(R.string.metadata_peak_listeners,
                               metadata.peakListeners)
                              + lineSeparator;
                  trackInfoShoutcast +=
                     getString(R.string.metadata_max_listeners,
                               metadata.maxListeners)
                              + lineSeparator;
                  trackInfoShoutcast +=
                     getString(R.string.metadata_bitrate,
                               metadata.bitrate);

               }
               else
               {
                  // Without metadata the status block is empty, which hides that section.
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are always cleared, so only title, status and description
               // can show.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;

               // showingTrackInfo must be set before showDialog, because onPrepareDialog fills the
               // view only when it is true.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               // An empty result is remembered only when it is for a new URI; a null URI is never
               // recorded.
               if ((metadata == null || metadata == StreamMetadata.empty()) && isNewBadHtml(audioItem.uri))
               {
                  lastBadHtml = audioItem.uri;
               }
            }
         });
      }
   }

   /**
    * True for a non-null URL other than the last failed one; a null URL returns false, so it gets
    * no stream fetch.
    */
   private boolean isNewBadHtml(String url)
   {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * True only when the cache service is bound, the URI is non-empty, and the file at the
    * service's path exists.
    */
   private boolean isCachedFilePresent(String uri)
   {
      return audioCacheService != null && uri != null && uri.length() > 0
             && new File(audioCacheService.getPath(uri)).exists();
   }

   /**
    * Builds a row's context menu: a header, track info when the row has an item, then ringtone
    * (only with a phone), notification, alarm and share if enabled. Each item uses its group for
    * the action and the position as its id.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Invalid positions get an empty menu.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            // The position is stored as the item id; onContextItemSelected reads it back.
            menu.add(CONTEXT_MENU_INFO, position, 0,
                     R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is hidden on devices without telephony, matching the check in
         // setRingtone.
         if (ringtoneMenuEnabled && hasPhoneService())
         {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                     R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                     R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                     R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
                     R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Layout used for this activity's content.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Applies toolbar colours from a palette swatch: the light colour as the controls background,
    * and the dark colour to the icons and texts. -1 for either means no colour was found.
    */
   @Override
   protected void onToolbarSwatchReady(int lightToolbarColor,
                                       int darkToolbarColor)
   {
      // No light colour: the background keeps its current colour.
      if (lightToolbarColor != -1)
      {
         toolbarColor = lightToolbarColor;

         final LinearLayout musicControlsContainer = 
            (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsContainer != null)
         {
            musicControlsContainer.setBackgroundColor(toolbarColor);
         }

      }

      // A -1 dark colour makes applyToolbarColor use the theme's colour.
      applyToolbarColor(darkToolbarColor);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Starts the current-time blink; stopBlinking ends it.
    */
   private void startBlinking()
   {
      if (blinkTask != null)
      {
         blinkTask.start();
      }
   }

   /**
    * Stops the blink and forces the label visible; without a looked-up time view nothing is
    * stopped.
    */
   private void stopBlinking()
   {
      if (blinkTask != null && currentTimeView != null)
      {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Attaches an adapter for the playlist on first use or swaps the list into the existing one,
    * restores the saved scroll position, and for refreshOnResume plays the first track once if the
    * service is stopped or paused on another playlist.
    */
   private void refreshList()
   {
      if (recyclerView != null)
      {
         final RecyclerView.Adapter adapter = recyclerView.getAdapter();
         // The adapter is created once; later calls only swap the list so the view keeps its
         // state.
         if (adapter == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(
                                                                  Audio164013.this, this, this, 
                                                                  playlist, R.layout.audio_list_row_audio164013));
         }
         else
         {
            final PlaylistAdapter audioListAdapter =
               (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null)
            {
               audioListAdapter.setPlaylist(playlist);
            }
         }

         // The row saved by savePlaylistState; 0 when none was saved.
         final SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if (settings != null)
         {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // Autoplay needs both the list and the service; the flag is cleared once checked, whether
         // or not a track started.
         if (refreshOnResume && playlist != null && audioService != null)
         {
            boolean isCurrentPlaylist =
               playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
            {
               playTrack(0);

            }

            refreshOnResume = false;

         }
      }
   }

   /**
    * Shows the refresh spinner in place of the refresh action, or, before the menu exists, sets
    * startProgressWhenReady so onCreateOptionsMenu shows it.
    */
   private void showRefreshProgress()
   {
      // A null item means the menu is not built yet or has no refresh action.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                R.layout.actionbar_indeterminate_progress);

         startProgressWhenReady = false;
      }
      else
      {
         // Deferred until onCreateOptionsMenu.
         startProgressWhenReady = true;
      }
   }

   /**
    * Removes the spinner if shown and clears any deferred request.
    */
   private void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

      }
      startProgressWhenReady = false;
   }

   /**
    * Sets the current-time text, finding the view lazily; onStop does not clear this field.
    */
   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * Sets the total-time text with the same lazy lookup.
    */
   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Looks up the seek bar again, then enables it only when the service plays this playlist. With
    * a prepared track it sets maximum, position, title and total time, starts progress polling
    * while playing and installs a listener that seeks on user drags; it also sets the play and
    * pause buttons.
    */
   private void updateSeekBar()
   {
      // Always looked up again, since onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // For another playlist or no service, the bar is just disabled.
         if (audioService != null
             && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            // An unprepared track has no duration yet, so only the progress is reset.
            if (audioService.isPrepared())
            {
               // Position and duration share one unit, so progress values map straight to seek
               // positions.
               seekBar.setMax(audioService.getDuration());

               // The title is set from the service only while no title view is cached; playTrack
               // clears it for this.
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());

               }

               final int currentPosition = audioService.getPosition();
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormatter.format(currentPosition));

               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

               }

               final int totalDuration = audioService.getDuration();
               // -1 means unknown duration and shows 0:00.
               if (totalDuration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(totalDuration));

               }
               else
               {
                  setTotalTimeText("0:00");

               }

               // Starts the one-second poll only while playing; each call posts a new chain.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               // Unprepared: progress 0, and the listener is still installed below.
               seekBar.setProgress(0);
            }

            // A new listener replaces the old on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public final void onProgressChanged(SeekBar seekBar,
                                                   int progress,
                                                   boolean fromUser)
               {
                  // Only user drags seek; progress set by code is ignored. A drag with the service
                  // on another playlist moves the time text but does not seek.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }
            });

            // Buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // The bar stays visible but cannot be dragged.
            seekBar.setEnabled(false);
         }

      }

   }

   /**
    * Shows exactly one of play or pause: pause only when playing is true and the service plays
    * this playlist, play otherwise. The buttons are looked up lazily.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = false;
      // A playing service on another playlist still shows play here.
      if (playing && isPlayingCurrentPlaylist())
      {
         showPause = true;
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);

         }
         else
         {
            playButton.setVisibility(View.VISIBLE);

         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);

         }
         else
         {
            pauseButton.setVisibility(View.GONE);

         }
      }
   }

   /**
    * Shows message in the one reused toast; null or empty messages are ignored.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // Created empty once; setText below supplies each message.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

}
