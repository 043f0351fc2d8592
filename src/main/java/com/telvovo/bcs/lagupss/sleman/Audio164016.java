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

public class Audio164016 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so one instance serves every Audio164016; isParentReachable asks it about the
   * "material" theme.
   */
  private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();

  /**
   * Holds the last swatch color other than -1 from onToolbarSwatchReady; it becomes the background
   * of the music controls layout.
   */
  private int swatchColor;
  /**
   * Mirrors the last text given to setTrackTitle even when the title view is missing, so it can be
   * saved in instance state and compared with the no_track string by AudioServiceReceiver.
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
   * binding completes, which is why nearly every use is null-checked.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheServiceBound;
  /**
   * Set only by cacheServiceConnection; while it is null, the download and delete menu actions
   * start AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop so that a sync pass does not run on past the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * When true, the next refreshPlaylistList or service connection that finds both a playlist and a
   * service starts playback at index 0 and clears it; onCreate resets it to false.
   */
  private boolean refreshPending;
  /**
   * Display rotation read in onCreate; -1 means it has not been read yet.
   */
  private int lastRotation = -1;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  private View trackInfoView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh action item, or null before the options menu exists or after the refresh action
   * was removed; showProgress falls back to startProgressWhenReady while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it, and
   * it is saved in instance state so a pending spinner survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh action stays; it follows
   * playlistExpandable, because refresh re-expands the playlist through the manager.
   */
  private boolean needRefreshAction;

  /**
   * When true, the playlist goes through the manager service: it is loaded in onCreate and
   * onRestart, saved in onStop and expanded on refresh.
   */
  private boolean playlistExpandable;

  /**
   * The list shown by the adapter; onServiceConnected may swap it for the service's own object
   * when both describe the same playlist, after which activity, adapter and service share one
   * object.
   */
  private Playlist playlist;
  private CacheLoader cacheMonitor;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Stays -1 until onCreate resolves it; it supplies the app name for the fallback share text.
   */
  int appNameResId = -1;
  /**
   * Kind of sound awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as
   * the runtime permission request code and is cleared whenever a request ends or is abandoned.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist index of the track waiting for the permission chain, -1 when none;
   * onRequestPermissionsResult and onActivityResult read it instead of any argument.
   */
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Tint for enabled controls; applyToolbarColors replaces both colors, from onCreate and again
   * when the toolbar swatch is ready.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound turns true only when the connection arrives, while serviceBindRequested marks a
   * bindService call already issued; onStart checks both to avoid binding twice, and onStop
   * unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which context menu entries and whether the share action appear;
   * onContextItemSelected checks the same flag again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blink tick so the current time alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, the main thread, so runnables posted by the
   * track info code touch views on that thread.
   */
  private final Handler handler = new Handler();

  ////////////////////////////////////////////////////////////
  // Track Info Dialog
  ////////////////////////////////////////////////////////////

  boolean showingTrackInfo;
  /**
   * Content of track info dialog 2: each is filled just before showDialog(2), read by
   * onPrepareDialog, and written to and restored from instance state so the dialog can be rebuilt
   * after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the dialog's description; it is captured from the live ScrollView in
   * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * The running info task; cancelling progress dialog 3 or destroying the activity cancels it, and
   * each completion path sets it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Track whose info is being fetched; it is saved as a Parcelable so onCreate can tell that a
   * fetch was interrupted, and onPrepareDialog reads it for dialog 3 to start the fetch.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * Uri of the last live stream for which showTrackInfo got no metadata; isDifferentFromLastHtml
   * compares against it so that stream gets empty metadata instead of another query. It is saved
   * in instance state under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Builds the share text for one item: the title, then album, artist and year in parentheses,
   * joined by ", " in that order and only when present, then the uri after a space if
   * hasShareableUri allows it, all wrapped in the listening_to string. For title "Song", no album,
   * artist "Band" and year "1999" the label is "Song (Band, 1999)". Without a title the bare uri
   * is used, and a null item or one with neither title nor uri gives "".
   */
  private String formatTrackLabel(AudioItem item) {
    String trackLabel;
    if (item != null && (item.title != null && item.title.length() > 0)) {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      trackLabel = item.title;
      // The parenthesized part appears only when at least one of the three fields is non-empty, so
      // a bare title never gets an empty "()".
      if (hasAlbum || hasArtist || hasYear) {
        String info = " (";
        if (hasAlbum) {
          info += album;
          if (hasArtist) {
            info += ", " + artist;
          }
          if (hasYear) {
            info += ", " + year;
          }
        }
        else if (hasArtist) {
          info += artist;
          if (hasYear) {
            info += ", " + year;
          }
        }
        else {
          if (hasYear) {
            info += year;
          }
        }
        info += ")";
        trackLabel += info;
      }
      if (item.hasShareableUri()) {
        if (trackLabel.length() > 0) {
          trackLabel += " ";
        }
        trackLabel += item.uri;
      }
    }
    else if (item != null && item.uri != null && item.uri.length() > 0) {
      trackLabel = item.uri;
    }
    else {
      trackLabel = "";
    }
    // Only a non-empty label goes through the listening_to format string; an empty one stays "".
    String listeningTo = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    return listeningTo;
  }

  /**
   * Runs the storage step of the sound-setting chain. Both pending values are recorded first
   * because the permission answer arrives later in onRequestPermissionsResult, which reads them
   * instead of these arguments. With the permission already granted, the sound is set at once;
   * otherwise the user either sees a rationale first, or the system request goes out directly with
   * ringtoneType as its request code.
   */
  private void ensureStoragePermission(int ringtoneType, int menuItemId) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = menuItemId;
    // check for permission to write external storage
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // permission not granted, should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio164016.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // OK sends the request with the pending type as request code, while Cancel, any other
        // button and dismissal clear both pending values so no stale index is acted on later.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio164016.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        // request permission to save files
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
    }
    else {
      // permission already granted
      switch (ringtoneType) {
        // The codes 1, 2 and 3 from the context menu groups map to RingtoneManager types, so group
        // 2 sets a notification sound.
        case 1:
          setRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // No callback follows a direct set, so the pending values are cleared here.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager service to LOAD the saved playlist file, passing the argument as its maximum
   * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter triggers expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAgeOfSecs) {
    final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.LOAD", null, this, Audio164016_PlaylistManager.class);
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164016_playlist.json");
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeOfSecs);
    startService(intent);
  }

  /**
   * Finishes a live-stream info fetch. The task and pending item are cleared first, so the cancel
   * listener of progress dialog 3 does nothing afterwards and onSaveInstanceState no longer saves
   * a fetch to resume. The dialog work is posted to the handler: dialog 3 is removed, the fields
   * are filled and dialog 2 is shown, with artist, album and year left blank for streams.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Missing metadata is either null or the very StreamMetadata.empty() object, compared by
          // reference, and both cases show only the item title with no listener section.
          if (info != null && info != StreamMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            // A non-empty stream title is placed below the item title after one blank line, made
            // of two line separators.
            if (info.getStreamTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (
                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate));
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A stream that gave no metadata is remembered in lastBadHtml, so the next info request
          // for the same uri skips the StreamInfoTask.
          if ((info == null || info == StreamMetadata.empty()) && isDifferentFromLastHtml(item.uri)) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the activity playlist and to the service's playlist, refreshes the
   * indicator, persists the mode name under PLAYLIST_MODE, and shows a toast only for a non-empty
   * message; the options menu passes null, so its changes are silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    // The service's playlist takes the mode too, but it is reshuffled only when hasSameOrder says
    // it does not already match the activity playlist shuffled above.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        final boolean isSomePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
        if (!isSomePlaylist) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    final SharedPreferences preferences = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE keeps whatever drawable the button has and only tints it active; every other mode
   * restores the shuffle icon in the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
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
   * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted active, while
   * OFF and anything else get the plain repeat icon in the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView)(findViewById(R.id.indicator_repeat));
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Same sequence as setPlaylistMode, for repeat: service first, then the activity playlist, the
   * indicator, REPEAT_MODE in preferences and an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    final SharedPreferences preferences = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissal by
   * back or an outside touch reaches only the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
   * the service is playing this activity's playlist, so a service busy with another playlist
   * leaves the play button visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null uri, so a live stream without a uri gets empty metadata at once; otherwise
   * true unless the uri equals lastBadHtml.
   */
  private boolean isDifferentFromLastHtml(final String html) {
    final boolean result = html != null && !html.equals(lastBadHtml);
    return result;
  }

  /**
   * First step of the chain when system settings may not be written. After OK, the system
   * write-settings screen for this package opens with request code 50, and onActivityResult
   * continues with ensureStoragePermission once canWriteSettings holds.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int menuItemId) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = menuItemId;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.telvovo.bcs.lagupss.sleman"));
            startActivityForResult(settingsIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // brings the service's playlist in line with a newly loaded one, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // When the service's playlist is not the one this activity held, the service keeps it
        // unless isSamePlaylist says the new playlist is the same list; in that case the service's
        // current track is located in the new playlist.
        if (!servicePlaylist.matches((Object)playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service index is kept only while it still points at the service's current item;
          // otherwise the item is searched by indexOf, then by uri. Example: the service sits at
          // index 4 on track X and the new playlist holds X at 6, so the new current index becomes
          // 6.
          int serviceIndex = servicePlaylist.getCurrentIndex();
          if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
            final AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              serviceIndex = newPlaylist.indexOf(serviceItem);
              if (serviceIndex == -1) {
                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else {
              serviceIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index as it was
          // built.
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // The player state is copied whenever the service has a playlist, including when it
        // matched the activity's.
        newPlaylist.playerState = audioService.getState();
      }
      // The service receives the new playlist on every path that reaches here, including when it
      // had none before.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * Chooses the tint colors and applies them to the control views. -1 means no color was given, so
   * the active color comes from the toolbar theme's primary color; when that theme attribute
   * resolves to 0, the previous activeColor stays. The inactive color is derived from the theme's
   * secondary color and the active one, or equals the active color without a toolbar theme.
   */
  private void applyToolbarColors(int swatchColor) {
    if (swatchColor == -1) {
      int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResourceId != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
      }
    }
    else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResourceId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
    }
    // Play, pause, prev, next and the title and time texts take the active color; the shuffle and
    // repeat indicators take the inactive one.
    final ImageView playView = (ImageView)(findViewById(R.id.play));
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseView = (ImageView)(findViewById(R.id.pause));
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleTextView = (TextView)(findViewById(R.id.track_title));
    if (titleTextView != null) {
      titleTextView.setTextColor(activeColor);
    }
    final TextView currentTimeTextView = (TextView)(findViewById(R.id.time_current));
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(activeColor);
    }
    final ImageView prevView = (ImageView)(findViewById(R.id.prev));
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextView = (ImageView)(findViewById(R.id.next));
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleIndicator = (ImageView)(findViewById(R.id.indicator_shuffle));
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatIndicator = (ImageView)(findViewById(R.id.indicator_repeat));
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTimeTextView = (TextView)(findViewById(R.id.time_total));
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(activeColor);
    }
  }

  /**
   * Starts SetRingtoneService for one playlist item after checks in this order: external storage
   * mounted, a playlist present, a valid index, a non-null item, not a live stream, and telephony
   * when the type is TYPE_RINGTONE. Each failed check shows a long toast instead.
   */
  private void setRingtone(int menuItemId, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        final AudioItem selectedItem;
        if (playlist.isValidIndex(menuItemId)) {
          selectedItem = playlist.getItem(menuItemId);
        }
        else {
          selectedItem = null;
        }
        if (selectedItem != null) {
          // A live stream is refused, with the type name from getTypeName in the message.
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The service gets the item itself, the playlist folder and the RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up once and caches it; onStop does not clear this cached view.
   */
  private void setTotalTimeText(String timeStr) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeStr);
    }
  }

  /**
   * Selects and plays one track. The activity playlist's current index moves first, then the item
   * is read from the adapter, so recyclerView must already be set up by onCreate. With a service
   * present, it receives this playlist with autoplay off and a play intent carrying the index;
   * without one nothing is sent.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem selectedItem;
    if (playlistAdapter != null) {
      selectedItem = (AudioItem)playlistAdapter.getItem(position);
    }
    else {
      selectedItem = null;
    }
    if (selectedItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes the next updateSeekBar fetch the now-playing text from the
        // service again.
        titleView = null;
        // If the connection is not up, the same play intent is used to bind again, and
        // onServiceConnected refreshes the seek bar once it arrives.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTimeText(String timeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws, and the callers here
   * pass only the three handled types.
   */
  private String getTypeName(int ringtoneType) {
    String elementName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        elementName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        elementName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        elementName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return elementName;
  }

  /**
   * Re-expands the playlist from resources in the manager service. An empty playlist with the
   * fixed id, the current modes and this class name is handed over first through
   * setCurrentPlaylist, then the EXPAND intent names the four resource arrays and the save file
   * and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast calls hideProgress.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164016_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // onCreate gives the non-expandable playlist the same id.
    expander.id = "Audio164016/playlist_635739_495624_164016";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio164016_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164016_track_files);
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164016_track_titles);
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164016_track_descriptions);
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164016_track_types);
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164016_playlist.json");
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showProgress();
  }

  /**
   * statusText is updated even when the view is not found, so the title survives in instance
   * state.
   */
  private void setTrackTitle(String newTrackTitle) {
    statusText = newTrackTitle;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(newTrackTitle);
    }
  }

  /**
   * Attaches the playlist to the list: the adapter is created on the first call and updated on
   * later ones. The list then scrolls to the listIndex stored by savePlaylistPosition in the
   * activity's own preferences, which are separate from the named file holding the modes.
   */
  private void refreshPlaylistList() {
    if (recyclerView != null) {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter == null) {
        playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164016);
        recyclerView.setAdapter(playlistAdapter);
      }
      else {
        playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }

      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listPosition = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listPosition);
        }
      }
      // A pending refresh starts track 0 only if the service is stopped, or paused on another
      // playlist; the flag is cleared whenever playlist and service both exist, and otherwise it
      // waits for onServiceConnected.
      if (refreshPending) {
        if (playlist != null && audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          final boolean isSomePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (audioService.isStopped() || (audioService.isPaused() && !isSomePlaylist)) {
            playTrackAt(0);
          }
          refreshPending = false;
        }
      }
    }
  }

  /**
   * Reads the saved repeat mode, OFF when none was stored; valueOf throws if the stored name
   * matches no constant. Only when no preferences object comes back does it fall back to the
   * playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup for the shuffle mode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode newPlaylistMode = null;
    final SharedPreferences prefs = getSharedPreferences("com.telvovo.bcs.lagupss.sleman.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      newPlaylistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (newPlaylistMode == null) {
      if (playlist != null) {
        newPlaylistMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        newPlaylistMode = audioService.getShuffleMode();
      }
      else {
        newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return newPlaylistMode;
  }

  /**
   * Saves the first fully visible row, the playlist's player state and its current track index in
   * the activity's preferences; refreshPlaylistList scrolls back to that row. The -1 returned when
   * no row is fully visible is stored as 0.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
   * The check behind most playback UI: true only when a service is attached and isSamePlaylist
   * matches its playlist with this activity's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android M there is no per-app permission for writing system settings, so writing counts
   * as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
   * which hides the ringtone entry and refuses the ringtone type.
   */
  private boolean hasTelephony() {
    final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    final boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return result;
  }

  /**
   * Puts an indeterminate spinner in the refresh action. If the menu item does not exist yet, the
   * request is remembered and onCreateOptionsMenu replays it.
   */
  private void showProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The flag is cleared in both cases, so a deferred spinner does not appear later.
   */
  private void hideProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Syncs the seek bar, time texts, title and buttons with the service. The bar is looked up anew
   * on each call and enabled only while the service plays this playlist. A position or duration of
   * -1 shows as 0:00. While playing, progressUpdater is posted to run after 1000 ms and then keeps
   * rescheduling itself.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)(findViewById(R.id.seekbar));
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // The bar's range is the track duration, and progress uses the same units as
          // getPosition.
          seekBar.setMax(audioService.getDuration());
          // A null titleView, as left by playTrackAt or onStop, makes the title be fetched from
          // the service again.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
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
        // Only user drags seek the service, and only while it plays this playlist; the time text
        // follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts, since
   * the intent itself carries only the file name.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.action.SAVE", null, this, Audio164016_PlaylistManager.class);
    intent.putExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.FILENAME", "Audio164016_playlist.json");
    Audio164016_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions, such as RecyclerView's -1 for no position, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  /**
   * Encodes the chosen action as the menu group (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and the row position as the item id, which onContextItemSelected decodes. Long-pressing
   * row 5 therefore adds the notification entry as group 2 with id 5. Nothing is added for an
   * invalid position.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes only from requestWriteSettingsPermission.
    if (requestCode == 50) {
      // continue with the pending request if writing system settings is now allowed, otherwise drop it
      if (canWriteSettings()) {
        // Both pending values must still be set, so a chain abandoned in the dialog does not
        // resume here.
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons by view id.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the whole playlist to the service and starts at its current index, or 0
        // without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // While the service plays this playlist, previous and next go to the service; otherwise
        // only the local selection moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
        // playlist's field.
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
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
   * The item id carries the playlist position and the group selects the action. An id of -1 or an
   * unknown group goes to the superclass, and every handled group returns true even when nothing
   * could be done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result;
    final int menuItemIndex = item.getItemId();
    if (menuItemIndex != -1) {
      switch (item.getGroupId()) {
        case 1: { // ringtone
          if (ringtoneMenuEnabled) {
            // Setting a sound needs two permissions in turn: writing system settings first,
            // through the settings screen if needed, then external storage.
            if (canWriteSettings()) {
              ensureStoragePermission(1, menuItemIndex);
            }
            else {
              requestWriteSettingsPermission(1, menuItemIndex);
            }
          }
          break;
        }
        case 2: { // notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, menuItemIndex);
            }
            else {
              requestWriteSettingsPermission(2, menuItemIndex);
            }
          }
          break;
        }
        case 3: { // alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, menuItemIndex);
            }
            else {
              requestWriteSettingsPermission(3, menuItemIndex);
            }
          }
          break;
        }
        case 4: { // share
          if (shareMenuEnabled) {
            Intent shareIntent;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(menuItemIndex);
              if (selectedItem != null) {
                // An empty label, from an item with neither title nor uri, falls back to the
                // listening_to text with the app name.
                String trackLabel = formatTrackLabel(selectedItem);
                if (trackLabel.length() == 0) {
                  trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 6: { // track info
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            if (selectedItem != null) {
              selectedItem.type.isLiveStream();
              // Storing the item and showing dialog 3 is enough; onPrepareDialog for dialog 3
              // starts the actual fetch.
              pendingTrackInfoItem = selectedItem;
              showDialog(3);
            }
          }
          break;
        }
        case 11: { // download and play
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            // Downloads apply only to cacheable items that are not live streams; the intent form
            // asks AudioCacheService to autoplay afterwards for group 11 and not for group 12.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(selectedItem.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        }
        case 12: { // download
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(selectedItem.uri, false, false);
              }
              else {
                Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: { // cancel download
          // Cancelling needs the bound cache service; there is no intent form for it.
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        }
        case 14: { // play
          playTrackAt(menuItemIndex);
          break;
        }
        case 15: { // play cached
          playTrackAt(menuItemIndex);
          break;
        }
        case 16: { // pause
          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case 17: { // stop
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case 18: { // back to start of track
          // Back to start seeks to 0 only when the row is the current track of the playing
          // playlist; the cached size for the row's uri is reset to 0 whenever a cache service is
          // bound. The list is redrawn only if one of these happened.
          if (audioService != null && playlist != null) {
            boolean didClearCache;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setSize(playlist.getUri(menuItemIndex), 0);
              }
              didClearCache = true;
            }
            else if (cacheService != null) {
              cacheService.setSize(playlist.getUri(menuItemIndex), 0);
              didClearCache = true;
            }
            else {
              didClearCache = false;
            }
            if (didClearCache) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: { // delete cached file
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(selectedItem.uri);
              }
              else {
                Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.FROM_URI", selectedItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
      result = true;
    }
    else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Builds the screen, then decides where the playlist comes from. Saved state restores the track
   * info content, the status title and the progress and refresh flags before the playlist branch
   * reads them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio164016_activity_title);
    final ViewStub musicControlsStub = (ViewStub)(findViewById(R.id.music_controls));
    if (musicControlsStub != null) {
      // replace music_controls with layout
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      musicControlsStub.setInflatedId(ViewStub.NO_ID);
      if (musicControlsStub.inflate() == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton)(findViewById(R.id.prev));
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleModeButton = (ImageButton)(findViewById(R.id.indicator_shuffle));
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }
    final ImageButton repeatModeButton = (ImageButton)(findViewById(R.id.indicator_repeat));
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView)(findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    boolean pendingTrackInfo = false;

    // pendingTrackInfo marks a track info fetch interrupted by recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      pendingTrackInfo = pendingTrackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshPending = false;
    // If the manager is not already loading, an expandable playlist is loaded with a max age of 0
    // instead of 86400000 ms (24 hours) while a track info dialog is shown or pending; a
    // non-expandable one is built at once from the four resource arrays and shown.
    if (!Audio164016_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio164016_track_types, R.array.Audio164016_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistWithMaxAge(showingTrackInfo || pendingTrackInfo ? 0L : 86400000L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio164016/playlist_635739_495624_164016";
        Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio164016_track_files, R.array.Audio164016_track_titles, R.array.Audio164016_track_descriptions, R.array.Audio164016_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistList();
      }
    }
    else {
      // While the manager is busy, only a fresh start recomputes expandability, a restored state
      // keeps its values, and an expansion in progress shows the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio164016_track_types, R.array.Audio164016_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio164016_PlaylistManager.isExpanding(this)) {
        showProgress();
      }
    }

    // Volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

    // get display rotation
    final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyToolbarColors(-1);
  }

  /**
   * Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels the
   * running task. Dialog 2 shows the info itself; its inflated view is kept in trackInfoView so
   * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 3: { // progress while getting track info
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
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2: { // track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Closing the dialog clears showingTrackInfo, so it is not restored or reloaded after
            // recreation.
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
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
   * action is kept only when needRefreshAction is set, and a spinner requested before the menu
   * existed is shown now that refreshMenuItem is known.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      final MenuItem shareActionItem = menu.findItem(R.id.share);
      if (shareActionItem != null) {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareActionItem != null) {
          shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info task and drops the references to it, the pending item and the
    // service.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * Share builds text from the service's now-playing text, unless it is empty or equals no_track,
   * plus the current item's shareable uri. Without a prepared service it uses formatTrackLabel on
   * the playlist's current item, and with no text at all the listening_to text with the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentTrack = playlist.getCurrentItem();
          nowPlaying = formatTrackLabel(currentTrack);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Refresh saves the list position first, so refreshPlaylistList can scroll back once the
        // expanded playlist arrives.
        savePlaylistPosition();
        expandPlaylist();
        handled = true;
        break;
      }
      // The shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat items are handled only when a playlist exists.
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
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position, player state and current index each time the activity leaves the
    // foreground.
    savePlaylistPosition();
    retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields and starts the fetch for dialog 3. Each dialog 2
   * section of heading, divider line and text is shown only when its text is non-empty, and a
   * missing title shows track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView = (TextView)(trackInfoView.findViewById(R.id.title_text));
          if (titleTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleTextView.setText(trackInfoTitle);
            }
            else {
              titleTextView.setText(getString(R.string.track_has_no_title));
            }
          }
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView)(trackInfoView.findViewById(R.id.album_text));
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView)(trackInfoView.findViewById(R.id.year_text));
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView)(trackInfoView.findViewById(R.id.description_text));
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
              if (scrollView != null) {
                // The scroll is posted so it runs after the view has processed the new description
                // text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        // A live stream gets a StreamInfoTask on its uri unless that uri already failed, in which
        // case empty metadata is shown at once; other items are read by AssetInfoTask or
        // RemoteInfoTask, both reporting to the listener below.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isDifferentFromLastHtml(item.uri)) {
              pendingTrackInfoItem = item;
              final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                @Override
                public void onLoaded(StreamMetadata metadata) {
                  showTrackInfo(item, metadata);
                }
              });
              trackInfoTask = streamTask;
              streamTask.execute(item.uri);
            }
            else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else {
            pendingTrackInfoItem = item;
            final TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) { String title = info.title, album = info.album, artist = info.artist, year = info.year;
                removeDialog(3);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item.isAsset()) {
              final AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                // Asset paths are relative to the playlist folder when it is non-empty, so folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                String filename = item.uri;
                final String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                assetTask.execute(getAssets().openFd(filename));
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      String file = item.uri;
                      String errorMessage = getString(R.string.unable_to_get_info_from_file, file != null && file.length() > 0 ? file : getString(R.string.a_file));
                      Toast.makeText(Audio164016.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else {
              final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
              trackInfoTask = remoteTask;
              remoteTask.execute(item.uri);
            }
          }
        }
        else {
          // Without a pending item, as after a recreation with no fetch running, the progress
          // dialog is dismissed instead.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                dismissDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      final SubMenu playlistModeMenu = shuffleModeItem.getSubMenu();
      if (playlistModeMenu != null) {
        final MenuItem shuffleModeSetting = playlistModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeSetting != null) {
          shuffleModeSetting.setChecked(true);
        }
      }
    }
    final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        int menuItemId;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            menuItemId = R.id.repeat_mode_off;
            break;
        }
        final MenuItem repeatModeSetting = repeatModeMenu.findItem(menuItemId);
        if (repeatModeSetting != null) {
          repeatModeSetting.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the pending types sent by ensureStoragePermission, and the
    // track comes from pendingTrackIndex. An empty result array from a cancelled request sets
    // nothing, and the pending state is cleared afterwards whatever the result.
    switch (requestCode) {
      case 1: {
        // if request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // if request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // if request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status expands again, a SAVED one reloads the
    // file with the 86400000 ms max age.
    if (playlistExpandable) {
      AdHelper.resume();
      final PlaylistStatus saveStatus = Audio164016_PlaylistManager.readStatus(this);
      if (saveStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (saveStatus == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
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
    // Marks the instance as retained across a configuration change until the next onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saves the track info state and the flags that onCreate reads back under the same keys.
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only from a visible dialog; otherwise no value is written and
    // onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Reads the player type, binds the service, registers receivers for service, ringtone and
    // playlist manager broadcasts, and syncs the seek bar. Each receiver is created only while its
    // field is null, and onStop resets the fields, so each stop and start pair registers each
    // receiver once.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding uses the START action with auto-create; the flags prevent a second bind while the
    // first connection is still pending.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      final Intent audioServiceIntent = new Intent("com.telvovo.bcs.lagupss.sleman.audio.action.START", null, this, AudioService.class);
      audioServiceIntent.putExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
      bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      final IntentFilter audioServiceFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioServiceFilter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter ringtoneFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter playlistFilter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves an expandable playlist unless a save is already running, then cancels the sync task,
    // unbinds and unregisters everything registered in onStart.
    if (playlistExpandable && !Audio164016_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A completed or a still pending binding is unbound here.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The blink is stopped and the time made visible so it is not left hidden; titleView and
    // seekBar are dropped so they are looked up again after the next start.
    if (blinkTimer != null) blinkTimer.stop();
    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    titleView = null;
    seekBar = null;
    hideProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // A -1 swatch leaves the control background alone, while the title color is still passed to
    // applyToolbarColors, where -1 again means using the toolbar theme.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControlsLayout = (LinearLayout)(findViewById(R.id.music_controls));
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The binder is cast to ServiceBinder and the service taken from its serviceRef.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // Restarts the paused-time blink when the activity reconnects to a service that is already
      // paused on this playlist.
      if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // A service with no playlist, or an empty one, receives this activity's playlist without
      // autoplay; a service already holding the same playlist has its object adopted instead. In
      // either case a pending refresh then starts track 0.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          // use the service's copy of the playlist
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (playlistAdapter != null) {
            // The adapter switches to the service's object too, so the list and the activity show
            // the same playlist.
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // On connect, the cache service is told to use this activity's own cache file.
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.switchCache("Audio164016_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheMonitor = null;
    }
  };

  // toggles the current time display while playback is paused
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each tick flips between visible and invisible. The timer is started on pause, and stopped
      // with the text made visible on Preparing, Stopped, Playing and in onStop.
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
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Runs 1000 ms after updateSeekBar or after its own previous run, and reposts itself only
      // while the service is playing, so a pause ends the chain. A position of -1 shows 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist.
      if (isPlayingCurrentPlaylist()) {
        if ("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE");
          intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows the new now-playing title and the pause button, stops the blink and
            // resets progress to 0:00.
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
            // Stopped resets progress and shows play; the title is blanked unless it already reads
            // no_track.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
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
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Paused shows play and starts the blink, leaving the progress where it is.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            // Playing calls updateSeekBar, which restarts the one-second progress updates.
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            default:
              break;
          }
          // The list is redrawn after every state change so the rows can show the new state.
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.telvovo.bcs.lagupss.sleman.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.telvovo.bcs.lagupss.sleman.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.telvovo.bcs.lagupss.sleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track; a non-empty one is blanked while the service is stopped
          // and the title does not already read no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        }
        else if ("com.telvovo.bcs.lagupss.sleman.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.telvovo.bcs.lagupss.sleman.broadcast.ERROR".equals(action)) {
          // An error message replaces the title text.
          String errorMessage = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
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

  /**
   * Brings the cache records in line with the playlist and the player state.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
    /**
     * The activity whose playlist, cache service, audio service and list the task reads; every
     * step goes through this field.
     */
    Audio164016 activity;

    @Override
    protected Boolean doInBackground(Object[] args) {
      boolean changed = false;
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        boolean cleanupCache = CachePrefs.isCacheEnabled();
        boolean startCaching = CachePrefs.isAutoDownload();
        if (this.activity.audioService != null) {
          boolean audioServiceP = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For a playlist the service is not playing, items are compared with AudioItem.empty()
          // instead of the service's current item.
          AudioItem audioItem = audioServiceP ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numberTracks = activity.playlist.size();
          for (int i = 0; i < numberTracks && !isCancelled(); ++i) {
            AudioItem selectedItem = activity.playlist.getItem(i);
            if (selectedItem != null) {
              String uri = selectedItem.uri;
              boolean playingP = selectedItem.isSameAs(audioItem);
              if (this.activity.cacheService.hasItem(uri)) {
                CacheItem existingItem = this.activity.cacheService.getItem(uri);
                if (existingItem.cached) {
                  boolean existsP = cleanupCache && activity.cacheService != null && uri != null && uri.length() > 0 && (new File(activity.cacheService.getPath(uri)).exists());
                  if (!existsP) {
                    this.activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = existingItem.state;
                if (startCaching && state == CacheItem.CacheState.QUEUED) {
                  boolean isRemote = selectedItem.isCacheable() && !selectedItem.type.isLiveStream();
                  if (isRemote) {
                    this.activity.cacheService.download(selectedItem.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioServiceP || !playingP)) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (audioServiceP && playingP) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without an audio service, only the cached-file check runs.
          int numberTracks = this.activity.playlist.size();
          for (int i = 0; i < numberTracks && !isCancelled(); ++i) {
            AudioItem selectedItem = this.activity.playlist.getItem(i);
            if (selectedItem != null) {
              String uri = selectedItem.uri;
              if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached) {
                boolean existsP = cleanupCache && activity.cacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.cacheService.getPath(uri)).exists());
                if (!existsP) {
                  this.activity.cacheService.setCached(uri, false);
                  changed = true;
                }
              }
            }
          }
        }
      }
      else {
        if (this.activity.playlist != null) {
          AudioCacheService service = this.activity.cacheService;
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean updatedPlaylist) {
      // The list is redrawn only when the pass finished without cancellation and changed
      // something.
      if (!isCancelled() && updatedPlaylist && activity.recyclerView != null) {
        final RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // holds the same list as the old one, so the service follows the new list afterwards.
        boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        final Playlist currentPlaylist = Audio164016_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          // The loaded playlist takes the saved modes instead of the ones stored with it, then it
          // is synced with the service, shown and saved again.
          playlist = currentPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Restarts the blink when the service is paused on this playlist.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // PLAYLIST_NOT_LOADED is answered by expanding the playlist from resources.
        expandPlaylist();
      }
      else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case without the save, since the EXPAND request already asked
        // for one; the spinner is hidden whether or not a playlist arrived.
        boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        final Playlist currentPlaylist = Audio164016_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideProgress();
      }
      else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.telvovo.bcs.lagupss.sleman.Audio164016.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING is handled here, to stop the spinner started by expandPlaylist;
        // valueOf throws on a status name that matches no constant.
        final String status = intent.getStringExtra("com.telvovo.bcs.lagupss.sleman.PlaylistManager.extra.STATUS");
        if (status != null) {
          final PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
          switch (errorCode) {
            case ERROR_EXPANDING: {
              hideProgress();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }
}
