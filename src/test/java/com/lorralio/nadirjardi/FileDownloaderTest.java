/*
 * Tests downloads run by AudioCacheService and the services it starts, against local HTTP servers.
 * setUp makes c1 the current index and listens for the download result broadcasts. download sends
 * a DOWNLOAD command, with AUTOPLAY set exactly when a PendingIntent is given. It then runs the
 * started services, so the download has finished before any assertion. Each serve call starts its
 * own server; all servers share the requests counter and are stopped after the test.
 */
package com.lorralio.nadirjardi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.lorralio.nadirjardi.AudioCache.broadcast.";
    private static final String EXTRA = "com.lorralio.nadirjardi.extra.";
    /**
     * The body every server returns; the downloaded files must match it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private final AtomicInteger requests = new AtomicInteger();
    private final List<HttpServer> servers = new ArrayList<>();
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("c1", true);
        // Runs the work started by setCurrentFile before any test adds downloads.
        Host.runStartedServices();
        broadcasts = Host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /**
     * The server answers every path with the same body, so the path only shapes the URL.
     */
    private String serve(int status, String type, String path) throws Exception {
        HttpServer server = Host.serve(status, type, AUDIO, requests);
        servers.add(server);
        return Host.url(server, path);
    }

    private void download(String uri, PendingIntent autoplay) throws Exception {
        service.onStartCommand(new Intent("com.lorralio.nadirjardi.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", autoplay != null)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        Host.runStartedServices();
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        String first = serve(200, "audio/mpeg", "/music/first.mp3");
        // A content type with parameters, which the test expects to be accepted like a plain audio
        // type.
        String second = serve(200, "audio/ogg; codecs=vorbis", "/second.ogg");
        // A broadcast PendingIntent; its firing shows up in the application's recorded broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        final NotificationManager notifications = service.getSystemService(NotificationManager.class);
        final List<String> shown = new ArrayList<>();
        // Snapshots the notification text at each progress broadcast; CATEGORY_DEFAULT is added as
        // in Host.listen.
        IntentFilter progress = new IntentFilter("com.lorralio.nadirjardi.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(shadowOf(notification).getContentText().toString());
            }
        }, progress);

        download(first, autoplay);
        download(second, null);

        for (String uri : new String[] {first, second}) {
            File file = new File(service.getPath(uri));
            // Both files land in the map's directory and hold exactly the served bytes.
            assertEquals(service.audioCacheMap.getDirectory(), file.getParent());
            assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        }
        // One DOWNLOADED broadcast per download, in order.
        assertEquals(2, broadcasts.size());
        assertEquals(first, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(BROADCAST + "DOWNLOADED", broadcasts.get(1).getAction());
        // Only the first download asked for autoplay, so the first recorded broadcast is the one
        // its PendingIntent sent.
        assertEquals("test.PLAY", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        // Each download produced one progress update, and its notification showed that file's
        // name.
        assertEquals(List.of(new File(service.getPath(first)).getName(), new File(service.getPath(second)).getName()), shown);
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        String uri = serve(200, "audio/mpeg", "/a.mp3");
        download(uri, null);
        broadcasts.clear();

        download(uri, null);

        // The repeated request is answered from the cache, so the server is hit only once.
        assertEquals(1, requests.get());
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(0).getAction());
        assertEquals(service.getPath(uri), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusedTypeOrHttpFailureEndsInError() throws Exception {
        // An HTML type fails even with an .mp3 path, and a 404 fails even with an audio type.
        String[] uris = {serve(200, "text/html; charset=utf-8", "/page.mp3"), serve(404, "audio/mpeg", "/gone.mp3")};
        for (String uri : uris) {
            download(uri, null);
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            // No partial file is left at the path the item would have used.
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void unmountedStorageTakesNoDownload() {
        // With storage removed, startDownload refuses before starting any service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertFalse(service.startDownload("https://example.com/a.mp3", false, false, null));
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
    }
}
