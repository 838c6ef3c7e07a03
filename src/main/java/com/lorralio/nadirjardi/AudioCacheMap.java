/*
 * Keeps the audio cache's record for each URI in a HashMap guarded by the map's own lock, creates
 * a missing record on its first write, and reads and writes the records as a small binary file.
 * Readers return defaults for unknown keys instead of creating records: getItem gives a fresh
 * empty item, getPath an empty string and isDownloaded false. setStatus stores the status and then
 * tells statusListener. generatePath picks a file under getDirectory for a new download, and merge
 * combines two maps, favouring downloaded items.
 */
package com.lorralio.nadirjardi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The index of an audio cache file: one CacheItem for each URI key. Its methods are synchronized,
 * because the saver and updater read and change it on their worker threads.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String filename, String path, boolean successful);
  }

  /**
   * The file format: MAGIC, the item count, then each key with its item's status name,
   * downloaded flag, path and progress.
   */
  private static final int MAGIC = 0x41434d31;

  /**
   * Shared instance with no delete listener; anything written into it is seen by every user of
   * EMPTY.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * volatile, so a listener set on one thread is seen by setStatus running on another.
   */
  volatile AudioCacheApi.StatusListener statusListener;

  volatile DeleteListener deleteListener;

  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Not synchronized itself: callers hold this map's lock, or own the map alone, as load does.
   */
  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // A fresh empty item each time, never stored, so changing it does not add the key.
    return item != null ? item : CacheItem.empty();
  }

  synchronized boolean isDownloaded(String key) {
    CacheItem item = items.get(key);
    return item != null && item.downloaded;
  }

  synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    // An unknown key gives an empty string, not null.
    return item != null ? item.path : "";
  }

  synchronized void setPath(String key, String path) {
    obtain(key).path = path;
  }

  synchronized void setDownloaded(String key, boolean downloaded) {
    obtain(key).downloaded = downloaded;
  }

  synchronized void setProgress(String key, int progress) {
    obtain(key).progress = progress;
  }

  void setStatus(String key, CacheItem.Status status) {
    synchronized (this) {
      obtain(key).status = status;
    }
    // The listener is read once into a local and called after the lock is released, so it runs
    // without holding this map's monitor and may call back into the map.
    AudioCacheApi.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  /**
   * The cache folder, on external storage.
   */
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.lorralio.nadirjardi/files/audio").getAbsolutePath();
  }

  /**
   * A file in the cache folder named after the URI's last segment, behind the URI's hash so that
   * two URIs with the same name do not share a file.
   */
  String generatePath(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    if (name == null) {
      name = "audio";
    }
    // Example: a last segment "my song.mp3" becomes "my_song.mp3", behind the URI's hashCode in
    // hex and an underscore. A negative hashCode gives eight hex digits with no sign, and a URI
    // with no path segment uses "audio".
    return new File(getDirectory(),
        Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
  }

  /**
   * Takes in the other map's items. Where both hold a key, this map's item stays unless only the
   * other one is downloaded.
   */
  void merge(AudioCacheMap other) {
    Map<String, CacheItem> incoming;
    // The other map is copied under its own lock and merged under this one's, so the two locks are
    // never held together and two maps merging each other cannot deadlock.
    synchronized (other) {
      incoming = new HashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
        CacheItem mine = items.get(entry.getKey());
        // Example: if this item is not downloaded and the other is, the other wins; if both are
        // downloaded, or neither, this one stays. The incoming CacheItem object itself is stored,
        // so both maps then share it.
        if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  /**
   * Writes the map to the app file of that name.
   */
  synchronized void save(Context context, String filename) throws IOException {
    // MODE_PRIVATE replaces the whole file; try-with-resources closes the stream and flushes its
    // buffer, even when a write throws.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      out.writeInt(MAGIC);
      out.writeInt(items.size());
      // Entries are written in HashMap order; load does not depend on any order.
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.status.name());
        out.writeBoolean(item.downloaded);
        out.writeUTF(item.path);
        out.writeInt(item.progress);
      }
    }
  }

  /**
   * Reads the app file of that name into a new map: a missing file throws FileNotFoundException,
   * a damaged one IOException.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
      if (in.readInt() != MAGIC) {
        throw new IOException("not an audio cache file: " + filename);
      }
      // A count of zero or less reads no items. A key seen twice reuses its item, so the later
      // values win. A status name that isn't in CacheItem.Status makes valueOf throw
      // IllegalArgumentException, and a file cut short throws EOFException.
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = map.obtain(in.readUTF());
        item.status = CacheItem.Status.valueOf(in.readUTF());
        item.downloaded = in.readBoolean();
        item.path = in.readUTF();
        item.progress = in.readInt();
      }
    }
    return map;
  }
}
