/*
 * Robolectric tests that drive Audio573358_PlaylistManager on the test thread by calling
 * onHandleIntent directly and capturing the broadcasts it sends through Host. Each test sets the
 * static current playlist, sends an action intent built from the ACTION and EXTRA prefixes, then
 * checks the last broadcast's action, its STATUS extra and the status the manager persists in
 * shared preferences. Playlists are saved to and loaded from app-private files named by the
 * FILENAME extra. setUp builds a fresh service and listener list before every test.
 */
package com.lorralio.nadirjardi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use a shorter prefix than actions and broadcasts; each must match what the
     * manager reads and sends, or intents go unhandled and assertions see nothing.
     */
    private static final String ACTION = "com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.";
    private static final String BROADCAST = "com.lorralio.nadirjardi.Audio573358.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.lorralio.nadirjardi.PlaylistManager.extra.";

    private Audio573358_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        manager = Robolectric.buildService(Audio573358_PlaylistManager.class).create().get();
        // The returned list accumulates every broadcast of these five actions until handle clears
        // it.
        broadcasts = Host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /**
     * Clears earlier broadcasts, runs the request synchronously, then idles Host so queued
     * broadcasts are delivered. It returns only the last broadcast, or null if none was sent, so a
     * caller chaining getAction relies on at least one broadcast.
     */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        Host.idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent request(String action, String filename) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Each resource array supplies one field per track, and SAVE_AFTER_EXPANDING makes the manager
     * save once expansion finishes, giving two broadcasts in order.
     */
    private static Intent expand(String filename) {
        return request("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * One file item and one stream item, so the round trip shows that trackType is kept per item.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "Walks");
        playlist.style = "calm";
        playlist.items.add(new AudioItem("https://example.com/a.mp3", "A", "first", "file"));
        playlist.items.add(new AudioItem("https://example.com/s", "S", "second", "stream"));
        return playlist;
    }

    @Test
    public void loadsWhatSaveWrote() {
        Audio573358_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(request("SAVE", "walks")).getAction());
        // Clearing the static playlist means the loaded data can only have come from the saved
        // file.
        Audio573358_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(Audio573358_PlaylistManager.createLoadIntent(manager, "walks"));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio573358_PlaylistManager.getCurrentPlaylist();
        assertEquals("Walks", current.title);
        assertEquals("calm", current.style);
        assertEquals(2, current.items.size());
        assertEquals("https://example.com/s", current.items.get(1).file);
        assertEquals("stream", current.items.get(1).trackType);
        // A successful load leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio573358_PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadFailuresTellWhy() throws Exception {
        Audio573358_PlaylistManager.setCurrentPlaylist(playlist());
        handle(request("SAVE", "walks"));
        // The file is at least 20 ms old when loaded with a 5 ms maximum age, so 20 > 5 makes it
        // STALE.
        Thread.sleep(20);
        Intent stale = handle(request("LOAD", "walks").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertEquals("NOT_FOUND", handle(request("LOAD", "missing")).getStringExtra(EXTRA + "STATUS"));

        // Mode 0 writes an app-private file whose text is not a playlist, so parsing fails and the
        // status is ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = manager.openFileOutput("damaged", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", handle(request("LOAD", "damaged")).getStringExtra(EXTRA + "STATUS"));

        // An empty filename yields the generic ERROR broadcast instead of PLAYLIST_NOT_LOADED, and
        // the stored status becomes ERROR_LOADING.
        assertEquals(BROADCAST + "ERROR", handle(request("LOAD", "")).getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio573358_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandsTheArraysThenSaves() throws Exception {
        Audio573358_PlaylistManager.setCurrentPlaylist(new Playlist("first", "First"));

        handle(expand("first"));

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio573358_PlaylistManager.getCurrentPlaylist();
        assertEquals("first", expanded.id);
        // Three entries per array give three items; the playlist id stays the one set before
        // expanding.
        assertEquals(3, expanded.items.size());
        assertEquals("Evening", expanded.items.get(1).title);
        assertEquals("An evening recording.", expanded.items.get(1).description);
        assertEquals("stream", expanded.items.get(2).trackType);
        // Reads AudioService's private static playlist field to show expansion hands over the same
        // instance, not a copy.
        java.lang.reflect.Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(expanded, played.get(null));
        // Loading "first" afterwards proves the save after expanding actually wrote the file.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", handle(request("LOAD", "first")).getAction());
        assertEquals("Live", Audio573358_PlaylistManager.getCurrentPlaylist().items.get(2).title);
    }

    @Test
    public void expandWithoutPlaylistOrAfterCancelFails() {
        // With no playlist set, expansion fails with ERROR and stores ERROR_EXPANDING.
        assertEquals(BROADCAST + "ERROR", handle(expand("first")).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio573358_PlaylistManager.readStatus(manager));

        Audio573358_PlaylistManager.setCurrentPlaylist(new Playlist("first", "First"));
        // CANCEL arrives through onStartCommand rather than the handler, and it still affects the
        // next expand, which reports CANCELLED_EXPANDING along with the playlist id.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        Intent cancelled = handle(expand("first"));
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("first", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void saveWithoutNameOrPlaylistFails() {
        Audio573358_PlaylistManager.setCurrentPlaylist(playlist());
        // A null filename fails before writing, broadcasting ERROR with status ERROR_SAVING.
        Intent noName = handle(request("SAVE", null));
        assertEquals(BROADCAST + "ERROR", noName.getAction());
        assertEquals("ERROR_SAVING", noName.getStringExtra(EXTRA + "STATUS"));

        Audio573358_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", handle(request("SAVE", "walks")).getStringExtra(EXTRA + "STATUS"));
        // With no playlist to save, no file named walks is created.
        assertFalse(manager.getFileStreamPath("walks").exists());
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audio573358_PlaylistManager.readStatus(manager));
        // Each row is a stored status, then the expected isExpanding, isSavingOrExpanding and
        // isLoadingOrExpanding; for example SAVING gives false, true, false.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"SAVING", "false", "true", "false"},
                {"LOADING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            // The status is written straight into the manager's preferences, using commit so the
            // value is stored before the readers run.
            manager.getSharedPreferences("com.lorralio.nadirjardi.Audio573358.PlaylistManager", 0)
                    .edit().putString("STATUS", c[0]).commit();
            // The status string is the assertion message, so a failure names the row.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), Audio573358_PlaylistManager.isExpanding(manager));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), Audio573358_PlaylistManager.isSavingOrExpanding(manager));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), Audio573358_PlaylistManager.isLoadingOrExpanding(manager));
        }
    }
}
