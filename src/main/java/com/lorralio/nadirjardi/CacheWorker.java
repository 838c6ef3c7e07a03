/*
 * Gives the cache workers a stop flag and a helper that copies a request's extras into its result
 * broadcast.
 */
package com.lorralio.nadirjardi;

import android.app.IntentService;
import android.content.Intent;

/**
 * The audio cache's worker services: each handles one request at a time on its worker thread,
 * and stopping the service sets stopped, which the running request checks to end as CANCELLED.
 */
abstract class CacheWorker extends IntentService {
  /**
   * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
   * worker thread.
   */
  volatile boolean stopped;

  CacheWorker(String name) {
    super(name);
  }

  /**
   * A result broadcast: the action, with the request's extras.
   */
  static Intent result(String action, Intent request) {
    Intent intent = new Intent(action);
    intent.addCategory("android.intent.category.DEFAULT");
    // Every extra of the request is copied, so a receiver can match a result to its request by any
    // of them.
    intent.putExtras(request);
    return intent;
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }
}
