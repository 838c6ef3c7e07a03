/*
 * Runs as an IntentService worker, so load requests are handled one after another off the main
 * thread.
 */
package com.lorralio.nadirjardi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when stopped
 * first, CANCELLED. Each broadcast carries FILENAME and MERGE_AND_DELETE as the request gave them.
 */
public class AudioCacheLoader extends CacheWorker {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.lorralio.nadirjardi.extra.FILENAME");
    String result;
    try {
      // FileNotFoundException is caught before the general IOException, which tells a missing file
      // apart from a damaged one.
      AudioCacheMap map = AudioCacheMap.load(this, filename);
      // stopped is checked only after the whole file has been read; a cancelled load is dropped
      // and never registered.
      if (stopped) {
        result = "CANCELLED";
      } else {
        AudioCacheService.putCacheMap(filename, map);
        result = "LOADED";
      }
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        result("com.lorralio.nadirjardi.AudioCacheLoader.broadcast." + result, intent));
  }
}
