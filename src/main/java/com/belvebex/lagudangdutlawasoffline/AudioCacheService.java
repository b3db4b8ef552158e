/*
 * Keeps an in-memory audio cache map for the selected cache file, starts audio downloads into it,
 * and reports each outcome to the rest of the app as local broadcasts. Requests arrive as start
 * intents or as direct calls. Downloads, loads, saves and updates to other caches are handed to
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, whose
 * result broadcasts come back through four inner receivers registered in onCreate. Those receivers
 * update the map, the pending-download set and the activeDownloads counter; when the counter
 * returns to zero, the map is saved if it changed and the service leaves the foreground. Maps
 * reach the helper services through a static name-to-map registry, and savingFilename and
 * loadingFilename stop a second save or load of the same name from starting while one is running.
 */
package com.belvebex.lagudangdutlawasoffline;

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

import com.belvebex.lagudangdutlawasoffline.CacheItem.CacheStatus;
import com.belvebex.lagudangdutlawasoffline.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that downloads audio files and keeps track of them in an <code>AudioCacheMap</code>.
 * <code>AudioCacheService</code> uses the <code>FileDownloader</code> service to download the files, the
 * <code>AudioCacheLoader</code> to load the cache and the <code>AudioCacheSaver</code> to save it.
 *
 * When an audio file is downloaded, this service updates the <code>cacheMap</code>
 * and broadcasts <code>com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.DOWNLOADED</code> for other components
 * to receive this event.
 */
public class AudioCacheService extends Service implements CacheController {

  /**
   * Static, so a map registered here outlives any single service instance and is reachable by name
   * from anywhere in the process. It is created lazily on the first registration and is a
   * ConcurrentHashMap, so it can be read and written from more than one thread without extra
   * locking.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Registers a CacheMap given its filename.
   *
   * @param filename The filename of the cache.
   * @param map      The CacheMap object to be registered or <code>null</code> to clear the registration.
   */
  static public void registerCache(String filename, AudioCacheMap map) {
    // Null or empty names are ignored, so no map is ever stored under an empty key. A null map
    // removes the name instead of being stored, which matters because a ConcurrentHashMap rejects
    // null values.
    if ((filename != null) && (filename.length() > 0)) {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<>();

      if (cacheRegistry != null) {
        if (map != null) {
          cacheRegistry.put(filename, map);
        } else
          cacheRegistry.remove(filename);
      }
    }
  }

  /**
   * Retrieves a registered CacheMap.
   */
  static public AudioCacheMap getCacheMap(String filename) {
    // Returns null when the name is null or empty, when nothing has been registered yet, or when
    // the name has no map; selectCache treats null as "not in memory" and starts a load.
    if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
      return cacheRegistry.get(filename);
    else
      return null;
  }

  /**
   * One receiver per helper service. Each is created and registered with the local broadcast
   * manager in onCreate, and unregistered and set to null in onDestroy, so a non-null field means
   * the receiver is live.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Counts downloads started by downloadAudio that have not yet ended. It is clamped so it never
   * stays below zero. Example: two downloads start (2), one finishes (1), the other errors (0);
   * only that second end saves a changed cache and calls stopForeground.
   */
  private int activeDownloads;
  /**
   * Keys of downloads in progress. The set is null rather than empty when no key is pending, so
   * readers go through isPendingDownload, which handles the null case.
   */
  private Set<String> pendingDownloads;
  /** Autoplay intents of "download and play" requests made while that download was pending. */
  private final Map<String, PendingIntent> lateAutoplayIntents = new ConcurrentHashMap<>();

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Wall-clock milliseconds of the last confirmed save and of the last status change;
   * hasChangedSinceSave compares the two.
   */
  private long lastSaveTime;
  private long lastChangeTime;

