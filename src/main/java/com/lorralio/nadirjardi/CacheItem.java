/*
 * Mutable record whose defaults are READY, not downloaded, an empty path and zero progress;
 * AudioCacheMap changes its fields under the map's lock.
 */
package com.lorralio.nadirjardi;

/**
 * What the audio cache knows of one URI: its status, whether its file is downloaded, the file's
 * path and the download's progress.
 */
public final class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  Status status = Status.READY;
  boolean downloaded;
  String path = "";
  int progress;

  /**
   * The item of a URI that the cache does not hold.
   */
  static CacheItem empty() {
    return new CacheItem();
  }
}
