/*
 * Handles one SET_DOWNLOADED request at a time on its worker thread, under the same foreground
 * notification as AudioCacheSaver; an intent with any other action is dropped without a broadcast.
 */
package com.lorralio.nadirjardi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY at PATH) in the map of the cache file
 * AUDIO_CACHE_FILENAME, the registered one or else the one read from that file, and saves it.
 * Broadcasts SAVED, ERROR or, when stopped first, CANCELLED, each with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheWorker {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !"com.lorralio.nadirjardi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.lorralio.nadirjardi.extra.KEY");
    String result = "SAVED";
    try {
      // The registered map is changed in place, so a holder of it sees the new state at once; a
      // map read from the file serves only this request.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        // A missing file throws FileNotFoundException, which the IOException catch turns into
        // ERROR.
        map = AudioCacheMap.load(this, filename);
      }
      map.setDownloaded(key, true);
      map.setPath(key, intent.getStringExtra("com.lorralio.nadirjardi.extra.PATH"));
      // Set last, so a status listener finds the flag and path already in place.
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      // The item is changed before stopped is checked, so a cancelled request still leaves the map
      // updated, only unsaved.
      if (stopped) {
        result = "CANCELLED";
      } else {
        map.save(this, filename);
      }
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        result("com.lorralio.nadirjardi.AudioCacheUpdater.broadcast." + result, intent));
  }
}