  /**
   * Called where the download counter reaches zero and in onDestroy. It saves the current map
   * under currentFilename only when a status change has happened since the last SAVED result.
   */
  private void saveCacheIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * Stores a boolean keyed by "notfound_" plus the cache name in this service's private
   * preferences file. mergeAndDeleteCache reads the same key to skip files already known to be
   * gone. apply updates the in-memory preferences at once and writes to disk asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Name of the save or load currently running, or empty when none is running. startSaver and
   * startLoader refuse a second request for the same name, and the receivers clear the field when
   * the matching result arrives.
   */
  private String savingFilename;
  private String loadingFilename;
  /**
   * Name under which cacheMap is registered and saved. Empty means no cache file is selected yet:
   * setCurrentCache then selects the next name with merging, and startSaver ignores saves under
   * it.
   */
  private String currentFilename = "";
  /**
   * Name to load once the running save ends. The saver receiver starts it after SAVED, CANCELLED
   * or ERROR, and startLoader clears it when that name is started directly.
   */
  private String queuedFilename = "";
  private StatusListener statusListener;
  /**
   * In-process broadcast manager; every event this service sends or listens for goes through it,
   * so the broadcasts stay inside the app process.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Registers the map under the name before starting the saver, so a getCacheMap lookup by that
   * name returns this map. A request for the name already being saved is dropped, not queued. An
   * empty name or a null map does nothing. On Android O and later,
   * ContextCompat.startForegroundService starts the saver as a foreground service.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if ((filename != null) && (filename.length() > 0) && (map != null) &&
        (!filename.equals(savingFilename))) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, map);
      intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Starts a background load unless the same name is already loading; the result comes back
   * through AudioCacheLoaderReceiver. If the queued name is started here directly, the queue is
   * cleared so the same name is not loaded again after the next save ends.
   */
  final void startLoader(String filename) {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(queuedFilename))
        queuedFilename = "";
    }
  }

  /**
   * When no map is registered under the name, a fresh empty map replaces cacheMap, is registered
   * and starts loading; mergeCache has no effect on that path. When a map is registered, it takes
   * over this service's listeners. If mergeCache is set and that map differs from cacheMap, it
   * first receives cacheMap's entries, and then it becomes current.
   */
  private void selectCache(String filename, boolean mergeCache) {
    // Ensure audio cache is in memory
    AudioCacheMap map = getCacheMap(filename);
    if (map == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = broadcastStatusListener;
      registerCache(filename, cacheMap);
      startLoader(filename);
    } else {
      // Merging and listeners
      map.deleteListener = mapListener;
      // Both listeners are attached again because a registered map can outlive an earlier service
      // instance, and onDestroy detaches them from the map it held.
      map.statusListener = broadcastStatusListener;

      // If mergeCache is true, merge with cacheMap
      if (mergeCache && (cacheMap != null) && (map != cacheMap)) {
        map.mergeFrom(cacheMap);
      }

      cacheMap = map;
    }

    // The name is recorded even while a load is still running, so the LOADED receiver recognises
    // the result for this name as the current cache.
    currentFilename = filename;
  }

  /**
   * Strictly greater, so a change in the same millisecond as a save counts as saved. Example: a
   * change at 1000 and a save at 1500 give false; a later change at 2000 gives true.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Internal cache deletion listener <code>AudioCacheMap.DeleteListener</code>.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteResult(String filename, String path, boolean result) {
      // A failed delete is reported as an ERROR broadcast with a message naming the path, never as
      // DELETED.
      if (result) {
        broadcastDeleted(filename, path);
      } else
        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Field initializers run in order. mapListener is declared above, so this map gets a non-null
   * delete listener. broadcastStatusListener is declared below and is still null at this point,
   * which is why onCreate attaches it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Internal status listener <code>StatusListener</code> for broadcasting any of the statuses for <code>CacheMap</code>.
   */
  private StatusListener broadcastStatusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheStatus status) {
      // Stamping lastChangeTime is what marks the cache as unsaved for hasChangedSinceSave. Each
      // status change reported through this listener therefore leads to a save at the next
      // save-if-changed point.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Send data
      intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.STATUS", status.name());
      intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILE", key);
      broadcastManager.sendBroadcast(intent);

      // Optional extra listener, called after the broadcast; it stays null unless assigned.
      if (statusListener != null)
        statusListener.onStatusChanged(key, status);
    }
  };

  /**
   * Adds the key of the item to download to the pending download set <code>pendingDownloads</code>.
   */
  private void addPendingDownload(String key) {
    // Created lazily; the receivers set it back to null once the last key is removed.
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  /**
   * Builds the notification for downloads on the first time only.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused. Later calls to setContentText and setProgress change this shared
    // builder, so each build starts from the last values set. The channel id matches the one
    // created in onCreate, and setOnlyAlertOnce keeps repeated progress updates from alerting
    // again.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder built around this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Setup for notification
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; on older versions the builder ignores the
    // channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      // Low importance, with no lights, vibration, badge or lock-screen display, keeps the ongoing
      // download notification quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a null map or the shared EMPTY_MAP placeholder, so the status listener below is
    // attached only to a map this service owns.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
      cacheMap = new AudioCacheMap(mapListener);

    // Attached here rather than at construction because broadcastStatusListener is initialized
    // after cacheMap.
    cacheMap.statusListener = broadcastStatusListener;

    // Downloader receiver setup
    if (downloaderReceiver == null) {
      // These are the only downloader events this service reacts to; FileDownloaderReceiver tells
      // them apart by action.
      IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    // Saver receiver setup
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Marks that nothing is being saved yet; startSaver compares new requests against this
        // value.
        savingFilename = "";
      }
    }

    // Loader receiver setup
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Marks that nothing is loading yet; startLoader compares new requests against this value.
        loadingFilename = "";
      }
    }

    // Updater receiver setup
    if (updaterReceiver == null) {
      // The updater reports writes into caches other than the current one; the DOWNLOADED handler
      // in FileDownloaderReceiver starts those writes.
      IntentFilter filter = new IntentFilter("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Cleanup receivers
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Save the cache if something changed
    saveCacheIfChanged();

    // The saver started just above still finds this map, because startSaver registered it in the
    // static registry. The listeners are detached so that the registered map no longer calls into
    // this destroyed instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    // With cacheMap null, the setters below do nothing and the accessors return their empty
    // defaults if called after destroy.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action. START and SET_ITEM do nothing beyond creating and starting the
    // service if it is not running yet.
    final String action = intent.getAction();

    if (action.equals("com.belvebex.lagudangdutlawasoffline.AudioCache.action.START")) {
      /* Nothing to do */
    } else if (action.equals("com.belvebex.lagudangdutlawasoffline.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current cache name. If both are empty,
      // saveCache receives that empty or null name and startSaver ignores it.
      if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
        filename = currentFilename;
      // With ONLY_IF_CHANGED set, the save is skipped unless a status change has happened since
      // the last confirmed save; without it, the save is requested regardless.
      boolean onlyIfChanged = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.ONLY_IF_CHANGED", false);
      if ((!onlyIfChanged) || hasChangedSinceSave())
        saveCache(filename);
    } else if (action.equals("com.belvebex.lagudangdutlawasoffline.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
      if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
        filename = currentFilename;
      // Uses the same fallback to the current name; startLoader ignores an empty name or one that
      // is already loading.
      startLoader(filename);
    } else if (action.equals("com.belvebex.lagudangdutlawasoffline.AudioCache.action.SET_ITEM")) {
      /* Nothing to do */
    } else if (action.equals("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DOWNLOAD")) {
      // The URI is both the download source and the key of the cache entry.
      String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", false);
      // Optional. It is sent when the download completes, or at once if the file is already
      // cached.
      PendingIntent pendingIntent = intent.getParcelableExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT");
      downloadAudio(key, overwrite, autoplay, pendingIntent);
    } else if (action.equals("com.belvebex.lagudangdutlawasoffline.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
      deleteCache(key);
    }

    // START_NOT_STICKY: if the process is killed, the system does not restart the service until a
    // new start request arrives.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind instead of onBind when clients bind again.
    return true;
  }

  /**
   * Internal broadcast receiver for updating the cache.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // SAVED means AudioCacheUpdater has written a finished download into another cache. The
      // AUTOPLAY extras arrive because the DOWNLOADED handler copies all of the downloader's
      // extras into the updater intent.
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                // A cancelled PendingIntent is ignored; playback simply does not start.
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // Broadcast the downloaded event
          if (isPendingDownload(key)) {
            // Only a key still pending here reduces activeDownloads. Otherwise the event is only
            // re-broadcast as DOWNLOADED.
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, path);

            // Clamped at zero so the counter never stays negative. The end event that brings it to
            // zero saves a changed cache and removes the foreground state.
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              // stopForeground(true) also removes the notification, which carries the id used for
              // startForeground.
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancel and error from the updater only settle the pending set and the counter; no
        // broadcast is sent for them here.
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Internal broadcast receiver for handling events sent by the <code>FileDownloader</code> service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // Each download carries the cache name it was started for. Events for the current cache are
      // handled, and events for another cache only when the current map already marks the key as
      // downloaded.
      String intentFilename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.AUDIO_CACHE_FILENAME");
      boolean forCurrentCache = (intentFilename != null) && (intentFilename.equals(currentFilename));

      // Handle downloading event
      if ("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          // The key is also added to the pending set here, so a later downloadAudio call for it is
          // absorbed as a late autoplay instead of starting a second download.
          if (forCurrentCache || cacheMap.isDownloaded(key)) {
            String path = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH");
            cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
            addPendingDownload(key);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", key);
            downloadingIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      // Handle downloaded event
      if ("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if (forCurrentCache || cacheMap.isDownloaded(key)) {
            String path = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH");
            // The downloaded flag and the DOWNLOADED status are set before either autoplay intent
            // is sent.
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // A late autoplay, kept when downloadAudio was called again while this key was
            // pending, is sent only if the download itself did not carry autoplay, so playback is
            // not started twice. It is removed either way, so no intent stays stored for a
            // finished key.
            PendingIntent lateAutoplayIntent = lateAutoplayIntents.remove(key);
            if ((lateAutoplayIntent != null) && !autoplay) {
              try {
                lateAutoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
            // Computed before the key leaves the pending set, because afterwards isPendingDownload
            // would return false.
            boolean isActive = (forCurrentCache || isPendingDownload(key));

            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, path);

            if (isActive) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }

          // Downloaded for another cache: let the updater store it there
          if (!forCurrentCache) {
            // For another cache, the result is forwarded to AudioCacheUpdater with all of the
            // original extras plus the cache name, KEY and PATH, which its SAVED broadcast reports
            // back. Nothing is forwarded unless all three values are non-empty.
            String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.AUDIO_CACHE_FILENAME");
            String downloadedKey = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
            String path = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH");

            if (filename != null && !filename.isEmpty() && downloadedKey != null && !downloadedKey.isEmpty() && path != null && !path.isEmpty()) {
              Intent updateIntent = new Intent("com.belvebex.lagudangdutlawasoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.KEY", downloadedKey);
              updateIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      // Handle download progress
      if ("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if (forCurrentCache || cacheMap.isDownloaded(key)) {
            // Missing byte counts default to 0.
            long bytesRead = intent.getLongExtra("com.belvebex.lagudangdutlawasoffline.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.belvebex.lagudangdutlawasoffline.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH");
            // Only the last path segment is shown: "/music/song1.mp3" becomes "song1.mp3". A
            // backslash is tried only when the path has no "/", and a path with neither separator
            // is shown whole.
            String filename = "";
            if (path != null) {
              filename = path;
              int index = filename.lastIndexOf('/');
              if (index < 0)
                index = filename.lastIndexOf('\\');
              if (index >= 0)
                filename = filename.substring(index + 1);
            }
            // Byte counts are narrowed to int for setProgress. The notification id is the one
            // given to startForeground, so the foreground notification is updated in place.
            Notification notification = getNotificationBuilder().setContentText(filename)
                .setProgress((int) totalBytes, (int) bytesRead, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      // Handle cancellation event
      if ("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if (forCurrentCache || cacheMap.isDownloaded(key)) {
            // A stored late autoplay is discarded so that it cannot fire on a later successful
            // download of the same key.
            cacheMap.setStatus(key, CacheStatus.CANCELLED);
            lateAutoplayIntents.remove(key);
            // For the current cache, the counter is reduced even when the key is no longer
            // pending.
            if (forCurrentCache || isPendingDownload(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      // Handle error event
      if ("com.belvebex.lagudangdutlawasoffline.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if (forCurrentCache || cacheMap.isDownloaded(key)) {
            cacheMap.setStatus(key, CacheStatus.ERROR);
            lateAutoplayIntents.remove(key);
            // Without a message, broadcastError sends an ERROR with an empty FILE, so the failing
            // key is not reported.
            String message = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE");
            if ((message != null) && (message.length() > 0)) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The downloader's message and the 'from uri', as broadcastErrorMessage sends them.
              errorIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE", message);
              errorIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILE", key);
              broadcastManager.sendBroadcast(errorIntent);
            } else
              broadcastError();
            if (forCurrentCache || isPendingDownload(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Receiver of the broadcasts used to notify when the cache has been loaded from storage.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // Loaded from storage
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        boolean handled = false;
        if (filename != null && filename.length() > 0) {
          // MERGE_AND_DELETE marks loads started by mergeAndDeleteCache. A plain load is acted on
          // only when it is for the current cache name.
          boolean mergeAndDelete = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
              // The loaded map is looked up in the registry by its file name. If no map is
              // registered under that name, the event is dropped and no LOADED broadcast is sent.
              AudioCacheMap map = getCacheMap(filename);
              if (map == null) {
              } else {
                if (map != null) {
                  map.deleteListener = mapListener;
                  map.statusListener = broadcastStatusListener;

                  // Merge the current cache into the loaded one
                  if ((map != cacheMap) && (cacheMap != null)) {
                    // The in-memory entries are merged into the loaded map, which then becomes
                    // current and is registered and saved under currentFilename. With an empty
                    // currentFilename, registerCache and startSaver both ignore the call.
                    map.mergeFrom(cacheMap);
                  }

                  cacheMap = map;
                  registerCache(currentFilename, cacheMap);
                  // Saved under currentFilename before the old file below is deleted.
                  startSaver(currentFilename, cacheMap);
                }

                // Delete from storage if found
                File file = getFileStreamPath(filename);
                String fullPath = file.getAbsolutePath();
                // The old file is in app-private file storage and is deleted asynchronously, with
                // the result ignored. Marking it as not found and removing its registry entry keep
                // mergeAndDeleteCache from loading it again.
                if (file.exists()) {
                  new FileDeleteTask(new DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                  }).execute(new String[]{fullPath});
                }
                markNotFound(AudioCacheService.this, filename);

                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                  cacheRegistry.remove(filename);

                // Leads to the LOADED broadcast below, which carries the old file name.
                handled = true;
              }
            }
          } else {
            // Select this cache (will automatically start loading the cache from storage if needed)
            if (filename.equals(currentFilename)) {
              // Ensure this is the current cache
              selectCache(filename, true);

              // The selectCache call above finds the map registered under this name and merges
              // cacheMap into it when the two differ.
              if (filename.equals(queuedFilename))
                queuedFilename = "";
              // Stamping the change time makes the loaded and merged map count as unsaved, so the
              // next save-if-changed point writes it back.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);

              loadingFilename = "";
            }
          }
        }

        if (handled) {
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
        }
      }

      // Cancelled loading
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        // Results for a name other than loadingFilename come from an earlier load and are ignored.
        if ((filename != null) && (filename.equals(loadingFilename))) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }

      // File not found when loading
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.MERGE_AND_DELETE", false);
        // For merge loads, a missing file is remembered rather than reported; an ERROR for a merge
        // load is ignored as well.
        if (mergeAndDelete) {
          // Remember that this file does not exist
          markNotFound(AudioCacheService.this, filename);
        } else {
          if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }

      // Error received when loading
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.belvebex.lagudangdutlawasoffline.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete && (filename != null) && (filename.equals(loadingFilename))) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Receiver of the broadcasts used to notify when the cache has been saved to storage.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // Saved to storage
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        // Only the result for the save that is running counts. lastSaveTime is stamped on SAVED
        // alone, so a cancelled or failed save leaves the cache marked as changed.
        if ((filename != null) && (filename.equals(savingFilename))) {
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // Whatever the outcome of the save, a load queued behind it starts once it ends.
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      // Cancelled saving
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename))) {
          broadcastCancelled(filename);
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      // Error received when saving
      if ("com.belvebex.lagudangdutlawasoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename))) {
          broadcastError();
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * These setters act on the current map only, and do nothing once onDestroy has set cacheMap to
   * null.
   */
  public final void setItemStatus(String key, CacheStatus status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  public final void setItemProgress(String key, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(key, progress);
  }

  public final void setItemDownloaded(String key, boolean downloaded) {
    if (cacheMap != null)
      cacheMap.setDownloaded(key, downloaded);
  }

  /*-----------------*/
  /*---Broadcasts---*/
  /*-----------------*/

  final void broadcastDownloaded(String key, String path) {
    // Every AudioCache broadcast uses CATEGORY_DEFAULT and is sent in-process. DOWNLOADED and
    // DELETED both carry the key as FROM_URI and the file path as TO_PATH.
    Intent intent = new Intent();
    intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Send data
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", key);
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Send data
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", key);
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * LOADED and CANCELLED carry only the cache file name.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Send data
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Send data
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for failures not tied to one item; it has no ERROR_MESSAGE extra.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // No error message text and no file
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same action as broadcastError, but it carries the message text and the item key, so listeners
   * can show which item failed.
   */
  final void broadcastErrorMessage(String key, String error) {
    Intent intent = new Intent();
    intent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Send error message and 'from uri'
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Deletes the downloaded audio file given <em>fromUri</em> and marks the cache entry
   * as not downloaded.
   */
  public final boolean deleteCache(String key) {
    // Returns true as soon as the key is found in the map, before the asynchronous delete
    // finishes; the outcome arrives later as DELETED or ERROR. An entry whose path is empty is
    // left unchanged but still returns true.
    if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
      if (NetworkChecker.isAvailable()) {
        if (cacheMap.contains(key)) {
          String path = cacheMap.getPath(key);
          if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
              // The callback runs after the delete task ends and updates the map only then, so the
              // item stays marked as downloaded until the file is gone.
              new FileDeleteTask(new DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                  if (success) {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheStatus.READY);
                    broadcastDeleted(key, path);
                  } else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }).execute(new String[]{path});
            } else {
              // A file that is already gone is reset at once, without a DELETED broadcast.
              cacheMap.setDownloaded(key, false);
              cacheMap.setStatus(key, CacheStatus.READY);
            }
          }
          return true;
        }
      }
    }

    return false;
  }

  public final void setCurrentCache(String filename) {
    // The name must not be null; an empty name does nothing, and reselecting the current name does
    // nothing. Switching from a named cache registers and saves the old map and then selects the
    // new one without merging. From an unnamed cache, the new one is selected with merging. After
    // onDestroy, the new name is selected directly.
    if (filename.length() > 0) {
      // Switching to other filename?
      if (cacheMap != null) {
        // Check to see is this is a new one
        if (filename.equals(currentFilename))
          return;

        // No current one: merge it into the new one
        if ((currentFilename == null) || (currentFilename.length() <= 0)) {
          selectCache(filename, true);
          return;
        }

        // Save current one first
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
      }

      // Select the new one (may cause a load)
      selectCache(filename, false);
    }
  }

  public final void mergeAndDeleteCache(String filename) {
    // The name must not be null; an empty name does nothing.
    if (filename.length() > 0) {
      // Skip files already known to be missing
      boolean notFound = false;
      if (filename.length() > 0) {
        // Reads the flag that markNotFound writes, so a file reported missing once is not loaded
        // again.
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null)
          notFound = preferences.getBoolean("notfound_" + filename, false);
      }

      // Load and merge
      if (!notFound && !filename.equals(currentFilename)) {
        // The current cache is never merged into itself. The result reaches
        // AudioCacheLoaderReceiver with MERGE_AND_DELETE set. This path bypasses startLoader, so
        // loadingFilename is left unchanged.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FILENAME", filename);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  final boolean isPendingDownload(String key) {
    // A null key or an absent set gives false.
    return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
  }

  /**
   * Downloads the audio given <em>fromUri</em> and creates an entry in the cache.
   */
  public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A second request for a pending key starts nothing and returns true. Its autoplay intent is
    // kept for the DOWNLOADED handler, and a later request replaces an earlier stored one.
    if (isPendingDownload(fromUri)) {
      // An autoplay asked for now is sent when that download ends.
      if (autoplay && (autoplayIntent != null))
        lateAutoplayIntents.put(fromUri, autoplayIntent);
      return true;
    }

    // Show the downloading notification
    Notification notification = getNotificationBuilder().setContentText("").build();

    // The content text is reset first, because the shared builder still holds the file name from
    // earlier progress updates. The method returns false for a null map, a null or empty URI, or
    // no network.
    if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
      if (!overwrite) {
        // Check first if already downloaded (file still exists)
        if (cacheMap.contains(fromUri)) {
          // Without overwrite, an entry whose file still exists is served from the cache: its
          // status becomes READY, ALREADY_IN_CACHE is broadcast and autoplay is sent at once.
          // Nothing is downloaded and activeDownloads is unchanged. An entry whose file is gone
          // falls through to a new download.
          String path = cacheMap.getPath(fromUri);
          File file = new File(path);
          if (file.exists()) {
            // Already downloaded
            cacheMap.setStatus(fromUri, CacheStatus.READY);
            Intent alreadyInCacheIntent = new Intent();
            alreadyInCacheIntent.setAction("com.belvebex.lagudangdutlawasoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
            alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
            alreadyInCacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", fromUri);
            alreadyInCacheIntent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(alreadyInCacheIntent);
            // As after a finished download, an asked-for autoplay plays the file now.
            if (autoplay && (autoplayIntent != null)) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
            return true;
          }
        }
      }

      // With no network, nothing is queued, the counter is unchanged and false is returned.
      if (NetworkChecker.isAvailable()) {
        // QUEUED is set first, so cancelDownload can cancel the request before any DOWNLOADING
        // event arrives.
        cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

        // Create folder if needed
        String cacheDir = cacheMap.getDirectory();
        File folder = new File(cacheDir);
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists.
        folder.mkdirs();

        // Select a filename for the audio
        String path = cacheMap.createPath(fromUri);
        // The new path is stored before the download starts, so the TO_PATH sent to the downloader
        // matches the one the map holds.
        cacheMap.setPath(fromUri, path);

        // Download the audio file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY", autoplay);
        // The cache name lets FileDownloaderReceiver tell whether the result belongs to the
        // current cache or must be forwarded to AudioCacheUpdater.
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is given OVERWRITE false; the overwrite argument only decides whether the
        // already-cached check above runs.
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.OVERWRITE", false);
        // text/html is passed to the downloader as the one unacceptable response type.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.belvebex.lagudangdutlawasoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The counter goes up and the service enters the foreground only for a download that
        // starts; its end event brings the counter back down.
        activeDownloads++;
        // The counter is raised and the service enters the foreground before the downloader
        // starts. The pending key is added afterwards, within this same call.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        addPendingDownload(fromUri);
        return true;
      }
    }

    return false;
  }

  /**
   * Cancel the download for the given audio file.
   */
  public final void cancelDownload(String key) {
    // Only QUEUED or DOWNLOADING items are cancelled. The CANCELLED branch of
    // FileDownloaderReceiver settles the pending set and the counter.
    if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
      CacheStatus status = cacheMap.getStatus(key);
      if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
        Intent intent = new Intent("com.belvebex.lagudangdutlawasoffline.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.FROM_URI", key);
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.belvebex.lagudangdutlawasoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Once cacheMap is null, these accessors return an empty item, false or an empty string.
   */
  public final CacheItem getCacheItem(String key) {
    return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
  }

  public final boolean isItemDownloaded(String key) {
    return (cacheMap != null) ? cacheMap.isDownloaded(key) : false;
  }

  public final boolean isCached(String key) {
    return (cacheMap != null) ? cacheMap.contains(key) : false;
  }

  public final String getCachePath(String key) {
    return (cacheMap != null) ? cacheMap.getPath(key) : "";
  }

  /**
   * Joins a bare file name onto the cache directory; a null or empty name, or a null map, gives an
   * empty string.
   */
  public final String getCacheFilePath(String fileName) {
    return ((cacheMap != null) && (fileName != null) && (fileName.length() > 0))
        ? new File(cacheMap.getDirectory(), fileName).getAbsolutePath() : "";
  }

  /**
   * Plain download: an existing cached file is kept and no autoplay is requested.
   */
  public final boolean download(String fromUri) {
    return downloadAudio(fromUri, false, false, null);
  }

  /**
   * Saves the current map under the given name, which also registers it under that name. An empty
   * name, or one already being saved, is ignored.
   */
  private void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }
}
