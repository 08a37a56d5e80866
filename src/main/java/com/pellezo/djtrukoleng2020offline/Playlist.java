/*
 * A playlist holds its metadata strings and a mutable list of AudioItem tracks. PlaylistFileStore
 * saves the playlist as one JSON object with a save timestamp, and loads it back, in the app's
 * private files. PlaylistExpander builds a playlist from parallel arrays of track fields. Both
 * keep a volatile state that is set to RUNNING on entry and moved to DONE at the end, unless
 * another thread has set CANCELLED in the meantime. The metadata fields may be null. On save,
 * org.json's put drops a key whose value is null, and on load optString with a null fallback
 * brings back null for the missing key.
 */
package com.pellezo.djtrukoleng2020offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
class Playlist {
    String id;
    String name;
    String description;
    String author;
    String category;
    String artwork;
    /**
     * Both inner classes append to this list in place, and no code here ever clears it.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes one playlist as JSON in the app's private files, with the time it was
     * saved. Another thread may set state to CANCELLED while it works.
     */
    static class PlaylistFileStore {
        /**
         * The store never sets CANCELLED itself. Only a write from another thread to the
         * package-visible state field sets it, and finish keeps it once it is set.
         */
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The save time in milliseconds. save sets it, and load reads it from the file.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFileStore() {
        }

        PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when it is broken. */
        void load(Context context, String filename) throws IOException {
            // The whole file is read into memory before parsing, so a partial read never produces
            // a partial playlist.
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The keys "id", "tracks" and "timestamp" are required: getString, getJSONArray
                // and getLong throw a JSONException when one is missing. That exception is
                // rethrown as an IOException, and the state becomes FAILED.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("url", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // The timestamp is read after every other field and before the playlist is
                // replaced. A file that fails anywhere therefore leaves both the old timestamp and
                // the old playlist in place.
                timestamp = json.getLong("timestamp");
                playlist = read;
                // A cancel that arrives during the load leaves the state at CANCELLED, but the
                // loaded playlist is still kept.
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist given to the constructor, or the one from the last successful load.
         * The result is null for a store built without a playlist that has not loaded one, and the
         * context is not used.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * save needs a playlist, either from the constructor or from an earlier successful load.
         * MODE_PRIVATE replaces any existing file with the same name.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // The timestamp is updated before the write. If the write fails, the field already
                // holds the new time while the state becomes FAILED.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist can't be written as JSON", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from an id, a name, the metadata fields and one track per entry of four
     * arrays. cancel() may come from another thread while expand runs.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        String description;
        String author;
        String category;
        String artwork;
        private final Playlist playlist;
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * The arrays are parallel, and the length of files sets the count. A shorter titles,
         * descriptions or trackTypes array throws ArrayIndexOutOfBoundsException. Each call
         * appends to the tracks. A cancel is seen before the next item is added: with 5 files and
         * a cancel after 2, the playlist keeps 2 tracks and the state stays CANCELLED.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Copies the metadata fields as they are at the time of the call onto the single playlist
         * instance and returns that same instance on every call.
         */
        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
