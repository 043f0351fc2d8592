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
 * The activity is its own click listener for the transport buttons and its PlaylistAdapter's
 * item-click and context-menu listener, so every user action on a row or button comes back into
 * the methods below.
 */
public class Audio164020 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sKeepPlaying = true;
    /**
     * One reachability checker is shared by every instance of this screen; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Preferences file for the shuffle and repeat modes; setShuffleMode and setRepeatMode write it
     * with commit and getShuffleMode and getRepeatMode read it first, before any playlist or
     * service value.
     */
    protected static final String PLAYLIST_PREFERENCES = "com.telvovo.bcs.lagupss.sleman.AudioActivity";
    static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Context-menu group ids: each menu entry uses one as its group id and the playlist position
     * as its item id. The ringtone, notification and alarm values 1, 2 and 3 are also used as
     * permission request codes, which is why onRequestPermissionsResult switches on the literal
     * cases 1, 2 and 3; changing these values would break that match.
     */
    protected static final int RINGTONE_CONTEXT = 1;
    protected static final int NOTIFICATION_CONTEXT = 2;
    protected static final int ALARM_CONTEXT = 3;
    protected static final int SHARE_CONTEXT = 4;
    protected static final int TRACK_INFO_CONTEXT = 6;
    protected static final int CACHE_CONTEXT = 11;
    protected static final int CACHE_STREAM_CONTEXT = 12;
    protected static final int CANCEL_CACHE_DOWNLOAD_CONTEXT = 13;
    protected static final int PLAY_CONTEXT = 14;
    protected static final int STREAM_CONTEXT = 15;
    protected static final int PAUSE_CONTEXT = 16;
    private static final int STOP_CONTEXT = 17;
    private static final int START_CONTEXT = 18;
    private static final int DELETE_CACHE_CONTEXT = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate number space from the menu groups even where the values coincide.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stop or a late now-playing update should blank the
     * title.
     */
    String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy, so button, menu and broadcast handlers
     * all null-check it: they can run before the binding connects.
     */
    AudioService audioService;
    AudioServiceReceiver audioServiceReceiver;
    boolean cacheBound;
    /**
     * Assigned only by cacheServiceConnection. While it is null, cache actions fall back to
     * started intents, cachedFileExists returns false and the START_CONTEXT reset is skipped for
     * rows that are not playing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; a task's activity field must be set before it runs, as
     * doInBackground reads the activity's fields directly.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of the track-info dialog, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track-info description, restored after layout in onPrepareDialog; each
     * new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Dialog text fields filled either by showTrackInfo or by the remote lookup listener, saved in
     * onSaveInstanceState and restored in onCreate; a null or empty field hides its heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching; onPrepareDialog reads it to pick and start
     * a lookup task, and it is saved as a parcelable so a recreated activity knows a lookup was
     * running.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup in flight, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by whichever path shows the result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup produced nothing; isNewHtml compares against
     * it so the same stream is not queried again. Volatile, so a write is visible to any thread
     * that reads it.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; it enables the
     * load-on-create, save-on-stop and reload-on-restart paths. Saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView each clear it after use, so it fires at most
     * once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held so the progress action view can be put in and taken out; null before
     * the menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it later; saved with the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel, saved across
     * recreation, and it forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; replaced wholesale when a loaded or expanded playlist arrives,
     * and handed to the service whenever a track is played from this screen.
     */
    private Playlist playlist;
    private CacheLoader loadTask;
    /**
     * Views found lazily and cached; onStop nulls titleView and seekBar so they are looked up
     * again, and a null titleView also tells updateSeekBar to re-read the now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate resolves it once and sharing uses it to name the app
     * when there is no track label.
     */
    int appNameResId = -1;
    /**
     * Hold a ringtone request while a permission prompt or the settings screen is open: the code
     * is RINGTONE_CONTEXT, NOTIFICATION_CONTEXT or ALARM_CONTEXT and the type field holds the
     * playlist position. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the swatch colour.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and share action; all start true and nothing here
     * changes them, but each menu path still checks its switch.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blink tick applies; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when the activity was created.
     */
    int displayRotation = -1;

    /**
     * Connection for AudioService. On connect it refreshes the seek bar, resumes the pause blink
     * when the service is paused on this playlist, reconciles the two playlists, runs a pending
     * autoplay and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();

            // Set before updateSeekBar so the state is consistent if anything it calls checks the
            // binding.
            serviceBound = true;

            updateSeekBar();

            // Paused on this playlist should look the same as receiving the Paused broadcast,
            // where the blinker also starts.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingOurPlaylist()) {
                if (blinker != null)
                    blinker.start();
            }

            // A non-empty service playlist that isSamePlaylist matches is adopted, so screen and
            // service share one object with its current index and state; a different non-empty one
            // is left untouched; with none or an empty one the service gets ours. In the adopting
            // and handing-over branches startIndex goes to 0 and autoplay off.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Runs only when both sides exist; refreshPlaylistView handles the opposite order,
                // when the playlist arrives after the service.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read before any playlist value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it switches the service to this screen's own
     * cache data file; on disconnect it also drops loadTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // Each audio screen keeps its own cache file, named after this class.
            audioCacheService.switchCache("Audio164020_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after applying the current value makes successive ticks alternate
                // visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after a pause or stop; updateSeekBar starts it and broadcasts restart it through the
     * Playing case.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            String currentPositionString = "";

            if (audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getPosition();
                // -1 is the service's no-position value; the label then shows 0:00 rather than a
                // formatted -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentPositionString = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentPositionString);
                }
                else {
                    seekBar.setProgress(currentPosition);
                    currentPositionString = "0:00";
                    setCurrentTimeText(currentPositionString);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * A non-empty label is wrapped in listening_to. For example, title "T", artist "A" and album
     * "B" give the label "T (A, B)", and a remote item appends a space and its uri. An item
     * without a title uses its uri alone, and a null item gives an empty label.
     */
    private String formatTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present are listed, comma-separated: artist "A" with year "2001"
                // but no album gives "T (A, 2001)", and year alone gives "T (2001)". With none of
                // the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            } else {
                // Without a title only the uri is used, and hasShareableUri is not checked in this
                // branch, so any non-empty uri becomes the label.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }
        } else {
            label = "";
        }
        // An empty label gives "", which lets the share paths substitute the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Stores the request as pending, then acts at once when WRITE_EXTERNAL_STORAGE is already
     * held. Otherwise it asks for the permission, showing an explanation dialog first when the
     * system says a rationale is due; the answer arrives in onRequestPermissionsResult, keyed by
     * requestCode, which sets the sound for the stored position.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user, then request the permission again.
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode stored above, so
                                // the result lands in the matching case of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio164020.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // settings or permission result cannot replay it.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes other than the three sound constants do nothing here but still clear the
            // pending request below.
            switch (requestCode) {
                case RINGTONE_CONTEXT:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CONTEXT:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, allowing the given age in
     * milliseconds; its answer comes back as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Issue intent to load playlist
        Intent loadPlaylistIntent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.action.LOAD",
            null, this, Audio164020_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164020_playlist.json");
        loadPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Finishes a live-stream or failed-asset lookup: it clears the in-flight task at once, then on
     * the UI thread swaps the progress dialog for the info dialog. Artist, album and year are
     * always blanked here, so only the title, stream status and description sections can show.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // An identity check against StreamMetadata.empty() marks a lookup that
                    // produced nothing; the title is then the item's own and the status section
                    // stays hidden.
                    if (result == null || result == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // A stream title is appended after a blank line, so "Radio X" playing
                        // "Song Y" shows as "Radio X", an empty line, then "Song Y".
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        String shoutcastStatus;
                        // A nonzero online value is reported as online, and 0 as offline.
                        if (result.online != 0)
                            shoutcastStatus = getString(R.string.metadata_status_online);
                        else
                            shoutcastStatus = getString(R.string.metadata_status_offline);
                        // Builds a five-line status block: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own format string.
                        trackInfoShoutcast = shoutcastStatus + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Remembering a uri that yielded nothing makes the next info request for that
                    // stream skip the lookup and call showTrackInfo with an empty result (see
                    // onPrepareDialog).
                    if ((result == null || result == StreamMetadata.empty()) && isNewHtml(item.uri))
                        lastErrorHtml = item.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with the active toolbarIconColor and keeps whatever drawable is set;
     * SEQUENTIAL and any other mode reset the shuffle drawable and use toolbarTintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is always reshuffled when switching to SHUFFLE. The service's copy is
     * reshuffled only when there is no local playlist or hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist gets the same mode even when it is not this screen's playlist.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        // Now save it
        SharedPreferences storedPrefs = getSharedPreferences(PLAYLIST_PREFERENCES, 0);
        if (storedPrefs != null) {
            SharedPreferences.Editor e = storedPrefs.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                e.commit();
            }
        }

        // Menu selections pass null and change the mode silently; taps on the toolbar indicator
        // pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the active toolbarIconColor; OFF and anything else show the plain icon with
     * toolbarTintColor.
     */
    void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(themeColorPrimary);
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, refreshes the indicator and stores
     * it under REPEAT_MODE_PREF_KEY, which getRepeatMode reads back first, so the next tap of the
     * indicator continues the cycle from here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Now save it
        SharedPreferences storedPrefs = getSharedPreferences(PLAYLIST_PREFERENCES, 0);
        if (storedPrefs != null) {
            SharedPreferences.Editor e = storedPrefs.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);

        alert.create().show();
    }

    /**
     * Pause shows only when playing and the service holds this playlist, so playback of some other
     * playlist still shows play here. When both buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlayButton = true;
        if (playing && isPlayingOurPlaylist())
            showPlayButton = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (showPlayButton)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPlayButton)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * False with no cache service or an empty uri; otherwise checks whether a file exists at the
     * path the cache service gives for the uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than lastErrorHtml; a null uri never counts as new, and
     * lastErrorHtml starts null, so the first lookup of each stream proceeds.
     */
    protected boolean isNewHtml(String html)
    {
        boolean isNewHtml = html != null && !html.equals(lastErrorHtml);
        return isNewHtml;
    }

    /**
     * Records the request, then offers to open the system screen where the user allows this app to
     * modify system settings. That screen returns with request code 50, and onActivityResult
     * retries saveWithPermission if the grant is now held.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow the app to change system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receiver paths assign the field playlist before calling, so playlist and
        // newPlaylist are the same object there; the matches test below therefore compares the
        // service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.reset();
                // A service playlist that matches the current one skips the index carry-over. Any
                // other service playlist stops the handover entirely unless it is the same
                // playlist as newPlaylist, leaving the service's playlist alone.
                if (!oldServicePlaylist.matches((Object)playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The old index is trusted only while its item is the one the service is
                    // playing; otherwise the playing item is looked up in the new list by item,
                    // then by uri. With index 3 pointing at a different item and no match found,
                    // the result -1 leaves the new list's index unchanged.
                    int index = oldServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the service's playback state lets the rows draw the right play or pause
                // state on the new object.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, when it matches, or after the index
            // carry-over; startIndex goes back to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the reused Toast gets the new text and is
     * shown again.
     */
    void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;

        toast.setText(message);
        toast.show();
    }

    /**
     * A swatch of -1 means none: the icon colour then comes from the toolbar theme's primary
     * colour when that theme attribute resolves, else keeps its current value. The tint colour
     * starts equal to the icon colour and becomes the theme's secondary colour derived from it
     * when the theme resolves.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int onPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarIconColor = onPrimaryColor;
            }
        }
        else {
            toolbarIconColor = swatchColor;
        }

        toolbarTintColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context onTextColorPrimary = ThemeUtils.getThemedContext(this, toolbarTheme);
            int onPrimaryColor = ThemeUtils.getSecondaryColor(onTextColorPrimary, toolbarIconColor);
            toolbarTintColor = onPrimaryColor;
        }

        // Play, pause, previous, next, the title and both time labels take the icon colour; the
        // shuffle and repeat indicators take the tint colour, matching how their update methods
        // colour the inactive state.
        ImageView playableStateView;
        View v;
        playableStateView = (ImageView)findViewById(R.id.play);
        if (playableStateView != null)
            playableStateView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        playableStateView = (ImageView)findViewById(R.id.pause);
        if (playableStateView != null)
            playableStateView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.track_title);
        if (v != null)
            ((TextView)v).setTextColor(toolbarIconColor);
        v = findViewById(R.id.time_current);
        if (v != null)
            ((TextView)v).setTextColor(toolbarIconColor);
        playableStateView = (ImageView)findViewById(R.id.prev);
        if (playableStateView != null)
            playableStateView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        playableStateView = (ImageView)findViewById(R.id.next);
        if (playableStateView != null)
            playableStateView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        playableStateView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playableStateView != null)
            playableStateView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        playableStateView = (ImageView)findViewById(R.id.indicator_repeat);
        if (playableStateView != null)
            playableStateView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.time_total);
        if (v != null)
            ((TextView)v).setTextColor(toolbarIconColor);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
     * is not a live stream and, for ringtones only, the device has telephony; each failure shows a
     * long toast naming the sound type. On success SetRingtoneService does the work and reports by
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type is refused.
                        if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(
                                this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setTotalTimeText(String msg)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(msg);
    }

    /**
     * Selects the index locally, then, when the adapter has an item there and the service exists,
     * gives the service this playlist with autoplay off and starts it with a play intent carrying
     * the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item != null
            && audioService != null
            ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", index);
            startService(playIntent);
            // A null titleView makes updateSeekBar re-read the now-playing text for the new track.
            titleView = null;
            // Without a binding the play intent is also used to bind, and onServiceConnected then
            // refreshes the seek bar; with one the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    private void setCurrentTimeText(String msg)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(msg);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds an expander with no resource contents, carrying the id, current modes and owner
     * class, and parks it in the manager's static slot before the EXPAND intent names the resource
     * arrays to expand from and asks for the result to be saved. The spinner then runs until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio164020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate.
        expander.id = "Audio164020/playlist_635739_495624_164020";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this static slot when it handles the intent, so it must be filled
        // before startService.
        Audio164020_PlaylistManager.setPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164020_track_files);
        expandPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164020_track_titles);
        expandPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164020_track_descriptions);
        expandPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164020_track_types);
        expandPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164020_playlist.json");
        expandPlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * statusText is updated even when no title view exists, so the latest text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String msg)
    {
        statusText = msg;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(msg);
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
     * stored by savePlaylistPosition, 0 when none was saved.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164020));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay starts track 0 only when the service is stopped, or paused on another playlist,
        // so a paused track of this playlist is not restarted from the top.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingOurPlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playingOurPlaylist)) {
                playTrackAt(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The stored value wins. Because getString is given OFF's name as default, the fallbacks to
     * the playlist, the service or OFF apply only if no preferences object is returned; valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode repeatMode = null;
        // First get the saved repeat mode from SharedPreferences
        SharedPreferences storedPrefs = getSharedPreferences(PLAYLIST_PREFERENCES, 0);
        String value = null;
        if (storedPrefs != null)
            value = storedPrefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
        if (value != null)
            repeatMode = Playlist.RepeatMode.valueOf(value);

        if (repeatMode == null)
        {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // First get the saved playlist shuffle mode from SharedPreferences
        SharedPreferences storedPrefs = getSharedPreferences(PLAYLIST_PREFERENCES, 0);
        String value = null;
        if (storedPrefs != null)
            value = storedPrefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
        if (value != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(value);

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores in the activity's own preferences the first completely visible row, or 0 when none is
     * fully visible, plus the player state name and current track index when a playlist exists;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The common gate for the broadcast receiver, seek bar, play-pause buttons and prev/next:
     * false whenever the service or the playlist is missing.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M no runtime grant is needed to write system settings, so true; from M on
     * the user must allow it on the system settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none, which hides the ringtone entry and refuses the ringtone type.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate progress view into the refresh item; without the item, progressPending
     * makes onCreateOptionsMenu start it once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem,
                R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and forgets any pending start, so a menu built later does
     * not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up afresh on each call. It is enabled only while the service plays this
     * playlist; when the service is prepared the bar's maximum becomes the duration, position and
     * total labels are set, and progressUpdater starts if playing. An unprepared service leaves
     * the bar at 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingOurPlaylist())
            seekBar.setEnabled(false);
        else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // A null titleView marks a title that needs re-reading, as set by playTrackAt and
                // onStop.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each call. The time label follows the
            // thumb even when the service is on another playlist, but only a drag on this playlist
            // seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                    // setProgress calls from progressUpdater and the broadcasts also fire this
                    // callback with isFromUser false, and must not seek.
                    if (!isFromUser)
                        return;
                    if (audioService == null)
                        return;

                    if (isPlayingOurPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so
     * setPlaylist must come before startService; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Issue intent to save playlist
        Intent savePlaylistIntent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.action.SAVE",
            null, this, Audio164020_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164020_playlist.json");
        Audio164020_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0)
            playTrackAt(position);
    }

    /**
     * Every entry uses an action constant as group id and the position as item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position; track info
     * appears only for a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(RINGTONE_CONTEXT, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(NOTIFICATION_CONTEXT, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ALARM_CONTEXT, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE_CONTEXT, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code of the write-settings screen. resultCode is not consulted; the grant
     * is read from canWriteSettings, and when held the stored request is replayed through
     * saveWithPermission, which may still ask for storage permission. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                    saveWithPermission(pendingRequestCode, pendingRequestType);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons wired in onCreate. Play hands this playlist to
     * the service and starts at its current index, 0 without a playlist; pause and stop only send
     * the service's action.
     */
    @Override
    public void onClick(View button)
    {
        if (button == null)
            return;
        int buttonId = button.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass()));
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            // When the service is on this playlist, previous and next go to it; otherwise they
            // only move the local selection and redraw the list, without starting playback.
            if (isPlayingOurPlaylist()) {
                startService(new Intent(
                    audioService.getPreviousAction(),
                    null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(
                    audioService.getNextAction(),
                    null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
            // stored preference.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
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
     * The item id is the playlist position set in onCreateItemContextMenu; an id of -1 or an
     * unknown group goes to the superclass. Every handled group returns true, even when a check
     * inside it failed and nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case RINGTONE_CONTEXT:
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm all need the write-settings grant
                        // first; once held, saveWithPermission deals with storage permission and
                        // the actual set.
                        if (canWriteSettings())
                            saveWithPermission(RINGTONE_CONTEXT, itemId);
                        else
                            requestWriteSettingsPermission(RINGTONE_CONTEXT, itemId);
                    }
                    break;
                case NOTIFICATION_CONTEXT:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(NOTIFICATION_CONTEXT, itemId);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_CONTEXT, itemId);
                    }
                    break;
                case ALARM_CONTEXT:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            saveWithPermission(ALARM_CONTEXT, itemId);
                        else
                            requestWriteSettingsPermission(ALARM_CONTEXT, itemId);
                    }
                    break;
                case SHARE_CONTEXT:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String shareString = formatTrackLabel(shareItem);
                                // An item with neither title nor uri gives an empty label, so the
                                // app name is shared instead.
                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case TRACK_INFO_CONTEXT:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // Showing the progress dialog runs onPrepareDialog, which reads
                            // gettingTrackInfoItem and starts the matching lookup task.
                            gettingTrackInfoItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CACHE_CONTEXT:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        // Live streams and items that are not cacheable are skipped. The last
                        // download argument is true here and false in CACHE_STREAM_CONTEXT,
                        // matching the AUTOPLAY extra of the intent path.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true);
                                // This break leaves the switch, skipping the intent fallback, and
                                // still reaches handled = true.
                                break;
                            }
                            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case CACHE_STREAM_CONTEXT:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case CANCEL_CACHE_DOWNLOAD_CONTEXT:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null)
                            audioCacheService.cancelDownload(cacheItem.uri);
                    }
                    break;
                case PLAY_CONTEXT:
                    playTrackAt(itemId);
                    break;
                case STREAM_CONTEXT:
                    playTrackAt(itemId);
                    break;
                case PAUSE_CONTEXT:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; any other row is silently ignored.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_CONTEXT:
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // On the current playing row it rewinds to 0 and resets the cache size; on any
                // other row only the cache size is reset, which needs a cache service. The list
                // redraws only when something changed.
                case START_CONTEXT:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(itemId), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case DELETE_CACHE_CONTEXT:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // The return skips handled = true, so the superclass's answer is used for
                    // groups not listed.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the controls, wires the buttons, sets up the list and restores dialog and refresh
     * state, then obtains the playlist. While the manager is busy it waits for its broadcast; an
     * expandable playlist is loaded from the saved file; otherwise it is built at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio164020_activity_title);

        // The stub is swapped for the music controls layout; if inflation yields nothing the stub
        // is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons are
        // looked up once only to attach this activity as their listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes do not force a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate of the same instance keeps the value.
        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState under the same keys; GettingTrackInfo
        // is present only when a lookup was running at save time.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a recreated screen does not start playback by itself.
        pendingAutoPlay = false;
        // While the manager is still loading or expanding, no second request is made; its
        // broadcast will deliver the playlist.
        if (!Audio164020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164020_track_types, R.array.Audio164020_track_files);
            if (playlistExpandable) {
                // Load playlist from file
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                // The default age, 24 * 60 * 60 * 1000 = 86,400,000 ms, is one day, the same value
                // onRestart passes. An open or pending info dialog forces a maximum age of 0
                // instead.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAgeMillisecs = 0;
                // Set before the menu is built, so onCreateOptionsMenu keeps the refresh item.
                needRefreshAction = true;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Populate new playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Resource arrays give files, titles, descriptions and track types; the stored
                // shuffle and repeat modes are applied before build.
                expander.id = "Audio164020/playlist_635739_495624_164020";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio164020_track_files,
                    R.array.Audio164020_track_titles, R.array.Audio164020_track_descriptions, R.array.Audio164020_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The list is filled at once; with no service yet, pendingAutoPlay is false here
                // anyway, so nothing plays.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes these flags; a recreated activity already restored
            // them from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio164020_track_types, R.array.Audio164020_track_files);

            // An expansion already running gets its spinner back.
            if (Audio164020_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Read once at creation; nothing here updates it on rotation.
        Display disp = windowManager.getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();

        // -1 means no swatch yet, so theme colours are applied until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and refilled by onPrepareDialog on each showing;
     * removeDialog discards one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog returnDialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int arg1)
                        {
                            // Closing by OK or cancel clears the flag, so onPrepareDialog stops
                            // filling the view and the saved state records the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                returnDialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and discards the dialog so the next request
                // builds a fresh one; with no task in flight the dialog is merely dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                returnDialog = progressDialog;
                break;
            default:
                returnDialog = super.onCreateDialog(id);
                break;
        }

        return returnDialog;
    }

    /**
     * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
     * The refresh item stays only when needRefreshAction is set, and an animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending == true)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean ret = super.onCreateOptionsMenu(inflater, menu, false);
        return ret;
    }

    /**
     * Cancels a lookup still running and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Share, stop, refresh and the mode and go-to items are handled here; anything left unhandled
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareString = "";
                // A prepared service supplies its now-playing text, unless that is the no_track
                // placeholder, plus a shareable uri of its current item joined by a space.
                if (audioService != null && audioService.isPrepared()) {
                    String value = audioService.getNowPlayingText();
                    if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track)))
                        shareString = getString(R.string.listening_to, value);
                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null && playItem.hasShareableUri()) {
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += playItem.uri;
                    }
                }
                else {
                    // Without a prepared service the label of the playlist's current item is
                    // shared, built by formatTrackLabel.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareString = formatTrackLabel(item2);
                    }
                }
                // Empty in every branch above means nothing to name, so the app name is shared.
                if (shareString.length() == 0)
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first because expansion replaces the playlist and
                // refreshPlaylistView scrolls back to the stored row.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the change the superclass is also
            // asked about them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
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
            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
        }

        if (handled == true)
            handled = true;
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The scroll row and current track are stored every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs before every showing of a managed dialog. For the progress dialog it starts the lookup:
     * a live stream whose uri last failed goes straight to an empty result, another live stream
     * gets StreamInfoTask, a packaged asset AssetInfoTask, and anything else RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Will be called as many times as needed
        super.onPrepareDialog(id, dialog);
        // Each section shows heading, divider and text only when its field is non-empty; the title
        // falls back to track_has_no_title instead of hiding.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description all follow this same
                // show-or-hide pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View heading2 = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading2 != null)
                        heading2.setVisibility(View.VISIBLE);
                    if (line2 != null)
                        line2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading2 != null)
                        heading2.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can actually be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Copied to a final local so the listeners below still see the item after the field is
            // cleared.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // isNewHtml compares with lastErrorHtml, so a stream that just produced nothing is
                // not queried again.
                if (item.type.isLiveStream())
                {
                    // Get live stream info
                    if (isNewHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onLoaded(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask newTask = new StreamInfoTask(listener);
                        trackInfoTask = newTask;
                        newTask.execute(item.uri);
                    }
                    else
                    {
                        // The repeat case skips the network and shows the item's own title and
                        // description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Get remote info
                    gettingTrackInfoItem = item;
                    // The listener clears the lookup state, takes artist, album and year from the
                    // result, or blanks them when it is null, and opens the info dialog itself.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoTitle = item.title;
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened from the app's packaged assets and read through a file
                    // descriptor; other uris are fetched remotely.
                    if (item.isAsset())
                    {
                        AssetInfoTask newTask = new AssetInfoTask(listener);
                        trackInfoTask = newTask;
                        try
                        {
                            String fileName = item.uri;
                            String folderName = (playlist != null ? playlist.folder : null);
                            // Assets in the playlist's folder are opened as folder/uri: folder
                            // "music" and uri "a.mp3" give "music/a.mp3". An empty or null folder
                            // uses the uri alone.
                            if (folderName != null && !"".equals(folderName))
                                fileName = folderName + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            newTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // A missing asset still ends in the info dialog, built from the item
                            // alone through showTrackInfo with an empty result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask newTask = new RemoteInfoTask(listener);
                        trackInfoTask = newTask;
                        newTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Nothing to fetch, so the progress dialog is removed; posting defers the removal
                // until this prepare call has returned.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens, so it
     * agrees with the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                else
                    modeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = repeatModeSubMenu.findItem(menuId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases 1, 2 and 3 are RINGTONE_CONTEXT, NOTIFICATION_CONTEXT and ALARM_CONTEXT used as
     * request codes. A grant sets the stored position as that sound; a denial or an empty result,
     * as from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For an expandable playlist only, refreshes it from the manager's last recorded status:
     * EXPANDED expands again and SAVED reloads the file if at most 86,400,000 ms (one day) old.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio164020_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing and its view exists, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Binds to AudioService once per start, registers the three receivers if not yet registered,
     * then refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
        this.playerType = newPlayerType;

        // The START intent both binds and, with BIND_AUTO_CREATE, creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START",
                null, this, AudioService.class);
            audioServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so a registration is never doubled.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService may still be null here; updateSeekBar then only disables the bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio164020_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is unbound whether it has connected or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // Stopping the blink leaves the label in whatever state the last tick set, so it is forced
        // visible here.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // Cleared so the next start looks the views up again and re-reads the now-playing text.
        titleView = null;
        seekBar = null;

        // The spinner is stopped along with progressPending; a recreated menu will not resume it.
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch, and the controls keep their colour; the icon colour is
     * passed on, where -1 falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(intentAction))
                ;
            else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(intentAction))
                ;
        }
    }

    /**
     * On LOADED or EXPANDED it adopts the manager's playlist, reapplies the stored modes, syncs it
     * to the service and redraws the list and indicators. NOT_LOADED falls back to expanding from
     * resources, and an ERROR whose status is ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Decided against the old playlist, before it is replaced: true when the service
                // has no playlist or holds the one this screen showed.
                boolean playingTheCurrentPlaylist = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingTheCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded path saves here; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();

                    // A service still on the old playlist gets the new one here even when
                    // syncServicePlaylist returned early without handing it over.
                    if (playingTheCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist blinks the time label, as the Paused
                    // broadcast would.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else
            if ("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)
                )
            {
                // A missing or too old file is rebuilt by expansion, which also starts the refresh
                // spinner.
                expandPlaylist();
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean playingTheCurrentPlaylist = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingTheCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingTheCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if (
                "com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                )
            {
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164020.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusString = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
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
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback of another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if (
                    "com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(intentAction)
                    )
                {
                    String value = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
                    intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        // While a track loads the title is refreshed, pause is shown, any blink is
                        // stopped and position and time go back to 0 and 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // A stop resets the bar and time, shows play, ends the blink and blanks
                        // the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // updateSeekBar restarts progressUpdater, which had stopped reposting
                        // while not playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and blinks the current time until playback resumes or
                        // stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their play state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if (
                    "com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(intentAction) )
                {
                    // Dropped when the bar has not been found since the last onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if (
                    "com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)
                    )
                {
                    String nowPlayingText = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text while stopped becomes "" unless
                    // the title already shows no_track, matching the blanking in the Stopped case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if (
                    "com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(intentAction)
                )
                {
                }
                else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(intentAction)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it was.
                    String message = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio164020 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean returnVal;

            // Without a playlist or cache service nothing is checked and no redraw is asked for.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepAll = CachePrefs.isCacheEnabled();
                boolean graduallyDownloadAll = CachePrefs.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playingTheCurrentPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // With another playlist playing the active item is AudioItem.empty(), so no
                    // row counts as active.
                    AudioItem activeItem = playingTheCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    returnVal = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isActive = item.isSameAs(activeItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A cached flag is cleared unless caching is enabled and the file
                            // really exists: a deleted file and a disabled cache both clear it.
                            if (cacheItem.cached && !(keepAll && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                returnVal = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // QUEUED items start downloading only with auto-download on; rows
                            // marked PLAYING or STREAMING that are not the service's active item
                            // go back to STOPPED.
                            if (graduallyDownloadAll && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                && (!playingTheCurrentPlaylist || !isActive)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                returnVal = true;
                            }
                        }

                        // The active row takes STREAMING or PLAYING from the service, or PAUSED; a
                        // stopped service leaves its status as it was.
                        if (playingTheCurrentPlaylist && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    returnVal = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    returnVal = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                returnVal = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    returnVal = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)
                            && activity.audioCacheService.getItem(uri).cached
                            && !(keepAll && activity.cachedFileExists(uri))) {
                            activity.audioCacheService.setCached(uri, false);
                            returnVal = true;
                        }
                    }
                }
            } else {
                returnVal = false;
            }

            // The boolean says whether any status changed; onPostExecute unboxes it to decide on a
            // redraw.
            return new Boolean(returnVal);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean returnValue = (Boolean)result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && returnValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
