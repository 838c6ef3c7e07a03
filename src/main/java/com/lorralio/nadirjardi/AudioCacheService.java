/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items for one named cache file, and drives
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services that fetch
 * the audio and load or store that map. Requests arrive as start intents in onStartCommand or as
 * direct calls on the bound service. Each job is started with an intent, and its outcome comes
 * back as a local broadcast to one of four inner receivers. Those receivers update the map and
 * send AudioCache broadcasts on to the app. The static cacheMapsByName registry hands maps between
 * these services by cache filename, since intents carry only the name. activeDownloads and
 * pendingDownloads track downloads in flight: each started download calls startForeground, and
 * when the count returns to zero the map is saved if it changed and the notification is removed.
 */
package com.lorralio.nadirjardi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Optional extra listener; after the local broadcast, statusCallback forwards each status change
   * to it when it is non-null.
   */
  private AudioCacheApi.StatusListener callback;

  /**
   * URIs of downloads started here or announced as DOWNLOADING that have not finished yet. It is
   * set back to null whenever it empties, so isPending treats null as no pending downloads.
   */
  private Set<String> pendingDownloads;

  /**
   * Built once by getNotificationBuilder and reused, so progress updates only change the text and
   * progress on the same builder.
   */
  private NotificationCompat.Builder notificationBuilder;

  private NotificationManager notificationManager;

  /**
   * Number of downloads this service is waiting on. startDownload raises it and finish broadcasts
   * lower it, clamped at zero. At zero the map is saved if it changed and the foreground
   * notification is removed.
   */
  private int activeDownloads;

  /**
   * Carries every broadcast this class sends and receives; all of them stay in-process. It is
   * obtained in onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  private FileDownloaderReceiver downloaderReceiver;

  private AudioCacheLoaderReceiver loaderReceiver;

  private AudioCacheSaverReceiver saverReceiver;

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Name of the cache file the current map belongs to. It is sent with each download so the result
   * can be matched back to this map, or routed to the updater when the name differs. It is empty
   * until setCurrentFile runs.
   */
  private String currentFilename = "";

  /**
   * Name of the save in progress. startSaver skips a second save of the same name, and saver
   * broadcasts for any other name are ignored. It is reset to empty when the save ends.
   */
  private String savingFilename;

  /**
   * Name of the load in progress. startLoader refuses a second load of the same name, and loader
   * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when their name matches it.
   */
  private String loadingFilename;

  /**
   * When non-empty, a load of this name starts as soon as the running save ends, whether that save
   * succeeded, was cancelled or failed.
   */
  private String pendingFilename = "";

  /**
   * Stamped on each item status change and after a load is applied. Compared with lastSavedTime,
   * it tells whether the map has unsaved changes.
   */
  private long lastActivityTime;

  /**
   * Stamped when the saver confirms the save of savingFilename.
   */
  private long lastSavedTime;

  /**
   * Receives delete results from the map and turns them into a DELETED broadcast on success, or an
   * ERROR broadcast with the unable_to_delete_file message on failure.
   */
  private AudioCacheMap.DeleteListener mapListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean successful) {
          if (successful) {
            AudioCacheService.this.broadcastDeleted(filename, path);
            return;
          }
          AudioCacheService.this.broadcastError(filename,
              AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
      };

  /**
   * Field initializers run in textual order, so mapListener, declared above, is already set when
   * passed here. statusCallback is declared further down, so onCreate attaches it instead.
   */
  AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);

  /**
   * Registry of maps by cache filename, shared by the whole process and created on first put.
   * ConcurrentHashMap allows access from several threads without outside locking.
   */
  private static Map<String, AudioCacheMap> cacheMapsByName;

  /**
   * Registers a map under a name so that code receiving only the name in an intent can look the
   * map up. A null map removes the entry, and a null or empty name is ignored, so the registry
   * never holds an empty key.
   */
  public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cacheMapsByName == null) {
      cacheMapsByName = new ConcurrentHashMap<>();
    }
    if (audioCacheMap != null) {
      cacheMapsByName.put(filename, audioCacheMap);
    } else {
      cacheMapsByName.remove(filename);
    }
  }

  /**
   * Reports whether a cache file was recorded as missing by markNotFound. An empty name or an
   * absent preference gives false.
   */
  static boolean wasNotFound(Context context, String filename) {
    boolean notFound = false;
    if (filename.length() > 0) {
      // Same preference file and key prefix that markNotFound writes.
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return notFound;
  }

  /**
   * Returns null for a null or empty name, before any map was registered, or when no entry exists
   * for the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
      return cacheMapsByName.get(filename);
    }
    return null;
  }

  /**
   * Records in private preferences that a cache file is absent, under the key notfound_ plus the
   * name. apply writes in the background, so the call returns at once.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putBoolean("notfound_" + filename, true);
    editor.apply();
  }

  /**
   * True when a status changed after the last confirmed save. For example, activity at 5000 ms
   * after a save at 4000 ms means unsaved changes, while equal times mean none.
   */
  private boolean hasChanged() {
    return this.lastActivityTime > this.lastSavedTime;
  }

  private void saveIfChanged() {
    if (hasChanged()) {
      startSaver(this.currentFilename, this.audioCacheMap);
    }
  }

  /**
   * Starts the saver for a named map unless the name is empty, the map is null, or a save of that
   * same name is already running. It is started as a foreground service.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0 && cacheMap != null &&
        !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // Registered before the intent is sent, since the intent carries only the filename.
      putCacheMap(filename, cacheMap);
      intent.putExtra("com.lorralio.nadirjardi.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Sets up the notification channel, a working map and four receivers. Each receiver is
   * registered only if none exists yet, and onDestroy unregisters them.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // IMPORTANCE_LOW and VISIBILITY_SECRET keep the notification silent and off the lock screen.
    // The id "audio_cache" must match the one in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing map or the AudioCacheMap.EMPTY constant with a new map bound to
    // mapListener.
    if (this.audioCacheMap == null || this.audioCacheMap == AudioCacheMap.EMPTY) {
      this.audioCacheMap = new AudioCacheMap(this.mapListener);
    }

    // Status changes of this map are broadcast only once this listener is attached.
    this.audioCacheMap.statusListener = this.statusCallback;
    // Downloader results arrive on these five actions.
    if (this.downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.lorralio.nadirjardi.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.lorralio.nadirjardi.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.lorralio.nadirjardi.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.lorralio.nadirjardi.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.lorralio.nadirjardi.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.lorralio.nadirjardi.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.lorralio.nadirjardi.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.lorralio.nadirjardi.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
        // A newly registered saver receiver starts with no save in progress.
        this.savingFilename = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.lorralio.nadirjardi.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction(
              "com.lorralio.nadirjardi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.lorralio.nadirjardi.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.lorralio.nadirjardi.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
        // Likewise, no load is treated as running when the loader receiver is first registered.
        this.loadingFilename = "";
      }
    }

    if (this.updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.lorralio.nadirjardi.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.lorralio.nadirjardi.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.lorralio.nadirjardi.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Starts the loader as a plain service for a named cache file, unless the name is empty or a
   * load of that name is already running. A pending request for the same name is cleared because
   * this load now serves it.
   */
  final void startLoader(String filename) {
    if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.lorralio.nadirjardi.extra.FILENAME", filename);
    this.loadingFilename = filename;
    startService(intent);
    if (filename.equals(this.pendingFilename)) {
      this.pendingFilename = "";
    }
  }

  /**
   * Runs for each status change of the map it is attached to. It stamps lastActivityTime so
   * hasChanged turns true, broadcasts STATUS_CHANGE with the item key and the status enum name,
   * then notifies callback.
   */
  private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.lorralio.nadirjardi.extra.STATUS", status.name());
      intent.putExtra("com.lorralio.nadirjardi.extra.FILE", key);
      AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.callback != null) {
        AudioCacheService.this.callback.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Returns START_NOT_STICKY, so the service is not recreated just to receive a null intent.
   * Callers must set an action, because getAction() is dereferenced directly. START and SET_ITEM
   * only keep the service started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
   * name is given.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int returnValue = START_NOT_STICKY;
    String action = intent.getAction();
    if (action.equals("com.lorralio.nadirjardi.AudioCache.action.START")) return returnValue;
    if (action.equals("com.lorralio.nadirjardi.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
      // Example: a SAVE_CACHE intent with no FILENAME while currentFilename is a.cache saves under
      // a.cache. If both are empty, startSaver ignores the request.
      if ((filename == null || filename.length() == 0) && this.currentFilename != null &&
              this.currentFilename.length() > 0) filename = this.currentFilename;
      // With ONLY_IF_CHANGED false the save is requested regardless; with it true, the save is
      // requested only when hasChanged reports unsaved changes.
      if (!intent.getBooleanExtra("com.lorralio.nadirjardi.extra.ONLY_IF_CHANGED", false) ||
              hasChanged()) saveCache(filename);
    } else {
      if (action.equals("com.lorralio.nadirjardi.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && this.currentFilename != null &&
                this.currentFilename.length() > 0) filename = this.currentFilename;
        // startLoader ignores an empty name and a load already running for the same name.
        startLoader(filename);
      } else {
        if (action.equals("com.lorralio.nadirjardi.AudioCache.action.SET_ITEM")) return returnValue;
        if (action.equals("com.lorralio.nadirjardi.AudioCache.action.DOWNLOAD")) {
          String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
          boolean overwrite =
                  intent.getBooleanExtra("com.lorralio.nadirjardi.extra.OVERWRITE", false);
          boolean autoplay =
                  intent.getBooleanExtra("com.lorralio.nadirjardi.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = intent.getParcelableExtra(
                  "com.lorralio.nadirjardi.extra.AUTOPLAY_INTENT");
          // The AUTOPLAY_INTENT is passed on to the downloader, and the receivers send it once the
          // file has arrived.
          startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lorralio.nadirjardi.AudioCache.action.DELETE")) {
          String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
          // See deleteItem for the cases that do nothing.
          deleteItem(from);
        }
      }
    }
    // Unknown actions are ignored and get the same return value.
    return returnValue;
  }

  /**
   * Saves the current map under the given name, which may differ from currentFilename. There is no
   * changed check here.
   */
  final void saveCache(String filename) {
    startSaver(filename, audioCacheMap);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  /**
   * Creates the set on first use, because it is nulled whenever it empties. Adding a URI already
   * present leaves the set unchanged.
   */
  private void addPendingDownload(String uri) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(uri);
  }

  /**
   * These item accessors do nothing, or return a neutral value, when the map is null, which is the
   * case after onDestroy.
   */
  public final void setItemStatus(String filename, CacheItem.Status status) {
    if (this.audioCacheMap != null) {
      this.audioCacheMap.setStatus(filename, status);
    }
  }

  /**
   * The saved argument becomes the map's downloaded flag, which isCached, startDownload and
   * deleteItem read.
   */
  public final void setItemFlag(String filename, boolean saved) {
    if (this.audioCacheMap != null) {
      this.audioCacheMap.setDownloaded(filename, saved);
    }
  }

  public final void setItemProgress(String filename, int progress) {
    if (this.audioCacheMap != null) {
      this.audioCacheMap.setProgress(filename, progress);
    }
  }

  /**
   * Without a map, CacheItem.empty() is returned instead of null.
   */
  public final CacheItem getItem(String filename) {
    if (this.audioCacheMap != null) {
      return this.audioCacheMap.getItem(filename);
    }
    return CacheItem.empty();
  }

  public final boolean containsItem(String filename) {
    return (this.audioCacheMap != null && this.audioCacheMap.contains(filename));
  }

  public final boolean isCached(String filename) {
    return (this.audioCacheMap != null && this.audioCacheMap.isDownloaded(filename));
  }

  /**
   * Returns an empty string, not null, when there is no map.
   */
  public final String getPath(String filename) {
    if (this.audioCacheMap != null) {
      return this.audioCacheMap.getPath(filename);
    }
    return "";
  }

  /**
   * Receivers are unregistered first, so outcomes of the final save and of running downloads no
   * longer reach this instance.
   */
  @Override
  public void onDestroy() {
    if (this.downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      // Cleared here so the saveIfChanged below is not skipped as a duplicate of a save that is
      // still running.
      this.savingFilename = "";
    }
    if (this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }
    if (this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    // Must run before the map is nulled. startSaver registers the map in cacheMapsByName, which
    // keeps it reachable by name after this service lets go of it.
    saveIfChanged();
    if (this.audioCacheMap != null) {
      // Detaching the listeners stops the map from calling back into this destroyed service.
      this.audioCacheMap.statusListener = null;
      this.audioCacheMap.deleteListener = null;
    }
    this.audioCacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again after all of them had
    // unbound.
    return true;
  }

  /**
   * Null-safe membership test; false once the set has been dropped after emptying.
   */
  final boolean isPending(String uri) {
    return (this.pendingDownloads != null && uri != null &&
            this.pendingDownloads.contains(uri));
  }

  /**
   * A plain download with no overwrite and no autoplay.
   */
  public final boolean queueDownload(String uri) {
    return startDownload(uri, false, false, null);
  }

  /**
   * Starts a download of uri into the cache, or reports it as already cached. It returns true when
   * the URI is already pending, is found in the cache, or a new download starts. It returns false
   * with no map, an empty URI or unavailable storage. overwrite only decides whether the cache
   * check is skipped.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
      final PendingIntent autoplayIntent) {
    // A pending URI returns true before anything else, so a repeat request starts no second
    // download and leaves activeDownloads unchanged.
    if (isPending(uri)) return true;

    if (this.audioCacheMap == null || uri == null || uri.length() <= 0) return false;
    boolean alreadyInCache = false;
    String cachedItemPath = "";
    // The downloaded flag alone is not enough: the file must still exist on disk, otherwise the
    // item is downloaded again.
    if (!overwrite && this.audioCacheMap.isDownloaded(uri)) {
      cachedItemPath = this.audioCacheMap.getPath(uri);
      File file = new File(cachedItemPath);
      if (file.exists()) {
        alreadyInCache = true;
        // The item becomes READY and ALREADY_IN_CACHE carries the existing path. No download
        // starts and activeDownloads stays as it was.
        this.audioCacheMap.setStatus(uri, CacheItem.Status.READY);
        Intent intent = new Intent();
        intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorralio.nadirjardi.extra.FROM_URI", uri);
        intent.putExtra("com.lorralio.nadirjardi.extra.TO_PATH", cachedItemPath);
        this.localBroadcastManager.sendBroadcast(intent);
      }
    }
    // Storage is checked only after the cache check, so a cached item is still reported when
    // storage is unavailable.
    if (alreadyInCache || !StorageState.isAvailable()) return alreadyInCache;
    // Only a download that is started counts, since its finish is what lowers the count.
    Notification notification =
            getNotificationBuilder().setContentText("").build();
    // Example: two started downloads raise the count from 0 to 1 to 2. startForeground runs each
    // time with the same id, so the same notification is reused.
    this.activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
    // QUEUED is set before the downloader starts; DOWNLOADING follows when the downloader
    // announces it.
    this.audioCacheMap.setStatus(uri, CacheItem.Status.QUEUED);
    File cacheDir = new File(this.audioCacheMap.getDirectory());
    cacheDir.mkdirs();
    // The generated path is stored on the item and read back for the intent, so the item and the
    // downloader use the same TO_PATH.
    String filepath = this.audioCacheMap.generatePath(uri);
    this.audioCacheMap.setPath(uri, filepath);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.lorralio.nadirjardi.extra.FROM_URI", uri);
    intent.putExtra("com.lorralio.nadirjardi.extra.TO_PATH", this.audioCacheMap.getPath(uri));
    intent.putExtra("com.lorralio.nadirjardi.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.lorralio.nadirjardi.extra.AUTOPLAY", autoplay);
    // Tags the job with the current cache filename. The receiver compares this tag with
    // currentFilename to decide whether the result belongs to this map.
    intent.putExtra("com.lorralio.nadirjardi.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
    intent.putExtra("com.lorralio.nadirjardi.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.lorralio.nadirjardi.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    // The downloader always gets OVERWRITE false, whatever the overwrite argument.
    intent.putExtra("com.lorralio.nadirjardi.extra.OVERWRITE", false);
    // Lists text/html as a MIME type the downloader must not accept.
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.lorralio.nadirjardi.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
    startService(intent);
    // Marked pending only after the downloader is started, so isPending is false for this URI
    // until then.
    addPendingDownload(uri);
    return true;
  }

  /**
   * Each broadcast helper below sends a local broadcast with the DEFAULT category; listeners tell
   * them apart by action.
   */
  final void broadcastDownloaded(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorralio.nadirjardi.extra.FROM_URI", from);
    intent.putExtra("com.lorralio.nadirjardi.extra.TO_PATH", to);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorralio.nadirjardi.extra.FROM_URI", from);
    intent.putExtra("com.lorralio.nadirjardi.extra.TO_PATH", to);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError(String from, String message) {
    Intent intent = new Intent();
    intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorralio.nadirjardi.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.lorralio.nadirjardi.extra.FILE", from);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures with no message or no
   * specific item.
   */
  final void broadcastGenericError() {
    Intent intent = new Intent();
    intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorralio.nadirjardi.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorralio.nadirjardi.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorralio.nadirjardi.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Switches to the map registered for filename. If none is registered, a new empty map is
   * registered and a load is started; when that load reports LOADED for the current name, this
   * method runs again with saveExistingItems true. If one is registered, it gets this service's
   * listeners and, when asked, merge is called on it with the map in use as argument before it
   * replaces that map.
   */
  final void setCurrentFile(String filename, boolean saveExistingItems) {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap == null) {
      this.audioCacheMap = new AudioCacheMap(this.mapListener);
      this.audioCacheMap.statusListener = this.statusCallback;
      putCacheMap(filename, this.audioCacheMap);
      startLoader(filename);
    } else {
      cacheMap.deleteListener = this.mapListener;
      cacheMap.statusListener = this.statusCallback;
      if (saveExistingItems && this.audioCacheMap != null && cacheMap != this.audioCacheMap) {
        cacheMap.merge(this.audioCacheMap);
      }
      this.audioCacheMap = cacheMap;
    }
    // currentFilename changes even while the load is still running, so later downloads are already
    // tagged with the new name.
    this.currentFilename = filename;
  }

  /**
   * Built once, with the audio_cache channel id created in onCreate. It is ongoing and alerts only
   * once, so repeated progress updates on the same id do not alert again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }

  /**
   * Handles downloader broadcasts. A result is applied when its AUDIO_CACHE_FILENAME equals
   * currentFilename or its URI is already in the map. A finished download tagged with another
   * cache file is also handed to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String path;
      String action = intent.getAction();
      boolean isCurrentFile = false;
      String audioCacheFilename = intent.
              getStringExtra("com.lorralio.nadirjardi.extra.AUDIO_CACHE_FILENAME");
      if (audioCacheFilename != null && audioCacheFilename.equals(
              AudioCacheService.this.currentFilename))
        isCurrentFile = true;
      if (
              "com.lorralio.nadirjardi.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
        // Re-adding to pendingDownloads makes an announced download count as pending even if this
        // instance did not start it.
        if (from != null && from.length() > 0 &&
                (isCurrentFile || AudioCacheService.this.audioCacheMap.contains(from))) {
          String cachePath = intent.getStringExtra("com.lorralio.nadirjardi.extra.TO_PATH");
          AudioCacheService.this.audioCacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
          AudioCacheService.this.addPendingDownload(from);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.lorralio.nadirjardi.extra.FROM_URI", from);
          broadcastIntent.putExtra("com.lorralio.nadirjardi.extra.TO_PATH", cachePath);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      if ("com.lorralio.nadirjardi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (isCurrentFile || AudioCacheService.this.audioCacheMap.contains(from)) {
            String cachePath = intent.getStringExtra("com.lorralio.nadirjardi.extra.TO_PATH");
            AudioCacheService.this.audioCacheMap.setDownloaded(from, true);
            AudioCacheService.this.audioCacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.lorralio.nadirjardi.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(
                  "com.lorralio.nadirjardi.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                } 
              } 
            } 
            // Decided before the URI is removed from pendingDownloads below, since isPending would
            // be false afterwards.
            boolean activeDownload = false;
            if (isCurrentFile) {
              activeDownload = true;
            } else if (AudioCacheService.this.isPending(from)) {
              activeDownload = true;
            } 
            // The set is dropped when empty, which isPending and addPendingDownload both expect.
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(from);
              if (AudioCacheService.this.pendingDownloads.isEmpty())
                AudioCacheService.this.pendingDownloads = null; 
            } 
            AudioCacheService.this.broadcastDownloaded(from, cachePath);
            // Example: with two downloads running, the first DOWNLOADED lowers the count to 1 and
            // keeps the notification. The second lowers it to 0, saves if changed, and
            // stopForeground(true) removes the notification.
            if (activeDownload) {
              AudioCacheService.this.activeDownloads--;
              // The clamp keeps the count from going negative when more finishes arrive than
              // starts, for example for a download that was announced but not started here.
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              } 
            } 
          } 
          if (!isCurrentFile) {
            // Downloads for another cache file are recorded by the updater service.
            path = intent.getStringExtra("com.lorralio.nadirjardi.extra.TO_PATH");
            // Forwarded only when the cache filename, URI and path are all non-empty.
            if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {
              Intent updaterIntent = new Intent("com.lorralio.nadirjardi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              // Copies every extra of the downloader broadcast, then sets the updater's own cache
              // filename, KEY and PATH on top.
              updaterIntent.putExtras(intent.getExtras()); 
              updaterIntent.putExtra("com.lorralio.nadirjardi.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("com.lorralio.nadirjardi.extra.KEY", from);
              updaterIntent.putExtra("com.lorralio.nadirjardi.extra.PATH", path);
              // The updater's outcome comes back through AudioCacheUpdaterReceiver.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            } 
          } 
        } 
      } else if ("com.lorralio.nadirjardi.FileDownloader.broadcast.PROGRESS".
              equals(action)) {
        String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
        if (from != null && from.length() > 0 &&
                (isCurrentFile || AudioCacheService.this.audioCacheMap.contains(from))) {
          long loadedSize = intent.
                  getLongExtra("com.lorralio.nadirjardi.extra.PROGRESS_BYTES", 0L);
          long totalSize = intent.getLongExtra("com.lorralio.nadirjardi.extra.TOTAL_BYTES", 0L);
          String cachePath = intent.getStringExtra("com.lorralio.nadirjardi.extra.TO_PATH");
          if (cachePath == null)
            cachePath = ""; 
          // Only the file name is shown. For /data/cache/a.mp3 the last slash is at index 11, the
          // index is raised to 12, and the text becomes a.mp3. Backslashes are tried only when
          // there is no slash, and a path with neither is shown whole.
          int index = cachePath.lastIndexOf('/');
          if (index < 0)
            index = cachePath.lastIndexOf('\\'); 
          if (index >= 0)
            cachePath = cachePath.substring(++index); 
          // Byte counts are cast to int for setProgress; passing false for indeterminate draws a
          // real progress bar.
          Notification notification = AudioCacheService.this.
                  getNotificationBuilder().setContentText(cachePath).setProgress((int)totalSize, 
                  (int)loadedSize, false).build();
          // Updates the notification id used by startForeground rather than posting a new one.
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, 
                  notification);
        } 
      } else if ("com.lorralio.nadirjardi.FileDownloader.broadcast.CANCELLED".
              equals(action)) {
        String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
        if (from != null && from.length() > 0 &&
                (isCurrentFile || AudioCacheService.this.audioCacheMap.contains(from))) {
          // Any matching item is marked CANCELLED, but only a current-file or pending download
          // lowers the count.
          AudioCacheService.this.audioCacheMap.setStatus(from, CacheItem.Status.CANCELLED);
          if (isCurrentFile || AudioCacheService.this.isPending(from)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(from);
              if (AudioCacheService.this.pendingDownloads.isEmpty())
                AudioCacheService.this.pendingDownloads = null; 
            } 
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            } 
          } 
        } 
      } else if ("com.lorralio.nadirjardi.FileDownloader.broadcast.ERROR".
              equals(action)) {
        String from = intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI");
        if (from != null && from.length() > 0 &&
                (isCurrentFile || AudioCacheService.this.audioCacheMap.contains(from))) {
          AudioCacheService.this.audioCacheMap.setStatus(from, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.lorralio.nadirjardi.extra.ERROR_MESSAGE");
          // Passes on the downloader's message when present; otherwise a generic ERROR with no
          // message is sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.ERROR");
            errorIntent.addCategory("android.intent.category.DEFAULT");
            errorIntent.putExtra("com.lorralio.nadirjardi.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.lorralio.nadirjardi.extra.FILE", from);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            AudioCacheService.this.broadcastGenericError();
          }
          if (isCurrentFile || AudioCacheService.this.isPending(from)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(from);
              if (AudioCacheService.this.pendingDownloads.isEmpty())
                AudioCacheService.this.pendingDownloads = null; 
            } 
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            } 
          } 
        } 
      } 
    }
  }

  /**
   * Handles saver outcomes. An outcome counts only when its filename equals savingFilename, so
   * results for other names are ignored. Each counted outcome clears savingFilename and starts any
   * deferred load from pendingFilename.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheSaverReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorralio.nadirjardi.AudioCacheSaver.broadcast.SAVED".
              equals(action)) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          // hasChanged turns false until the next status change.
          AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
          Intent bcast = new Intent();
          bcast.setAction("com.lorralio.nadirjardi.AudioCache.broadcast.SAVED");
          bcast.addCategory("android.intent.category.DEFAULT");
          bcast.putExtra("com.lorralio.nadirjardi.extra.FILENAME", filename);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(bcast);
          AudioCacheService.this.savingFilename = "";
          // A load that was waiting on this save starts now.
          if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.
                  pendingFilename.length() > 0) {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          } 
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheSaver.broadcast.CANCELLED".
              equals(action)) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.savingFilename = "";
          if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.
                  pendingFilename.length() > 0) {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          } 
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheSaver.broadcast.ERROR".
              equals(action)) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          AudioCacheService.this.broadcastGenericError();
          AudioCacheService.this.savingFilename = "";
          if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.
                  pendingFilename.length() > 0) {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          } 
        } 
      } 
    }
  }

  /**
   * Handles loader outcomes. MERGE_AND_DELETE marks a load of another cache file whose items are
   * to be taken into the current map. Without it, only a load of currentFilename is applied.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheLoaderReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorralio.nadirjardi.AudioCacheLoader.broadcast.LOADED".
              equals(action)) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        boolean applied = false;
        if (intent.getBooleanExtra("com.lorralio.nadirjardi.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.length() > 0 &&
                  !filename.equals(AudioCacheService.this.currentFilename)) {
            // The loaded map is looked up by name in the registry; without an entry nothing is
            // applied and no LOADED is sent.
            AudioCacheMap candidate = AudioCacheService.getCacheMap(filename);
            if (candidate != null) {
              applied = true;
              if (candidate != null) {
                candidate.deleteListener = AudioCacheService.this.mapListener;
                candidate.statusListener = AudioCacheService.this.statusCallback;
                // merge is called on the loaded map with the map in use as argument; the loaded
                // map then replaces it and is registered under currentFilename.
                if (candidate != AudioCacheService.this.audioCacheMap &&
                        AudioCacheService.this.audioCacheMap != null)
                  candidate.merge(AudioCacheService.this.audioCacheMap); 
                AudioCacheService.this.audioCacheMap = candidate;
                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.audioCacheMap);
              } 
              // The merged cache file is deleted once its items are taken over.
              File file = AudioCacheService.this.getFileStreamPath(filename);
              final String path = file.getAbsolutePath();
              if (file.exists())
                (new DeleteFileTask(new DeleteFileTask.Callback() {
                  @Override
                  public final void onFinished(boolean successful) {
                  }
                })).execute(path); 
              // Recording the file as not found and removing its registry entry make wasNotFound
              // true and getCacheMap null for that name from now on.
              AudioCacheService.markNotFound(AudioCacheService.this, filename);
              if (AudioCacheService.cacheMapsByName != null)
                AudioCacheService.cacheMapsByName.remove(filename); 
            } 
          } 
          if (applied) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            // LOADED carries the merged file's name, not currentFilename.
            AudioCacheService.this.broadcastLoaded(filename);
          } 
        } else if (filename != null && filename.length() > 0 &&
                filename.equals(AudioCacheService.this.currentFilename)) {
          // Adopts the registered map for the current name, calling merge on it with the map that
          // was in use while loading.
          AudioCacheService.this.setCurrentFile(filename, true);
          if (filename.equals(AudioCacheService.this.pendingFilename)) {
            AudioCacheService.this.pendingFilename = "";
          } 
          AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
          AudioCacheService.this.broadcastLoaded(filename);
          // loadingFilename is cleared only here, after a load of the current file; a merge load
          // leaves it as it was.
          AudioCacheService.this.loadingFilename = "";
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheLoader.broadcast.CANCELLED".
              equals(action)) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.loadingFilename = "";
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
              equals(action)) {
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        // For a merge load, a missing file is only recorded, and no error is broadcast.
        if (intent.getBooleanExtra("com.lorralio.nadirjardi.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.broadcastGenericError();
          AudioCacheService.this.loadingFilename = "";
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheLoader.broadcast.ERROR".
              equals(action) &&
              !intent.getBooleanExtra("com.lorralio.nadirjardi.extra.MERGE_AND_DELETE", false)) {
        // Reached only for loads without MERGE_AND_DELETE; errors of merge loads are dropped by
        // the condition above.
        String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.broadcastGenericError();
          AudioCacheService.this.loadingFilename = "";
        } 
      } 
    }
  }

  /**
   * Handles updater outcomes for downloads that finished for another cache file. Only URIs still
   * pending here lower activeDownloads. A SAVED result is broadcast as DOWNLOADED either way, and
   * autoplay uses the extras copied over from the downloader.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public AudioCacheUpdaterReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String uri;
      String action = intent.getAction();
      if ("com.lorralio.nadirjardi.AudioCacheUpdater.broadcast.SAVED".
              equals(action)) {
        uri = intent.getStringExtra("com.lorralio.nadirjardi.extra.KEY");
        if (uri != null && uri.length() > 0) {
          String filepath = intent.getStringExtra("com.lorralio.nadirjardi.extra.PATH");
          if (intent.getBooleanExtra("com.lorralio.nadirjardi.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.lorralio.nadirjardi.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignore) {
              } 
            } 
          } 
          // A URI still pending here counts toward activeDownloads, so its finish lowers the
          // count; otherwise only DOWNLOADED is broadcast.
          if (AudioCacheService.this.isPending(uri)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty())
                AudioCacheService.this.pendingDownloads = null; 
            } 
            AudioCacheService.this.broadcastDownloaded(uri, filepath);
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            } 
          } else {
            AudioCacheService.this.broadcastDownloaded(uri, filepath);
          } 
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheUpdater.broadcast.CANCELLED".
              equals(action)) {
        uri = intent.getStringExtra("com.lorralio.nadirjardi.extra.KEY");
        if (uri != null && uri.length() > 0 &&
                AudioCacheService.this.isPending(uri)) {
          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(uri);
            if (AudioCacheService.this.pendingDownloads.isEmpty())
              AudioCacheService.this.pendingDownloads = null; 
          } 
          AudioCacheService.this.activeDownloads--;
          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          } 
        } 
      } else if ("com.lorralio.nadirjardi.AudioCacheUpdater.broadcast.ERROR".
              equals(action)) {
        uri = intent.getStringExtra("com.lorralio.nadirjardi.extra.KEY");
        if (uri != null && uri.length() > 0 &&
                AudioCacheService.this.isPending(uri)) {
          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(uri);
            if (AudioCacheService.this.pendingDownloads.isEmpty())
              AudioCacheService.this.pendingDownloads = null; 
          } 
          AudioCacheService.this.activeDownloads--;
          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          } 
        } 
      } 
    }
  }

  /**
   * Deletes the cached file of a downloaded URI. It returns false when there is no map, the URI is
   * empty, storage is unavailable, or the item is not marked downloaded. Otherwise it returns true
   * at once, before the background delete finishes.
   */
  public final boolean deleteItem(final String uri) {
    if (this.audioCacheMap == null || uri == null || uri.length() <= 0 ||
        !StorageState.isAvailable() ||
        !this.audioCacheMap.isDownloaded(uri)) {
      return false;
    }
    // An empty path leaves the item untouched, yet the method still returns true.
    final String path = this.audioCacheMap.getPath(uri);
    if (path != null && path.length() > 0) {
      File file = new File(path);
      if (file.exists()) {
        // On success the item is marked not downloaded and READY, and DELETED is broadcast. On
        // failure, ERROR is sent with the unable_to_delete_file message.
        DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.Callback() {
          @Override
          public final void onFinished(boolean deleted) {
            if (deleted) {
              AudioCacheService.this.audioCacheMap.setDownloaded(uri, false);
              AudioCacheService.this.audioCacheMap.setStatus(uri, CacheItem.Status.READY);
              AudioCacheService.this.broadcastDeleted(uri, path);
              return;
            }
            AudioCacheService.this.broadcastError(uri,
                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
          }
        });
        deleter.execute(path);
      } else {
        // A file that is already missing is only unmarked, with no DELETED broadcast.
        this.audioCacheMap.setDownloaded(uri, false);
        this.audioCacheMap.setStatus(uri, CacheItem.Status.READY);
      }
    }
    return true;
  }
}
