/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and sends every playback command to a bound AudioService as an intent
 * through startService. The playlist is either built at once from resource arrays or, when those
 * arrays say it can expand, loaded from and saved to a JSON file by Audio164014_PlaylistManager,
 * which reports back through broadcasts. onStart binds the audio service and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so service state reaches the views
 * only between those two calls. Long-pressing a track offers ringtone, notification and alarm
 * setting through a chain of permission steps, sharing, and a track-info dialog filled by
 * background tasks. Shuffle and repeat modes are kept in SharedPreferences and copied into both
 * the activity's playlist and the service's playlist.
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
 * Serves as its own click listener for the control buttons, and as the PlaylistAdapter's row-click
 * and context-menu listener, so taps and long presses on rows come back into this activity with
 * the row position. Fields below are shared between lifecycle callbacks, service and broadcast
 * callbacks, and dialog callbacks, all of which run on the main thread except
 * CacheSyncTask.doInBackground.
 */
public class Audio164014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // playlist
    private Playlist playlist;
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppUtils; the share
     * actions use it for the "listening to" fallback text when no track text exists.
     */
    int appNameResId = -1;

    // cache
    private static boolean sessionStarted = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore playbackListener;
    /**
     * Cache service reference set by cacheConnection; while it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly, and cancel-download is skipped.
     */
    private AudioCacheService cacheService;
    /**
     * Set true when cacheConnection connects and false when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Background cache check; onStop cancels and drops it so it cannot report into a stopped
     * activity.
     */
    private Audio164014.CacheSyncTask cacheTask;

    // theme
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

    // shortcut related variables
    private int pendingPermissionType = -1;     // Set if we have to request permission to write to external storage
    /**
     * Together with pendingPermissionType this carries the chosen action (1 ringtone, 2
     * notification, 3 alarm) and the row position across the write-settings screen, the storage
     * permission prompt and their callbacks. Both hold -1 when nothing is pending, and each path
     * that finishes or abandons the request sets both back to -1.
     */
    private int pendingPosition = -1;           // Set if we have to request permission to write to external storage

    // player-related private variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Toolbar background colour, copied onto the music controls once onToolbarSwatchReady reports
     * one.
     */
    private int toolbarColor;

    // UI-related private variables
    protected RecyclerView trackList;
    /**
     * Used both to restore the saved scroll row in refreshTrackList and to read the first fully
     * visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Looked up lazily from the layout; onStop and playTrackAt set it back to null, and
     * refreshSeekControls treats a null titleView as the signal to write the service's now-playing
     * text again.
     */
    private TextView titleView;
    /**
     * Last text written by setTrackTitle, kept even when the title view is missing, saved across
     * recreation and compared with the no_track string to decide whether the title must be blanked
     * on stop.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast so rapid mode changes replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    /**
     * Both colours are replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * arrives; active tints the main controls and enabled indicators, inactive tints the
     * indicators when their mode is off.
     */
    private int inactiveColor = -536870913;

    // audio service-related private variables
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight; onStop
     * unbinds when either flag is set, because a requested bind must be released even if it never
     * connected.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Feature switches checked when building the context menu, handling its items, and building
     * the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Whether the track resources describe a playlist the playlist manager must expand; it decides
     * between loading through the manager and building directly, and whether onStop and onRestart
     * talk to the manager at all.
     */
    private boolean playlistExpandable;

    // async-related private variables
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info dialog, written in onSaveInstanceState, reset to 0 for
     * each new dialog, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Texts shown by the track-info dialog; showTrackInfoDialog fills them, onPrepareDialog reads
     * them, and they survive recreation through the saved state bundle.
     */
    String trackInfoDescription;
    private boolean retainingInstance;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Phase of the blinking current-time view, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity, used to post dialog changes from task callbacks onto the
     * activity's thread so showDialog and removeDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Request to start playback at row 0 once both the playlist and the service are available;
     * onCreate clears it, and refreshTrackList and onServiceConnected consume it.
     */
    private boolean pendingPlaybackSync;

    /**
     * Each tick applies the current blinkVisible phase to the current-time view and then flips it,
     * so consecutive ticks alternate visible and invisible. The blinker is started while playback
     * of this playlist is paused and stopped otherwise, with the view forced back to visible after
     * each stop.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Every entry uses its group id to name the action and its item id to carry the row position,
     * which is how onContextItemSelected learns which track was chosen. Track info is offered only
     * when the item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsAndSet passes to startActivityForResult. The
     * result code is not used; the write-settings permission is queried again, and when granted
     * the saved action and position continue to the storage step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                // Came back from the settings activity, decide what to do with the request
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPosition != -1)) {
                        requestStorageAndSet(pendingPermissionType, pendingPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are forwarded to the service only once it is bound; previous and next
     * work without the service by moving the local playlist cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the activity's playlist to the service, resets its start index and
                // asks it to play from the playlist's current index, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is already playing this playlist the service moves to the
                // previous track; otherwise only the local cursor moves and the rows are redrawn
                // so the highlight follows it.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode, not from the playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // each time showing a toast naming the new mode.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        // Item ids are row positions set by onCreateItemContextMenu; -1 marks an item that does
        // not belong to a track and is passed to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a system sound needs two grants in order: write-settings first, through
                // the system settings screen when missing, then external storage, before
                // setTrackAsSound runs.
                case 1: // Make track your ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;
                case 2: // Make track your notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;
                case 3: // Make track your alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // getNowPlayingText already wraps its result in the listening_to
                                // string; it returns empty only when the item has neither title
                                // nor URI, and then the app name is used instead.
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for dialog 3, which also runs when the dialog is shown again
                // after recreation.
                case 6: // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay (third argument true) versus preload without it in the
                // next case; items that are not cacheable or are live streams are skipped in both.
                case 11: // Queue for download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent download = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                                        startService(download);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12: // Queue for preload
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent download = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                                        startService(download);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13: // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and Restart both go through playTrackAt, which sends the service a play
                // request for that row.
                case 14: // Play
                    playTrackAt(position);
                    break;
                case 15: // Restart
                    playTrackAt(position);
                    break;
                // Pause and Stop act only when the row is the service's current track in the same
                // playlist, and they clear autoplay first so playback is not resumed
                // automatically.
                case 16: // Pause
                    if (audioService != null) {
                        boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                        if (sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // For the current track this seeks to 0 and clears the cached size; for any other
                // track it only clears the cached size, and only when the cache service is bound.
                // The rows are redrawn when either change was made.
                case 18: // Reset
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                            boolean resetSeekerNeeded = false;
                            if (sameTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                resetSeekerNeeded = true;
                                if (cacheService != null) {
                                    String cacheUri = playlist.getUri(position);
                                    cacheService.setSize(cacheUri, 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    String cacheUri = playlist.getUri(position);
                                    cacheService.setSize(cacheUri, 0);
                                    resetSeekerNeeded = true;
                                }
                            }

                            if (resetSeekerNeeded) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Uses the bound cache service when available, otherwise starts AudioCacheService
                // with a delete action for the item's URI.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent delete = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass onCreate is expected to set the content view, so the views looked up
        // below exist from here on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio164014_activity_title);

        // enable and initialize the music controls view
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons only need a click listener.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Recycler's adapter is set in refreshTrackList()
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean getInfo = false;

        // After recreation this restores the track-info dialog state, a pending info fetch, the
        // dialog texts, the status title and the refresh-menu flags, so dialogs and progress shown
        // before rotation reappear.
        if (savedInstanceState != null) {
            // Restore dialog state if any
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                getInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        pendingPlaybackSync = false;

        // When the playlist manager is idle: an expandable playlist is loaded from its saved JSON
        // file with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while a
        // track-info dialog is showing or being fetched; a plain playlist is built at once from
        // the four resource arrays and shown.
        if (!Audio164014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164014_track_types, R.array.Audio164014_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;   // Show refresh button
                loadPlaylist((showingTrackInfo || getInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio164014/playlist_635739_495624_164014";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio164014_track_files,
                        R.array.Audio164014_track_titles, R.array.Audio164014_track_descriptions,
                        R.array.Audio164014_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio164014_track_types, R.array.Audio164014_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio164014_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // Passing -1 makes applyThemeColors take the active colour from the toolbar theme; the
        // real heading colour comes later through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while
        // track info is fetched; both are managed dialogs prepared in onPrepareDialog.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                // Clearing the flag on OK and on cancel keeps the dialog from
                                // being rebuilt after the next recreation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        // Cancelling the progress dialog cancels the running info task and removes
                        // the managed dialog, so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes a toolbar action with its own icon when enabled and is removed from the
        // menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded; keeping its reference lets
        // showRefreshProgress swap in a spinner, and a spinner requested earlier is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running info task is cancelled and the service reference dropped; the binding itself
        // was already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(audioItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // The scroll position is saved first so the rebuilt list can return to the same row
            // after expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;

            // Shuffle and repeat choices from the options submenu apply the mode without a toast;
            // the repeat entries fall through to the superclass when there is no playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            // Only shows a toast; no scrolling is done here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        // Saving on pause keeps the scroll row, player state and current track in preferences even
        // if the process is killed later.
        super.onPause();

        // Save current state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog (artist, album, year, stream info, description) is shown
        // with its heading and divider when its text is non-empty, and all three views are hidden
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleLbl = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleLbl != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // hiding the row.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleLbl.setText(trackInfoTitle);
                        } else {
                            titleLbl.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll defers it until the new description text has
                                // been laid out; scrolling right away would be clamped against the
                                // old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for pendingTrackItem. Live streams are queried with
            // StreamInfoTask only when their URI differs from lastErrorHtml; a stream recorded
            // there is shown at once with empty metadata. For example, after a fetch for stream A
            // came back empty, asking for A again skips the network call until another URI has
            // been recorded.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                final String uri = pendingTrackItem.uri;
                boolean live = pendingTrackItem.type.isLiveStream();
                if (live) {
                    if (hasNewErrorHtml(uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {

                            @Override
                            public final void onLoaded(StreamMetadata result)
                            {
                                StreamMetadata info = (StreamMetadata) result;
                                showTrackInfoDialogAndShow(audioItem, info);
                            }

                        });
                        pendingTask = task;
                        task.execute(new String[]{uri});
                    } else {
                        showTrackInfoDialogAndShow(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // This is either an asset or a remote file
                    pendingTrackItem = audioItem;
                    // For files and assets the listener opens the dialog with empty stream
                    // metadata, so the dialog shows the item's title and description; the
                    // TrackInfo result is not read here.
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public final void onTrackInfo(TrackInfo result)
                        {
                            showTrackInfoDialogAndShow(audioItem, StreamMetadata.empty());
                        }

                    };
                    // Asset paths are prefixed with the playlist folder when it is non-empty, e.g.
                    // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetPath = uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned, and the info
                            // dialog is still shown, posted so it runs after this dialog
                            // preparation has returned.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfoDialog(audioItem, StreamMetadata.empty());
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{uri});
                    }
                }
            } else {
                // Without a pending item, e.g. after the fetch finished while the activity was
                // away, the progress dialog is removed instead of left spinning.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }

                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes so the menu
        // reflects the last saved choice.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(subItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(subItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are the action types 1 to 3 that requestStorageAndSet passed in. They map
        // to RingtoneManager TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), so the
        // alarm request uses 4 while its request code is 3.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPosition, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPosition, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPosition, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not; setTrackAsSound has
        // already read pendingPosition above.
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back to a stopped activity, an expanded playlist is expanded again and a
        // saved one reloaded with the one-day maximum age, so the list can pick up changes while
        // the activity was away.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio164014_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save pending track info task
        if (pendingTrackItem != null) {
            // The pending item is parcelled so onCreate can restart the info fetch after
            // recreation.
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        // Save dialog state if any
        outState.putString(LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing; otherwise the
        // last stored offset is saved as is.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is reread each start so a preference change takes effect on return to the
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses a START action with BIND_AUTO_CREATE, which creates the service if needed;
        // audioConnection fills audioService once it connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver to receive playback state changes from the service
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        // Set up a receiver to receive messages from the set ringtone service about setting various system sounds
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Set up a receiver to receive messages from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // Redraws the seek bar right away; it stays disabled until the service is connected and
        // playing this playlist.
        refreshSeekControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Audio164014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stopping the blinker and forcing the time visible keeps the view from being left hidden
        // mid-blink.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping these references makes the next use look the views up again, and makes
        // refreshSeekControls rewrite the title.
        titleView = null;
        seekBar = null;

        // Removes the refresh spinner and clears progressPending, so a pending spinner request is
        // dropped.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int headingColor)
    {
        // A bgColor of -1 leaves the controls' background untouched; the heading colour is always
        // passed on to recolour the controls.
        if (bgColor != -1) {
            // Match the music controls to the toolbar color
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(headingColor);
    }

    /**
     * Overridden with an empty body, so the superclass implementation is not run when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * This builds "Title (Album, Artist, Year)", leaving out empty parts and their commas. With
     * only artist and year it gives "Title (Artist, Year)", and with none of the three the
     * parentheses are dropped. The URI follows after a space when the item shows it. A missing
     * title falls back to the URI alone, and an empty URI to an empty string. The result is
     * wrapped in the listening_to text only when it is not empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                if (showAlbum || showArtist || showYear) {
                    trackTitle += " (";

                    if (showAlbum) {
                        trackTitle += album;
                        if (showArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (showArtist) {
                        trackTitle += artist;
                        if (showYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (showYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Append the URL if appropriate
                if (item.hasShareableUri()) {
                    String uri = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += uri;
                }
            } else {
                // There is no track title, use the URI
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }

            }
        }

        if (trackTitle.length() > 0) {
            trackTitle = getString(R.string.listening_to, trackTitle);
        }
        return trackTitle;
    }

    private void requestStorageAndSet(final int type, final int position)
    {
        // The type and position are stored first because the rationale dialog and the permission
        // callback read them later instead of these parameters.
        pendingPermissionType = type;
        pendingPosition = position;

        // When storage is not granted, a rationale dialog or the system prompt follows, with the
        // type as request code; when it is granted, the sound is set at once and the pending
        // request cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio164014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), continueListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        // Get an intent to talk with the playlist manager
        Intent pl = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.LOAD", null, this, Audio164014_PlaylistManager.class);
        pl.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164014_playlist.json");
        pl.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pl);
    }

    /**
     * True while the track-info dialog is meant to be visible; saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose info came back empty; hasNewErrorHtml compares against it. It
     * is written from a posted runnable and read when preparing dialog 3.
     */
    volatile String lastErrorHtml;
    /**
     * Track whose info is being fetched, non-null from the context-menu request until the result
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Keys for the values this activity writes into and reads back from its saved instance state.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for it.
     */
    private static boolean isCachedOnDisk(Audio164014 activity, String uri)
    {
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; while lastErrorHtml is null every
     * non-null URI counts as new.
     */
    private boolean hasNewErrorHtml(String uri)
    {
        boolean newHtml = (uri != null) && !uri.equals(lastErrorHtml);
        return newHtml;
    }

    private void requestWriteSettingsAndSet(final int type, final int position)
    {
        // Stores the request, then asks the user before opening the system write-settings screen
        // for this package; onActivityResult continues from there.
        pendingPermissionType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened with request code 50, which onActivityResult waits
                        // for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), continueListener, cancelListener);
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Only fills the dialog fields; showing is left to the caller. Album, artist and year are set
     * empty, so those sections are hidden, and the stream status, listener counts and bitrate go
     * into the shoutcast section when metadata is present.
     */
    private void showTrackInfoDialog(AudioItem audioItem, StreamMetadata metadata)
    {
        String title;
        String info;
        String album;
        String artist;
        String year;

        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String NL = System.getProperty("line.separator");
            // The stream title follows the title after a blank line.
            if (metadata.getStreamTitle().length() > 0) {
                title = audioItem.title + NL + NL + metadata.getStreamTitle();
            } else {
                title = audioItem.title;
            }
            // Any nonzero online value counts as online.
            info = (metadata.online != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            info += NL + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            info += NL + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            info += NL + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            info += NL + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            title = audioItem.title;
            info = "";
        }
        album = "";
        artist = "";
        year = "";

        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = info;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch and posts the dialog change: remove the progress dialog, fill the
     * fields, reset the scroll, show dialog 2. A result without metadata records the URI in
     * lastErrorHtml, so the same stream is not fetched again next time.
     */
    void showTrackInfoDialogAndShow(final AudioItem audioItem, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    showTrackInfoDialog(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (((metadata == null) || (metadata == StreamMetadata.empty())) && hasNewErrorHtml(audioItem.uri)) {
                        lastErrorHtml = audioItem.uri;
                    }
                }

            });
        }
    }

    /**
     * The same listener is attached to both buttons; callers tell them apart by switching on the
     * button id passed to onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Main controls, title and times get the active colour; the shuffle and repeat indicators
     * start with the theme's secondary colour derived from it, and updateShuffleIndicator and
     * updateRepeatIndicator recolour them later by mode.
     */
    private void applyThemeColors(int headingColor)
    {
        if (headingColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = headingColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void setTrackAsSound(final int position, final int type)
    {
        // Needs mounted external storage, a playlist, a valid row and a track that is not a live
        // stream; a ringtone also needs telephony. The work is handed to SetRingtoneService with
        // the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setter = new Intent(this, SetRingtoneService.class);
                            setter.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setter.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setter.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setter);
                        }
                    } else {
                        // getTypeName accepts only the three RingtoneManager types, so type must
                        // be one of them by the time these messages are built.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored, and the shared toast is created on first use with
        // empty text.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // Both time views are looked up on first use and cached in their fields.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAt(int position)
    {
        // The playlist cursor moves even when nothing can be played; playback needs a row item
        // from the adapter and a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play request carries the row index, and titleView is cleared so the next
                // refresh writes the new track's title.
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", position);
                startService(play);
                // Setting titleView to null forces it to be evaluated when next needed
                titleView = null;
                // The play intent doubles as the bind intent when the service is not bound yet;
                // otherwise the seek controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekControls();
                }
            }
        }
    }

    /**
     * Background pass over the playlist that makes the cache service's records agree with the
     * files on disk and with what the audio service is doing; onPostExecute redraws the rows when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio164014 activity;

        @Override
        protected final Object doInBackground(Object... notUsed)
        {
            boolean changed = false;

            // Needs both the playlist and the cache service; without them nothing is checked and
            // false is returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueForPreload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean commonTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist, AudioItem.empty() stands in as current item so no
                    // row is taken for the playing track.
                    AudioItem currentItem = (commonTrack) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // A record marked cached whose file is gone, or any cached record
                                // while caching is disabled, is marked not cached.
                                if (info.cached) {
                                    // See if it's still in the cache
                                    boolean inCache = cacheEnabled && Audio164014.isCachedOnDisk(activity, uri);
                                    if (!inCache) {
                                        // Note that it's no longer cached
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = info.state;
                                // With auto-download on, items still QUEUED are sent for preload
                                // again.
                                if (queueForPreload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Add to the download queue
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record for a track the service is not
                                    // playing in this playlist is reset to STOPPED.
                                    if (!commonTrack || !currentTrack) {
                                        // Our session ended or we're not currently playing
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; other states leave it
                            // unchanged.
                            if (commonTrack) {
                                if (currentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No audioService, just check cached status
                    int count = activity.playlist.size();
                    // Without the audio service only the on-disk check is done.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.cached) {
                                    // See if it's still in the cache
                                    boolean inCache = cacheEnabled && Audio164014.isCachedOnDisk(activity, uri);
                                    if (!inCache) {
                                        // Note that it's no longer cached
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list alone even if records changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String typeName = "";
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

    private void expandPlaylist()
    {
        // Get an intent to talk with the playlist manager
        Intent e = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio164014_PlaylistManager.class);

        // The playlist handed to the manager carries the playlist id, modes and owner class; the
        // tracks come from the resource ids put on the intent, and the manager saves the result to
        // the JSON file after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio164014/playlist_635739_495624_164014";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio164014_PlaylistManager.setPlaylist(expander.build());
        e.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164014_track_files);
        e.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164014_track_titles);
        e.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164014_track_descriptions);
        e.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164014_track_types);
        e.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164014_playlist.json");
        e.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(e);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded even when the title view cannot be found, so it still reaches the
        // saved state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void refreshTrackList()
    {
        // The adapter is created on the first call and only given the new playlist afterwards,
        // keeping the RecyclerView's adapter instance.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164014));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                // Scrolls back to the row saved under "listIndex" by savePlaybackState, or row 0
                // when none was saved.
                int trackIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(trackIndex);
                }
            }

            // A requested playback sync starts row 0 when the service is still preparing, or is
            // paused on a different playlist; the request is cleared either way.
            if (pendingPlaybackSync && (playlist != null) && (audioService != null)) {
                boolean readyForPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !readyForPlayback)) {
                    playTrackAt(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // The mode is read from shared preferences with OFF as default; the fallback to the
        // playlist, the service or OFF is used only when no preferences object is returned.
        SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Same scheme as loadRepeatMode: stored name, default SEQUENTIAL, then playlist, service
        // or SEQUENTIAL when preferences are unavailable.
        SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible (NO_POSITION);
            // refreshTrackList scrolls back to it.
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        // Player state and current index are stored too, but only when a playlist
                        // exists.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound, a playlist exists and the service holds the same
        // playlist; most controls treat other playback as not belonging to this screen.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isService)
    {
        // Exactly one of play and pause is visible: pause while the service is playing this
        // playlist, play otherwise.
        boolean isCurrent = isService && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M (API 23) writing system settings needs no runtime grant, so the check
        // returns true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL and any
            // other value restore the shuffle icon in the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Shuffle the service's copy unless it has the same content as ours
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the mode in SharedPreferences
        SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon
            // in the active colour. For ALL_TRACKS the second setColorFilter replaces the first,
            // so the plain icon ends up tinted with the active colour.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(primaryColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter, the local playlist through its field, and
        // preferences under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode in SharedPreferences
        SharedPreferences pref = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void savePlaylist()
    {
        // Get an intent to talk with the playlist manager
        Intent pl = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.action.SAVE", null, this, Audio164014_PlaylistManager.class);
        pl.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164014_playlist.json");
        Audio164014_PlaylistManager.setPlaylist(playlist);
        startService(pl);
    }

    private void showRefreshProgress()
    {
        // Without the refresh menu item the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void refreshSeekControls()
    {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The bar is enabled only while the service plays this playlist; its maximum is the
            // service's duration and its progress the service's position, with -1 from either
            // shown as 0:00.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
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

                    // Position updates start one second later, and only while playing;
                    // progressUpdater keeps rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist;
                // programmatic progress changes pass through with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                // Passes the playing state, so the pause button shows while the service plays this
                // playlist and the play button otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and current time from the service and reposts itself every 1000 ms while the
     * service is playing; once playback stops it stops reposting until refreshSeekControls starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder keeps a reference to the service object, so the service is used directly
            // rather than through messages.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshSeekControls();
            // A paused service starts the blinker at once. Later changes arrive through the state
            // broadcasts.
            if ((audioService.getState() == AudioService.PlaybackState.Paused) && isPlayingCurrentPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist receives the activity's playlist without
                // autoplay; a service already holding the same playlist keeps its own instance,
                // which the activity and adapter then adopt so both share one cursor and state.
                boolean newPlaylist = (servicePlaylist == null) || (servicePlaylist.size() == 0);
                if (newPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested sync starts row 0 now that the service exists.
                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }

            // Indicators are drawn from the stored modes once the service connection completes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file.
            cacheService.switchCache("Audio164014_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playbackListener = null;
        }

    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action)) {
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback never touches these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
                intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);

                // The state name in the extra must match a PlaybackState constant for valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title, resets progress to 0:00 and stops the
                    // blinker; Playing redraws the seek controls; Paused starts the blinker;
                    // Stopped resets progress and blanks the title unless it already shows
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshSeekControls();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // Make sure the current track title is blank
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row highlighting follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only when it has been looked up; the time text
                // follows the same value.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped unless the title already shows no_track, so a stopped player does not
                // show a stale title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    // Make sure the current track title is blank
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed against the old playlist before it is replaced, so the
                // new list is pushed to a service that had this playlist or none.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio164014_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, is synced with the service and
                    // shown, then saved again through the manager, and the seek controls and
                    // blinker are brought up to date.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Save the playlist in internal cache
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the playlist is rebuilt by expansion
                // instead.
                expandPlaylist();
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except there is no save afterwards because the expand
                // request already asks the manager to save, and the refresh spinner is removed
                // whether or not a playlist came back.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio164014_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, removing the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

}
