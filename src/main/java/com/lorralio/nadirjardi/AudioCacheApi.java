/*
 * Declares what the bound AudioCacheService offers: reading and setting one item's status, flag
 * and progress, asking for its path, and queueing, starting or deleting downloads.
 */
package com.lorralio.nadirjardi;

import android.app.PendingIntent;

/**
 * The calls that clients make on the bound AudioCacheService. Keys are the audio files' URIs.
 */
public interface AudioCacheApi {
  /**
   * AudioCacheMap.setStatus calls this after it stores the status, outside the map's lock.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  void setItemStatus(String key, CacheItem.Status status);

  void setItemFlag(String key, boolean downloaded);

  void setItemProgress(String key, int progress);

  CacheItem getItem(String key);

  boolean containsItem(String key);

  boolean isCached(String key);

  String getPath(String key);

  boolean queueDownload(String uri);

  boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean deleteItem(String uri);
}
