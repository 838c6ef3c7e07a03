/*
 * Shows the current playlist's titles in a list; a tap loads that track through ItemLoader and
 * shows its info. onCreate registers for the playlist manager's broadcasts before asking it to
 * load PLAYLIST_FILE. It also binds AudioCacheService, and the connection sets audioCache once the
 * service is bound. Every item load ends in readTrackInfo, which posts the outcome to the main
 * thread. buildTrackInfoText then turns the info fields into trackInfoText, and
 * removeTrackInfoDialog drops the cached dialog 2 so that it is built again from the new text. The
 * static helpers take the activity as their argument and change its private state.
 */
package com.lorralio.nadirjardi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher activity: a header image over the playlist's track titles. Tapping a track brings
 * it into the audio cache and shows its track info (dialog 2) after a progress dialog (dialog 3).
 */
public class Audio573358 extends Activity implements AdapterView.OnItemClickListener {
    /**
     * The app files that hold the playlist and the audio cache's index.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String AUDIO_CACHE_FILE = "audio_cache";

    /**
     * Prefix of the extras that expandFirstPlaylist puts on the EXPAND intent; each extra's name
     * is this prefix plus a key such as FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.lorralio.nadirjardi.PlaylistManager.extra.";

    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;
    /**
     * Dialog 2's message, set only by buildTrackInfoText; onCreateDialog reads it when the dialog
     * is built.
     */
    private String trackInfoText;
    private ArrayAdapter<String> tracks;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; ItemLoader treats a
     * null cache as one that can't take the track.
     */
    private AudioCacheService audioCache;
    /**
     * The load started by the last tap, kept so onDestroy can stop its receiver; endItemLoad
     * clears it.
     */
    private ItemLoader itemLoader;

    /**
     * A playlist file that can't be loaded is replaced by the first playlist, expanded from the
     * track arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandFirstPlaylist();
            } else {
                // LOADED and EXPANDED both refill the adapter from the current playlist in item
                // order, so an adapter position equals the index that onItemClick uses.
                tracks.clear();
                for (AudioItem item : Audio573358_PlaylistManager.getCurrentPlaylist().items) {
                    tracks.add(item.title);
                }
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the service at the AUDIO_CACHE_FILE index as soon as it is bound.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCache.setCurrentFile(AUDIO_CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener(this);
        String broadcast = Audio573358_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory("android.intent.category.DEFAULT");
        // Registered before the load service is started, so a result broadcast that comes quickly
        // is not missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio573358_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // Binding is asynchronous: until onServiceConnected runs, audioCache is null and a tap
        // fails with status -3.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no playlist broadcast reaches the activity while it is being torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (itemLoader != null) {
            itemLoader.stop();
        }
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    private void expandFirstPlaylist() {
        // Made current before the expansion is requested.
        Audio573358_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent intent = new Intent(Audio573358_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio573358_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the current playlist's items directly, because the adapter holds their
        // titles in the same order.
        AudioItem item = Audio573358_PlaylistManager.getCurrentPlaylist().items.get(position);
        // The progress dialog is shown before start, because start may call the listener at once
        // for a stream track or one already cached.
        showDialog(3);
        itemLoader = new ItemLoader(this, audioCache, item, new AudioActivityItemListener(this, item));
        itemLoader.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Activity keeps the built dialog for each id, so the title and message are taken from
            // infoTitle and trackInfoText only when the dialog is first built or after
            // removeTrackInfoDialog.
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * A loaded track's info: the tags of its file, or only its title and description for a track
     * with no file; a track that did not load, or whose tags can't be read, ends in the error
     * toast.
     */
    static void readTrackInfo(final Audio573358 audio, final AudioItem item, LoadedItem loadedItem) {
        // Null means the load failed; ItemLoader sends its status call before it hands over the
        // null.
        if (loadedItem == null) {
            audio.runOnUiThread(new AudioActivityErrorRunnable(audio));
            return;
        }
        // A stream track has no path, so no tags are read; only its title and description are
        // shown.
        if (loadedItem.path == null) {
            audio.runOnUiThread(new AudioActivityLoadRunnable(audio, item));
            return;
        }
        // The tags are read on the calling thread; only the results are posted to the UI thread.
        final TrackInfo trackInfo = TrackInfo.read(loadedItem.path);
        if (trackInfo == null) {
            audio.runOnUiThread(new AudioActivityErrorRunnable(audio));
            return;
        }
        audio.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AudioActivityTrackInfoListener(audio, item).onTrackInfo(trackInfo);
            }
        });
    }

    /**
     * Builds dialog 2's text from the info fields: a labelled line for each one that is set.
     */
    static void buildTrackInfoText(Audio573358 audio) {
        // labels[i] goes with values[i], so the array needs at least five entries, in the order
        // artist, album, year, comment, description.
        String[] labels = audio.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {audio.infoArtist, audio.infoAlbum, audio.infoYear, audio.infoComment, audio.infoDescription};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null and empty values are skipped. Example: artist "A", album "" and all the rest
            // null give the single line labels[0] followed by "A".
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(values[i]).append('\n');
            }
        }
        // trim drops the last newline; with no value set, the text is empty.
        audio.trackInfoText = text.toString().trim();
    }

    /**
     * Ends the item load.
     */
    static void endItemLoad(Audio573358 audio) {
        audio.itemLoader = null;
    }

    /**
     * Removes dialog 2, so that showDialog(2) builds it anew from the info fields.
     */
    static void removeTrackInfoDialog(Audio573358 audio) {
        audio.removeDialog(2);
    }
}
