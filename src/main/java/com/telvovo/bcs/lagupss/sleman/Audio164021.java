/*
 * An Android screen that lists the tracks of one playlist, controls playback through a bound
 * AudioService, and updates its controls from the service's broadcasts. onCreate either builds the
 * playlist directly from resource arrays or asks Audio164021_PlaylistManager to load or expand it.
 * The manager's result arrives at PlaylistManagerReceiver, which adopts the playlist and lines it
 * up with whatever the service is already playing. onStart binds the service and registers three
 * receivers, and onStop undoes both, so the screen only reacts while it is started. Shuffle and
 * repeat modes are stored in a shared preferences file and read back whenever menus, indicators or
 * playlists need them. A per-track context menu offers track info, sharing, cache actions and
 * setting a track as ringtone, notification or alarm sound, the last three behind a two-step
 * permission flow.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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
 * Handles clicks for the transport buttons itself, and receives row clicks and row context-menu
 * requests from PlaylistAdapter through the two listener interfaces. Most methods below must run
 * on the main thread, because they touch views or start services directly.
 */
public class Audio164021 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Tint for the play, pause, previous and next buttons, the title and the time labels.
     * applyThemeColors replaces this starting value as soon as it can resolve a theme or toolbar
     * color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null after
     * onStop unbinds. Most callers test it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The three receivers are created in onStart and set back to null in onStop. The null check in
     * onStart therefore registers each receiver at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on every onStart. The intents below still send a player type of
     * 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while that dialog is showing and is
     * reset to 0 each time showTrackInfo fills new content.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog renders them, and the instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and when it comes back
     * non-null onCreate reloads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a track uri by isNewHtml to choose between fetching live-stream metadata
     * and showing the dialog with empty metadata. It is saved and restored under its own key.
     */
    volatile String lastErrorHtml;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh action. showProgressSpinner and
     * hideProgressSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * text.
     */
    private String statusText;
    private static boolean startupFlag = true;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting marks a bind call that has
     * not connected yet. onStart binds only when both are false, so two onStart calls before the
     * connection arrives do not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean cacheBound;
    /**
     * True when the track resources describe a playlist that must be expanded. When true, the
     * playlist is loaded, expanded and saved through the manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts track 0. onCreate resets
     * it to false.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is also saved with the instance state.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Each flag gates one context-menu entry, both when the menu is built and when a choice is
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * The playlist shown in the list. After the service connects with the same playlist, this
     * field points at the service's own instance, so both share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader playlistLoader;
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here from
     * fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Shared by every instance of this screen and queried by isParentReachable.
     */
    private static ParentReachability parentResolver = new ParentReachability();

    // Toggles the current time view while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                // When blinkVisible is true the view is shown, otherwise it is hidden, and then
                // the flag flips. Since it starts false, the first tick hides the time and the
                // next one shows it again.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Defers entirely to the superclass.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are re-synced when the screen returns from stopped. An EXPANDED
     * manager status triggers a fresh expansion, SAVED reloads the saved file if it is under a day
     * old, and any other status leaves the playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus s = Audio164021_PlaylistManager.getStatus(this);
            if (s == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (s == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    protected void onStart() {
        super.onStart();
        // Refreshed on every start so a changed preference is picked up without recreating the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both names the service and carries a player type of 0. BIND_AUTO_CREATE
        // creates the service if it is not already running. The connection is reported later
        // through audioConnection.onServiceConnected.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // A single receiver takes all five playback broadcasts and sorts them by action in
        // AudioServiceReceiver.onReceive.
        if (audioServiceReceiver == null) {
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

        // Registered for the result actions that SetRingtoneService broadcasts after a set-as
        // request.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Receives the outcome of every load, expand and save request sent to the playlist
        // manager. Registering here means results that arrive while the screen is stopped are not
        // delivered.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // If the service is already connected, this brings the seek bar, time labels and
        // play/pause buttons up to date. If not, it only disables the seek bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();

        // The current playlist is saved on every stop, unless the manager is still saving or
        // expanding, so two writes of the same file cannot overlap.
        if (playlistExpandable && !Audio164021_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // cancel(true) also interrupts the background pass. The field is cleared so a later pass
        // starts from scratch.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or still pending binding is unbound. Both flags are cleared so that the
        // next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Receivers are unregistered in the reverse of their onStart registration, and each field
        // is nulled so that onStart registers a fresh instance.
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

        // If playback is paused, the time label may be hidden mid-blink. It is forced visible so
        // it does not stay blank when the screen returns.
        if (blinker != null)
            blinker.stop();
        if (timeCurrentView != null)
            timeCurrentView.setVisibility(View.VISIBLE);
        // Dropping these references makes updateSeekBar look the views up again, and with
        // trackTitleView null it also reloads the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Clears both the action view and the pending spinner request, so no spinner is replayed
        // after restart.
        hideProgressSpinner();
    }

    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        // The in-flight info request is saved so onCreate can tell that a fetch was interrupted.
        if (pendingItem != null)
            inState.putParcelable("GettingTrackInfo", pendingItem);
        inState.putString("LastBad7Html", lastErrorHtml);
        inState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track-info dialog is up and its view
        // exists. Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                inState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        inState.putString("TrackInfoTitle", trackInfoTitle);
        inState.putString("TrackInfoAlbum", trackInfoAlbum);
        inState.putString("TrackInfoArtist", trackInfoArtist);
        inState.putString("TrackInfoYear", trackInfoYear);
        inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        inState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so that a spinner requested before the menu existed is still shown once
        // onCreateOptionsMenu runs after recreation.
        inState.putBoolean("StartProgressWhenActionReady", progressActive);
        inState.putBoolean("NeedRefreshAction", needRefreshAction);
        inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        inState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    protected void onPause() {
        super.onPause();
        // Saves list scroll position, player state and current index on every pause, so
        // refreshTrackList can scroll back later.
        savePlaybackState();
        // retainingInstance is true only from onRetainCustomNonConfigurationInstance until the
        // next pause.
        retainingInstance = false;
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These small overrides answer configuration questions asked by the superclass: no custom
     * window color, a toolbar is used, and the detail flag is false.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called by the superclass to set the screen layout. The music_controls stub it contains is
     * inflated in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The "material" tag is passed through unchanged to the shared resolver.
     */
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * The array of class names is read from resources on each call.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Label reported to the superclass for analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio164021_activity_title);

        // The controls layout is inflated into the stub's place. setInflatedId(-1) is View.NO_ID,
        // so the inflated root keeps the id from its own layout, which onToolbarSwatchReady and
        // applyThemeColors look up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are looked up only if not already cached. updatePlayPauseButtons uses the
        // same lazy lookup, so either method can run first.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // All transport buttons share this activity as click listener, and onClick tells them
        // apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // We use a RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows never change the RecyclerView's own size, so its layout can skip measuring
        // again after adapter updates.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name string id is resolved once and cached. Sharing uses it as fallback text.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // firstTime turns true only when a track-info fetch was interrupted by recreation. In that
        // case, or when the info dialog was showing, the playlist is reloaded with maxAge 0
        // instead of one day.
        boolean firstTime;
        if (savedState != null) {
            firstTime = false;
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                firstTime = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Puts back the last status line at once, before the service reconnects and sends
            // fresh text.
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            firstTime = false;
        }

        // No automatic start of track 0 is requested on creation.
        refreshPending = false;

        // If the manager is busy loading or expanding, its broadcast will deliver the playlist
        // later, so no new request is sent. Otherwise the resource arrays decide: an expandable
        // list is loaded from the saved file, while a plain list is built here and shown at once.
        if (!Audio164021_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164021_track_types, R.array.Audio164021_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(firstTime || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The builder takes files, titles, descriptions and types from four parallel
                // resource arrays. It also takes the fixed playlist id that isSamePlaylist
                // comparisons depend on and the persisted shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio164021/playlist_635739_495624_164021";
                expander = expander.fromResources(this, R.array.Audio164021_track_files, R.array.Audio164021_track_titles, R.array.Audio164021_track_descriptions, R.array.Audio164021_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh launch during a busy manager, the expandable flag is recomputed. After
            // recreation, the saved value from the bundle is kept instead.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio164021_track_types, R.array.Audio164021_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expansion already under way. The PLAYLIST_EXPANDED receiver
            // hides it again.
            if (Audio164021_PlaylistManager.isExpanding(this))
                showProgressSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the content layout found by its id.
        AdHelper.loadAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing the sentinel makes applyThemeColors derive colors from the toolbar theme.
        // onToolbarSwatchReady can later apply swatch colors instead.
        applyThemeColors(DEFAULT_TOOLBAR_COLOR);
    }

    protected void onDestroy() {
        super.onDestroy();
        // A running info fetch is cancelled so its callback does not work on a destroyed activity.
        // The references are cleared for the same reason.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is pinned to the toolbar with its icon.
        // Otherwise it is removed from the inflated menu.
        if (shareActionEnabled) {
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
        // The refresh item stays only for expandable playlists. Keeping its reference lets
        // showProgressSpinner place the spinner there, and a request recorded earlier in
        // progressActive is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showProgressSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the populated menu to the superclass overload with the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu ) {
        // Submenu checks come from the persisted preferences, not from the playlist, so they match
        // the indicators even before any playlist exists.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int rId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(rId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int rId;
                Playlist.RepeatMode mode = loadRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK, including OFF, checks the "off"
                // entry.
                switch (mode) {
                    case ALL_TRACKS: rId = R.id.repeat_mode_all; break;
                    case ONE_TRACK:  rId = R.id.repeat_mode_single; break;
                    default:         rId = R.id.repeat_mode_off; break;
                }
                MenuItem item = submenu.findItem(rId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Handled items return true. The others fall through to the superclass, through the result ||
     * super call at the end.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        String subject = "";
        switch (item.getItemId()) {
            case R.id.share:
                // With a prepared service, the share text is "listening to <now playing>",
                // followed by a space and the uri when the item allows sharing it. The placeholder
                // no_track text is never quoted. Example: a now-playing text of "Song" with a
                // shareable item gives the formatted string and then " " and the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject += buildTrackLabel(audioItem);
                }
                // If neither source produced text, the share message names the app instead.
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            // Stopping goes through a startService call with the service's own stop action, not
            // through the binder.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            // Shuffle choices leave result false, so the superclass still sees the item after the
            // mode is stored.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat choices are applied only with a playlist. Without one, the item goes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio164021.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Scroll and track state are saved first, so they survive the list being replaced when
            // the expansion result arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;
            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands the screen's playlist to the service and starts it at the playlist's current
        // index, or at 0 without a playlist. Nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn, and nothing plays.
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio164021.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(Audio164021.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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
            }
        }
    }

    /**
     * RecyclerView reports -1 (NO_POSITION) for rows no longer bound, so negative positions are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0)
            playTrackAt(position);
    }

    /**
     * Each entry uses its group id for the action and the row position as its item id, which
     * onContextItemSelected reads back. The ringtone entry needs both its flag and a device with a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_STATUS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    public boolean onContextItemSelected(MenuItem aItem) {
        boolean result = true;
        // The values 1 to 3 match both the MENU_GROUP constants and the REQUEST_AUDIO codes, so
        // the group id is passed on unchanged as the request code for startSetAudioAs and the
        // permission flow.
        final int MENU_RINGTONE =             1;
        final int MENU_NOTIFICATION =         2;
        final int MENU_ALARM =                3;
        final int MENU_SHARE =                4;
        final int MENU_GET_TRACK_INFO =       6;
        final int MENU_CACHE =                11;
        final int MENU_DOWNLOAD =             12;
        final int MENU_CANCEL_DOWNLOAD =      13;
        final int MENU_RESUME =               14;
        final int MENU_PLAY =                 15;
        final int MENU_PAUSE =                16;
        final int MENU_STOP =                 17;
        final int MENU_SEEK_TO_BEGINNING =    18;
        final int MENU_UNCACHE =              19;

        // onCreateItemContextMenu stores the track position as the item id, so the id here is a
        // playlist index. An id of -1 goes to the superclass.
        int position = aItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(aItem);

        switch (aItem.getGroupId()) {
            // Setting a sound needs the system-settings write permission first. Without it, the
            // request is parked and replayed from onActivityResult.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        startSetAudioAs(MENU_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        startSetAudioAs(MENU_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(MENU_NOTIFICATION, position);
                }
                break;
            case MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        startSetAudioAs(MENU_ALARM, position);
                    else
                        requestWriteSettingsPermission(MENU_ALARM, position);
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    // The share text for a row is that row's buildTrackLabel output, or the
                    // app-name fallback when the label is empty. A missing item or playlist
                    // produces a toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String subject = buildTrackLabel(audioItem);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(Audio164021.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio164021.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Both live and non-live items are stored as pending and the wait dialog is shown.
            // onPrepareDialog then chooses the fetch method from the item's type.
            case MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        StreamType streamType = audioItem.type;
                        if (streamType.isLiveStream()) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_WAIT);
                        } else {
                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_WAIT);
                        }
                    }
                }
                break;
            // Only cacheable items that are not live streams are queued. The bound cache service
            // is used when available, otherwise a DOWNLOAD intent starts it. This entry asks for
            // autoplay, and the DOWNLOAD entry below does not.
            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true);
                        else {
                            Intent downloadIntent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, false);
                        else {
                            Intent downloadIntent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case MENU_RESUME:
                playTrackAt(position);
                break;
            case MENU_PLAY:
                playTrackAt(position);
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track. Autoplay is switched off first.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the track the service is on, playback seeks to 0 and the cached size is reset.
            // For any other row only the cached size is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case MENU_SEEK_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean updateList = false;

                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removing the cached file uses the bound cache service when present, otherwise a
            // DELETE intent.
            case MENU_UNCACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return result;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef gives the service
            // instance.
            ServiceBinder<AudioService> b = (ServiceBinder<AudioService>) binder;
            audioService = b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused on this playlist when the connection arrives, the
            // time label starts blinking straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
                if (blinker != null)
                    blinker.start();
            }
            // If the service has no tracks, it is handed this playlist without autoplay. If it
            // already holds the same playlist, this screen adopts the service's instance so both
            // work on one object. A different non-empty playlist in the service is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A play request made before the connection is carried out here, starting at track
                // 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the persisted modes once the service is available.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder<AudioCacheService> b = (ServiceBinder<AudioCacheService>) binder;
            cacheService = b.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as it connects.
            cacheService.switchCache("Audio164021_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * The same preferences file is written by setShuffleMode. A missing key yields SEQUENTIAL,
     * while a stored name that matches no constant makes valueOf throw IllegalArgumentException.
     * The playlist and service fallbacks are reached only if no preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same pattern for repeat: the "REPEAT_MODE" key falls back to OFF, and the playlist or
     * service is asked only without preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * For example, title "Song", artist "A" and album "B" give "Song (A, B)", and album alone
     * gives "Song (B)". With no title the label is just the uri. After a title, the uri is
     * appended only when hasShareableUri is true. A non-empty label is wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem track) {
        // A null track gives an empty label, which the final return turns into "".
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                label = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The details are joined with ", " in the order artist, album, year, skipping
                // empty ones. Example: only a year of "1999" gives "Song (1999)", and artist "A"
                // with year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (track.hasShareableUri()) {
                    if (label.length() > 0)
                        label += " ";
                    label += track.uri;
                }
            } else {
                // An empty or null uri leaves the label empty.
                String uri = track.uri;
                if (uri == null || uri.length() <= 0)
                    label = "";
                else
                    label = track.uri;
            }
        }
        // The label is wrapped in the listening_to format only when non-empty, so callers can test
        // for "" to use a fallback.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playback runs on this screen's playlist. For any other
        // playlist, play stays visible even while the service plays.
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, resets the drawable and uses the plain icon color.
     * SHUFFLE only re-tints the current drawable with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable drawable;
            // ONE_TRACK is the only mode that swaps to the repeat-one drawable. ALL_TRACKS keeps
            // the plain drawable but with the accent tint, and OFF uses the icon color.
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The screen's playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist gets the same mode. It is reshuffled only when its order differs
        // from the screen's playlist, or when the screen has none, so a shared or already matching
        // order is not shuffled a second time.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldReshuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (shouldReshuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so loadShuffleMode sees the new value at once.
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter, while the playlist field is assigned
        // directly. Either may be absent.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void savePlaylist() {
        // The playlist goes to the manager through a static setter before the SAVE intent starts,
        // so the manager has it when it handles the action. The result comes back as
        // PLAYLIST_SAVED.
        Intent saveIntent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.action.SAVE", null, this, Audio164021_PlaylistManager.class);
        saveIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164021_playlist.json");
        Audio164021_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // The built playlist carries only the id, modes and owner class. Its content comes from
        // the four resource ids in the intent. The manager saves to the same file after expanding
        // and reports through PLAYLIST_EXPANDED, whose receiver hides the spinner.
        final Intent expandIntent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164021_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio164021/playlist_635739_495624_164021";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio164021_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164021_track_files);
        expandIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164021_track_titles);
        expandIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164021_track_descriptions);
        expandIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164021_track_types);
        expandIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164021_playlist.json");
        expandIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showProgressSpinner();
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
        // expansion. The caller picks the age limit: one day for normal starts, 0 after an
        // interrupted info request.
        final Intent loadIntent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.action.LOAD", null, this, Audio164021_PlaylistManager.class);
        loadIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164021_playlist.json");
        loadIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The three text setters find their view lazily, so they work whether or not the controls have
     * been looked up yet, and do nothing if the view is absent.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state still holds the
        // latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * If the refresh item does not exist yet, the request is only recorded, and
     * onCreateOptionsMenu shows the spinner later. Once it is shown, the pending flag is cleared.
     */
    private void showProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a recorded request is dropped too.
     */
    private void hideProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid index, item
     * found. A live stream is refused, and so is a ringtone on a device without a phone radio.
     * Only then does SetRingtoneService get the item, playlist folder and type.
     */
    private void startSetRingtoneService(int audioTrackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(audioTrackIndex))
                    audioItem = playlist.getItem(audioTrackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(Audio164021.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(Audio164021.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(Audio164021.this, SetRingtoneService.class);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio164021.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio164021.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio164021.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M this permission needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE. A missing manager
     * counts as having a phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    private void playTrackAt(int position) {
        // The current index moves even if the service is not bound, so a later play starts from
        // this row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, and playback starts only when both the item and the
        // service exist. Autoplay is turned off and the chosen row is sent as TRACK_INDEX.
        AudioItem currentItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar reload the title for the new
            // track.
            trackTitleView = null;

            // If the service is not bound, it is bound with the same play intent and
            // onServiceConnected refreshes the controls. Otherwise they are refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as listIndex, with -1 (nothing fully visible)
            // stored as 0. getPreferences uses a file private to this activity, separate from the
            // modes file.
            int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleIndex == -1)
                lastVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleIndex);
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists.
                        // Otherwise the old values stay in the file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as all three listeners, and later
            // only repointed at the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164021));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaybackState, or to the top when none was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending start plays track 0 only if the service is stopped, or paused on a
            // different playlist. Either way the request is consumed.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist the same as this screen's, whether it is
        // playing, paused or stopped.
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private void applyThemeColors(int toolbarColor) {
        // The sentinel means "use the theme": the accent becomes the primary color of the toolbar
        // theme. If that theme attribute does not resolve, the previous accent value stays.
        if (toolbarColor == DEFAULT_TOOLBAR_COLOR) {
            int rId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (rId != 0) {
                Context context = ThemeUtils.getThemedContext(this, rId);
                accentColor =  ThemeUtils.getPrimaryColor(context);
            }
        } else {
            accentColor = toolbarColor;
        }

        // Shuffle and repeat icons use a color derived from the accent through the theme, or the
        // accent itself when the theme cannot be resolved.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            iconColor =  ThemeUtils.getSecondaryColor(themeContext, accentColor);
        }

        // The buttons and labels are found again on each call, so colors are reapplied even after
        // views were recreated.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    private void updateSeekBar() {
        // The seek bar is looked up again every time, replacing any reference that onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist. For any other
            // playlist it is disabled, and buttons and listener are left as they were.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's maximum, so bar units and positions are both
                    // in the units getDuration and getPosition return.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is reloaded from the service only when the view reference was
                    // dropped, for example after onStop or playTrackAt.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0 and "0:00". Any other value
                    // is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeCurrent(text);
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormatter.format(duration);
                        setTimeTotal(text);
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-a-second position polling only while audio is actually
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. Seeking is sent to the service only for this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            String text = TimeFormatter.format(progress);
                            setTimeCurrent(text);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag, which updatePlayPauseButtons also
                // limits to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms while the service is playing, and stops once it is not. A
        // -1 position shows "0:00".
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeCurrent(text);
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Ids for the two managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_WAIT = 3;

    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog;
        switch (id) {
            case DIALOG_ID_WAIT:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running fetch and removes the dialog, so
                // the next showDialog builds it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_WAIT);
                        }
                    }
                });
                return dialog;
            case DIALOG_ID_TRACK_INFO:
                // The info layout is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so onPrepareDialog no
                                // longer fills the view and the scroll offset is no longer saved.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog trackInfoDialog = builder.create();
                return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // Content is filled only while showingTrackInfo is set. A missing title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                View headingView;
                View lineView;
                View textView;

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                // Each detail section, here artist, shows its heading, divider and text only when
                // the value is non-empty, and otherwise all three are hidden. The same pattern
                // repeats for album, year, stream data and description.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        ((TextView) textView).setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable because the new text is not
                        // laid out yet, and scrolling before layout would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_ID_WAIT) {
            // Preparing the wait dialog is what starts the fetch, so showing it for a pending item
            // always begins a request.
            final AudioItem ri = pendingItem;
            if (ri != null) {
                if (ri.type.isLiveStream()) {
                    // For a live stream, a uri that differs from lastErrorHtml starts a metadata
                    // fetch. An equal one skips it and opens the info dialog with empty metadata.
                    if (isNewHtml(ri.uri)) {
                        pendingItem = ri;
                        final StreamDownloadListener callback = new StreamDownloadListener(this, ri);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(ri.uri);
                    } else {
                        showTrackInfo(ri, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = ri;
                    final TrackInfoListener callback = new TrackInfoDialogListener(this, ri);
                    // Assets are opened through the playlist folder when one is set. Example:
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (ri.isAsset()) {
                        final AssetManager assets = getAssets();
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        AssetFileDescriptor afd;
                        try {
                            String assetPath = ri.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            afd = assets.openFd(assetPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new AssetErrorRunnable(this, ri));
                        }
                    } else {
                        // Any non-asset, non-live item is fetched through RemoteInfoTask using its
                        // uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(ri.uri);
                    }
                }
            } else {
                // With no pending item, for example after the request was cancelled, only the
                // error runnable is posted.
                if (handler != null)
                    handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Fetch callbacks call this, and the UI work is posted to the main-thread handler. The request
     * state is cleared right away so a new request can start.
     */
    void showTrackInfo(final AudioItem ri, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_ID_WAIT);
                    // With metadata present, the title becomes the item title, a blank line, then
                    // the stream title. Example: "Radio", a separator twice, then "Now On". The
                    // stream block lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = ri.title + separator + separator + metadata.getStreamTitle();
                        else
                            trackInfoTitle = ri.title;
                        String status = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = status + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = ri.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every item, so those sections are
                    // always hidden. The description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ri.description;
                    // The new content starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(ri.uri);
                }
            });
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastErrorHtml, so while lastErrorHtml is
        // null every non-null uri counts as new.
        boolean result = (html != null && !html.equals(lastErrorHtml));
        return result;
    }

    /**
     * Static and given the activity explicitly so CacheSyncTask can call it. It returns false
     * without a cache service or with an empty key, and otherwise checks that the file exists at
     * the cache service's path.
     */
    private static boolean isCachedFile(Audio164021 activity, String key) {
        boolean result = false;
        if (activity.cacheService != null && key != null && key.length() > 0) {
            String path = activity.cacheService.getPath(key);
            File file = new File(path);
            result = file.exists();
        }
        return result;
    }

    protected void onToolbarSwatchReady(int vibrant, int muted) {
        // The vibrant color, unless it is the sentinel, becomes the background of the controls
        // strip. The muted color is passed on as the accent, where the sentinel again means "use
        // the theme".
        if (vibrant != DEFAULT_TOOLBAR_COLOR) {
            toolbarColor = vibrant;
            LinearLayout titleLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (titleLayout != null)
                titleLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(muted);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button argument.
        // Back-press dismissal goes to the separate cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // The request and row are parked in fields because the system settings screen returns
        // through onActivityResult, which has no other way to know what to retry.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page for this package.
                                // REQUEST_WRITE_SETTINGS (50) cannot collide with the 1 to 3 codes
                                // used for storage permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, marks nothing pending by setting
                                // both fields to PERMISSION_DENIED.
                                pendingRequestCode = PERMISSION_DENIED;
                                pendingItemIndex = PERMISSION_DENIED;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PERMISSION_DENIED;
                        pendingItemIndex = PERMISSION_DENIED;
                    }
                }
        );
    }

    private void startSetAudioAs(int requestCode, int itemIndex) {
        // The request is parked before the storage check because the permission result comes back
        // asynchronously and reads the row from pendingItemIndex.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If the user already refused once, a rationale dialog comes first, and its OK asks
            // again with the parked code. Otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio164021.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = PERMISSION_DENIED;
                                        pendingItemIndex = PERMISSION_DENIED;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = PERMISSION_DENIED;
                                pendingItemIndex = PERMISSION_DENIED;
                            }
                        }
                );
             } else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted, the code maps straight to a RingtoneManager type.
            // Codes outside 1 to 3 do nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case REQUEST_AUDIO_RINGTONE:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_AUDIO_NOTIFICATION:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_AUDIO_ALARM:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = PERMISSION_DENIED;
            pendingItemIndex = PERMISSION_DENIED;
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_RINGTONE:
                // An empty grantResults array, which happens when the prompt is interrupted,
                // counts as not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_AUDIO_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_AUDIO_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is always cleared after a result, granted or not, so a stale row is
        // never reused.
        pendingRequestCode = PERMISSION_DENIED;
        pendingItemIndex = PERMISSION_DENIED;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Returning with the permission granted resumes the parked request only when both
            // fields hold real values. Returning without it discards the request.
            if (canWriteSettings()) {
                if (pendingRequestCode != PERMISSION_DENIED && pendingItemIndex != PERMISSION_DENIED) {
                    startSetAudioAs(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = PERMISSION_DENIED;
                pendingItemIndex = PERMISSION_DENIED;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String text) {
        // Empty or null text is ignored. Otherwise the one reused Toast is updated and shown.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tells the superclass this is not a detail screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Marker meaning "no explicit color". It is passed to applyThemeColors and compared with
     * swatch colors.
     */
    private static final int DEFAULT_TOOLBAR_COLOR =    -1;
    private boolean retainingInstance;
    /**
     * These codes share the values 1 to 3 with the MENU_GROUP constants, which lets a context-menu
     * group id serve as a permission request code.
     */
    protected static final int REQUEST_AUDIO_RINGTONE =     1;
    protected static final int REQUEST_AUDIO_NOTIFICATION = 2;
    protected static final int REQUEST_AUDIO_ALARM =        3;
    protected static final int REQUEST_WRITE_SETTINGS =     50;
    /**
     * Also used as "nothing pending" in both pending fields.
     */
    protected static final int PERMISSION_DENIED =          -1;
    private static final int MENU_GROUP_RINGTONE =          1;
    private static final int MENU_GROUP_NOTIFICATION =      2;
    private static final int MENU_GROUP_ALARM =             3;
    private static final int MENU_GROUP_SHARE =             4;
    private static final int MENU_GROUP_STATUS =            6;
    /**
     * Written by the permission flow and reset to PERMISSION_DENIED after every outcome.
     */
    private int pendingRequestCode = PERMISSION_DENIED;
    private int pendingItemIndex = PERMISSION_DENIED;
    /**
     * -1 means not resolved yet. onCreate fills it once.
     */
    int appNameResId = -1;

    /**
     * Background pass over the playlist that lines up the cache service's records with files on
     * disk and with the service's playback state. It reports through its Boolean result whether
     * any record changed, and onPostExecute then redraws the list. The activity field must be
     * assigned before execute, because every step reads the playlist, cache service and audio
     * service through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio164021 activity;

        protected final Object doInBackground(Object[] params) {
            if (activity.playlist != null && activity.cacheService != null) {
                // The two cache preferences are read once per pass, so a change during the loop
                // takes effect next time.
                final boolean KEEP_CACHE = CachePrefs.isCacheEnabled();
                final boolean AUTO_DOWNLOAD = CachePrefs.isAutoDownload();
                String key;
                boolean refresh = false;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays a different playlist, the current item is
                    // AudioItem.empty(), so no row here counts as the one playing.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < count && (isCancelled() == false); i++) {
                        AudioItem ri = activity.playlist.getItem(i);
                        if (ri != null) {
                            key = ri.uri;
                            boolean thisItem = ri.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A record marked cached is cleared when caching is disabled or
                                // its file no longer exists. Example: with caching on but the file
                                // deleted, setCached(false) runs and the list is redrawn.
                                if (cacheItem.cached && (!KEEP_CACHE || !isCachedFile(activity, key))) {
                                    activity.cacheService.setCached(key, false);
                                    refresh = true;
                                }

                                // Check state of queued or playing/streaming item
                                CacheItem.CacheState state = cacheItem.state;
                                if (AUTO_DOWNLOAD && state == CacheItem.CacheState.QUEUED) {
                                    if (ri.isCacheable() && !ri.type.isLiveStream()) {
                                        // Resume any unfinished downloads.
                                        activity.cacheService.download(ri.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !thisItem) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while audio
                            // runs, or PAUSED when paused. A stopped service leaves it unchanged.
                            if (samePlaylist && thisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are checked. Play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && (isCancelled() == false); i++) {
                        AudioItem ri = activity.playlist.getItem(i);
                        if (ri != null) {
                            key = ri.uri;
                            if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).cached
                                    && (!KEEP_CACHE || !isCachedFile(activity, key))) {
                                activity.cacheService.setCached(key, false);
                                refresh = true;
                            }
                        }
                    }
                }
                // Reports whether any record changed, so the main thread redraws only when needed.
                return new Boolean(refresh);
            }
            return Boolean.FALSE;
        }

        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // onPostExecute runs on the main thread. A cancelled pass or an unchanged cache skips
            // the redraw.
            if (isCancelled() == false && refresh == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another screen's playback never changes these controls.
            if (isCurrentPlaylistPlaying()) {
                if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
                    intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            // Playing refreshes the seek bar, which restarts polling, shows pause,
                            // and ends any blinking with the time label visible.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows play and starts blinking the time label.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        case Stopped:
                            // Stopped resets the bar and time to zero and stops blinking. It
                            // blanks the title unless the title already shows the no_track text.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Preparing:
                            // Preparing shows the new title and the pause button before audio
                            // starts, with the position reset to zero.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                            break;
                    }

                    // Every state change redraws the list, so row states follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the SEEK_POSITION extra, default 0, and is applied
                    // only when the seek bar is known.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeCurrent(text);
                    }
                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String title = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track text. When the service is stopped and
                    // no_track is not currently shown, a non-empty title is replaced by "".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);

                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the title line. A missing message
                    // changes nothing.
                    String text = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
                    if (text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: adopts loaded or expanded playlists, starts
     * expansion when nothing could be loaded, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no playlist
                // or holds the same one, false when there is no service.
                boolean samePlaylist = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false);

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager's playlist gets the persisted modes, so preferences win over
                // whatever was saved in the file.
                Playlist livePlaylist = Audio164021_PlaylistManager.getPlaylist();
                if (livePlaylist != null) {
                    playlist = livePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Leaving this labelled block early skips handing the new playlist to the
                    // service, so a service playing a different playlist keeps it.
                    syncWithService:
                    if (audioService != null && livePlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            // The static Playlist.reset() is called before comparing the service's
                            // playlist with the new one.
                            Playlist.reset();
                            if (!audioServicePlaylist.matches(playlist)) {
                                boolean samePlaylistReloaded = audioServicePlaylist.isSamePlaylist(livePlaylist);
                                if (!samePlaylistReloaded)
                                    break syncWithService;
                                // Find the service's current track in the reloaded playlist.
                                int positionInOldPlaylist = audioServicePlaylist.getCurrentIndex();
                                // The service's old index is kept only if it still points at the
                                // service's current item. Otherwise the item is searched by
                                // equality, then by uri. Example: old index 3, but the current
                                // track now sits at 5, so indexOf returns 5 and index 5 becomes
                                // current.
                                int currentPosition = positionInOldPlaylist;
                                if (positionInOldPlaylist == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(positionInOldPlaylist), audioService.getCurrentItem())) {
                                    AudioItem ri = audioService.getCurrentItem();
                                    if (ri != null) {
                                        String uri = ri.uri;
                                        currentPosition = livePlaylist.indexOf(ri);
                                        if (currentPosition == -1)
                                            currentPosition = livePlaylist.indexOfUri(uri);
                                    } else
                                        currentPosition = -1;
                                }
                                // An index of -1 or one out of range leaves the new playlist's
                                // current index unchanged.
                                if (livePlaylist.isValidIndex(currentPosition)) {
                                    livePlaylist.setCurrentIndex(currentPosition);
                                }
                            }
                            // The new playlist takes over the service's play state, so
                            // savePlaybackState and the rows report it.
                            livePlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(livePlaylist);
                        audioService.startIndex = 0;
                    }

                    // The list, indicators and saved file are all brought up to date with the
                    // adopted playlist. Saving here records the modes and the realigned index.
                    refreshTrackList();
                    Playlist.ShuffleMode playlistShuffleMode = loadShuffleMode();
                    updateShuffleIndicator(playlistShuffleMode);
                    Playlist.RepeatMode playlistRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(playlistRepeatMode);
                    savePlaylist();

                    // Uses the value computed before the swap, so a service that held no playlist
                    // or the same one ends up with the new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the adopted playlist is paused in the service, the time label starts
                    // blinking at once.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable could be loaded, so the playlist is rebuilt from resources. The
                // manager saves it after expanding.
                expandPlaylist();
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption and realignment as for a loaded playlist, except that no save is
                // sent here because the expand request already asked the manager to save.
                boolean samePlaylist = (audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false);

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist livePlaylist = Audio164021_PlaylistManager.getPlaylist();
                if (livePlaylist != null) {
                    playlist = livePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService:
                    if (audioService != null && livePlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.reset();
                            if (!audioServicePlaylist.matches(playlist)) {
                                boolean samePlaylistReloaded = audioServicePlaylist.isSamePlaylist(livePlaylist);
                                if (!samePlaylistReloaded)
                                    break syncWithService;
                                // Find the service's current track in the reloaded playlist.
                                int positionInOldPlaylist = audioServicePlaylist.getCurrentIndex();
                                int currentPosition = positionInOldPlaylist;
                                if (positionInOldPlaylist == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(positionInOldPlaylist), audioService.getCurrentItem())) {
                                    AudioItem ri = audioService.getCurrentItem();
                                    if (ri != null) {
                                        String uri = ri.uri;
                                        currentPosition = livePlaylist.indexOf(ri);
                                        if (currentPosition == -1)
                                            currentPosition = livePlaylist.indexOfUri(uri);
                                    } else
                                        currentPosition = -1;
                                }
                                if (livePlaylist.isValidIndex(currentPosition)) {
                                    livePlaylist.setCurrentIndex(currentPosition);
                                }
                            }
                            livePlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(livePlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshTrackList();
                    Playlist.ShuffleMode playlistShuffleMode = loadShuffleMode();
                    updateShuffleIndicator(playlistShuffleMode);
                    Playlist.RepeatMode playlistRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(playlistRepeatMode);

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no playlist, so it never
                // stays stuck after an expansion.
                hideProgressSpinner();
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Save complete
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // hides the spinner, and other statuses are ignored.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressSpinner();
                            break;
                    }
                }
            }
        }
    }
}
