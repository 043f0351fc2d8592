/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback through AudioService, which is bound in onStart and released in onStop along
 * with three broadcast receivers. The list is either built straight from resource arrays or loaded
 * and expanded by Audio164022_PlaylistManager. That manager swaps playlists through its static
 * current-playlist slot and replies by broadcast. Playback state, position and title changes come
 * back through AudioServiceReceiver. Shuffle and repeat modes are kept in shared preferences and
 * copied into both the activity's and the service's playlists, while context menu actions set
 * sounds, share, manage downloads or fetch track info.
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
import java.lang.ref.WeakReference;

public class Audio164022 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean active = true;
    /**
     * Static, so every instance of this activity consults the same helper from isParentReachable.
     */
    private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();

    /**
     * Holds the last swatch colour from onToolbarSwatchReady, which also paints the music controls
     * bar with it; it keeps its default of zero until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; it keeps its
     * reference after onServiceDisconnected, so callers test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and nulled in onStop; the null value is what tells
     * the next onStart to register a fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, and isCachedFileAvailable reports false.
     */
    private AudioCacheService cacheService;
    /**
     * Follows the same register-in-onStart, null-in-onStop pattern as audioServiceReceiver, so
     * each receiver is registered at most once between a start and a stop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and dropped in onStop, so its background loop sees isCancelled
     * and stops between playlist items.
     */
    private CacheRefreshTask cleanupTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * text views and onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * restored in onCreate and reapplied by a posted scrollTo in onPrepareDialog, and the result
     * handlers reset it to 0 for each new info display.
     */
    int infoScrollY;
    /**
     * These info strings are written by showTrackInfo, TrackListener or TrackFailure just before
     * showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog and carried through the saved
     * instance state. A null or empty value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_TRACK_INFO_PROGRESS),
     * read by onPrepareDialog to start the fetch, cleared by each result path, and saved as a
     * Parcelable so a recreated activity knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running info task, whichever of StreamInfoTask, AssetInfoTask or RemoteInfoTask
     * onPrepareDialog chose; cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream that produced no metadata. hasNewBadHtml compares against it, so
     * a repeat request for the same stream skips the lookup and shows the basic info at once; the
     * value is also saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and resets it; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu was built without it or has not
     * been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before refreshItem existed, so
     * onCreateOptionsMenu can show it later; it is also saved across recreation.
     */
    private boolean refreshing;
    /**
     * Whether the refresh action is kept in the options menu; it follows playlistExpandable when
     * onCreate decides how to load the list.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; it gates onPrepareDialog's
     * filling of the dialog and makes onCreate reload the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the list; it may be replaced by a freshly loaded one, or by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader loader;
    /**
     * The views below are looked up lazily and cached; onStop drops titleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name used in share text when a track gives none; -1 until
     * onCreate resolves it.
     */
    int fallbackTitle = -1;
    /**
     * Sound action and list position awaiting permission, carried across the dialogs, the system
     * settings screen and the permission callback. -1 in both means nothing is pending, and each
     * cancel, denial and completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and enabled indicators; both colours are replaced by
     * applyToolbarTheme at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true once onServiceConnected runs, while bindRequested turns true as soon
     * as bindService is called. onStop unbinds when either is set, so a bind still in flight is
     * released as well, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; each entry is added only when
     * its switch is on, and the handlers check the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Flips on each blinker tick; because it starts at false, the first tick hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * used to move info results and dialog changes onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Registered in onStart and unregistered in onStop, filtered to the RINGTONE_SET and ERROR
     * actions of SetRingtoneService, which setAsSound starts.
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

    /**
     * Follows AudioService broadcasts for state, position, now-playing text, track and error
     * changes, and mirrors them into the seek bar, time labels, title, play and pause buttons and
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;
            String errorString;

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback started from another list leaves this screen's controls alone.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
                intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                // The state extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other string and for a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        // Preparing shows the pause button at once and zeroes the time, before any
                        // position broadcast arrives.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // Stopping the blinker can leave the time label hidden mid-blink, so it is
                        // forced visible again; the same pair recurs in the Stopped and Playing
                        // branches.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track
                        // message, which then stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(EMPTY_TEXT);
                        break;
                    case Playing:
                        // updateSeekBar sets the maximum and current time and schedules the
                        // one-second updater for a playing service.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the current time blinks; the other states stop the blinker
                        // and show the label.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Rows repaint so their play state follows the new state; recyclerView is expected
                // to have been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position shares the seek bar's scale, whose maximum updateSeekBar takes
                    // from getDuration; a missing extra gives 0.
                    int position = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. A real text while the service
                // is stopped blanks the title, unless statusText is null or already the no_track
                // string, in which case the text is shown.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if ( (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))))
                        text = EMPTY_TEXT;
                }
                setTrackTitle(text);
            }
            else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action))
            {
                errorString = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
                // Error messages replace the title; a broadcast without a message leaves it
                // unchanged.
                if (errorString != null)
                    setTrackTitle(errorString);
            }
        }

    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * playlist and is passed on to the service, a failed load falls back to expanding from
     * resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean control = false;

            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // control is decided against the old playlist before it is swapped out: true when
                // the service has no playlist or already plays this one, so the service is then
                // pointed at the new instance.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    control = true;
                // Modes are read before the swap so the new playlist takes the user's saved
                // choices rather than the values it came with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static slot, not the intent; a null
                // slot leaves everything as it was.
                Playlist newPlaylist = Audio164022_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the list first, keeping its current track where it can,
                    // then the adapter redraws from it.
                    updateAudioServicePlaylist(playlist);

                    refreshList();

                    // Set up the proper indicator images
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // savePlaylist stores this list back in the manager's static slot and asks the
                    // manager to save it.
                    savePlaylist();

                    // When control was set, the service is pointed at the new instance even if
                    // updateAudioServicePlaylist returned early because the service's list
                    // differed from the new one.
                    if (control)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service keeps the current time blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so it is expanded from the resource arrays instead; the
                // answer comes later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    control = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164022_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);

                    refreshList();

                    // Set up the proper indicator images
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (control)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the static slot held no playlist.
                hideRefreshProgress();
            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra key uses the PlaylistManager.extra prefix, unlike the action
                // names; its value must be a PlaylistStatus constant name or valueOf throws.
                String status = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // Only an expansion error is handled here, since expansion is what
                            // shows the refresh spinner.
                            hideRefreshProgress();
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
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track when it plays the same list
     */
    private void updateAudioServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing changes; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.reset();
                // When the service already holds the activity's list, as reported by matches, no
                // index needs carrying over. Otherwise the service's current track is looked up in
                // the fresh list, so playback position survives a reload of the same playlist.
                if (!audioPlaylist.matches((Object)playlist))
                {
                    // A service playing some other playlist is left alone, so a reload here cannot
                    // replace the list it is playing.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service list sits at index 3 and that entry still matches the
                    // service's current item, so 3 carries over. If it does not match, the current
                    // item is looked up in the new list with indexOf and then indexOfUri, and a
                    // miss leaves -1.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An invalid index such as -1 leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, which savePosition later
                // stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            // Each path that reaches here replaces the service's list and resets startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the "listening to" text for sharing the given track
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText;
        String title;
        String album;
        String artist;
        String year;
        boolean showAlbum;
        boolean showArtist;
        boolean showYear;

        // Worked example: title "Song", album "Hits", no artist and year "1999" give "Song (Hits,
        // 1999)", followed by a space and the uri when hasShareableUri is true, all wrapped in the
        // listening_to format.
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;

                showAlbum = (album != null && album.length() > 0);
                showArtist = (artist != null && artist.length() > 0);
                showYear = (year != null && year.length() > 0);

                // Parts are joined only when present, so an artist-only item yields "Song
                // (Artist)" and the parentheses never appear empty.
                if (showAlbum || showArtist || showYear)
                {
                    title += " (";
                    if (showAlbum)
                    {
                        title += album;
                        if (showArtist)
                        {
                            title += ", " + artist;
                        }
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showArtist)
                    {
                        title += artist;
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Without a title the bare uri stands in, without the shareable check.
                title = item.uri;
            }
            else
            {
                title = "";
            }
        }
        else
            title = "";

        // An empty result stays empty so callers can substitute the app name.
        nowPlayingText = title.length() > 0 ? getString(R.string.listening_to, title) : "";

        return nowPlayingText;
    }

    /**
     * Shows either the play or the pause button depending on the playback state
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is reported and it belongs to this activity's
        // playlist; otherwise play shows, even while another list is playing.
        boolean isPlayingPlaylist = (playing && isPlayingCurrentPlaylist());

        // Buttons are looked up once and cached; a missing view is skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String uri)
    {
        // False when the cache service is not bound or the uri is null or empty; otherwise checks
        // that a file exists at the path the cache service gives for the uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Background pass that reconciles cache entries of the activity's playlist with the disk and
     * with the service's playback, returning Boolean true when any entry changed so onPostExecute
     * can redraw the list. activity must be assigned before execute, since doInBackground
     * dereferences it without a check.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio164022 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Object result;
            boolean changed = false;
            int size;
            AudioItem item;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean isCurrentItem;
            boolean cacheEnabled;
            boolean autoDownload;
            boolean playlistIsCurrent;
            AudioItem currentItem;

            // Nothing is done without a playlist or a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Preferences are read once per run, so a change made during the loop applies from
                // the next run.
                cacheEnabled = CachePrefs.isCacheEnabled();
                autoDownload = CachePrefs.isAutoDownload();

                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is the empty placeholder,
                    // and the later checks also require playlistIsCurrent, so no entry is marked
                    // as playing or paused.
                    playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = (playlistIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    for (int index = 0; index < size; index++)
                    {
                        // Checked before each item so a cancel from onStop ends the loop between
                        // entries.
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            uri = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone; for example cached=true with caching disabled becomes
                                // false even though the file is still on disk.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }

                                state = cacheItem.state;
                                // Queued entries download automatically only when auto download is
                                // on and the item is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on an item that is no
                                    // longer the current one becomes STOPPED.
                                    if (!playlistIsCurrent || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise. This
                            // runs whether or not hasItem found an entry for the uri.
                            if (playlistIsCurrent && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the cached flags are reconciled; playback
                    // marks are left as they are.
                    size = activity.playlist.size();
                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            result = Boolean.valueOf(changed);
            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // The list is redrawn only for an uncancelled run that changed something, and only
            // while the recycler view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Looks the label up on first use and caches it; nothing happens when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Below Android M there is no runtime check for writing system settings, so it counts as
     * allowed; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the sound flow when settings cannot be written: the request code and position
     * are stored, and accepting the dialog opens the system write-settings screen, whose result
     * comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app's package instead
                        // of the general list.
                        intent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling drops the pending action, so the later
                        // onActivityResult has nothing to continue.
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);

    }

    private boolean isPhoneAvailable()
    {
        boolean phoneAvailable = false;
        // A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
        // treated as having none, which removes and blocks the ringtone choice.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            phoneAvailable = true;

        return phoneAvailable;
    }

    /**
     * Second step of the sound flow. Without the storage permission it either explains first, when
     * the platform says a rationale should be shown, or asks directly; the answer arrives in
     * onRequestPermissionsResult with the same request code. With the permission already granted
     * it sets the sound at once.
     */
    private void requestStoragePermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        String message;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds requestCode here, so the callback
                                // receives the same code.
                                ActivityCompat.requestPermissions(Audio164022.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Request codes map to the RingtoneManager types; an unknown code sets nothing but
            // still clears the pending values.
            switch (requestCode)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Initiates playback of the track in the specified adapter position
     *
     * @param index The index within the list to play
     */
    private void playTrack(int index)
    {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent intent;

        // The playlist's current index moves first, so the service, which is given this same
        // playlist, starts from the chosen track; the item itself is taken from the adapter at the
        // same position.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        // No item at that position, or no service yet, means nothing is started.
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autoplay is turned off and the index travels explicitly in the play intent's
                // TRACK_INDEX extra.
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                titleView = null;
                // When the service is not bound yet, the same play intent is used to bind;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Final step of a stream info request. The task reference and pending item are cleared at
     * once, and the dialog work is posted to handler, so showDialog and removeDialog run on the
     * handler's thread whichever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String newline = System.getProperty("line.separator");

                    // StreamMetadata.empty() is compared by reference as the no-data marker. With
                    // data, the stream title goes below the item title after a blank line, and the
                    // stream's status, listener counts and bitrate fill the stats section.
                    if (result != null && result != StreamMetadata.empty())
                    {
                        if (result.getStreamTitle().length() > 0)
                            infoTitle = item.title + newline + newline + result.getStreamTitle();
                        else
                            infoTitle = item.title;
                        infoShoutcast = ((result.online != 0)?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here, so those sections are hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream that gave no metadata is remembered, so the next info request for
                    // the same uri shows this basic dialog without another lookup.
                    if ((result == null || result == StreamMetadata.empty()) && hasNewBadHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Receives results of AssetInfoTask and RemoteInfoTask for one item, holds the activity
     * weakly, and posts the dialog update to handler.
     */
    private class TrackListener implements TrackInfoListener
    {
        WeakReference<Audio164022> listenerRef;
        AudioItem item;

        TrackListener(Audio164022 audioActivity, AudioItem item)
        {
            this.listenerRef = new WeakReference<Audio164022>(audioActivity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo audioInfo)
        {
            Audio164022 activity;

            activity = this.listenerRef.get();
            if (activity != null)
            {
                infoTask = null;
                pendingItem = null;

                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            infoTitle = item.title;
                            infoAlbum = "";
                            infoArtist = "";
                            infoYear = "";

                            // Album, artist and year must be non-null in TrackInfo; empty ones
                            // keep the blank value and so hide their sections.
                            if (audioInfo.album.length() > 0)
                                infoAlbum = audioInfo.album;
                            if (audioInfo.artist.length() > 0)
                                infoArtist = audioInfo.artist;
                            if (audioInfo.year.length() > 0)
                                infoYear = audioInfo.year;

                            infoShoutcast = "";
                            infoDescription = item.description;
                            infoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }

        /**
         * On an error the dialog still opens, with the item's own title and description, through
         * TrackFailure.
         */
        public void onAudioInfoError(final int httpStatus)
        {
            Audio164022 activity;

            activity = this.listenerRef.get();
            if (activity != null)
            {
                infoTask = null;
                pendingItem = null;

                if (handler != null)
                {
                    handler.post(new TrackFailure(activity, item));
                }
            }
        }
    }

    /**
     * Static and weakly referenced, so a posted failure does not keep a finished activity alive;
     * it closes the progress dialog and shows the info dialog with only the item's title and
     * description.
     */
    private static class TrackFailure implements Runnable
    {
        WeakReference<Audio164022> listenerRef;
        AudioItem item;

        TrackFailure(Audio164022 activity, AudioItem item)
        {
            this.listenerRef = new WeakReference<Audio164022>(activity);
            this.item = item;
        }

        @Override
        public void run()
        {
            Audio164022 activity;

            activity = this.listenerRef.get();
            if (activity != null)
            {

                activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                activity.infoTitle = item.title;
                activity.infoAlbum = "";
                activity.infoArtist = "";
                activity.infoYear = "";
                activity.infoDescription = item.description;

                activity.infoShoutcast = "";
                activity.infoScrollY = 0;

                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        }
    }

    /**
     * Receives StreamInfoTask results; both paths end in showTrackInfo, the error path with the
     * empty marker so the uri is recorded in lastBadHtml.
     */
    private class StreamListener implements StreamInfoTask.Listener
    {
        WeakReference<Audio164022> listenerRef;
        AudioItem item;

        StreamListener(Audio164022 audioActivity, AudioItem item)
        {
            this.listenerRef = new WeakReference<Audio164022>(audioActivity);
            this.item = item;
        }

        @Override
        public void onLoaded(StreamMetadata info)
        {
            Audio164022 activity;

            activity = this.listenerRef.get();
            if (activity != null)
            {
                activity.showTrackInfo(item, info);
            }
        }

        public void onStreamInfoError(String response)
        {
            Audio164022 activity;

            activity = this.listenerRef.get();
            if (activity != null)
            {
                activity.showTrackInfo(item, StreamMetadata.empty());
            }
        }
    }

    /**
     * Weakly referenced like TrackFailure; its only job is removing the progress dialog.
     */
    private static class NoPendingItem implements Runnable
    {
        WeakReference<Audio164022> listenerRef;

        NoPendingItem(Audio164022 activity)
        {
            this.listenerRef = new WeakReference<Audio164022>(activity);
        }

        @Override
        public void run()
        {
            Audio164022 activity;

            activity = this.listenerRef.get();
            if (activity != null)
            {
                activity.removeDialog(Audio164022.DIALOG_TRACK_INFO_PROGRESS);
            }
        }
    }

    private boolean hasNewBadHtml(String uri)
    {
        // True if the uri differs from the last one that returned unusable HTML
        boolean result;

        // A null uri returns false, so such an item is treated like a known bad stream and shown
        // without a lookup. Example: with lastBadHtml "a", uri "a" gives false and uri "b" gives
        // true.
        result = (uri != null && !uri.equals(lastBadHtml));

        return result;
    }

    /**
     * Only the first result counts, since one permission is requested; an empty result array, as
     * after an interrupted request, sets nothing. pendingItemId supplies the list position stored
     * when the flow began.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every request code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid position, not a live
     * stream, and a phone for ringtones. Each failure shows its own toast, and success starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type)
    {
        AudioItem item;
        Intent intent;
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed without a phone; only the
                        // ringtone needs one.
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass the type they received.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Null or empty text shows nothing. The toast is created lazily with empty text and then
     * reused, so each call replaces the visible message.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, EMPTY_TEXT, Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();

            }
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps its current image; SEQUENTIAL and any other
     * value reset the shuffle image and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The saved name wins. Because getString returns the SEQUENTIAL default when nothing is stored
     * and valueOf never returns null, the fallback to playlist, service or SEQUENTIAL runs only
     * when no preferences object is returned. A stored name that is not a constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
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
     * The activity list is shuffled first; the service list is shuffled only when there is no
     * activity list or hasSameOrder reports a different order, so a service list already in the
     * activity list's order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit stores the name under PREF_SHUFFLE_MODE before returning, and
                // getShuffleMode reads it back on the next call.
                editor.commit();
            }
        }

        // Menu choices pass null text and so change the mode silently; the indicator button passes
        // a message.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * ONE_TRACK swaps in the single-repeat image; ALL_TRACKS and OFF use the repeat image, tinted
     * active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode with OFF as the default: the saved name wins, and the
     * fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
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
     * The service takes the mode through its setter while the activity playlist's field is set
     * directly; the indicator, the saved preference and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given max age in
     * milliseconds; onCreate passes 0 or 86400000, which is 24 hours. The reply arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.LOAD", null, Audio164022.this,
                Audio164022_PlaylistManager.class);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164022_playlist.json");
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A skeleton list from the expander is placed in the manager's static slot before the service
     * starts, and the four resource array ids let the manager build the tracks. The reply comes as
     * PLAYLIST_EXPANDED or ERROR, and either one stops the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio164022_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio164022/playlist_635739_495624_164022";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio164022_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164022_track_files);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164022_track_titles);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164022_track_descriptions);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164022_track_types);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164022_playlist.json");
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The static slot is set right before the SAVE request, so that request finds this activity's
     * list there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.action.SAVE", null, Audio164022.this,
                Audio164022_PlaylistManager.class);
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164022_playlist.json");
        Audio164022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and later
     * only swaps its playlist. It then scrolls to the first visible position that savePosition
     * stored, or 0 when none was stored.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio164022));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int startPosition = prefs.getInt(PREF_FIRST_ITEM, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(startPosition);
            }

            // A pending refresh starts track 0 if the service is preparing, or paused on a
            // different list; once a service and playlist exist the flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Re-reads the seek bar on every call. With the service on this list it enables the bar,
     * copies duration and position, and schedules progressUpdater one second later while playing;
     * otherwise it only disables the bar.
     */
    private void updateSeekBar()
    {
        int position;
        int duration;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the bar and label
                    // show the start; a duration of -1 likewise shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces the old one on each call. A user drag seeks the service
                // only while it plays this list, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }

        }

    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrentPlaylist = false;
        if (audioService != null && playlist != null)
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    /**
     * With the menu item present the spinner goes into its action view; before the menu exists,
     * refreshing records the request so onCreateOptionsMenu can call this again.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshing = false;
        }
        else
            refreshing = true;
    }

    /**
     * Also clears the deferred request, so a later menu build shows no spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View)null);
        refreshing = false;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, plus the player
     * state name and current index, in the activity's own preferences, separate from the
     * ACTIVITY_PREFS_ID file used for modes. playerState must be non-null because name() is called
     * on it.
     */
    private void savePosition()
    {
        int position;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_FIRST_ITEM, position);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
            playTrack(position);
    }

    /**
     * @category OnActivityResult() result handling
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write-settings screen: if writing is now allowed and a request is
        // pending, the flow continues with the storage step; if not, the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemId);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @category Options menu handling
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem;
        SubMenu shuffleSubMenu;
        MenuItem shuffleModeSubMenuItem;
        MenuItem repeatModeMenuItem;
        SubMenu repeatSubMenu;
        Playlist.RepeatMode repeatMode;
        MenuItem repeatModeSubMenuItem;
        int repeatModeItemId = R.id.repeat_mode_off;

        // Checks the submenu entries that match the saved modes; any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        if ((shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode)) != null)
        {
            if ( (shuffleSubMenu = shuffleModeMenuItem.getSubMenu()) != null)
            {
                int shuffleModeSubMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                if ( (shuffleModeSubMenuItem = shuffleSubMenu.findItem(shuffleModeSubMenuItemId)) != null)
                    shuffleModeSubMenuItem.setChecked(true);
            }
        }

        if ( (repeatModeMenuItem = menu.findItem(R.id.repeat_mode)) != null)
        {
            if ( (repeatSubMenu = repeatModeMenuItem.getSubMenu()) != null)
            {
                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                if ( (repeatModeSubMenuItem = repeatSubMenu.findItem(repeatModeItemId)) != null)
                    repeatModeSubMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @category View.OnClickListener callback
     *
     * Responds to clicks on the transport buttons
     */
    @Override
    public void onClick(View v)
    {
        int id;
        Intent intent;
        int currentIndex;
        RecyclerView.Adapter adapter;
        Playlist.RepeatMode repeatMode;

        if (v == null)
            return;

        id = v.getId();

        if (id == R.id.play)
        {
            // Play sends the playlist's current index, or 0 without a playlist, and player type 0;
            // it does nothing until the service is bound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null)
                    currentIndex = playlist.getCurrentIndex();
                else
                    currentIndex = 0;
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingCurrentPlaylist is true only with a non-null service, so audioService is
            // set inside this branch.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Move the list's current track without starting playback
                if (playlist != null)
                {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // When this list is not playing, next moves the current track with advance and the
            // MANUAL reason, the counterpart of previous above.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Move the list's current track without starting playback
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * @category Options menu handling
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // With shareInMenu the share entry is pinned to the action bar with its icon; otherwise it
        // is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh entry is kept only when needRefresh is set; a spinner requested earlier
        // through refreshing is shown now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class's three-argument overload with the same inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();

        switch (id)
        {
            // With a prepared service the text uses its now-playing text, skipping the no_track
            // message, and adds the uri when shareable; otherwise it is built from the playlist's
            // current item. An empty result falls back to the app name.
            case R.id.share:
                String nowPlayingText = "";
                Intent sendIntent;
                String title;
                AudioItem currentItem;
                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitle));
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist, and only then report the item as
                // handled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * @category ContextMenu handling
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        int id;

        // Each entry's item id carries the list position and its group id the action, which
        // onContextItemSelected decodes. An invalid position gets no menu at all, and the ringtone
        // entry also needs a phone.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            id = R.string.audio_context_menu_track_info;
            // Track info is offered only when an item exists at the position.
            menu.add(GROUP_TRACK_INFO, position, 0, id);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && isPhoneAvailable())
        {
            id = R.string.audio_context_menu_ringtone;
            menu.add(GROUP_SET_RINGTONE, position, 0, id);
        }

        if (notificationEnabled)
        {
            id = R.string.audio_context_menu_notification_sound;
            menu.add(GROUP_SET_NOTIFICATION, position, 0, id);
        }

        if (alarmEnabled)
        {
            id = R.string.audio_context_menu_alarm_sound;
            menu.add(GROUP_SET_ALARM, position, 0, id);
        }

        if (shareEnabled)
        {
            id = R.string.audio_context_menu_share;
            menu.add(GROUP_SHARE_TRACK, position, 0, id);
        }

    }

    /**
     * @category ContextMenu handling
     *
     * Executes the context item selected from the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem item1;
        boolean handled = true;
        int position = item.getItemId();
        boolean playlistIsCurrent = false;
        RecyclerView.Adapter adapter;
        boolean needNotification;
        Intent intent;

        // Entries built by onCreateItemContextMenu carry the list position as item id; -1 goes to
        // the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case GROUP_PLAY:
                playTrack(position);
                break;
            case GROUP_QUEUE:
                playTrack(position);
                break;
            // Pause and stop apply only when the chosen row is the current track of the list the
            // service plays.
            case GROUP_PLAY_PAUSE:
                if (audioService != null && playlist != null)
                {
                    playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_PLAY_STOP:
                if (audioService != null && playlist != null)
                {
                    playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Cancel on the current track rewinds it to 0; on any row the cache size for its uri
            // is set to 0 when the cache service is bound, and the rows are redrawn.
            case GROUP_PLAY_CANCEL:
                if (audioService != null && playlist != null)
                {
                    needNotification = false;
                    playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUri(position), 0);
                        needNotification = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setSize(playlist.getUri(position), 0);
                            needNotification = true;
                        }
                    }
                    if (needNotification)
                    {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Sound actions start with the write-settings check; when it passes, the flow goes
            // straight to the storage step with the request code and position.
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
                }
                break;
            // Download actions apply only to cacheable, non-live items. The bound cache service is
            // used when present, otherwise AudioCacheService is started with the uri and an
            // autoplay flag, true here and false for GROUP_SET_DOWNLOAD.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    item1 = playlist.getItem(position);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(item1.uri, false, true);
                        else
                        {
                            intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_SET_DOWNLOAD:
                if (playlist != null)
                {
                    item1 = playlist.getItem(position);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(item1.uri, false, false);
                        else
                        {
                            intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent path for it.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    item1 = playlist.getItem(position);
                    if (item1 != null)
                        cacheService.cancelDownload(item1.uri);
                }
                break;
            // Deletion uses the bound service or a DELETE intent, like the download actions.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    item1 = playlist.getItem(position);
                    if (item1 != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item1.uri);
                        else
                        {
                            intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Shares the chosen row rather than the playing track; on an error a toast is shown
            // and no intent is sent.
            case GROUP_SHARE_TRACK:
                if (shareEnabled)
                {
                    String nowPlayingText = "";
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            nowPlayingText = buildNowPlayingText(item1);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitle));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    item1 = playlist.getItem(position);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        // Only pendingItem is set here; onPrepareDialog for the progress dialog
                        // starts the fetch.
                        pendingItem = item1;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * @category Activity lifecycle
     *
     * Handles the creation of the Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        long maxAge;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio164022_activity_title);

        // The control bar is inflated into its stub first, so the button lookups below find their
        // views; a null inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize widgets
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Initialize playlist variables
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitle == -1)
            fallbackTitle = AppUtils.getAppNameResId(this);

        boolean showingInfo = false;
        // Info dialog fields, the spinner flag, the refresh flag and expandability come back from
        // the saved state; a restored pendingItem means a fetch was interrupted and counts as
        // showing info.
        if (savedInstanceState != null)
        {
            // Restore any resettable values
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                showingInfo = true;
            }

            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);

            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);

            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);

            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);

            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);

            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title is restored through setTrackTitle so the label and statusText match.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshing = savedInstanceState.getBoolean(KEY_REFRESHING);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_CAN_CHANGE);
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable list is loaded from storage and any other list
        // is built straight from the resource arrays. While it is loading, a fresh start only
        // recomputes the refresh flag and the spinner resumes if it is expanding; the result
        // arrives through the receiver registered in onStart.
        if (!Audio164022_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio164022_track_types, R.array.Audio164022_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Force an immediate reload while track info is being shown
                maxAge = (showingTrackInfo || showingInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio164022/playlist_635739_495624_164022";
                // Non-expandable lists skip the manager: the expander fills tracks from the four
                // arrays and the list is shown at once.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio164022_track_files,
                        R.array.Audio164022_track_titles, R.array.Audio164022_track_descriptions,
                        R.array.Audio164022_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio164022_track_types, R.array.Audio164022_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio164022_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        View scrollView;

        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && infoView != null)
        {
            scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_REFRESHING, refreshing);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_CAN_CHANGE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so refreshList can scroll back to it.
        savePosition();
        retaining = false;
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio164022_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cleanupTask != null)
        {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
        // Unbinds whether the connection completed or is still pending, then resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones; broadcasts sent
        // while stopped are not received.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is stopped and the time shown, and the cached title and seek bar are dropped
        // so they are looked up again.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        titleView = null;
        seekBar = null;

        // Also clears the deferred spinner flag; onRestart decides whether to expand again.
        hideRefreshProgress();
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; serviceConnection then sets audioService
        // and syncs the playlists.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Filters for the five AudioService broadcasts, with CATEGORY_DEFAULT added to the filter.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Filters for the five playlist manager broadcasts, the replies to load, expand and save
        // requests.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164022.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }


        // Refreshes the seek bar now; it stays disabled until the service connects, when
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * @category Activity lifecycle
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists act here: a manager status of EXPANDED expands again, SAVED
        // reloads with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio164022_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * @category Dialog creation
     *
     * See onPrepareDialog() for the corresponding dialog content handling
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The view is kept in infoView so onPrepareDialog can fill it; OK or cancel ends
            // showingTrackInfo, so the saved state no longer marks the dialog as shown.
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, drops the pending item
                // and removes the dialog, but only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    /**
     * @category Dialog creation
     *
     * Handles any dynamic content that might change during the life of the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        int visibility;
        super.onPrepareDialog(id, dialog);
        TextView tv;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Runs every time the dialog is shown and fills nothing unless showingTrackInfo is
                // set and the view exists; a missing title shows track_has_no_title.
                if (showingTrackInfo && infoView != null)
                {
                    View divider;
                    tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (infoTitle != null && infoTitle.length() > 0)
                            tv.setText(infoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View line;

                    // Each section has a heading, a line and a text view, all shown with the text
                    // when it is non-empty and all hidden otherwise; artist, album, year, stream
                    // stats and description follow the same pattern.
                    divider = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(infoArtist);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    divider = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(infoAlbum);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    divider = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(infoYear);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    divider = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                    divider = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                        {
                            tv.setText(infoDescription);
                            tv.setVisibility(visibility);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the text has been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (divider != null)
                            divider.setVisibility(visibility);
                        if (line != null)
                            line.setVisibility(visibility);
                        if (tv != null)
                            tv.setVisibility(visibility);
                    }

                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Chooses the fetch: live streams use StreamInfoTask unless their uri is the last
                // bad one, assets use AssetInfoTask on a file descriptor, and other items use
                // RemoteInfoTask on the uri. Each path writes infoTask so the progress dialog can
                // cancel it.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamListener listener = new StreamListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        TrackListener listener = new TrackListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String filename;
                                String folder;
                                filename = item.uri;
                                // Assets are opened under the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                                // or empty folder opens the uri as is.
                                folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, TrackFailure shows the info
                                // dialog with the item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new TrackFailure(this, item));
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Posted so that it runs after the dialog has been created
                    if (handler != null)
                        handler.post(new NoPendingItem(this));
                }
                break;
            default :
                break;
        }
    }

    /**
     * Cancels any pending track info request
     */
    @Override
    protected void onDestroy()
    {
        // The running info task is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Called after bindService from onStart or playTrack. The service's playlist wins when it is
     * the same list, so index and state are shared, while an empty service gets the activity's
     * list without autoplay. A pending refresh then starts track 0, and the indicators are redrawn
     * from the saved modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder;

            serviceBinder = (ServiceBinder)binder;
            // The binder exposes the service through serviceRef; audioService is used right away,
            // so that reference must be set when the binder arrives.
            audioService = (AudioService)serviceBinder.serviceRef.get();

            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist;
                newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(newPlaylist))
                    {
                        // Adopt the service's copy of the same playlist
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's instance too, so rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each call; INVISIBLE keeps
     * the label's space, so the layout does not shift as it would with GONE.
     */
    private void updateRemainingTime()
    {
        if (currentTimeView != null)
        {
            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }

    /**
     * Calls updateRemainingTime on each tick; started for the Paused state and stopped in the
     * other states and in onStop.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            updateRemainingTime();
        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at the database file named for this activity.
            cacheService.switchCache(CACHE_DATABASE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // loader is dropped together with the connection.
            loader = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service plays and stops once it does not, or once
     * onStop has cleared seekBar. A position of -1 shows 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overflowToolbarTheme)
    {
        // -1 means no swatch; the bar then keeps its colour and only the theme colours are
        // reapplied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(overflowToolbarTheme);
    }

    private void applyToolbarTheme(int overflowToolbarTheme)
    {
        // -1 takes the active colour from the toolbar theme's primary colour, and any other value
        // is used directly as the colour. With -1 and no toolbar theme attribute, active keeps its
        // previous value and inactive is then set equal to it.
        if (overflowToolbarTheme == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                // Use the color of the toolbar theme
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
            activeColor = overflowToolbarTheme;

        // Inactive starts as the active colour and becomes the theme's secondary colour, with
        // active as the fallback, when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Transport buttons and time labels take the active colour; shuffle and repeat start
        // inactive until the indicator updates tint them by mode.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleBtn != null)
            indicatorShuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatBtn != null)
            indicatorRepeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * These codes serve both as permission request codes and as values of pendingRequestCode; 50
     * keeps the write-settings result apart from them.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog; each managed dialog is created once by onCreateDialog and refreshed by
     * onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids select the action, while each entry's item id holds the list
     * position.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_SET_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_QUEUE = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_PLAY_STOP = 17;
    private static final int GROUP_PLAY_CANCEL = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Shuffle and repeat modes live in this named preferences file; the list position, player
     * state and current track go through getPreferences instead.
     */
    private final static String ACTIVITY_PREFS_ID = "com.telvovo.bcs.lagupss.sleman.AudioActivity";
    private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_FIRST_ITEM = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Database file passed to switchCache when the cache service connects.
     */
    private final static String CACHE_DATABASE_FILENAME = "Audio164022_cache.dat";

    /**
     * Bundle keys are matched by their string values, not by the constant names; for example
     * KEY_REFRESHING is stored as StartProgressWhenActionReady.
     */
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";

    private final static String KEY_REFRESHING = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_CAN_CHANGE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * Text used to blank the title and to create the reused toast.
     */
    private final static String EMPTY_TEXT = "";

}
