/*
 * Holds a playlist's id, title, four descriptive strings and its ordered AudioItems, and provides
 * two builders. Store reads a playlist from an app file or writes one to a stream, and keeps a
 * volatile state of its progress. Expander turns parallel string arrays into items. Either result
 * becomes a separate Playlist, through the Store constructor or through toPlaylist; both copy the
 * details and add the items to the new playlist's own list.
 */
package com.lorralio.nadirjardi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. Store reads and writes it as an app file; Expander builds its items
 * from string arrays.
 */
final class Playlist {
    String id;
    String title;
    /**
     * Empty rather than null by default: Store.write passes these fields to writeUTF, which cannot
     * take null.
     */
    String source = "";
    String style = "";
    String category = "";
    String mode = "";
    /**
     * Final, and setDetails adds to it, so a Playlist never shares its list with the source it was
     * built from.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a store has read.
     */
    Playlist(Store store, Context context, byte flags) {
        // The store must already hold a playlist, from load or from its constructor; context and
        // flags are not read.
        this(store.playlist.id, store.playlist.title);
        Playlist read = store.playlist;
        setDetails(read.source, read.style, read.category, read.mode, read.items);
    }

    private void setDetails(String source, String style, String category, String mode, List<AudioItem> items) {
        this.source = source;
        this.style = style;
        this.category = category;
        this.mode = mode;
        // addAll copies the references, so later changes to the source list don't reach this one,
        // though the AudioItem objects are shared.
        this.items.addAll(items);
    }

    /**
     * The file format: MAGIC, the time of writing, the playlist's fields, then the item count and
     * each item's file, title, description and track type.
     */
    static final class Store {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int MAGIC = 0x504c5331;

        /**
         * volatile, so a CANCELLED set from another thread is seen by the reading loop.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;

        Store() {
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, a damaged one IOException. Cancelling stops
         * the reading between items.
         */
        void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("not a playlist file: " + name);
                }
                timestamp = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.source = in.readUTF();
                read.style = in.readUTF();
                read.category = in.readUTF();
                read.mode = in.readUTF();
                // A cancel stops the loop between items: the playlist keeps the items read so far,
                // it is still stored, and state stays CANCELLED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
            } catch (IOException e) {
                // FAILED covers both a missing file and a damaged one; the exception is rethrown,
                // so the caller can tell the two apart by its type.
                state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // Each write stamps the current time, so timestamp holds the time of the last write;
            // the stream is not closed here, and the caller owns it.
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.source);
            out.writeUTF(playlist.style);
            out.writeUTF(playlist.category);
            out.writeUTF(playlist.mode);
            // The item count comes before the items, which load reads back in the same order,
            // field by field.
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
            }
        }
    }

    /**
     * Builds a playlist's items from parallel arrays of files, titles, descriptions and track
     * types.
     */
    static final class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        String source;
        String style;
        String category;
        String mode;
        volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * One item for each file, in order, until cancelled.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand keeps CANCELLED, so no items are added.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown; extra entries in them are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            // Returns itself, so expand(...).toPlaylist() can be chained.
            return this;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);
            // Details never set are null here, and they replace the new playlist's empty-string
            // defaults.
            playlist.setDetails(source, style, category, mode, items);
            return playlist;
        }
    }
}
