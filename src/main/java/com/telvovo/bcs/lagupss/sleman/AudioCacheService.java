/*
 * Android service that keeps a cache of downloaded audio files and coordinates the separate
 * services that download files and save and load the cache map. Commands arrive as intents in
 * onStartCommand or as direct calls through the binder, and each is forwarded to the
 * FileDownloader, AudioCacheSaver or AudioCacheLoader service. Results come back as broadcasts to
 * three inner receivers, which update the shared cache map and re-broadcast them under this
 * service's own action names. Switching cache files is ordered: the loaded file is saved first,
 * and the new one is loaded only after the save reports back.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "UnusedReturnValue"})
public class AudioCacheService
      extends Service
      implements CacheStore {
   // Command actions understood by onStartCommand; the filename and URI they need travel in the
   // EXTRA_* keys below.
   public static final String ACTION_START = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.START";
   public static final String ACTION_DOWNLOAD = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DOWNLOAD";
   public static final String ACTION_SET_ITEM = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.SET_ITEM";
   public static final String ACTION_DELETE = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.DELETE";
   public static final String ACTION_LOAD_CACHE = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.LOAD_CACHE";
   public static final String ACTION_SAVE_CACHE = "com.telvovo.bcs.lagupss.sleman.AudioCache.action.SAVE_CACHE";

   // Actions this service broadcasts with CATEGORY_DEFAULT, so listeners must add that category to
   // their filters.
   public static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.DOWNLOADING";
   public static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.DOWNLOADED";
   public static final String BROADCAST_AUDIO_CACHE_ERROR = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.ERROR";
   public static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.CANCELLED";
   public static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.STATUS_CHANGE";
   public static final String BROADCAST_AUDIO_CACHE_DELETED = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.DELETED";
   public static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.ALREADY_IN_CACHE";
   public static final String BROADCAST_AUDIO_CACHE_SAVED = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.SAVED";
   public static final String BROADCAST_AUDIO_CACHE_LOADED = "com.telvovo.bcs.lagupss.sleman.AudioCache.broadcast.LOADED";

   // Extra keys are shared with the downloader, saver and loader services, which read and write
   // the same names.
   public static final String EXTRA_FROM_URI = "com.telvovo.bcs.lagupss.sleman.extra.FROM_URI";
   public static final String EXTRA_TO_PATH = "com.telvovo.bcs.lagupss.sleman.extra.TO_PATH";
   public static final String EXTRA_ERROR_MESSAGE = "com.telvovo.bcs.lagupss.sleman.extra.ERROR_MESSAGE";
   public static final String EXTRA_STATUS = "com.telvovo.bcs.lagupss.sleman.extra.STATUS";
   public static final String EXTRA_FILE = "com.telvovo.bcs.lagupss.sleman.extra.FILE";
   public static final String EXTRA_AUTOPLAY = "com.telvovo.bcs.lagupss.sleman.extra.AUTOPLAY";
   public static final String EXTRA_OVERWRITE = "com.telvovo.bcs.lagupss.sleman.extra.OVERWRITE";
   public static final String EXTRA_ACCEPT_HEADER = "com.telvovo.bcs.lagupss.sleman.extra.ACCEPT_HEADER";
   public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telvovo.bcs.lagupss.sleman.extra.UNACCEPTABLE_MIME_TYPES";
   public static final String EXTRA_AUDIO_CACHE = "com.telvovo.bcs.lagupss.sleman.extra.AUDIO_CACHE";
   public static final String EXTRA_FILENAME = "com.telvovo.bcs.lagupss.sleman.extra.FILENAME";
   // Name of the file whose contents are the current cache; empty until a load succeeds, and it is
   // what gets saved on a switch or on destroy.
   private String loadedFile = "";
   // File to load once the save of loadedFile reports back; empty when no switch is waiting.
   private String pendingFile = "";

   // Names of the load and save in flight; start() is skipped for a name already in flight, and
   // results for any other name are ignored.
   private String loadingFile;
   private String savingFile;
   private boolean loading;
   private boolean saving;

   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private Listener listener;

   // Starts as an empty map, is replaced by each successful load, and is set to null in onDestroy,
   // which is why every method checks for null.
   private CacheStore cache = new AudioCacheMap();

   private FileDownloaderReceiver downloaderReceiver;
   private final Handler handler = new Handler();

   // From API 33 the flag form is used, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
   // out of these receivers; older versions only have the two-argument form.
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if (Build.VERSION.SDK_INT >= 33)
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else
         registerReceiver(receiver, filter);
   }

   private void saveCache(String filename) {
      // Skips empty names, a null cache after onDestroy, and a second save of a file already being
      // saved; savingFile is cleared only by the saver receiver.
      if (filename != null && filename.length() > 0 && cache != null)
         if (!filename.equals(savingFile)) {
            Intent loader = new Intent(this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap, and the loader receiver reads
            // the same type back.
            loader.putExtra(
                  EXTRA_AUDIO_CACHE,
                  (AudioCacheMap) cache
            );
            loader.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFile = filename;
            startService(loader);
         }
   }

   @Override
   public final CacheItem getItem(String uri) {
      // Like the other CacheStore methods here, this only delegates to the map, returning a
      // neutral value (empty item, empty path, NONE, false) or doing nothing once the cache is
      // null.
      return cache != null ?
             cache.getItem(uri) :
             CacheItem.empty();
   }

   @Override
   public final String getCachePath() {
      return cache != null ?
             cache.getCachePath() :
             "";
   }

   @Override
   public final void setListener(Listener listener) {
      this.listener = listener;
   }

   @Override
   public final void setSize(String uri, int size) {
      if (cache != null) cache.setSize(uri, size);
   }

   @Override
   public final void setDetails(String uri, int size, CacheItem.CacheState status) {
      if (cache != null) cache.setDetails(uri, size, status);
   }

   @Override
   public final void setStatus(String uri, CacheItem.CacheState status) {
      if (cache != null) cache.setStatus(uri, status);
   }

   @Override
   public final void setPath(String uri, String path) {
      if (cache != null) cache.setPath(uri, path);
   }

   @Override
   public final void setCached(String uri, boolean cached) {
      if (cache != null) cache.setCached(uri, cached);
   }

   // Returns true when the file is already on disk or a download has been started, and false for a
   // null cache, an empty URI, or caching disabled.
   public final boolean download(String uri, boolean overwrite, boolean autoplay) {
      if (cache != null &&
          uri != null && uri.length() > 0) {
         // The overwrite flag only skips this shortcut; if the entry is marked cached but its file
         // is missing, the code falls through and downloads again.
         if (!overwrite && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
               cache.setStatus(uri, CacheItem.CacheState.READY);
               Intent cachedIntent = new Intent();
               cachedIntent.setAction(BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
               cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               cachedIntent.putExtra(EXTRA_FROM_URI, uri);
               cachedIntent.putExtra(EXTRA_TO_PATH, path);
               cachedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
               sendBroadcast(cachedIntent);
               return true;
            }
         }
         // The order matters: the entry is set to QUEUED before any downloader broadcast can
         // arrive, the directory exists before createPath, and the path is stored so the receiver
         // can find the entry by URI.
         if (CachePrefs.isCacheEnabled()) {
            String path;
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            //noinspection ResultOfMethodCallIgnored
            new File(cache.getCachePath()).mkdirs();
            path = cache.createPath(uri);
            cache.setPath(uri, path);
            Intent last = new Intent(this, FileDownloader.class);
            last.putExtra(EXTRA_FROM_URI, uri);
            // The path is read back from the map rather than reusing the local, so the downloader
            // gets exactly what the map stores.
            last.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
            // The downloader is asked for audio and given text/html as a type to reject; the
            // overwrite extra sent here is always false, whatever the parameter was.
            last.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            last.putExtra(EXTRA_AUTOPLAY, autoplay);
            last.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> blacklist = new ArrayList<>();
            blacklist.add("text/html");
            last.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, blacklist);
            startService(last);
            return true;
         }
      }
      return false;
   }

   // Carries an empty EXTRA_FILE and no message, so listeners cannot tell which item failed.
   final void broadcastError() {
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
      downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      downloadedIntent.putExtra(EXTRA_FILE, "");
      sendBroadcast(downloadedIntent);
   }

   final void broadcastStatus(String uri, CacheItem.CacheState status) {
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
      downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The state goes out as its enum name, so a receiver turns it back with
      // CacheItem.CacheState.valueOf.
      downloadedIntent.putExtra(EXTRA_STATUS, status.name());
      downloadedIntent.putExtra(EXTRA_FILE, uri);
      sendBroadcast(downloadedIntent);
   }

   @Override
   public final boolean hasItem(String uri) {
      return cache != null && cache.hasItem(uri);
   }

   @Override
   public final boolean isCached(String uri) {
      return cache != null && cache.isCached(uri);
   }

   @Override
   public final CacheItem.CacheState getStatus(String uri) {
      return cache != null ?
             cache.getStatus(uri) :
             CacheItem.CacheState.NONE;
   }

   @Override
   public final String getPath(String uri) {
      return cache != null ?
             cache.getPath(uri) :
             "";
   }

   @Override
   public final String getPartialPath(String uri) {
      return cache != null ?
             cache.getPartialPath(uri) :
             "";
   }

   @Override
   public final String createPath(String uri) {
      return cache != null ?
             cache.createPath(uri) :
             "";
   }

   // Like saveCache, it refuses a file already loading; clearing pendingFile here keeps the saver
   // receiver from loading the same file a second time.
   final void loadCache(String filename) {
      if (filename != null && filename.length() > 0 && cache != null)
         if (!filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(loader);
            if (filename.equals(pendingFile)) pendingFile = "";
         }
   }

   // Example: with loadedFile "a.dat", switchCache("b.dat") stores "b.dat" as pending and saves
   // "a.dat"; when the saver reports for "a.dat", "b.dat" is loaded. With nothing loaded, it loads
   // at once; with the same name, it only drops a pending switch. The filename must not be null.
   public final void switchCache(String filename) {
      if (filename.length() > 0) {
         if (loadedFile == null || loadedFile.length() == 0) loadCache(filename);
         else if (!filename.equals(loadedFile)) {
            pendingFile = filename;
            saveCache(loadedFile);
         } else pendingFile = "";
      }
   }

   public final void cancelDownload(String uri) {
      if (cache != null && uri != null && uri.length() > 0) {
         // Cancelling does not change the status here; the entry becomes CANCELLED only when the
         // downloader broadcasts CANCELLED back.
         CacheItem.CacheState status = cache.getStatus(uri);
         // only a running download can be cancelled
         if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent last = new Intent("com.telvovo.bcs.lagupss.sleman.FileDownloader.action.CANCEL",
                                     null,
                                     getApplicationContext(),
                                     FileDownloader.class);
            last.putExtra(EXTRA_FROM_URI, uri);
            startService(last);
         }
      }
   }

   // Returns true once the preconditions pass, before the asynchronous delete ends; the outcome
   // arrives later as a DELETED or ERROR broadcast.
   public final boolean deleteCachedFile(final String uri) {
      if (cache != null &&
          uri != null && uri.length() > 0 &&
          CachePrefs.isCacheEnabled() && cache.isCached(uri)) {
         final String path = cache.getPath(uri);
         if (path != null && path.length() > 0) {
            // If the file is already gone, the entry is marked uncached and READY right away, with
            // no broadcast.
            if (new File(path).exists()) //noinspection ResultOfMethodCallIgnored
               new DeleteTask(new DeleteTask.DeleteCallback() {
                  @Override
                  public final void onDeleteResult(boolean result) {
                     if (result) {
                        // The service may be destroyed before the task calls back, and onDestroy
                        // nulls the cache, so the check is repeated here.
                        if (cache != null) {
                           cache.setCached(uri, false);
                           cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                        Intent deletedIntent = new Intent();
                        deletedIntent.setAction(BROADCAST_AUDIO_CACHE_DELETED);
                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        deletedIntent.putExtra(EXTRA_FROM_URI, uri);
                        deletedIntent.putExtra(EXTRA_TO_PATH, path);
                        sendBroadcast(deletedIntent);
                     } else {
                        // Unlike broadcastError, this error carries both a readable message with
                        // the path and the URI in EXTRA_FILE.
                        String message = getString(R.string.unable_to_delete_file, path);
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, uri);
                        sendBroadcast(errorIntent);
                     }
                  }
               }).execute(path);
            else {
               cache.setCached(uri, false);
               cache.setStatus(uri, CacheItem.CacheState.READY);
            }
         }
         return true;
      }
      return false;
   }

   // Used for both save and load cancellations; only the filename tells them apart.
   final void broadcastCancelled(String filename) {
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction(BROADCAST_AUDIO_CACHE_CANCELLED);
      downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      downloadedIntent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(downloadedIntent);
   }

   @Override
    public IBinder onBind(Intent intent) {
        // Hands binding clients this service instance, so they call download, switchCache and the
        // CacheStore methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
       // Replaces a null cache or the EMPTY instance with a new map, so there is always a live map
       // to attach the listener to.
       if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
       // Each status change is both broadcast and passed to the listener set with setListener; the
       // loader receiver attaches the same listener to any newly loaded map.
       cache.setListener(new Listener() {
          @Override
          public final void onStatusChanged(String uri, CacheItem.CacheState status) {
             broadcastStatus(uri, status);
             if (listener != null) listener.onStatusChanged(uri, status);
          }
       });

       IntentFilter filter;

       // Each receiver is created and registered only when its field is null, so a second onCreate
       // does not register it twice.
       if (downloaderReceiver == null) {
          filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.DOWNLOADED");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.DOWNLOADING");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.CANCELLED");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          downloaderReceiver = new FileDownloaderReceiver();
          if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
       }

       if (saverReceiver == null) {
          filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.SAVED");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.CANCELLED");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          saverReceiver = new AudioCacheSaverReceiver();
          if (saverReceiver != null) {
             registerAppReceiver(saverReceiver, filter);
             // The in-flight names reset together with registration, since a result sent before
             // registration could never have cleared them.
             saving = false;
             savingFile = "";
          }
       }

       if (loaderReceiver == null) {
          filter = new IntentFilter("com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.LOADED");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.CANCELLED");
          filter.addAction("com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          loaderReceiver = new AudioCacheLoaderReceiver();
          if (loaderReceiver != null) {
             registerAppReceiver(loaderReceiver, filter);
             loading = false;
             loadingFile = "";
          }
       }
    }

    @Override
    public void onDestroy() {
       // Receivers are unregistered and their state cleared; onDestroy nulls the fields so
       // onCreate can register them again.
       if (downloaderReceiver != null) {
          unregisterReceiver(downloaderReceiver);
          downloaderReceiver = null;
       }
       if (saverReceiver != null) {
          unregisterReceiver(saverReceiver);
          saverReceiver = null;
          saving = false;
          savingFile = "";
       }
       if (loaderReceiver != null) {
          unregisterReceiver(loaderReceiver);
          loaderReceiver = null;
          loading = false;
          loadingFile = "";
       }
       // Runs before cache is nulled because saveCache does nothing with a null cache; the saver
       // receiver is already unregistered, so this save's result is not handled here.
       saveCache(loadedFile);
       if (cache != null) cache.setListener((Listener) null);
       cache = null;
    }

   @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // The intent is used as is, so every start command must carry an action.
       final String action = intent.getAction();
       // ACTION_START does nothing here; starting the service with it runs onCreate, which
       // registers the receivers.
       if (action.equals(ACTION_START)) {} else if (action.equals(ACTION_SAVE_CACHE)) {
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          if (filename == null || filename.length() == 0)
             filename = "com.telvovo.bcs.lagupss.sleman_cache.dat";
          saveCache(filename);
       } else if (action.equals(ACTION_LOAD_CACHE)) {
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          if (filename == null || filename.length() == 0)
             filename = "com.telvovo.bcs.lagupss.sleman_cache.dat";
          loadCache(filename);
       } else if (action.equals(ACTION_SET_ITEM)) {
       } else if (action.equals(ACTION_DOWNLOAD)) {
          download(intent.getStringExtra(EXTRA_FROM_URI),
                   intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                   intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
       } else if (action.equals(ACTION_DELETE)) {
          deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
       }
       // Not sticky: if the system kills the service, it is not recreated unless new start intents
       // are pending.
       return START_NOT_STICKY;
    }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true makes the system call onRebind instead of onBind for clients that bind
      // again.
      return true;
   }

   // Maps each downloader broadcast to a cache status and a matching AudioCache broadcast,
   // ignoring URIs that are not in the current map, such as those from before a cache switch.
   public class FileDownloaderReceiver
         extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // This test is a separate if, but the action strings are distinct, so at most one branch
         // runs for an intent.
         if ("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
               String path = intent.getStringExtra(EXTRA_TO_PATH);
               cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
               Intent cachedIntent = new Intent();
               cachedIntent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADING);
               cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               cachedIntent.putExtra(EXTRA_FROM_URI, uri);
               cachedIntent.putExtra(EXTRA_TO_PATH, path);
               sendBroadcast(cachedIntent);
            }
         }
         if ("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
               String path = intent.getStringExtra(EXTRA_TO_PATH);
               // The entry is marked cached here, so a later download call with overwrite false
               // takes the already-in-cache path while the file exists.
               cache.setCached(uri, true);
               cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
               boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
               Intent cachedIntent = new Intent();
               cachedIntent.setAction(BROADCAST_AUDIO_CACHE_DOWNLOADED);
               cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               cachedIntent.putExtra(EXTRA_FROM_URI, uri);
               cachedIntent.putExtra(EXTRA_TO_PATH, path);
               cachedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
               sendBroadcast(cachedIntent);
            }
         } else if ("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the status changes on cancel; no AudioCache CANCELLED broadcast is sent for
            // downloads.
            if (uri != null && uri.length() > 0 && cache.hasItem(uri))
               cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
         } else if ("com.telvovo.bcs.lagupss.sleman.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
               cache.setStatus(uri, CacheItem.CacheState.ERROR);
               String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
               // A message from the downloader is forwarded with the URI; without one the generic
               // error goes out, with an empty EXTRA_FILE.
               if (error != null && error.length() > 0) {
                  Intent downloadedIntent = new Intent();
                  downloadedIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
                  downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  downloadedIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                  downloadedIntent.putExtra(EXTRA_FILE, uri);
                  sendBroadcast(downloadedIntent);
               } else {
                  broadcastError();
               }
            }
         }
      }
   }

   // Matches saver results to savingFile so stale results are ignored; every outcome clears the
   // save state and starts any pending load, so a switch proceeds even if the save failed or was
   // cancelled.
   public class AudioCacheSaverReceiver
         extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFile)) {
               Intent savedIntent = new Intent();
               savedIntent.setAction(BROADCAST_AUDIO_CACHE_SAVED);
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(savedIntent);
               saving = false;
               savingFile = "";
               if (pendingFile != null && pendingFile.length() > 0) {
                  loadCache(pendingFile);
                  // loadCache already clears pendingFile when it equals the loaded name; clearing
                  // again also covers a load skipped because that file was already loading.
                  pendingFile = "";
               }
            }
         } else if ("com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFile)) {
               broadcastCancelled(filename);
               saving = false;
               savingFile = "";
               if (pendingFile != null && pendingFile.length() > 0) {
                  loadCache(pendingFile);
                  pendingFile = "";
               }
            }
         } else if ("com.telvovo.bcs.lagupss.sleman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFile)) {
               broadcastError();
               saving = false;
               savingFile = "";
               if (pendingFile != null && pendingFile.length() > 0) {
                  loadCache(pendingFile);
                  pendingFile = "";
               }
            }
         }
      }
   }

   // Only a LOADED result for the file being loaded replaces the cache; cancel and error leave the
   // old map and loadedFile as they were.
   public class AudioCacheLoaderReceiver
         extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFile)) {
               loadedFile = filename;
               // The whole map is swapped for the one carried in the intent, so any entry state in
               // the old map is replaced.
               cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
               if (filename.equals(pendingFile)) pendingFile = "";
               // The map from the intent gets the same forwarding listener as in onCreate; without
               // it, status changes on the new map would be neither broadcast nor passed on.
               cache.setListener(new Listener() {
                                    @Override
                                    public final void onStatusChanged(String uri,
                                                                      CacheItem.CacheState status) {
                                       broadcastStatus(uri, status);
                                       if (listener != null)
                                          listener.onStatusChanged(uri, status);
                                    }
                                 }
               );
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(BROADCAST_AUDIO_CACHE_LOADED);
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               loadedIntent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(loadedIntent);
               loading = false;
               loadingFile = "";
            }
         } else if ("com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFile)) {
               broadcastCancelled(filename);
               loading = false;
               loadingFile = "";
            }
         } else if ("com.telvovo.bcs.lagupss.sleman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFile)) {
               broadcastError();
               loading = false;
               loadingFile = "";
            }
         }
      }
   }
}
