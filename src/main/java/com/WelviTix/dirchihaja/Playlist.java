/*
 * Keeps a playlist's metadata and tracks, stores it as one JSON object in a private app file, and
 * builds one from parallel arrays of track fields. PlaylistFile.save writes the tracks, the
 * metadata and the time of saving; load reads the whole file, parses it, and only then replaces
 * the timestamp and the playlist that toPlaylist returns. Both check a volatile state between
 * tracks, so another thread that sets CANCELLED stops them. PlaylistBuilder gathers tracks over
 * any number of addTracks calls before build, and its synchronized start and finish never
 * overwrite a cancel.
 */
package com.WelviTix.dirchihaja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public final List<AudioItem> items;

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The caller's list is copied and then wrapped. Later changes to that list don't reach
        // this playlist, and no one can add or remove tracks through items; the AudioItem objects
        // themselves are shared.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * A playlist saved in the app's files dir, with the time it was saved. Setting state to
     * CANCELLED from another thread stops a read or a write.
     */
    public static class PlaylistFile {

        public enum LoadState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the checks in the save
         * and load loops.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long timestamp;
        /**
         * Set by the one-argument constructor or by a load that parses fully; until then
         * toPlaylist returns null.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        /**
         * Writes the playlist and the time of saving; a cancel during the write throws.
         */
        public void save(Context context, String name) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // InterruptedIOException is an IOException, so callers handle a cancel along
                    // with write failures, while state stays CANCELLED.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + name + " was cancelled");
                    }
                    // org.json drops a key whose value is null, so null fields are left out of the
                    // file and come back as null through optString in load.
                    items.put(new JSONObject()
                            .put("title", item.title)
                            .put("location", item.location)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                String json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("items", items)
                        .toString();
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel that arrives after the last track check is kept: state stays CANCELLED even
            // though the file was written.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Throws FileNotFoundException when there is no file. A file that can't be parsed ends
         * in FAILED; a cancel ends the read in CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            state = LoadState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // When there is no such file, openFileInput throws FileNotFoundException before any
            // parsing. Otherwise the whole file is read into memory, 8 KB at a time.
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Returning here leaves playlist and timestamp at their earlier values.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.optString("title", null),
                            item.optString("location", null),
                            item.optString("description", null),
                            item.optString("type", null)));
                }
                // id and timestamp use the throwing getters, so a file that lacks either ends in
                // FAILED; every other field is optional and becomes null when absent.
                Playlist loaded = new Playlist(json.getString("id"),
                        json.optString("title", null), items);
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                timestamp = json.getLong("timestamp");
                // Replaced only after every field has parsed, so a failed or cancelled load keeps
                // the old playlist.
                playlist = loaded;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from the arrays of its tracks. Pending until it works, running while
     * addTracks or build runs; cancel stops it.
     */
    public static class PlaylistBuilder {

        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        private final String id;
        private final String title;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Track i takes files[i], titles[i], descriptions[i] and trackTypes[i], so the other
         * arrays must be at least as long as files: with three files and two titles, the third
         * track throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            if (!start()) {
                return this;
            }
            // A cancel stops the loop between tracks; tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Back to PENDING so that more addTracks calls or build can follow; tracks pile up in
            // call order.
            finish(State.PENDING);
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            if (!start()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            finish(State.DONE);
            // If a cancel comes during build, the playlist is still made, but null is returned.
            return isCancelled() ? null : playlist;
        }

        /**
         * Refuses only CANCELLED. From PENDING, RUNNING or DONE it moves to RUNNING, so build may
         * run again after DONE.
         */
        private synchronized boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * A cancel between start and finish wins over the next state.
         */
        private synchronized void finish(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /**
         * No method leaves CANCELLED, so a cancel is final.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
