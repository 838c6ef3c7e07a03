/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome with local broadcasts. Each step records a PlaylistStatus both in the
 * status field and in SharedPreferences, so the static is… helpers can read the latest status from
 * any component. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then work on, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is acted
 * on in onStartCommand on the main thread: it sets the cancelled flag, marks the active store or
 * expander cancelled, and stops the service. onHandleIntent checks these flags once its work
 * returns.
 */
package com.lorralio.nadirjardi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573358_PlaylistManager extends IntentService {
    /**
     * Static, so all instances of the service share it; it is set by a successful load or
     * expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
     * resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status persisted by setStatus; broadcasts and onDestroy read it.
     */
    private volatile PlaylistStatus status;
    /**
     * The store or expander of the job in progress is kept here so onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Expander playlistExpander;

    public Audio573358_PlaylistManager() {
        super("Audio573358_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with max age 0, which turns off the staleness check in loadPlaylist, so
     * any stored playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.LOAD", null, context, Audio573358_PlaylistManager.class);
        intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads into a new Store kept in playlistStore, so a CANCEL can mark it mid-load. It returns
     * the playlist only when the load ended uncancelled, not FAILED, and fresh enough. Otherwise
     * it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a
     * cancel or failed state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.Store();
        if (this.playlistStore != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && this.playlistStore.state != Playlist.Store.State.FAILED) {
                    // Example: a store saved two hours ago with a one-day max age is FRESH; a
                    // timestamp in the future gives a negative age and counts as STALE unless the
                    // check is off.
                    long ageMillis = currentTimeMillis - this.playlistStore.timestamp;
                    // A non-positive max age disables the staleness check.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = new Playlist(this.playlistStore, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status saved by setStatus, giving UNKNOWN when none is saved; the stored name must
     * match a PlaylistStatus constant, since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lorralio.nadirjardi.Audio573358.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.lorralio.nadirjardi.Audio573358.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and persists the name with a synchronous commit, so a readStatus after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorralio.nadirjardi.Audio573358.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast with the current status name, so receivers can tell failure from
     * cancellation; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lorralio.nadirjardi.Audio573358.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // broadcaster is set in onCreate, which the service lifecycle runs before any intent is
        // handled.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING.
     * On success it broadcasts PLAYLIST_SAVED and returns early; any IOException falls through to
     * that same ERROR_SAVING path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.Store(playlist);
            try {
                Playlist.Store store = this.playlistStore;
                // The store moves from RUNNING to DONE or FAILED, so its state shows whether a
                // write is under way.
                store.state = Playlist.Store.State.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE overwrites an existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    store.write(dataOutputStream);
                    store.state = Playlist.Store.State.DONE;
                } catch (IOException e) {
                    store.state = Playlist.Store.State.FAILED;
                    // Rethrown so the outer catch ends in ERROR_SAVING once the finally block has
                    // closed the stream.
                    throw e;
                } finally {
                    // Flush and close run even after a failed write, and close even after a failed
                    // flush. An IOException from them also reaches the outer catch and ends as
                    // ERROR_SAVING.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lorralio.nadirjardi.Audio573358.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is marked cancelled only when it is PENDING or RUNNING and status is not
        // SAVING, so a store being saved is not marked; a null store is skipped.
        if (!(status == PlaylistStatus.SAVING || playlistStore == null || (playlistStore.state != Playlist.Store.State.PENDING && playlistStore.state != Playlist.Store.State.RUNNING))) {
            playlistStore.state = Playlist.Store.State.CANCELLED;
        }
        if (playlistExpander != null) {
            // The expander is cancelled only while it is PENDING or RUNNING.
            if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues other intents for onHandleIntent, where they wait behind the
        // current job; CANCEL is acted on here at once so it can reach the running job.
        if (intent == null || !"com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        cancelled = true;
        if (playlistStore != null) {
            playlistStore.state = Playlist.Store.State.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true from here on.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.lorralio.nadirjardi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist loaded before CANCEL arrived is
                    // reported as CANCELLED_LOADING and not stored in currentPlaylist.
                    if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.lorralio.nadirjardi.Audio573358.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra carries what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING for a failed store.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.lorralio.nadirjardi.Audio573358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist changes meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = current.id;
                    // Each extra names a string-array resource and defaults to 0; getStringArray
                    // throws Resources.NotFoundException for an id it does not know.
                    int filesResId = intent.getIntExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorralio.nadirjardi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorralio.nadirjardi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lorralio.nadirjardi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.lorralio.nadirjardi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL can reach it; source, style, category
                            // and mode are copied over from the current playlist before expanding.
                            this.playlistExpander = new Playlist.Expander(current.id, current.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Expander expander = this.playlistExpander;
                                expander.source = current.source;
                                expander.style = current.style;
                                expander.category = current.category;
                                expander.mode = current.mode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation overrides any result.
                    if (cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // A cancellation seen before expanding has already been reported above.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.lorralio.nadirjardi.Audio573358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent.putExtra("com.lorralio.nadirjardi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorralio.nadirjardi.PlaylistManager.extra.FILENAME"));
            } else {
                "com.lorralio.nadirjardi.Audio573358.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
}
