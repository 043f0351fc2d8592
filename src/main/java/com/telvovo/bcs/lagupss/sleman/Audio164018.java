/*
 * Shows a list of audio tracks and drives playback through a bound playback service, mirroring its
 * state in play and pause buttons, a seek bar, elapsed and total time, and a title line. Playlist
 * loading, saving and expansion are requested from a separate playlist manager service by intent,
 * and its broadcasts hand the resulting playlist back here, where it replaces the local playlist
 * and is pushed into the playback service. Button clicks, options-menu items and per-track
 * context-menu items either send action intents to the playback service or change the shuffle and
 * repeat modes, which are kept in shared preferences. Binding and receiver registration happen in
 * onStart and are undone in onStop, so code that touches the services checks them for null first.
 * Track details for a row are fetched by a background task while a progress dialog shows, then
 * displayed in a second dialog whose contents are saved and restored with the instance state.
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
 * The activity is its own click listener for the transport and indicator buttons, and its own
 * item-click and context-menu listener for the playlist adapter; refreshList passes this for both
 * adapter listeners when it creates the adapter.
 */
public class Audio164018 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * onStop cancels this task and clears the field when it is non-null.
     */
    private Audio164018.CacheRefreshTask cacheRefreshTask;
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Set from a non-white surface color in onToolbarSwatchReady and used as the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Flipped on each blinker tick; when true the next tick makes the elapsed-time view visible,
     * when false it hides it.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper;
     * track-info callbacks post through it before touching dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh entry; while null,
     * showRefreshProgress only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and the stopped-state checks can compare it with the
     * no_track string.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton, pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * appNameResId of -1 means not resolved yet, and onCreate resolves it once. trackInfoScrollY
     * is the vertical offset restored into the track-info scroll view.
     */
    int appNameResId = -1,trackInfoScrollY;
    /**
     * Contents of the track-info dialog; they are set before showDialog(2), read in
     * onPrepareDialog, and saved under matching keys so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle,trackInfoAlbum,trackInfoArtist,trackInfoYear,trackInfoShoutcast,trackInfoDescription;
    private Playlist playlist;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingPosition carry a ringtone
     * request across permission prompts, with -1 meaning none; pendingType also serves as the
     * permission request code. The two colors hold their defaults until applyThemeColors replaces
     * them.
     */
    private int pendingPosition = -1,pendingType = -1,primaryColor = 0xdfffffff,secondaryColor = 0xdfffffff;
    /**
     * Assigned when the playback connection completes and cleared in onDestroy;
     * onServiceDisconnected only clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the previous one rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Uri of the last live stream whose metadata lookup returned null or the empty metadata;
     * onPrepareDialog skips a fresh lookup for that same uri. Written from the stream-info
     * callback, read on the UI thread, and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound is true between a completed connection and disconnect or onStop, while
     * serviceStarted marks a bind already requested so onStart and playTrackAt do not bind twice.
     * The four *Enabled flags gate both the context-menu entries and their handling;
     * needRefreshAction decides whether the refresh menu item is kept, and startProgressWhenReady
     * defers the refresh spinner until that item exists.
     */
    private boolean serviceBound = false,serviceStarted = false,cacheBound,playlistExpandable,pendingAutoPlay,ringtoneEnabled = true,
            notificationEnabled = true,alarmEnabled = true,shareEnabled = true,shareOnActionBar = true,startProgressWhenReady,
            needRefreshAction,retainingInstance;
    /**
     * True while the track-info dialog content should be on screen; the dialog's OK button and
     * cancel listener reset it, and a true value forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView totalTimeView,currentTimeView,titleView;
    /**
     * Item whose details are being fetched; saved as a parcelable, so after recreation onCreate
     * can tell that a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * the result paths clear it before showing the result.
     */
    TrackInfoTask trackInfoTask;
    private CacheStore cacheBinder;
    /**
     * On connect it takes the service from the binder, refreshes the seek bar, restarts the pause
     * blink if needed, and reconciles the service's playlist with this activity's one.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it has to run after the assignment above.
            updateSeekBar();
            // When the service is already paused on this playlist, the elapsed time starts
            // blinking just as a live Paused broadcast would make it.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkHelper != null) blinkHelper.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks is handed this activity's playlist with autoplay off
                // and start index 0, so a later play press starts from it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Sync list view with playlist
                    PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (currentAdapter != null) currentAdapter.setPlaylist(currentPlaylist);
                }
                // A deferred autoplay request is fulfilled once a service exists and then cleared
                // so it fires once.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Both indicators read the modes from shared preferences, which take precedence over
            // the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the stale reference, so later calls on
            // it still reach the old object.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As with the playback connection, the binder's serviceRef yields the service
            // instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at a cache file named after this activity,
            // "Audio164018_cache.dat".
            audioCacheService.switchCache("Audio164018" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * Each run toggles the elapsed-time view between visible and invisible, making it flash while
     * playback is paused. It is started on the Paused state and stopped on Preparing, Playing,
     * Stopped and in onStop, after which the view is set visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and elapsed-time text once per second; it
     * reposts itself only while the service reports playing, so pause or stop ends the loop and
     * updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress = 0;
            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the elapsed time
                    // then reads "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", track "1", artist "Band", no album gives "Song
     * (1, Band)", followed by a space and the uri if it is shareable. With no title the uri alone
     * is used. A non-empty result is wrapped in the listening_to string; an empty one stays "".
     */
    private String describeItem(AudioItem audioItem) {
        // If there is no audio item, or if it has no title (and, as a result, no album metadata), provide a sensible
        // default description.
        String itemDescription = "";
        // A null item leaves the description empty, so the method returns "" and callers
        // substitute their own fallback text.
        if (audioItem != null) {
            itemDescription = audioItem.title;
            if (itemDescription == null || itemDescription.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    itemDescription = audioItem.uri;
                } else {
                    itemDescription = "";
                }
            } else {
                String track = audioItem.track;
                String artist = audioItem.artist;
                String album = audioItem.album;
                boolean hasTrack = track != null && track.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // Artist only with album: title "Song", artist "Band", album "LP" gives "Song
                // (Band, LP)"; album only gives "Song (LP)".
                if (hasTrack || hasArtist || hasAlbum) {
                    itemDescription += " (";
                    if (hasTrack) {
                        itemDescription += track;
                        if (hasArtist) itemDescription += ", " + artist;
                        if (hasAlbum) itemDescription += ", " + album;
                    } else if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) itemDescription += ", " + album;
                    } else if (hasAlbum) {
                        itemDescription += album;
                    }
                    itemDescription += ")";
                }
                if (audioItem.hasShareableUri()) {
                    // The space is only added before the uri when some text precedes it.
                    if (itemDescription.length() > 0) itemDescription += " ";
                    itemDescription += audioItem.uri;
                }
            }
        }
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Records the request before any prompt, because the permission outcome arrives later in
     * onRequestPermissionsResult, which reads pendingPosition. The type value 1, 2 or 3 is reused
     * as the request code so that callback knows which sound type to set.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        // Check if we have the required permission (WRITE_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined once without choosing not to be asked again; an
            // explanation dialog is shown first and only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio164018.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears the pending request so a later callback has
                                // nothing to act on.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, so the request goes straight out with the type as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission was granted, so set ringtone
            switch (type) {
                case 1: startSetRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds (86,400,000 for one day, 0 to force fresh data). The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Start by reloading the current playlist.
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.LOAD", null, this, Audio164018_PlaylistManager.class);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164018_playlist.json");
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task markers first, so the progress dialog's cancel listener finds nothing left
     * to cancel, then posts the UI work through the handler so it runs on the handler's thread:
     * dismiss progress dialog 3, fill the info fields, show dialog 2.
     */
    void showTrackInfo(final AudioItem finalItem, final StreamMetadata finalResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    String newLineChar = System.getProperty("line.separator");
                    // The check is by reference, so only the instance returned by
                    // StreamMetadata.empty() or null counts as no metadata; the title is then the
                    // item title and the stream section stays empty.
                    if (finalResult == null || finalResult == StreamMetadata.empty()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream title goes below the item title after two line separators,
                        // e.g. "Radio", a blank line, then "Now Song". The status line reads
                        // online for any non-zero online.
                        if (finalResult.getStreamTitle().length() > 0) trackInfoTitle = finalItem.title + newLineChar + newLineChar + finalResult.getStreamTitle();
                        else trackInfoTitle = finalItem.title;
                        // Build up shoutcast metadata string.
                        trackInfoShoutcast =
                                (finalResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLineChar +
                                        getString(R.string.metadata_current_listeners,finalResult.currentListeners,finalResult.uniqueListeners) + newLineChar +
                                        getString(R.string.metadata_peak_listeners,finalResult.peakListeners) + newLineChar +
                                        getString(R.string.metadata_max_listeners,finalResult.maxListeners) + newLineChar +
                                        getString(R.string.metadata_bitrate,finalResult.bitrate);
                    }
                    // Stream items carry no artist, album or year, and empty values make
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // New content starts scrolled to the top; a saved offset only applies when the
                    // same dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog if it exists, and onPrepareDialog
                    // refills it from the fields set above each time.
                    showDialog(2);
                    hasNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle icon with the primary color when shuffle is on and the secondary color
     * otherwise; SEQUENTIAL and unknown modes also reset the drawable to the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, persists it, and
     * optionally toasts. Shared preferences are the source getShuffleMode reads, so the menu
     * checkmarks and indicator follow the saved value.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist currentPlaylist = audioService == null ? null : audioService.getPlaylist();
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // If the service holds the same instance as the local playlist, the shuffle above
            // already reordered it, hasSameOrder is true, and it is not shuffled a second time; a
            // distinct playlist in another order, or no local playlist, is shuffled here.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) currentPlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // The preference file name is shared with getShuffleMode and getRepeatMode; mode 0 is
        // private, and commit writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the plain icon in the primary color; any other value is drawn as
     * off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and local playlist when present, repaints the
     * indicator and saves the mode under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,final String toastMessage) {
        // Set mode on the background service if it's started.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * separate cancel listener covers back-press or outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * play shows, so a service playing another playlist leaves this screen offering play. The
     * button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean SHOW_PAUSE = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (SHOW_PAUSE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (SHOW_PAUSE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the uri is null or empty; otherwise the
     * cache service maps the uri to a path and the file's existence decides.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream that gave no metadata; a null uri
     * gives false, so onPrepareDialog skips the stream lookup for it.
     */
    private boolean hasNewBadHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used on API 23 and up when writing system settings is not allowed: the explanation dialog's
     * OK opens the system page for this package with request code 50, and onActivityResult resumes
     * the request from the pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /** Other utility methods **/

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts with a connected service and a non-null new playlist; without a service the
        // new playlist stays local until the connection callback reconciles it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service is playing something other than the current local playlist, it
                // is only replaced if the new playlist is the same playlist; otherwise the method
                // returns and the service keeps its own.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // Try to find a track that matches the service playlist's current item in the
                    // newly loaded playlist: first by index, then by item, then by track uri.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item at that index is the service's
                    // current item; otherwise the current item is searched in the new playlist by
                    // item, then by uri. Example: index -1 with current uri "a.mp3" found at
                    // position 2 gives 2.
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that is out of range for the new playlist leaves its own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) newPlaylist.setCurrentIndex(oldIndex);
                }
                // Copying the service's state lets saveListState record what the service is doing
                // under playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use with empty text
     * and then retargeted.
     */
    private void showToast(String message){
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The value 0xffffffff means no swatch color, and onCreate passes -1, which is the same int,
     * so the primary color then comes from the toolbar theme; any other value is used directly.
     * The secondary color, used for indicators that are off, is derived from the toolbar theme and
     * the primary color, falling back to the primary color if no theme resolves.
     */
    private void applyThemeColors(int horizontalSwatchColor) {
        // Use the toolbar theme's color for the controls if no swatch color is given
        if (horizontalSwatchColor == 0xffffffff) {
            int theme_resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme_resid != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme_resid));
            }
        } else {
            primaryColor = horizontalSwatchColor;
        }
        // Set secondary color used for indicator icons when indicator is off
        secondaryColor = primaryColor;
        // The toolbar theme is resolved again here because the swatch branch above skips the first
        // lookup.
        int theme_resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme_resid != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme_resid), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackInfo = (TextView)findViewById(R.id.track_title);
        if (trackInfo != null) trackInfo.setTextColor(primaryColor);

        TextView timeInfo = (TextView)findViewById(R.id.time_current);
        if (timeInfo != null) timeInfo.setTextColor(primaryColor);

        ImageView previousIcon = (ImageView)findViewById(R.id.prev);
        if (previousIcon != null) previousIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeRem = (TextView)findViewById(R.id.time_total);
        if (timeRem != null) timeRem.setTextColor(primaryColor);
    }

    /**
     * Needs mounted external storage, a playlist and an item at the position. Live streams are
     * refused, and so is a ringtone on a device without telephony; otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type and does the work.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position yields null, which leads to the could-not-get-item
                // toast instead of an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Marks the position current, hands the local playlist to the service and starts it playing
     * that track by intent. The item comes from the adapter, so nothing plays until refreshList
     * has set one; with no service connected the call does nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (currentAdapter != null) item = (AudioItem) currentAdapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX",position);
            startService(intent);
            // Prompt the service to display the new title when it can.
            titleView = null;
            // When not yet bound, binding with the same intent lets the connection callback
            // refresh the seek bar; when bound, the seek bar is refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeDescription;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: ringtoneTypeDescription = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: ringtoneTypeDescription = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: ringtoneTypeDescription = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeDescription;
    }

    /**
     * Requests a rebuild of the playlist from the track resource arrays and asks the manager to
     * save it to the JSON file afterwards. The expander's settings are handed over through the
     * manager's static setter before the intent is sent. The refresh spinner shows until a
     * PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164018_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is given to the expander built directly in onCreate.
        expander.id = "Audio164018/playlist_635739_495624_164018";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio164018_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164018_track_files);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164018_track_titles);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164018_track_descriptions);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164018_track_types);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164018_playlist.json");
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText is stored even when no title view is found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * The first call creates the adapter with this activity as its listeners and the row layout;
     * later calls re-point the existing adapter. Afterwards the list scrolls to the index
     * saveListState stored, 0 if none.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164018));
            } else {
                PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (currentAdapter != null) currentAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex",0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreEqual = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so track 0 plays if the service is stopped, or paused
                // on a different playlist; a service paused on this playlist is left alone.
                // pendingAutoPlay is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The saved REPEAT_MODE wins, defaulting to OFF when absent; valueOf returns a constant or
     * throws, so the later fallback to the playlist or service mode applies only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", 0);
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", 0);
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row in the activity's private preferences, storing -1 (no row
     * fully visible) as 0, so refreshList can scroll back later. The player state and current
     * index are written only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            // Save the list index in a preference so we can restore it later.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist())) return true;
        else return false;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Defaults to true; only a present TelephonyManager reporting PHONE_TYPE_NONE makes it false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout; if the menu is not
     * built yet, the request is parked in startProgressWhenReady, which onCreateOptionsMenu
     * replays and onSaveInstanceState preserves.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. It is enabled only while
     * the service plays this activity's playlist; once the service is prepared, the bar's range,
     * position, times and title are filled and the progress loop starts if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean isPreparedToPlay = audioService.isPrepared();
                if (isPreparedToPlay) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null titleView, as set by playTrackAt and onStop, forces the title to be
                    // refreshed from the service's now-playing text.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 means none is known, and the total time then reads "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls from the updater
                        // and broadcasts, so only drags seek; a drag while another playlist plays
                        // only moves the displayed time.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the save intent goes
     * out, so it is in place when the manager handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.action.SAVE", null, this, Audio164018_PlaylistManager.class);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164018_playlist.json");
        Audio164018_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** PlaylistAdapter.ItemClickListener implementation **/
    @Override public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for a row without an adapter position, are
        // ignored.
        if (position >= 0) playTrackAt(position);
    }

    /** PlaylistAdapter.ContextMenuListener implementation **/
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry's group id selects the action and its item id carries the position, which
        // onContextItemSelected decodes. The track-info entry is added only for a non-null item,
        // and the ringtone entry only on devices with telephony.
        if (playlist == null ? false : playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled ? hasTelephony() : false)
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Reachability of the parent screen is answered by the shared checker with the "material" key.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; the result code is
        // not consulted, the capability is checked directly, and a granted request continues into
        // the storage permission step.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingType != -1 && pendingPosition != -1) setRingtoneWithPermission(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and asks for its current index, or 0
            // with no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,this,audioService.getClass());
                    intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves tracks itself; otherwise only
                // the local current index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist's, so it stays in step
                // with the menu checkmarks.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the list position set in onCreateItemContextMenu. -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm sounds need two permissions in turn: write
                    // settings here, then storage inside setRingtoneWithPermission.
                    if (ringtoneEnabled) {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission) setRingtoneWithPermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission) setRingtoneWithPermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) setRingtoneWithPermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(position);
                            if (selectedAudioItem != null) {
                                String shareText = describeItem(selectedAudioItem);
                                // An item with no usable title or uri falls back to the
                                // listening_to text built from the app name.
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Audio164018.this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The item is remembered and the progress dialog shown;
                            // onPrepareDialog for dialog 3 starts the actual lookup.
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent starts the
                        // service, and the third argument of the direct call matches the AUTOPLAY
                        // extra of the intent path.
                        if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                            if (audioCacheService != null) audioCacheService.download(item4.uri, false, true);
                            else {
                                Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", item4.uri);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(position);
                        if (item5 != null && item5.isCacheable() && !item5.type.isLiveStream()) {
                            if (audioCacheService != null) audioCacheService.download(item5.uri, false, false);
                            else {
                                Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", item5.uri);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item6 = playlist.getItem(position);
                        if (item6 != null) audioCacheService.cancelDownload(item6.uri);
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop act only when the position is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded;
                        // For the current track the service seeks to 0 and the cached size is
                        // zeroed; for any other track only the size is zeroed, and only when the
                        // cache service is bound. The list redraws whenever something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setSize(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        } else {
                            refreshNeeded = false;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item8 = playlist.getItem(position);
                        if (item8 != null) {
                            // The cached file is deleted through the bound service, or through a
                            // DELETE intent that starts it.
                            if (audioCacheService != null) audioCacheService.deleteCachedFile(item8.uri);
                            else {
                                Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", item8.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else handled = super.onContextItemSelected(item);
        return handled;
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio164018_activity_title);
        // The controls layout is inflated into the stub before the buttons are looked up, since
        // the buttons live in that layout; an inflated id of -1 (NO_ID) keeps the id set in the
        // inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            //Constructing stub
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        // The list view is used without a null check from here on, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);
        boolean actuallyGettingTrackInfo = false;
        // Restores the track-info and status state written by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Treat a pending track info request like a shown track info dialog.
            actuallyGettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title line right away.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is off by default for each creation.
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives by broadcast, while a fixed one is built here. When the manager is busy, its
        // broadcast will deliver the playlist, so only expandability is detected on a first run
        // and the spinner shown if it is expanding.
        if (!Audio164018_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164018_track_types, R.array.Audio164018_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load a fresh copy if track info is being shown, otherwise accept one up to a day old.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || actuallyGettingTrackInfo) maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from the resource arrays with the saved
                // modes, so refreshList can run immediately without a service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio164018/playlist_635739_495624_164018";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio164018_track_files,
                        R.array.Audio164018_track_titles, R.array.Audio164018_track_descriptions, R.array.Audio164018_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // If this is the first run of this activity, we'll detect if we can expand or save playlists
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio164018_track_types, R.array.Audio164018_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio164018_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, parent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 equals 0xffffffff, so theme colors are used until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog's view is stored so onPrepareDialog can refill it; dismissing by OK
            // or cancel clears showingTrackInfo, so recreation does not bring it back.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // The progress dialog's cancel stops the running task, clears the markers and
                // removes the dialog so the activity does not restore it later; with no task
                // running, cancel just dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default: //try parent
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on the action bar the share item is always shown as an icon; otherwise it
        // is removed.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        created = super.onCreateOptionsMenu(inflater, menu, false);
        return created;
    }

    @Override protected void  onDestroy() {
        super.onDestroy();
        // The fetch is cancelled and the service reference dropped, so later callbacks find no
        // task and no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // The list position is saved before expanding so refreshList can restore it when the
            // new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items set handled to false after applying the mode, so the superclass
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only with a playlist; otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared service, the share text is its now-playing text, unless that
                // equals the no_track string, followed by the current item's uri when shareable;
                // otherwise the local current item is described; empty text falls back to the app
                // name.
                if (audioService != null ? audioService.isPrepared() : false) {
                    String albumTitle = audioService.getNowPlayingText();
                    if (albumTitle != null && albumTitle.length() > 0 && !albumTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, albumTitle);
                    AudioItem nowPlayingInfo = audioService.getCurrentItem();
                    if (nowPlayingInfo != null ? nowPlayingInfo.hasShareableUri() : false) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += nowPlayingInfo.uri;
                    }
                } else {
                    if (playlist != null ? playlist.getCurrentIndex() != -1 : false)
                        shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Audio164018.this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        // Only call the super class if we didn't handle it here.
        return handled ? handled : super.onOptionsItemSelected(item);
    }
    @Override protected void onPause() {
        super.onPause();
        // Saving here means the scroll position survives both recreation and leaving the screen.
        saveListState();
        retainingInstance = false;
    }
    @Override protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section of the info dialog (artist, album, year, stream details,
        // description) hides its heading, separator and text when its value is null or empty; the
        // title falls back to the track_has_no_title string. Example: trackInfoArtist "" hides all
        // three artist views.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) title.setText(trackInfoTitle);
                        else title.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    final boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // since the scroll range depends on its height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem finalItemInfo = pendingTrackItem;
            if (finalItemInfo != null) {
                // Live streams query stream metadata unless this uri last returned none, in which
                // case the dialog shows straight away with empty metadata.
                if (finalItemInfo.type.isLiveStream()) {
                    if (hasNewBadHtml(finalItemInfo.uri)) {
                        pendingTrackItem = finalItemInfo;
                        StreamInfoTask.Listener taskActions = new StreamInfoTask.Listener() {
                            @Override
                            public void onLoaded(final StreamMetadata result) {
                                // Remember streams without track info so they are not queried again.
                                if (result == null || result == StreamMetadata.empty()) lastBadHtml = finalItemInfo.uri;
                                showTrackInfo(finalItemInfo, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(taskActions);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{finalItemInfo.uri});
                    } else showTrackInfo(finalItemInfo, StreamMetadata.empty());
                } else {
                    pendingTrackItem = finalItemInfo;
                    TrackInfoListener taskActions = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo result) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The fetched title wins when non-empty, else the item
                                        // title; a null result leaves artist, album and year
                                        // empty, which hides those rows.
                                        trackInfoTitle = result != null && result.title != null && result.title.length() > 0
                                                ? result.title : finalItemInfo.title;
                                        trackInfoArtist = result != null ? result.artist : "";
                                        trackInfoAlbum = result != null ? result.album : "";
                                        trackInfoYear = result != null ? result.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = finalItemInfo.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor by AssetInfoTask, other
                    // uris by RemoteInfoTask; both report to the same listener.
                    if (finalItemInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskActions);
                        trackInfoTask = assetTask;
                        try {
                            // Add the folder name to the asset filename if necessary.
                            String fromUri = finalItemInfo.uri;
                            String folderName = (playlist != null ? playlist.folder : null);
                            String path = fromUri;
                            // Example: folder "audio" and uri "song.mp3" open "audio/song.mp3"; a
                            // null or empty folder opens the uri as given.
                            if (folderName != null && !"".equals(folderName))
                                path = folderName + "/" + fromUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalItemInfo, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(taskActions);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{finalItemInfo.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed, posted so it runs after showDialog finishes preparing it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items in the shuffle and repeat submenus are checked to match the saved modes
        // each time the menu is prepared; an unknown repeat mode checks off.
        MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeOption != null) {
            SubMenu shuffleModeItem = shuffleModeOption.getSubMenu();
            if (shuffleModeItem != null) {
                shuffleModeOption = shuffleModeItem.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeOption != null) shuffleModeOption.setChecked(true);
            }
        }
        MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);
        if (repeatModeOption != null) {
            SubMenu repeatModeItem = repeatModeOption.getSubMenu();
            if (repeatModeItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = 0;
                switch (repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                repeatModeOption = repeatModeItem.findItem(itemId);
                if (repeatModeOption != null) repeatModeOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[],
                                                     int[] grantResults) {
        // Request codes 1 to 3 are the pendingType values from setRingtoneWithPermission; on a
        // grant the sound is set for pendingPosition, and the pending values are cleared for every
        // code, including those passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // For expandable playlists the manager's saved status decides: EXPANDED re-runs the
            // expansion, SAVED reloads a copy no older than a day, other statuses do nothing.
            PlaylistStatus playlistStatus = Audio164018_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Maximum age is 24 hours
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate; the scroll offset is captured from the live view
        // only while the info dialog shows, otherwise the key is absent and restores as 0.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle" , trackInfoTitle);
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
    @Override protected void onStart() {
        super.onStart();
        // The player type is re-read here, so a preference change takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound rather than started, BIND_AUTO_CREATE creating it as needed;
        // serviceStarted stops a second bind while the first is still pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null,this,AudioService.class);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers cover playback state, ringtone results and playlist manager results;
        // each is registered only if not already present and is removed again in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes the controls from a service reference still held from an earlier connection; a
        // fresh connection refreshes them again.
        updateSeekBar();
    }
    @Override protected void onStop() {
        super.onStop();
        // Save the current playlist if it has not been saved yet.
        if (playlistExpandable) {
            // An expandable playlist is saved on leaving unless the manager is already saving or
            // expanding.
            if (!Audio164018_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        // Cancel the cache refresh task (if any).
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbind from the player.
        if (serviceBound || serviceStarted) {
            // The connection is released whether it completed or is still pending, and
            // serviceStarted is reset so onStart binds afresh.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Unregister the broadcast receivers.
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
        // Blinking stops and the time view is left visible; the cached title and seek bar views
        // are dropped so the next updateSeekBar looks them up again.
        if (blinkHelper != null) blinkHelper.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        titleView  = null;
        seekBar  = null;
        hideRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int surfaceColor, int horizontalSwatchColor) {
        // A surface color of 0xffffffff means no swatch, and the controls' background is left
        // unchanged; the controls are recolored in either case.
        if (surfaceColor != 0xffffffff) {
            toolbarColor = surfaceColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(horizontalSwatchColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        // Supplies the screen layout; the views found in onCreate come from it.
        setContentView(R.layout.audio_main);
    }

    /** BroadcastReceiver subclasses **/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the local
     * one and is synced into the service, a missing saved playlist triggers expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: false with no service, true when
                // the service has no playlist, else whether it holds the same playlist as the old
                // local one.
                boolean needToSetPlaylist = audioService == null ?
                        false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio164018_PlaylistManager.getPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    // Apply the stored repeat/shuffle modes to the loaded playlist.
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    // syncServicePlaylist may already have handed the playlist to the service; the
                    // later needToSetPlaylist step covers the case where it returned early.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the playlist back with the restored modes
                    // applied.
                    savePlaylist();
                    if (needToSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null ? isPlayingCurrentPlaylist() : false) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, since the expansion request already
                // asked the manager to save; the spinner is hidden even when no playlist came
                // back.
                boolean needToSetPlaylist = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio164018_PlaylistManager.getPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needToSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telvovo.bcs.lagupss.sleman.Audio164018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect here, stopping the refresh spinner; other
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

        }
    }
    /**
     * Updates the controls from playback broadcasts, but only while the service is playing this
     * activity's playlist, so broadcasts about another playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE"));
                    intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // Preparing shows the pause button early, stops blinking and resets the
                        // bar and elapsed time to zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the duration and restarts the once-a-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) blinkHelper.start();
                            break;
                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) seekBar  = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Example: statusText "Song A" on Stopped clears the title; a title
                            // already equal to no_track is kept.
                            if (statusText != null ? !statusText.equals(getString(R.string.no_track)) : false)
                                setTrackTitle("");
                            break;
                    }
                    // Rows are redrawn after any state change so their playing indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekBarPosition = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekBarPosition);
                        setCurrentTimeText(TimeFormatter.format(seekBarPosition));
                    }
                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows no_track; while stopped, other text is blanked
                    // unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null ? !statusText.equals(getString(R.string.no_track)) : false)
                                nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line, replacing the track title.
                    String message = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    /**
     * Walks the playlist in the background, reconciling each cache entry with the cache
     * preferences and the service's playback state, and returns whether any entry changed;
     * onPostExecute then redraws the list. The activity field must be set before execute, since
     * doInBackground reads it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio164018 activity;
        @Override protected final Object doInBackground(Object[] args) {
            boolean playlistWasModified;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCachedFiles = CachePrefs.isCacheEnabled();
                boolean resumeDownloads = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // With a service, the service's current item is matched only if it is playing
                    // this playlist; otherwise AudioItem.empty() is used for comparison.
                    int limit = activity.playlist.size();
                    playlistWasModified = false;
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isItem = item.isSameAs(currentItem);
                            // Cache item for the current media item.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. Example: cached with caching on and file present stays;
                                // caching off clears it.
                                if (cacheItem.cached && !(keepCachedFiles && activity.cachedFileExists(fromUri))) {
                                    activity.audioCacheService.setCached(fromUri, false);
                                    playlistWasModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when auto-download is on, and only
                                // for cacheable, non-live items.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isItem)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    playlistWasModified = true;
                                }
                            }
                            // The current item's row takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        playlistWasModified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        playlistWasModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    playlistWasModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked against the preferences
                    // and the files.
                    int limit = activity.playlist.size();
                    playlistWasModified = false;
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).cached
                                    && !(keepCachedFiles && activity.cachedFileExists(fromUri))) {
                                activity.audioCacheService.setCached(fromUri, false);
                                playlistWasModified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                playlistWasModified = false;
            }
            return new Boolean(playlistWasModified);
        }
        @Override protected final void onCancelled() {
        }
        @Override protected final void onPostExecute(Object result) {
            Boolean newResult = (Boolean) result;
            // A cancelled task does not touch the list, even if its result reports changes.
            if (!this.isCancelled()) {
                if (((Boolean) newResult).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
