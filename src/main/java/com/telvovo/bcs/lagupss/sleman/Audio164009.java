/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound player service and a bound cache service through start intents and direct calls.
 * onCreate either builds the playlist at once from resource arrays or asks the playlist manager
 * service to load a stored copy. The manager's broadcasts then hand the finished playlist back
 * through that manager's static cache, and the playlist is pushed to the player and the list is
 * redrawn. Player broadcasts update the title, seek bar, play and pause buttons and a blinking
 * time display, but only while the player holds this screen's playlist. Shuffle and repeat modes
 * live in a private preferences file and are copied onto both the local and the player's playlist.
 */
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
 * Acts as its own click listener for the transport and mode buttons. It is also the listener
 * PlaylistAdapter calls for row taps and for building a row's long-press menu, and the chosen menu
 * entry then comes back through onContextItemSelected.
 */
public class Audio164009 extends AndromoActivity
                           implements
                               View.OnClickListener,
                               PlaylistAdapter.ItemClickListener,
                               PlaylistAdapter.ContextMenuListener {
    /**
     * AUDIO_PLAYLIST_CACHE_KEY becomes the id of every playlist built here.
     * AUDIO_PLAYLIST_FILENAME is the file name sent with every load, save and expand request to
     * the playlist manager, so all requests from this screen address one stored playlist.
     */
    private static final String
        AUDIO_PLAYLIST_CACHE_KEY            = "Audio164009/playlist_635739_495624_164009",
        AUDIO_PLAYLIST_FILENAME             = "Audio164009_playlist.json";

    /**
     * Ids for the managed dialogs. The progress dialog (3) starts a metadata fetch when it is
     * prepared, and the fetch result then replaces it with the info dialog (2) through
     * showTrackInfo.
     */
    private static final int TRACK_INFO_DIALOG          = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen, and
     * matched in onActivityResult. It is kept apart from the permission request codes 1 to 3,
     * which reuse the menu group numbers.
     */
    private static final int GET_WRITE_SETTINGS_REQUEST     = 50;
    /**
     * Bundle keys for lastBadHtml and pendingTrackItem, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String
        SECRET_LAST_BAD_HTML        = "LastBad" + 7 + "Html",
        SECRET_GETTING_TRACK_INFO   = "GettingTrackInfo";

    /**
     * Private preferences file shared by getShuffleMode, setShuffleMode, getRepeatMode and
     * setRepeatMode. The scroll position and current track are stored elsewhere, in the activity's
     * own getPreferences file.
     */
    private static final String
        SHARED_PREFS_NAME                           = "com.telvovo.bcs.lagupss.sleman.AudioActivity";
    /**
     * Key under which setShuffleMode stores the shuffle mode name; the repeat mode sits next to it
     * under REPEAT_MODE.
     */
    private static final String PLAYLIST_KEY = "PLAYLIST_MODE";

    /**
     * String resource id of the app name, looked up once in onCreate while it is still -1. Share
     * actions fall back to text built from it when an item gives no text.
     */
    int appNameResId = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Hold a ringtone request while a permission dialog or the system settings screen is open.
     * pendingPermissionRequest holds the menu group (1, 2 or 3) and pendingRingtoneType holds the
     * list position of the track. Both return to -1 once the request is carried out, refused or
     * cancelled, and onActivityResult resumes only when neither is -1.
     */
    private int pendingPermissionRequest = -1, pendingRingtoneType = -1;
    /**
     * Playlist shown in the list. It is null until onCreate builds it or a playlist manager
     * broadcast delivers it, so every user checks for null. onServiceConnected may swap it for the
     * service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Player type read from podcast preferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Refresh action item, held only while onCreateOptionsMenu keeps it in the menu. When it is
     * null, showProgressIndicator can only set progressPending and wait for the menu.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Cached control bar views. seekBar is fetched again on every updateSeekBar, and titleView is
     * cleared in onStop and playTrackAt so it is looked up again. The time views are looked up
     * lazily the first time their setter needs them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved with the instance state, applied
     * after layout when the dialog is prepared, and reset to 0 whenever showTrackInfo loads new
     * info.
     */
    int trackInfoScrollY;
    /**
     * Text rows of the info dialog, filled by showTrackInfo. They are saved and restored with the
     * instance state so a recreated dialog shows the same values, and an empty or null value hides
     * its row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the fetch ends, fails or is cancelled, or when the activity is destroyed. It is also
     * saved in the instance state so a recreated progress dialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Control bar colors: the text and button color, and a secondary tint that the shuffle and
     * repeat icons use when their mode is off. Both start as a translucent white until
     * applyThemeColors replaces them.
     */
    private int toolbarColor, toolbarTextColor = 0xdfffffff, controlTint = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until the next disconnect or onStop.
     * serviceBinding is true from bindService until onStop, and keeps onStart from binding twice
     * while a bind is pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Live service objects taken from the binders. audioService is not cleared on disconnect, only
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateUpdater cacheStateTask;
    /**
     * The first five flags gate the long-press menu entries and the toolbar share action. A false
     * flag keeps its entry out of the menu and makes its handler only consume the click.
     * playlistExpandable says whether the track arrays need the playlist manager, and
     * autoPlayPending asks for track 0 to start once the playlist and the service are both ready.
     */
    private boolean ringtoneMenuEnabled = true,
        notificationMenuEnabled = true,
        alarmMenuEnabled = true,
        shareMenuEnabled = true,
        shareActionEnabled = true,
        playlistExpandable,
        autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle. It survives recreation through the instance state and is
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Visibility flag flipped by each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so runnables posted from task callbacks run
     * on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a progress spinner is asked for before the refresh item exists. onCreateOptionsMenu
     * shows the spinner when it finds this set, and hideProgressIndicator clears it.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps the refresh item. It is true for expandable playlists and is saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * URL of the last item whose info lookup returned no metadata. Later lookups of a live stream
     * with the same URL skip the request and show empty info at once. It is volatile so a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate and used without null checks in the list and receiver code, so audio_main
     * must contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheTask;

    /**
     * Connection to the player service, which reconciles playlists on connect. A service with no
     * tracks receives this screen's playlist without starting to play. A service that already
     * holds the same playlist becomes the source of truth, and its instance replaces the local
     * one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            // The binder wraps the service, and the service is unwrapped so the activity can call
            // it directly.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, the times and the play or pause button now that the service
            // state can be read.
            updateSeekBar();

            // A service paused on this playlist restarts the blinking time display, which onStop
            // had stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // With an empty or missing service playlist, this one is handed over with start
                // index 0 and auto-play off, so nothing starts playing by itself.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // A play request made before the connection existed is carried out now. It is then
                // cleared so a reconnect does not repeat it.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored modes, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at this screen's cache
     * file, so later download, delete and size calls act on that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio164009_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // Dropped together with the connection it depended on.
            pendingCacheTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    // Each tick shows the view if blinkVisible is set and hides it otherwise, then
                    // flips the flag. blinkVisible starts false, so the first tick hides the time
                    // and the second shows it. Ticks that run before the time view has been looked
                    // up do nothing.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // -1 takes the text color from the toolbar theme
    private void applyThemeColors(int attrColor) {
        // The int literal 0xffffffff equals -1, the value onToolbarSwatchReady can pass. In that
        // case the primary color of the toolbar theme is used, and if no toolbar theme is set the
        // current toolbarTextColor stays.
        if (attrColor == 0xffffffff) {
            int themeResId = ThemeUtils.resolveResourceId(this, com.telvovo.bcs.lagupss.sleman.R.attr.toolbar_theme);
            if (themeResId != 0) {
                int themedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = themedColor;
            }
        }
        else {
            toolbarTextColor = attrColor;
        }

        // controlTint starts as the text color and becomes the theme's secondary color when a
        // toolbar theme exists. The shuffle and repeat indicators use it to show a mode as off and
        // use toolbarTextColor to show it as on, so the two colors tell the states apart.
        controlTint = toolbarTextColor;
        int controlsThemeResId = ThemeUtils.resolveResourceId(this, com.telvovo.bcs.lagupss.sleman.R.attr.toolbar_theme);
        if (controlsThemeResId != 0) {
            controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, controlsThemeResId), toolbarTextColor);
        }

        // Each control is looked up and checked for null, since the control bar stub may not have
        // been inflated. SRC_IN keeps the icon's shape and replaces its color.
        ImageView imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.telvovo.bcs.lagupss.sleman.R.layout.audio_main);
    }

    /**
     * Builds the views, restores saved state, then picks where the playlist comes from. If the
     * playlist manager is busy, its later broadcast delivers the list. If the track arrays need
     * expanding, the manager is asked to load the stored copy. Otherwise the playlist is built at
     * once from the resource arrays and shown. Colors are applied last, from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.telvovo.bcs.lagupss.sleman.R.string.Audio164009_activity_title);

        // The control bar is inflated into a stub. With -1 (View.NO_ID) as the inflated id, the
        // inflated root keeps the id from its own layout. If inflation gives no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.telvovo.bcs.lagupss.sleman.R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while their fields are null; updatePlayPauseButtons repeats
        // the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.recycler);
        // setHasFixedSize declares that the list's own size does not depend on the adapter
        // contents, so item changes do not force the list itself to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when an info fetch was in flight or the info dialog was open
        // at save time. It shortens the allowed playlist age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(SECRET_LAST_BAD_HTML);

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(SECRET_GETTING_TRACK_INFO);
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, with titleView found through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Auto-play is not requested on creation, so the later auto-play checks in
        // onServiceConnected and refreshPlaylistView do nothing for this start.
        autoPlayPending = false;
        if (!Audio164009_PlaylistManager.isLoading(this)) {
            // Expandable means the track type and file arrays hold entries that the manager must
            // resolve. Such lists come back from the manager service, while other lists are built
            // here directly.
            playlistExpandable = Playlist.isExpandable(this,
                    com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_types,
                    com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the stored copy. In the normal case it is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day. It is 0 when the info dialog is open or being restored.
                long maxPlaylistAge = !showingTrackInfo && !restoringTrackInfo
                                    ? 24 * 60 * 60 * 1000L
                                    : 0L;
                refreshPlaylist(maxPlaylistAge);
            }
            else {
                // A list that needs no expanding is built directly from the four resource arrays,
                // with the stored modes and this class name as owner, then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = AUDIO_PLAYLIST_CACHE_KEY;
                Playlist.PlaylistExpander expander =
                    builder.fromResources(this,
                                          com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_files,
                                          com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_titles,
                                          com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_descriptions,
                                          com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already working. On a fresh start, expandability is worked out here
            // so the refresh item appears; after recreation the restored flags stand. The spinner
            // is shown only for an expand job, and the job's broadcast delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_types,
                        com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio164009_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad320x50Layout = (LinearLayout)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.contentAdLayout);
        AdHelper.loadAd(this, ad320x50Layout);

        // The current rotation is stored in displayRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 as the text color means the toolbar theme supplies it.
        applyThemeColors(0xffffffff);
    }

    /**
     * Saves the list scroll position and the playback index on every pause, so they are kept even
     * if the process ends later, and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the info dialog and status state that onCreate reads back. The scroll offset is
     * written only while the dialog is open, so after a restore with the dialog closed, getInt
     * returns its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is written, so onCreate reads null when none was stored.
        if (pendingTrackItem != null)  outState.putParcelable(SECRET_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(SECRET_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView =
                trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable playlist is synced with the manager's stored
     * status. EXPANDED starts a fresh expand, SAVED reloads a copy up to one day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio164009_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Reads the player type, binds to the player service, registers the three receivers and draws
     * the controls. Each receiver is registered only while its field is null, and onStop
     * unregisters it and nulls the field, so every start has one matching stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first is still connecting. Both
        // flags are reset in onStop, whether the binding had completed or is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the start action and a player type of 0. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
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

        if (setRingtoneReceiver == null) {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference exists now; onServiceConnected draws
        // them again once the binding completes.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist through the manager, stops the cache task,
     * unbinds and unregisters the receivers. It also stops the blinking with the time left shown,
     * and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save is not started again while one is already running.
            if (!Audio164009_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, so a pending connection is
        // dropped too. Both flags are then clear, which allows a fresh bind in the next onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time is left visible, since the blinking may have stopped in its hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cleared so setTrackTitle and updateSeekBar look the views up again after restart. A null
        // titleView also makes updateSeekBar reload the title from the service.
        titleView = null;
        seekBar = null;

        // Removes the spinner while no receiver is registered to hear the manager finish.
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The running info fetch is cancelled, and the pending item is dropped along with the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    // Options Menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the options menu, keeps or removes the share and refresh actions, and passes
        // the menu on to the base class.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.telvovo.bcs.lagupss.sleman.R.menu.audio_list_options_menu, menu);

        // With the share action enabled, the item is shown in the toolbar when there is room,
        // using the share icon.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(com.telvovo.bcs.lagupss.sleman.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.telvovo.bcs.lagupss.sleman.R.id.share);
        }
        // The refresh item stays only for lists that need it. If a spinner was asked for before
        // the menu existed, it is attached now and progressPending is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.telvovo.bcs.lagupss.sleman.R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.telvovo.bcs.lagupss.sleman.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refreshes managed dialogs each time they show. The info dialog takes its rows from the
     * trackInfo fields. The progress dialog starts the fetch for pendingTrackItem, or removes
     * itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(com.telvovo.bcs.lagupss.sleman.R.string.track_has_no_title));
                        }
                    }
                    View headingTextView;
                    View lineView;
                    TextView infoTextView;

                    // Artist, album, year, stream status and description all follow one pattern.
                    // When the value is non-empty, the heading, divider and text become visible
                    // with the text set; otherwise all three are GONE. showTrackInfo sets artist,
                    // album and year to empty strings, so those rows stay hidden for info it
                    // loads.
                    headingTextView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.artist_heading);
                    lineView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.artist_line);
                    infoTextView = (TextView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingTextView != null)    headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null)           lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingTextView != null)    headingTextView.setVisibility(View.GONE);
                        if (lineView != null)           lineView.setVisibility(View.GONE);
                        if (infoTextView != null)       infoTextView.setVisibility(View.GONE);
                    }

                    headingTextView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.album_heading);
                    lineView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.album_line);
                    infoTextView = (TextView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingTextView != null)    headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null)           lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingTextView != null)    headingTextView.setVisibility(View.GONE);
                        if (lineView != null)           lineView.setVisibility(View.GONE);
                        if (infoTextView != null)       infoTextView.setVisibility(View.GONE);
                    }

                    headingTextView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.year_heading);
                    lineView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.year_line);
                    infoTextView = (TextView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingTextView != null)    headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null)           lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingTextView != null)    headingTextView.setVisibility(View.GONE);
                        if (lineView != null)           lineView.setVisibility(View.GONE);
                        if (infoTextView != null)       infoTextView.setVisibility(View.GONE);
                    }

                    headingTextView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.shoutcast_line);
                    infoTextView = (TextView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingTextView != null)    headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null)           lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingTextView != null)    headingTextView.setVisibility(View.GONE);
                        if (lineView != null)           lineView.setVisibility(View.GONE);
                        if (infoTextView != null)       infoTextView.setVisibility(View.GONE);
                    }

                    headingTextView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.description_heading);
                    lineView = trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.description_line);
                    infoTextView = (TextView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingTextView != null)    headingTextView.setVisibility(View.VISIBLE);
                        if (lineView != null)           lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.telvovo.bcs.lagupss.sleman.R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog's layout pass,
                                // when the content height is known. The saved offset is only
                                // restored when a description row exists.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        if (headingTextView != null)    headingTextView.setVisibility(View.GONE);
                        if (lineView != null)           lineView.setVisibility(View.GONE);
                        if (infoTextView != null)       infoTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                // The item is captured in a final local so the listener and runnables below still
                // reach it after pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams ask for stream metadata unless their URL equals lastBadHtml,
                    // the last URL that gave none; in that case empty metadata is shown without a
                    // request. A null URL also counts as not different, so it never starts a
                    // request.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        // Other items use an asset task for bundled files and a remote task
                        // otherwise. Their listener ignores the TrackInfo result and passes null
                        // metadata, so the dialog shows only the item's own title and description.
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = (this.playlist != null ? this.playlist.folder : null);
                                // The asset path is the playlist folder plus the URL. For example,
                                // folder "music" and URL "a.mp3" give "music/a.mp3", while a null
                                // or empty folder leaves the URL alone. A playlist not loaded yet
                                // counts as a null folder.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch then clears the task and the pending item
                                // and posts a dialog with empty metadata instead.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, StreamMetadata.empty());
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    );
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates each managed dialog once; showDialog reuses it until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog supplies the container; the view is
                // kept in trackInfoView.
                trackInfoView = inflater.inflate(com.telvovo.bcs.lagupss.sleman.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops filling the rows and saved state no longer reports the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(com.telvovo.bcs.lagupss.sleman.R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the fetch, clears the pending item and removes the dialog, so
                // the next showDialog builds and prepares a fresh one. When no task is running,
                // cancelling only closes the dialog.
                pdialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handles toolbar items. Cases that set consumed skip the base class. The shuffle items, and
     * the repeat items when there is no playlist, leave it false, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case com.telvovo.bcs.lagupss.sleman.R.id.share: {
                // Text priority is the service's prepared track title (ignoring the no_track text)
                // plus the URL for stream items. Next comes the current row of this playlist. Last
                // is a default built from AppUtils.getAppName.
                Intent share = null;
                String listeningText = "";
                // With the service prepared, for example, a now-playing text Song and a shareable
                // URI give the listening_to text for Song, then a space and the URI. When the text
                // equals no_track, only the URI remains, with no leading space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track))) {
                        listeningText = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) listeningText = listeningText + " ";
                        listeningText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With the service not prepared, the current row of this playlist is used
                    // through getListeningText.
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }
                consumed = true;
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(share);
                break;
            }
            // Stop goes to the service as a start command carrying its stop action; nothing is
            // sent before the service object is known.
            case com.telvovo.bcs.lagupss.sleman.R.id.stop: {
                consumed = true;
                if (audioService != null) {
                    Intent intent2 =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            }
            // Saves the list position, then asks the manager to expand the lists again. The
            // spinner stays until an expanded broadcast or an ERROR_EXPANDING error arrives.
            case com.telvovo.bcs.lagupss.sleman.R.id.refresh: {
                consumed = true;
                savePlaylistState();
                expandPlaylist();
                break;
            }
            case com.telvovo.bcs.lagupss.sleman.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.telvovo.bcs.lagupss.sleman.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices need a playlist. setRepeatMode also stores the mode and redraws the
            // indicator.
            case com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            // Always answers with the no_current_track message.
            case com.telvovo.bcs.lagupss.sleman.R.id.goto_current_track: {
                Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Checks the submenu entry for the stored mode every time the menu opens, so the menu follows
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.telvovo.bcs.lagupss.sleman.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subItem =
                    submenu.findItem(   mode == Playlist.ShuffleMode.SEQUENTIAL
                                        ? com.telvovo.bcs.lagupss.sleman.R.id.shuffle_mode_off
                                        : com.telvovo.bcs.lagupss.sleman.R.id.shuffle_mode_on );
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                // Unknown repeat modes fall to the OFF entry through the shared default label.
                switch (mode) {
                    default:
                    case OFF:
                        id = com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.telvovo.bcs.lagupss.sleman.R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Context Menu
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Long-press menu actions. The item id is the row position and the group id picks the
        // action; onCreateItemContextMenu adds groups 1 to 4 and 6. Each handled group consumes
        // the click, even when its flag or the current state makes it do nothing.
        boolean consumed = false;

        int position = item.getItemId();
        // Position -1 carries no row, so the base class handles it.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound.
                    // From API 23 this first needs the write-settings grant. Without the grant,
                    // the request is parked and the user is offered the settings screen, and
                    // onActivityResult resumes it.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    consumed = true;
                    break;
                case 4: {
                    // Share text comes from getListeningText for the chosen row, with the app-name
                    // text as fallback. A missing row or playlist shows an error toast and sends
                    // nothing.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 6: {
                    // Records the item and shows the progress dialog; that dialog's
                    // onPrepareDialog starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 11:
                    // Groups 11 and 12 download a cacheable item that is not a live stream: 11
                    // asks for auto-play after the download and 12 does not. A bound cache service
                    // is called directly; otherwise a download intent starts the service. Other
                    // items are skipped without a message.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent =
                                    new Intent( "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class );
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent =
                                    new Intent( "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class );
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                case 14: {
                    // Groups 14 and 15 both play the row.
                    consumed = true;
                    playTrackAt(position);
                    break;
                }
                case 15: {
                    consumed = true;
                    playTrackAt(position);
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service holds; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                new Intent( audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass() );
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                new Intent( audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass() );
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 18: {
                    // Group 18 rewinds. For the current track, the service seeks to 0 and the
                    // cached size is reset. For any other row only the cached size is reset, which
                    // needs the cache service. The list is redrawn when anything changed.
                    consumed = true;
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            refresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                    // Deletes the item's cached file through the bound service directly, or with a
                    // delete intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent =
                                    new Intent( "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class );
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    break;
            }
        }

        if (!consumed) {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * On return from the system write-settings screen, a parked request moves on to the storage
     * check if the grant is now held. Without the grant, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu groups. They map to ringtone types 1, 2 and 4, the same
     * table checkPermissionAndSetRingtone uses, so a granted alarm request (3) calls
     * setRingtoneOrAlarm(position, 4). The parked request is cleared afterwards in every case,
     * including a refusal or an unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrAlarm(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23 the write-settings grant is not checked and counts as held.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Parks the request and asks the user to open the write-settings screen. OK starts that screen
     * for this package with GET_WRITE_SETTINGS_REQUEST. The negative button, any other button and
     * a cancel all drop the request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int position) {
        pendingPermissionRequest = permissionType;
        pendingRingtoneType = position;
        showPermissionDialog(
            getString(com.telvovo.bcs.lagupss.sleman.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                            startActivityForResult(permissionIntent, GET_WRITE_SETTINGS_REQUEST);
                            break;
                        }
                        default:
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by the whichButton value.
     */
    private void showPermissionDialog(   String permissionText,
                                        DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(permissionText)
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    // Sets the track as ringtone, notification or alarm sound once storage may be written
    private void checkPermissionAndSetRingtone(final int requestCode, int trackIndex) {
        // The request is parked first because both the rationale dialog and the system prompt
        // answer later through callbacks. Once the storage permission is held, the menu group maps
        // to ringtone type 1, 2 or 4 and the request is cleared.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog comes first,
            // and its OK asks for the permission with the parked group as request code. Otherwise
            // the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                    getString(com.telvovo.bcs.lagupss.sleman.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio164009.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtoneOrAlarm(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneOrAlarm(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneOrAlarm(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE counts as without. The result hides the ringtone entry and blocks ringtone
     * type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks the row as current. Then, only when the adapter has an item there and the service
     * object is known, it hands the playlist to the service and sends play with TRACK_INDEX. With
     * no service object the index changes but nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping titleView makes the next updateSeekBar take the title from the service.
                titleView = null;

                // If the binding is gone, the play intent is used to bind again; otherwise the
                // controls are redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the control bar buttons.
        if (v != null) {
            switch (v.getId()) {
                case com.telvovo.bcs.lagupss.sleman.R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent =
                            new Intent( audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                        // Play resumes at the playlist's current index, or at 0 when there is no
                        // playlist.
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                case com.telvovo.bcs.lagupss.sleman.R.id.pause: {
                    if (audioService != null) {
                        Intent intent =
                            new Intent( audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                        startService(intent);
                    }
                    break;
                }
                case com.telvovo.bcs.lagupss.sleman.R.id.stop: {
                    if (audioService != null) {
                        Intent intent =
                            new Intent( audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                        startService(intent);
                    }
                    break;
                }
                case com.telvovo.bcs.lagupss.sleman.R.id.prev: {
                    // While the service holds this playlist, previous and next go to the service.
                    // Otherwise only the local current index moves and the list is redrawn, so the
                    // next play starts from there.
                    final boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis) {
                        Intent intent =
                            new Intent( audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case com.telvovo.bcs.lagupss.sleman.R.id.next: {
                    final boolean playingThis = isPlayingThisPlaylist();
                    if (playingThis) {
                        Intent intent =
                            new Intent( audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case com.telvovo.bcs.lagupss.sleman.R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.telvovo.bcs.lagupss.sleman.R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.telvovo.bcs.lagupss.sleman.R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case com.telvovo.bcs.lagupss.sleman.R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.telvovo.bcs.lagupss.sleman.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.telvovo.bcs.lagupss.sleman.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.telvovo.bcs.lagupss.sleman.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.telvovo.bcs.lagupss.sleman.R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the control bar background as it is. The text color goes to
     * applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for an unknown name, so only ShuffleMode names may be stored under
     * PLAYLIST_KEY, which setShuffleMode keeps true.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    PLAYLIST_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for type 1, the device has telephony. Each failed check
     * shows a toast naming the problem. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneOrAlarm(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(com.telvovo.bcs.lagupss.sleman.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(
                                this,
                                com.telvovo.bcs.lagupss.sleman.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        Intent intent =
                            new Intent( this,
                                        SetRingtoneService.class );
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            com.telvovo.bcs.lagupss.sleman.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, com.telvovo.bcs.lagupss.sleman.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(com.telvovo.bcs.lagupss.sleman.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Names the ringtone type for messages. Only 1, 2 and 4 are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(com.telvovo.bcs.lagupss.sleman.R.string.ringtone);
                break;
            case 2:
                typeName = getString(com.telvovo.bcs.lagupss.sleman.R.string.notification_sound);
                break;
            case 4:
                typeName = getString(com.telvovo.bcs.lagupss.sleman.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds share text for an item. A title gets the non-empty artist, album and year in
     * brackets, then the URI if it is shareable; for example title Song, artist A, no album and
     * year 1999 give Song (A, 1999). Without a title, the URI alone is used even when it is not
     * shareable. Non-empty text is wrapped in the listening_to string; otherwise the empty string
     * is returned so callers can fall back.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText;
        if (audioItem != null) {
            listeningText = audioItem.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = listeningText + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    listeningText = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (listeningText.length() > 0) listeningText = listeningText + " ";
                    listeningText += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningText = audioItem.uri;
                }
                else {
                    listeningText = "";
                }
            }
        }
        else {
            listeningText = "";
        }
        return listeningText.length() > 0
               ? getString(com.telvovo.bcs.lagupss.sleman.R.string.listening_to, listeningText)
               : "";
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences. RecyclerView.NO_POSITION (-1), as with an empty list or one not yet laid
     * out, is stored as 0. commit writes synchronously before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name() );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Works like getShuffleMode for the repeat mode, which is stored under REPEAT_MODE and
     * defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() ) );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist carrying
     * this screen's id, modes and owner class is handed over first through the manager's static
     * cache. The intent adds the array ids, the file name and a flag to save the result, and the
     * spinner shows until the manager reports back.
     */
    private void expandPlaylist() {
        Intent mgrIntent =
                new Intent ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Audio164009_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = AUDIO_PLAYLIST_CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio164009_PlaylistManager.setCachedPlaylist(expander.build());
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_files);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_titles);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_descriptions);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.telvovo.bcs.lagupss.sleman.R.array.Audio164009_track_types);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        showProgressIndicator();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null URL different.
     */
    private boolean isDifferentFromLastHtml(final String inputUrl) {
        final boolean result = inputUrl != null
                               && !inputUrl.equals(lastBadHtml);
        return result;
    }

    /**
     * True when the cache service is bound, the URL is non-empty, and the file at the service's
     * cache path for that URL exists.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null
                && url != null
                && url.length() > 0
                && (new File(audioCacheService.getPath(url))).exists();
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the stop logic still
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it for SHUFFLE, then to the service's
     * playlist. The service's list is shuffled only when there is no local list, or when
     * hasSameOrder reports that its order differs from the local one. The mode is then stored, and
     * a toast is shown when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playerPlaylist.hasSameOrder(playlist)) {
                        playerPlaylist.shuffle();
                    }
                }
                else {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = this
                .getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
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

    /**
     * Pause shows only while playing and while the service holds this playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it with controlTint; SHUFFLE only switches the
     * tint to toolbarTextColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton =
            (ImageButton)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon with controlTint. ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both tinted with toolbarTextColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.telvovo.bcs.lagupss.sleman.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.telvovo.bcs.lagupss.sleman.R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator, stores the
     * mode, and shows the toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this
                .getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when both the service and the playlist exist and the service's playlist is the same
     * playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the stored playlist file if it is no older than maxPlaylistAge
     * milliseconds; the result comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxPlaylistAge) {
        Intent mgrIntent =
                new Intent ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio164009_PlaylistManager.class);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(mgrIntent);
    }

    /**
     * The playlist is handed over through the static cache before the save intent is sent, so the
     * manager finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent mgrIntent =
                new Intent("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio164009_PlaylistManager.class);
        mgrIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio164009_PlaylistManager.setCachedPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
     * savePlaylistState. A pending auto-play starts track 0 only if the service is stopped, or is
     * paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.telvovo.bcs.lagupss.sleman.R.layout.audio_list_row_audio164009));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        // Runs only with both a service and a new playlist. If the service already had a list, the
        // new list takes over the service's playback state and, when the index lookup runs, its
        // current track.
        if (audioService != null && newServicePlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.reset();
                // Both callers have already replaced playlist with the new list, so this compares
                // the service's list with the list being handed over. When matches holds, the
                // index search is skipped and only the playback state is copied.
                if (!oldServicePlaylist.matches((Object) playlist)) {
                    // A different playlist leaves the service untouched, because the method
                    // returns before setPlaylist.
                    if (!oldServicePlaylist.isSamePlaylist(newServicePlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it points at the item the
                    // service reports as current. Otherwise that item is searched for in the new
                    // list, first through indexOf and then by URI; for example, if the item sits
                    // at 5 in the new list, index 5 is used. No current item gives -1, and an
                    // invalid index leaves the new list's index unchanged.
                    int index = oldServicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                                    oldServicePlaylist
                                        .getItem(index),
                                    audioService
                                        .getCurrentItem() )) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newServicePlaylist.indexOf(track);
                            if (index == -1) {
                                index = newServicePlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newServicePlaylist.isValidIndex(index)) {
                        newServicePlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when matches skipped the index search.
                newServicePlaylist.playerState = audioService.getState();
            }
            // A service with no earlier playlist receives the new one unchanged.
            audioService.setPlaylist(newServicePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the time view up lazily; once found, it is also the view that blinkTimer toggles.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Called from fetch callbacks and error paths with the item and its metadata, or with null or
     * empty metadata when there is none. Task state is cleared at once. View work is posted to the
     * handler, which removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        String lineSeparator = System.getProperty("line.separator");
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        // StreamMetadata.empty() is compared by reference, so only the instance it
                        // returns counts as empty.
                        if (metadata != null
                                && metadata != StreamMetadata.empty()) {
                            // A non-empty stream title goes under the item title after a blank
                            // line; for example, Radio and Song give Radio, an empty line, then
                            // Song. The status row lists the online state, current and unique
                            // listeners, peak, maximum and bitrate, each on its own line.
                            if (metadata.getStreamTitle().length() > 0) {
                                trackInfoTitle =
                                    item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast =
                                ((metadata.online != 0)
                                    ? getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_status_online)
                                    : getString(com.telvovo.bcs.lagupss.sleman.R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(
                                    com.telvovo.bcs.lagupss.sleman.R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners)
                                + lineSeparator
                                + getString(
                                    com.telvovo.bcs.lagupss.sleman.R.string.metadata_peak_listeners,
                                    metadata.peakListeners)
                                + lineSeparator
                                + getString(
                                    com.telvovo.bcs.lagupss.sleman.R.string.metadata_max_listeners,
                                    metadata.maxListeners)
                                + lineSeparator
                                + getString(
                                    com.telvovo.bcs.lagupss.sleman.R.string.metadata_bitrate,
                                    metadata.bitrate);
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are always emptied, which hides their rows.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        // A lookup that gave no metadata records the URL in lastBadHtml, so the
                        // next live-stream request for that URL is skipped. Items that are not
                        // streams always arrive with null metadata, so their URL is recorded too.
                        if ((metadata == null || metadata == StreamMetadata.empty()) && isDifferentFromLastHtml(item.uri)) {
                            lastBadHtml = item.uri;
                        }
                    }
                }
            );
        }
    }

    /**
     * Replaces the refresh item with a spinning view. When the item does not exist yet, it sets
     * progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, com.telvovo.bcs.lagupss.sleman.R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal look and clears any waiting request.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Redraws the seek bar and the times. The bar is enabled only while the service holds this
     * playlist. For a prepared track, max is the duration and progress is the position, where -1
     * means unknown and shows 0:00; while playing, progressUpdater runs a second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean playingThis = audioService != null
                              && isPlayingThisPlaylist();
        if (playingThis) {
            seekBar.setEnabled(true);
        }
        else {
            seekBar.setEnabled(false);
        }

        if (playingThis) {
            if (audioService.isPrepared()) {
                int duration = 0;
                int position;

                seekBar.setMax(audioService.getDuration());
                // titleView is null after onStop or playTrackAt, which makes this reload the title
                // from the service.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it still holds this playlist; the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Update TextView during seeking
                    @Override
                    public void onProgressChanged(  SeekBar seekBar,
                                                    int progress,
                                                    boolean fromUser ) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
            );
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Every 1000 ms while playing, moves the bar and the time to the service position and posts
     * itself again. It stops once playback stops, and does nothing after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                int position = 0;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's long-press menu, only for a valid index. Each entry uses its action as group
     * id and the row position as item id, which onContextItemSelected decodes: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                MenuItem item =
                    menu.add(
                        6,
                        position,
                        0,
                        com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                MenuItem item =
                    menu.add(
                        1,
                        position,
                        0,
                        com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                MenuItem item =
                    menu.add(
                        2,
                        position,
                        0,
                        com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                MenuItem item =
                    menu.add(
                        3,
                        position,
                        0,
                        com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                MenuItem item =
                    menu.add(
                        4,
                        position,
                        0,
                        com.telvovo.bcs.lagupss.sleman.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache flags with the playlist and the player in the background, and the activity
     * field must be set before execute. An item stays marked cached only while caching is enabled
     * and its file exists. Queued items start downloading when auto-download is on, and items
     * marked playing or streaming that are not the service's current track become stopped. The
     * current track is marked streaming, playing or paused to match the player, and onPostExecute
     * redraws the list when anything changed.
     */
    final class CacheStateUpdater extends AsyncTask {
        Audio164009 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cleanup = CachePrefs.isCacheEnabled();
                boolean download = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, current is AudioItem.empty(), and every use of
                    // sameTrack is combined with playingThis.
                    AudioItem current = playingThis
                                        ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    int j = 0;
                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    while (j < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                if (ci.cached && !(cleanup && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                if (download && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Items still marked as playing that are not the current track get stopped
                                    if (!playingThis || !sameTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (playingThis && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        j++;
                    }
                }
                else {
                    // Without a player service, only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !(cleanup && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives player broadcasts and acts only while the service holds this playlist, so playback
     * of another playlist does not change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            boolean playingThis = isPlayingThisPlaylist();
            if (playingThis) {
                if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                        intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
                    int playerType =
                        intent.getIntExtra(
                            "com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE",
                            0);
                    // valueOf throws for a missing or unknown state name, so the service must
                    // always send STATE with a PlaybackState name.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Playing, Preparing and Stopped stop the blinking and leave the time
                            // visible; Paused starts it.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(com.telvovo.bcs.lagupss.sleman.R.id.seekbar);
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
                            // A stop clears the title unless the title is null or already shows
                            // the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // After any state change the list is redrawn so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                            intent.getIntExtra(
                                "com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED"
                         .equals(action)) {
                    String nowPlaying =
                        intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. Text that arrives while the service is
                    // stopped and the title is not no_track is replaced by an empty title; for
                    // example, a track name sent after a stop clears the bar instead of showing
                    // it.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null
                                && audioService
                                    .getState() ==
                                AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    else {
                        nowPlaying = getString(com.telvovo.bcs.lagupss.sleman.R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignore this
                }
                else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
                    // Error text from the player replaces the title; a missing message leaves the
                    // title as it is.
                    String message =
                        intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the new playlist from the
     * manager's static cache, apply the stored modes, sync it into the player, show it and redraw
     * the indicators. NOT_LOADED starts an expand, and an ERROR_EXPANDING error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap, so it compares the service with the list shown until
                // now; a service with no playlist counts as playing this one.
                boolean playingThis = audioService != null
                                      && (audioService.getPlaylist() == null
                                          || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164009_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back, so the stored copy carries the modes just
                    // applied.
                    savePlaylist();

                    // A service that was playing the old list is pointed at the new one as well.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on the new list gets the blinking time back.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = audioService != null
                                      && (audioService.getPlaylist() == null
                                          || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164009_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the cache held no playlist.
                hideProgressIndicator();
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164009.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the
                    // spinner; other errors are not acted on here.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                        statusName );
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
}
