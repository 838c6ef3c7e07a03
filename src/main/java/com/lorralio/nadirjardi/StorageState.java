/*
 * Reports whether external storage is mounted read-write; the class holds no state and can't be
 * instantiated.
 */
package com.lorralio.nadirjardi;

import android.os.Environment;

final class StorageState {
  private StorageState() {}

  /**
   * True while external storage, where the cached files live, is mounted for reading and writing.
   */
  static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
