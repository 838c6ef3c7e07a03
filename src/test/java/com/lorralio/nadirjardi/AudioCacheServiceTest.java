/*
 * Exercises AudioCacheService directly: its binder API, saving and loading the cache index,
 * merging another index file, deleting cached files, recording downloads made for another index,
 * and a request that starts no download. Commands enter through onStartCommand, with action and
 * extra names built from the prefixes below. Work that the service hands to other services runs
 * through Host.runStartedServices, and Host.idle delivers the local broadcasts the service posts.
 * Every broadcast of the listened actions lands in broadcasts, which actions() reduces to their
 * suffixes.
 */
package com.lorralio.nadirjardi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every broadcast action the service sends; actions() strips it off.
     */
    private static final String BROADCAST = "com.lorralio.nadirjardi.AudioCache.broadcast.";
    private static final String EXTRA = "com.lorralio.nadirjardi.extra.";

    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts = Host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "DOWNLOADED");
    }

    private List<String> actions() {
        List<String> actions = new java.util.ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    /**
     * FILENAME and FROM_URI get the same value, so one helper serves commands that read either
     * extra.
     */
    private void command(String action, String filename) {
        service.onStartCommand(new Intent("com.lorralio.nadirjardi.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "FROM_URI", filename), 0, 1);
    }

    private File cache(String uri) throws Exception {
        // Creates an empty file and marks it cached at that path, so DELETE has a real file to
        // remove.
        File file = new File(service.getCacheDir(), uri + ".mp3");
        file.createNewFile();
        service.setItemFlag(uri, true);
        service.audioCacheMap.setPath(uri, file.getPath());
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void binderApiActsOnTheLiveMap() {
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        api.setItemStatus("u", CacheItem.Status.QUEUED);
        api.setItemFlag("u", true);
        api.setItemProgress("u", 40);
        // LocalBroadcastManager delivers on the main looper, so the broadcasts reach the list only
        // after idling.
        Host.idle();

        assertTrue(api.containsItem("u"));
        assertTrue(api.isCached("u"));
        assertFalse(api.isCached("other"));
        assertEquals(40, api.getItem("u").progress);
        assertEquals(CacheItem.Status.QUEUED, api.getItem("u").status);
        // An item that was never given a path reports an empty string rather than null.
        assertEquals("", api.getPath("u"));
        assertEquals("STATUS_CHANGE", actions().get(0));
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void savedIndexLoadsBackWithItemsAddedMeanwhile() throws Exception {
        service.setCurrentFile("c1", true);
        service.setItemFlag("a", true);
        service.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE writes through a started service, which runs on the next line.
        command("SAVE_CACHE", null);
        Host.runStartedServices();
        assertTrue(actions().contains("SAVED"));

        // Clears the static map registry, so the next service has to load c1 from disk.
        Host.reset();
        broadcasts = Host.listen(BROADCAST + "LOADED", BROADCAST + "ERROR");
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("c1", true);
        // Added before the queued load runs; the assertions expect the loaded index to keep it
        // alongside a.
        next.setItemStatus("b", CacheItem.Status.QUEUED);
        Host.runStartedServices();

        // The new listener hears only LOADED and ERROR, and only LOADED arrives.
        assertEquals(List.of("LOADED"), actions());
        assertTrue(next.isCached("a"));
        assertEquals(CacheItem.Status.QUEUED, next.getItem("b").status);
        assertSame(next.audioCacheMap, AudioCacheService.getCacheMap("c1"));
    }

    @Test
    public void loadOfMissingOrDamagedFileIsAnError() throws Exception {
        service.setCurrentFile("missing", true);
        Host.runStartedServices();
        assertEquals(List.of("ERROR"), actions());

        broadcasts.clear();
        // This empty file exists but can't be parsed, so it fails the same way a missing file
        // does.
        new File(service.getFilesDir(), "damaged").createNewFile();
        service.setCurrentFile("damaged", true);
        Host.runStartedServices();
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFile() throws Exception {
        service.setCurrentFile("c1", true);
        Host.runStartedServices();
        service.setItemFlag("a", true);
        // A separate index holding only b, saved under c2 in the app's files directory.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("b", true);
        other.save(service, "c2");

        // Runs AudioCacheLoader directly with MERGE_AND_DELETE, then idles so its broadcasts are
        // delivered.
        Host.run(new Intent(service, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "c2")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.idle();

        assertTrue(service.isCached("a"));
        assertTrue(service.isCached("b"));
        assertSame(service.audioCacheMap, AudioCacheService.getCacheMap("c1"));
        // After the merge, c2 is dropped from the registry, deleted from disk and remembered as
        // not found.
        assertNull(AudioCacheService.getCacheMap("c2"));
        assertFalse(service.getFileStreamPath("c2").exists());
        assertTrue(AudioCacheService.wasNotFound(service, "c2"));
        assertEquals("LOADED", actions().get(actions().size() - 1));
    }

    @Test
    public void deleteRemovesTheCachedFileOrTellsWhyNot() throws Exception {
        File file = cache("a");

        command("DELETE", "a");
        Host.idle();

        assertFalse(file.exists());
        assertFalse(service.isCached("a"));
        assertEquals("DELETED", actions().get(actions().size() - 1));

        File busy = new File(service.getCacheDir(), "busy");
        // A directory with content under it can't be removed by a plain file delete, so this
        // deletion fails.
        new File(busy, "inside").mkdirs();
        service.setItemFlag("b", true);
        service.audioCacheMap.setPath("b", busy.getPath());
        command("DELETE", "b");
        Host.idle();

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("unable to delete file " + busy.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item flagged as cached.
        assertTrue(service.isCached("b"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("c1", true);
        Host.runStartedServices();
        // An empty index saved as c0, distinct from the live c1.
        new AudioCacheMap(null).save(service, "c0");

        // Imitates a downloader result whose AUDIO_CACHE_FILENAME names c0 rather than the current
        // file.
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.lorralio.nadirjardi.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA + "FROM_URI", "https://example.com/x.mp3")
                        .putExtra(EXTRA + "TO_PATH", "/cache/x.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "c0"));
        Host.runStartedServices();

        assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
        AudioCacheMap c0 = AudioCacheMap.load(service, "c0");
        assertTrue(c0.isDownloaded("https://example.com/x.mp3"));
        assertEquals("/cache/x.mp3", c0.getPath("https://example.com/x.mp3"));
        // The result is recorded in the c0 file only; the live map never sees the URI.
        assertFalse(service.containsItem("https://example.com/x.mp3"));
    }

    @Test
    public void requestThatStartsNoDownloadLeavesNoNotification() throws Exception {
        cache("a");

        // An item that is already cached counts as handled and an empty URI is refused, yet
        // neither starts a foreground download.
        assertTrue(service.queueDownload("a"));
        assertFalse(service.queueDownload(""));

        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
