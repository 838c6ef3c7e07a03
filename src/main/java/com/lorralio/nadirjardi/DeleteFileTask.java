/*
 * Calls File.delete for every path in doInBackground and passes the combined result to the
 * callback in onPostExecute.
 */
package com.lorralio.nadirjardi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether every one was deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
  interface Callback {
    void onFinished(boolean deleted);
  }

  private final Callback callback;

  DeleteFileTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // &= does not short-circuit, so every path is tried even after a failure; with no paths, the
      // result is true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onFinished(deleted);
  }
}
