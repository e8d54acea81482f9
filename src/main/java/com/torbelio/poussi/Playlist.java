/*
 * Models a playlist as public header fields and a list of immutable tracks. PlaylistLoader parses
 * or writes its JSON form in a private app file, under a volatile state that another thread can
 * set to CANCELLED and that is checked between steps. PlaylistExpander builds a playlist from
 * parallel arrays. The public constructor copies a loader's result, so the loader must hold a
 * playlist, either from a successful load or from its constructor.
 */
package com.torbelio.poussi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistLoader reads and writes it as a JSON file of the
 * app's; PlaylistExpander builds it from string-array resources.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public int version;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {}

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The new list holds the same immutable Track objects, so adding to or removing from
        // either list leaves the other alone.
        Playlist read = loader.playlist;
        this.id = read.id;
        this.version = read.version;
        this.title = read.title;
        this.description = read.description;
        this.subtitle = read.subtitle;
        this.artwork = read.artwork;
        this.tracks.addAll(read.tracks);
    }

    /**
     * Reads a playlist from an app's file, or writes one to it, stamped with the time of writing.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, LOADED }

        /** The manager sets CANCELLED from the main thread. */
        public volatile State state = State.PENDING;
        /** When the file was written. */
        public long timestamp;
        /**
         * Set by a successful load or by the constructor; save reads it directly, so it must be
         * set before save.
         */
        private Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when it cannot be read;
         * state FAILED when it holds no playlist. Stops early once the state is CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does no I/O and keeps CANCELLED.
            if (isCancelled()) return;
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check in the loop condition stops reading at the next buffer, and the
                // partial bytes are then dropped by the check below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            if (isCancelled()) return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.id = json.getString("id");
                read.version = json.getInt("version");
                // title, description, subtitle and artwork are optional and become empty strings
                // when absent. id, version, tracks, each track's file and timestamp are required,
                // and a missing one makes the state FAILED.
                read.title = json.optString("title");
                read.description = json.optString("description");
                read.subtitle = json.optString("subtitle");
                read.artwork = json.optString("artwork");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                // Read after the tracks, so a file without it fails only after all tracks were
                // parsed, and playlist stays unset.
                timestamp = json.getLong("timestamp");
                playlist = read;
                // playlist is set even if a cancel came after the last check, but the state then
                // stays CANCELLED.
                if (!isCancelled()) state = State.LOADED;
            } catch (JSONException e) {
                // A parse failure sets FAILED and returns normally; only I/O errors reach the
                // caller as exceptions.
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                // Stamped after the tracks are built and before the write; the field keeps the
                // stamp even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("version", playlist.version)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("subtitle", playlist.subtitle).put("artwork", playlist.artwork)
                        .put("timestamp", timestamp).put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the tracks of playlist id, version from arrays of files, titles, descriptions and
     * track types.
     */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, CANCELLED, EXPANDED }

        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        /**
         * Filled in place by expand, and build returns this same object, so a later expand or
         * build call changes a playlist already handed out.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, int version) {
            playlist.id = id;
            playlist.version = version;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * One track for each entry of files, from the entries at the same index of the others.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cancelled before it starts: no tracks are added and the state stays CANCELLED.
            if (isCancelled()) return this;
            state = State.RUNNING;
            // files sets the count, and the other three arrays must be at least as long. Example:
            // three files and two titles throws on the third track after two were added.
            for (int i = 0; i < files.length; i++) {
                // A cancel midway returns with the tracks added so far kept.
                if (isCancelled()) return this;
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = State.EXPANDED;
            return this;
        }

        /**
         * The header fields are copied at build time, so they may be set before or after expand.
         */
        public Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
