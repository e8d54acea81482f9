/*
 * Exercises the playlist service through its intents. Each test sends LOAD, SAVE, EXPAND or CANCEL
 * commands to a created service instance and waits with Host.await for the matching broadcast
 * recorded under the manager's action prefix. It then checks the broadcast's extras, the static
 * current playlist and the status read back from the app. setUp resets process state before
 * registering the recorder and clears the current playlist, so every test starts without one.
 */
package com.torbelio.poussi;

import static com.torbelio.poussi.Host.await;
import static com.torbelio.poussi.Host.command;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the extras the tests send and read, for example EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.torbelio.poussi.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    Audioplayer_1590876241_f697399ba2_PlaylistManager manager;
    Host.Recorder broadcasts;

    @Before
    public void setUp() {
        Host.newProcess();
        broadcasts = new Host.Recorder(Audioplayer_1590876241_f697399ba2_PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        manager = Robolectric.buildService(Audioplayer_1590876241_f697399ba2_PlaylistManager.class).create().get();
        // The current playlist is static and newProcess does not reset it, so it is cleared here
        // to drop one left by an earlier test.
        Audioplayer_1590876241_f697399ba2_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The action is the manager's prefix, then "action.", then the name, for example
     * ….action.SAVE.
     */
    static Intent action(String name) {
        return new Intent(Audioplayer_1590876241_f697399ba2_PlaylistManager.getActionPrefix() + "action." + name);
    }

    static Playlist twoTracks() {
        // The expander is built with id morning and version 3, and a playlist loaded back later
        // must report both.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("morning", 3);
        expander.title = "Morning";
        expander.description = "Songs to wake up";
        expander.subtitle = "Vol. 1";
        expander.artwork = "sun.png";
        // Four parallel arrays give track i its file, title, description and track type, so track
        // 1 becomes two.mp3, Two, Second, jingle.
        return expander.expand(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"song", "jingle"}).build();
    }

    /**
     * Status extra of the latest broadcast of that event. It throws when none was recorded, so
     * callers await the event first.
     */
    String status(String event) {
        return broadcasts.last(event).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsWithItsFieldsAndTracks() {
        Playlist saved = twoTracks();
        Audioplayer_1590876241_f697399ba2_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the current playlist, set just above, under the given file name.
        command(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "morning.json"));
        await(() -> broadcasts.count("PLAYLIST_SAVED") == 1);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590876241_f697399ba2_PlaylistManager.readStatus(app));

        command(manager, Audioplayer_1590876241_f697399ba2_PlaylistManager.createLoadIntent(app, "morning.json"));
        await(() -> broadcasts.count("PLAYLIST_LOADED") == 1);
        assertEquals("morning", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1590876241_f697399ba2_PlaylistManager.getCurrentPlaylist();
        // A different instance shows the playlist was read back from the file rather than kept
        // from the save; the same instance must also be published in AudioService.loadedPlaylist.
        assertNotSame(saved, loaded);
        assertSame(loaded, AudioService.loadedPlaylist);
        assertEquals(3, loaded.version);
        assertEquals("Morning|Songs to wake up|Vol. 1|sun.png",
                loaded.title + "|" + loaded.description + "|" + loaded.subtitle + "|" + loaded.artwork);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track two = loaded.tracks.get(1);
        assertEquals("two.mp3|Two|Second|jingle", two.file + "|" + two.title + "|" + two.description + "|" + two.trackType);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590876241_f697399ba2_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleMissingAndForeignFilesAreNotLoaded() throws Exception {
        Audioplayer_1590876241_f697399ba2_PlaylistManager.setCurrentPlaylist(twoTracks());
        command(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        await(() -> broadcasts.count("PLAYLIST_SAVED") == 1);
        File old = app.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 hours, which the LOAD below must report as STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(old.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // A JSON array instead of an object, which LOAD must refuse as a playlist.
        try (FileOutputStream out = app.openFileOutput("foreign.json", 0)) {
            out.write("[\"not a playlist\"]".getBytes(StandardCharsets.UTF_8));
        }

        command(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        await(() -> broadcasts.count("PLAYLIST_NOT_LOADED") == 1);
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        command(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        await(() -> broadcasts.count("PLAYLIST_NOT_LOADED") == 2);
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        command(manager, action("LOAD").putExtra(EXTRA + "FILENAME", "foreign.json"));
        await(() -> broadcasts.count("PLAYLIST_NOT_LOADED") == 3);
        assertEquals(0, broadcasts.count("PLAYLIST_LOADED"));
    }

    @Test
    public void expandBuildsTracksFromStringArraysThenSaves() {
        Playlist before = twoTracks();
        Audioplayer_1590876241_f697399ba2_PlaylistManager.setCurrentPlaylist(before);
        // Platform string arrays serve as ready-made inputs. Their contents do not matter, only
        // that track i takes element i of each.
        command(manager, action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        await(() -> broadcasts.count("PLAYLIST_SAVED") == 1);

        // The first broadcast must be PLAYLIST_EXPANDED, so expansion is announced before the save
        // that the await above waited for.
        assertTrue(broadcasts.received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals("morning", broadcasts.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1590876241_f697399ba2_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.expandedPlaylist);
        assertEquals("Morning", expanded.title);
        Resources res = app.getResources();
        String[] files = res.getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = expanded.tracks.get(i);
            assertArrayEquals(new String[] {files[i], res.getStringArray(android.R.array.phoneTypes)[i],
                    res.getStringArray(android.R.array.imProtocols)[i], res.getStringArray(android.R.array.postalAddressTypes)[i]},
                    new String[] {track.file, track.title, track.description, track.trackType});
        }
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelWhileLoadingReportsCancelledLoading() throws Exception {
        // Opening a named pipe for reading blocks until a writer opens it, which keeps the load in
        // progress long enough to cancel it.
        File pipe = app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // Relies on the host's mkfifo command; exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        command(manager, Audioplayer_1590876241_f697399ba2_PlaylistManager.createLoadIntent(app, "pipe.json"));
        await(() -> Audioplayer_1590876241_f697399ba2_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1590876241_f697399ba2_PlaylistManager.isSavingOrExpanding(app));

        // CANCEL is sent while the read is blocked, and only then is the pipe written. The load
        // resumes and must report CANCELLED_LOADING instead of a playlist.
        command(manager, action("CANCEL"));
        try (FileOutputStream out = new FileOutputStream(pipe)) {  // lets the blocked read go on
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        await(() -> broadcasts.count("ERROR") == 1);
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1590876241_f697399ba2_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1590876241_f697399ba2_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void mistakesAnswerWithError() {
        // Three faulty commands, each answered with ERROR and its own status: LOAD with an empty
        // file name, SAVE while no playlist is current (setUp cleared it), and EXPAND with no
        // resource ids.
        command(manager, action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        await(() -> broadcasts.count("ERROR") == 1);
        assertEquals("ERROR_LOADING", status("ERROR"));
        command(manager, action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        await(() -> broadcasts.count("ERROR") == 2);
        assertEquals("ERROR_SAVING", status("ERROR"));
        command(manager, action("EXPAND"));
        await(() -> broadcasts.count("ERROR") == 3);
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        // A failed expansion must not leave the expanding state set.
        assertFalse(Audioplayer_1590876241_f697399ba2_PlaylistManager.isExpanding(app));
    }
}
