/*
 * Drives the Audio573358 activity end to end under Robolectric: it shows a header and a
 * three-track playlist, caches a tapped track through AudioCacheService and shows the track's tags
 * in a dialog. Each test starts from Host.reset and binds the activity to a service instance that
 * the test keeps. Whatever services the activity starts run through Host. Downloads hit a local
 * HttpServer whose request counter shows whether a track was fetched again, and shadow metadata
 * registered for the cache path supplies the tags that are read.
 */
package com.lorralio.nadirjardi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio573358Test {
    /**
     * Counts HTTP requests across every server a test starts; it is handed to Host.serve.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService returns this instance's binder, so the activity and the
        // assertions share one cache.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app(), AudioCacheService.class), cache.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Only the tests that start a server set this field.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts the activity and runs what it starts; returns the intents of the services run.
     */
    private Audio573358 start(List<Intent> ran) throws Exception {
        // setup takes the activity through create, start and resume, which may start services that
        // Robolectric only records.
        Audio573358 audio = Robolectric.buildActivity(Audio573358.class).setup().get();
        // Runs those recorded services, plus any they start in turn, and keeps their intents for
        // the caller.
        ran.addAll(Host.runStartedServices());
        return audio;
    }

    private static List<String> titles(Audio573358 audio) {
        ListView list = audio.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    private static void tap(Audio573358 audio, int position) throws Exception {
        ListView list = audio.findViewById(R.id.tracks);
        // The services started by the click run before the method returns, so dialogs and toasts
        // are already in place for the assertions.
        shadowOf(list).performItemClick(position);
        Host.runStartedServices();
    }

    private static String serveTrack(Audio573358 audio, HttpServer server) {
        // Points the first playlist item at the local server so that fetching it shows up in
        // requests; the returned URL is also the item's cache key.
        AudioItem item = Audio573358_PlaylistManager.getCurrentPlaylist().items.get(0);
        item.file = Host.url(server, "/morning.mp3");
        return item.file;
    }

    @Test
    public void opensOnTheHeaderAndThePlaylist() throws Exception {
        List<Intent> firstRun = new ArrayList<>();
        Audio573358 audio = start(firstRun);

        AspectRatioImageView header = audio.findViewById(R.id.header);
        assertTrue(header.getMeasuredWidth() > 0);
        // The header is expected at a 16:9 ratio, within one pixel of rounding.
        assertEquals(header.getMeasuredWidth() * 9 / 16.0, header.getMeasuredHeight(), 1);
        assertEquals(List.of("Morning", "Evening", "Live"), titles(audio));
        assertTrue(audio.getFileStreamPath(Audio573358.PLAYLIST_FILE).exists());
        // The service's live map is the one registered under the activity's cache file name.
        assertSame(cache.audioCacheMap, AudioCacheService.getCacheMap(Audio573358.AUDIO_CACHE_FILE));

        // Clearing the in-memory playlist makes the next activity read it back from the saved
        // file.
        Audio573358_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> nextRun = new ArrayList<>();
        Audio573358 next = start(nextRun);

        assertEquals(List.of("Morning", "Evening", "Live"), titles(next));
        assertTrue(firstRun.toString().contains("action.EXPAND"));
        // The first run expanded the playlist; the reloaded playlist needs no expansion.
        assertFalse(nextRun.toString().contains("action.EXPAND"));
    }

    @Test
    public void tappedTrackIsCachedAndItsTagsShown() throws Exception {
        Audio573358 audio = start(new ArrayList<>());
        server = Host.serve(200, "audio/mpeg", "ID3".getBytes(), requests);
        String uri = serveTrack(audio, server);
        // Metadata is keyed by the path that the cache generates for the URI, so the tags are
        // reported for the cached copy rather than for the URL.
        DataSource source = DataSource.toDataSource(cache.audioCacheMap.generatePath(uri));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // The second tap must show the same dialog from the cached file, with no second request.
        for (int tap = 0; tap < 2; tap++) {
            tap(audio, 0);
            AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Morning", shadowOf(info).getTitle().toString());
            assertEquals("Artist: Ana\nAlbum: Dawn\nYear: 2019\nA morning recording.", shadowOf(info).getMessage().toString());
            assertTrue(cache.isCached(uri));
            assertEquals(1, requests.get());
        }
    }

    @Test
    public void streamTrackShowsTitleAndDescription() throws Exception {
        Audio573358 audio = start(new ArrayList<>());

        tap(audio, 2);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Live", shadowOf(info).getTitle().toString());
        assertEquals("The live stream.", shadowOf(info).getMessage().toString());
        // A stream item starts no download service.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void failedDownloadOrUnreadableTagsEndInTheToast() throws Exception {
        Audio573358 audio = start(new ArrayList<>());
        // A 404 response makes the download fail.
        server = Host.serve(404, "text/plain", "gone".getBytes(), requests);
        serveTrack(audio, server);

        tap(audio, 0);

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // After the failure, no dialog remains registered under that id.
        assertNull(shadowOf(audio).getDialogById(3));
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
        // The status message carries the HTTP status code.
        assertTrue(audio.statusMessage.contains("404"));

        server.stop(0);
        server = Host.serve(200, "audio/mpeg", "ID3".getBytes(), requests);
        String uri = serveTrack(audio, server);
        // This time the file downloads, but reading its tags throws, so TrackInfo.read returns
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.audioCacheMap.generatePath(uri)),
                new IllegalArgumentException("not audio"));
        // Clears the earlier toast so that the next assertion sees only the second failure.
        ShadowToast.reset();

        tap(audio, 0);

        assertTrue(cache.isCached(uri));
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
