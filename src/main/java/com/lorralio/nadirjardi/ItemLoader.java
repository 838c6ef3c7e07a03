/*
 * Turns one AudioItem into a LoadedItem by one of three paths in start. A stream track is reported
 * at once with no path, and a track the cache already holds is reported at once with its cached
 * path. Any other track gets a queued download, and the loader waits for its end as a local
 * broadcast. onReceive matches broadcasts to this track's file, unregisters and reports. The
 * listener may be called from inside start, so callers must set up whatever it touches before
 * calling start; calls from the receiver come on the main thread.
 */
package com.lorralio.nadirjardi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Brings a track's file into the audio cache through the bound cache service and hands the
 * listener a LoadedItem with the cached file's path. A stream track is not cached, and its
 * LoadedItem has no path. A failure is told as onItemStatus(message, -1), or -3 where the cache
 * can't take the track, followed by onItemLoaded(null).
 */
final class ItemLoader extends BroadcastReceiver {
    interface Listener {
        void onItemLoaded(LoadedItem loadedItem);

        void onItemStatus(String message, int status);
    }

    private final Context context;
    private final AudioCacheApi cache;
    private final AudioItem item;
    private final Listener listener;

    ItemLoader(Context context, AudioCacheApi cache, AudioItem item, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    void start() {
        if (AudioItem.STREAM.equals(item.trackType)) {
            listener.onItemLoaded(new LoadedItem(null));
            return;
        }
        // A null cache, while the service is not yet bound, skips this check and fails below.
        if (cache != null && cache.isCached(item.file)) {
            listener.onItemLoaded(new LoadedItem(cache.getPath(item.file)));
            return;
        }
        // Registered before the download is queued: a file already in the cache is announced at
        // once.
        IntentFilter filter = new IntentFilter("com.lorralio.nadirjardi.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.lorralio.nadirjardi.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.lorralio.nadirjardi.AudioCache.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // queueDownload returning false, or no cache at all, unregisters at once and fails with
        // -3, so no later broadcast is waited for.
        if (cache == null || !cache.queueDownload(item.file)) {
            stop();
            fail("the audio cache can't take " + item.file, -3);
        }
    }

    /**
     * Stops listening for the download's end.
     */
    void stop() {
        // Called before each report, so no second broadcast for the same file reaches the
        // listener.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * The status comes first, then onItemLoaded(null), so the listener has the message before it
     * handles the failure.
     */
    private void fail(String message, int status) {
        listener.onItemStatus(message, status);
        listener.onItemLoaded(null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.lorralio.nadirjardi.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            // ERROR names the track in FILE, while DOWNLOADED and ALREADY_IN_CACHE name it in
            // FROM_URI; broadcasts for other tracks are ignored.
            if (item.file.equals(intent.getStringExtra("com.lorralio.nadirjardi.extra.FILE"))) {
                stop();
                fail(intent.getStringExtra("com.lorralio.nadirjardi.extra.ERROR_MESSAGE"), -1);
            }
        } else if (item.file.equals(intent.getStringExtra("com.lorralio.nadirjardi.extra.FROM_URI"))) {
            stop();
            // The broadcast's TO_PATH is the cached file's path.
            listener.onItemLoaded(new LoadedItem(intent.getStringExtra("com.lorralio.nadirjardi.extra.TO_PATH")));
        }
    }
}
