/*
 * Streams an HTTP response body to a file in 8 KiB blocks and reports DOWNLOADING, then PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR as local broadcasts. The connection is checked first: a
 * non-2xx code, or a MIME type listed in UNACCEPTABLE_MIME_TYPES, throws before the file is
 * opened. The loop checks stopped before each read, and a partial file is deleted on a cancel or
 * on a read or write failure.
 */
package com.lorralio.nadirjardi;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI (http or https) into TO_PATH, one intent at a time on the worker thread.
 * Every broadcast carries the request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService. Stopping the service cancels the
 * running download.
 */
public class FileDownloader extends CacheWorker {
  private static final String BROADCAST = "com.lorralio.nadirjardi.FileDownloader.broadcast.";

  /**
   * PROGRESS is sent for the first block and then at most this often.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
    File to = new File(intent.getStringExtra("com.lorralio.nadirjardi.extra.TO_PATH"));
    // Sent before connecting, so a failed connection still follows a DOWNLOADING broadcast with
    // ERROR.
    broadcaster.sendBroadcast(result(BROADCAST + "DOWNLOADING", intent));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI")).openConnection();
      String accept = intent.getStringExtra("com.lorralio.nadirjardi.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any status outside 200 to 299 becomes an IOException and is reported as ERROR with the
      // code and the message.
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      // Only the MIME type is compared, without parameters such as charset.
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorralio.nadirjardi.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null &&
          unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("unacceptable content type " + type);
      }
      // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
      long total = connection.getContentLengthLong();
      long loaded = 0;
      // Starting one interval below zero makes the first block always send PROGRESS: at uptime 0,
      // 0 - (-500) = 500, which reaches the 500 ms limit.
      long lastProgress = -PROGRESS_INTERVAL_MILLIS;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
        byte[] buffer = new byte[8192];
        for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          loaded += n;
          long now = SystemClock.uptimeMillis();
          // Example: for blocks 0, 200 and 600 ms after the first one, PROGRESS is sent at 0 and
          // 600 but not at 200.
          if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
            lastProgress = now;
            broadcaster.sendBroadcast(result(BROADCAST + "PROGRESS", intent)
                .putExtra("com.lorralio.nadirjardi.extra.PROGRESS_BYTES", loaded)
                .putExtra("com.lorralio.nadirjardi.extra.TOTAL_BYTES", total));
          }
        }
      } catch (IOException e) {
        // A read or write failure deletes the partial file before the outer catch reports ERROR.
        to.delete();
        throw e;
      }
      // A stop during the loop leaves the blocks read so far in the file; the file is deleted and
      // CANCELLED is sent in place of DOWNLOADED.
      if (stopped) {
        to.delete();
        broadcaster.sendBroadcast(result(BROADCAST + "CANCELLED", intent));
      } else {
        broadcaster.sendBroadcast(result(BROADCAST + "DOWNLOADED", intent));
      }
    } catch (IOException e) {
      broadcaster.sendBroadcast(result(BROADCAST + "ERROR", intent)
          .putExtra("com.lorralio.nadirjardi.extra.ERROR_MESSAGE", e.toString()));
    } finally {
      // Disconnect runs on every path, including ERROR.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
