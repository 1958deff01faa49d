/*
 * Models a playlist as fixed track data plus mutable playback settings, and offers two ways to
 * make one. Storage round-trips it through a JSON file in private storage, and Expander assembles
 * it from parallel string arrays. Both helpers expose a volatile state that another thread may set
 * to CANCELLED. They check that state between steps and stop early without producing a result. The
 * private constructor copies the track list and wraps it as unmodifiable, so the tracks of a
 * finished playlist cannot change.
 */
package com.evrodex.moreandmore.vgz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its tracks, the selected one and the player's modes and position. Storage reads
 * and writes it as a JSON file in the app's private files; Expander builds it from track arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * Not checked against tracks.size(); any int from the file or the expander is kept.
     */
    public int selectedIndex;
    public int repeatMode;
    public int shuffleMode;
    public long playbackPosition;
    public final List<Track> tracks;

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name, List<Track> tracks,
                     int selectedIndex, int repeatMode, int shuffleMode, long playbackPosition) {
        this.id = id;
        this.name = name;
        // The copy matters for Expander, whose own list stays reachable and would otherwise keep
        // changing the built playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
        this.selectedIndex = selectedIndex;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
        this.playbackPosition = playbackPosition;
    }

    /**
     * Builds the playlist that the storage loaded. The context and the flags byte come with the
     * manager's call; this playlist needs neither.
     */
    Playlist(Storage storage, Context context, byte flags) {
        // Throws NullPointerException if the storage holds no playlist, as after a failed or
        // cancelled load.
        this(storage.playlist.id, storage.playlist.name, storage.playlist.tracks, storage.playlist.selectedIndex,
                storage.playlist.repeatMode, storage.playlist.shuffleMode, storage.playlist.playbackPosition);
    }

    /**
     * Loads a playlist from a file, or saves one. The state is volatile because another thread
     * may set CANCELLED while load runs.
     */
    public static final class Storage {
        /**
         * PENDING until load or save starts, then DONE, FAILED or CANCELLED. Neither method sets
         * CANCELLED; only code outside this class does.
         */
        public enum State {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        public volatile State state = State.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;
        /**
         * Null in a new Storage until a load succeeds. With the one-argument constructor, it is
         * the playlist to write.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is no playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A Storage cancelled before it starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // A cancel during reading ends the loop with partial text. Parsing that text
                // either throws, and the catch keeps CANCELLED, or reaches the track loop, which
                // returns. Either way, no playlist is set.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // Every key is required. A missing one throws JSONException, and the load ends
                // FAILED.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), tracks,
                        json.getInt("selectedIndex"), json.getInt("repeatMode"), json.getInt("shuffleMode"),
                        json.getLong("playbackPosition"));
                // timestamp and playlist are assigned only after every field has parsed, so a
                // failed load leaves the previous values in place.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                // A cancel that arrives during parsing takes priority over the parse failure, so
                // the caller sees CANCELLED rather than FAILED.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
        }

        /** Writes the playlist stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // save never checks for cancellation; it runs to the end or throws.
            state = State.RUNNING;
            // Stamped before the JSON is built. This value is what a later load returns as
            // timestamp.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                // Throws NullPointerException on a Storage built without a playlist.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("id", playlist.id).put("name", playlist.name)
                        .put("selectedIndex", playlist.selectedIndex).put("repeatMode", playlist.repeatMode)
                        .put("shuffleMode", playlist.shuffleMode).put("playbackPosition", playlist.playbackPosition)
                        .put("timestamp", timestamp).put("tracks", tracks);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the file's previous contents.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a new playlist with the given id and name from track arrays. cancel() may come from
     * another thread; addTracks stops at its next track then.
     */
    public static final class Expander {
        public enum State {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * Written by cancel() from any thread and read before each track.
         */
        public volatile State state = State.PENDING;
        /**
         * Settings the caller fills in before build(); they default to 0.
         */
        public int selectedIndex;
        public int repeatMode;
        public int shuffleMode;
        public long playbackPosition;
        private final String id;
        private final String name;
        /**
         * Grows across addTracks calls, so a second call appends its tracks after the first
         * call's.
         */
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The four arrays run in step: entry i of each describes track i. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander keeps CANCELLED; otherwise each call marks it RUNNING.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // files.length drives the loop, so a shorter titles, descriptions or trackTypes array
            // throws ArrayIndexOutOfBoundsException. Example: 3 files and 2 titles add two tracks
            // and then fail at i=2.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // Built even when cancelled, holding whatever tracks were added so far. Callers must
            // check isCancelled to discard it.
            Playlist playlist = new Playlist(id, name, tracks, selectedIndex, repeatMode, shuffleMode, playbackPosition);
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }
    }
}
