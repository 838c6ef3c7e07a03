/*
 * Runs each save as an IntentService request on one worker thread, under an ongoing foreground
 * notification.
 */
package com.lorralio.nadirjardi;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app file, then
 * broadcasts SAVED, ERROR or, when stopped first, CANCELLED, each with FILENAME.
 */
public class AudioCacheSaver extends CacheWorker {
  /**
   * The notification of the cache's foreground worker services, apart from the download one.
   */
  static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Posted in the "audio_cache" channel that AudioCacheService creates before it starts a worker.
   */
  static Notification foregroundNotification(Context context) {
    // Shared by AudioCacheSaver and AudioCacheUpdater, which both post it under NOTIFICATION_ID.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs once, when the service is created, before its first request is handled.
    startForeground(NOTIFICATION_ID, foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    // ERROR is the default: it stands when no map is registered under FILENAME or when save
    // throws.
    String result = "ERROR";
    // stopped is checked before writing; once save has begun, it runs to the end.
    if (stopped) {
      result = "CANCELLED";
    } else if (map != null) {
      try {
        map.save(this, filename);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        result("com.lorralio.nadirjardi.AudioCacheSaver.broadcast." + result, intent));
  }
}
