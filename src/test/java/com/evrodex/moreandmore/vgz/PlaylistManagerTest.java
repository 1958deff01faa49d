/*
 * Tests the PlaylistManager service's load, expand, save and cancel jobs and the status it stores
 * in shared preferences. Each job is started with an intent built from PREFIX and reports through
 * local broadcasts, which setUp records. The static last playlist is cleared before every test so
 * no state carries over between tests. Results are checked through the broadcasts, through
 * getLastPlaylist, through AudioService's current playlist, and by reading back saved files.
 */
package com.evrodex.moreandmore.vgz;

import static com.evrodex.moreandmore.vgz.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     * Dropping PREFIX's last character gives the shared-preferences name.
     */
    private static final String PREFIX = getPrefix();
    private static final String EXTRA = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.";

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static playlist that another test may have left behind.
        setLastPlaylist(null);
        broadcasts = Host.record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    /**
     * A two-track fixture with selectedIndex 1, repeatMode 2, shuffleMode 1 and position 4200. The
     * expand test checks that these values survive.
     */
    private static Playlist playlist(String id) {
        Playlist.Expander expander = new Playlist.Expander(id, "Evening");
        expander.selectedIndex = 1;
        expander.repeatMode = 2;
        expander.shuffleMode = 1;
        expander.playbackPosition = 4200;
        return expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"music", "speech"}).build();
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class);
    }

    /** Starts the service with the intent and returns the broadcast that ends the job. */
    private Intent run(Intent intent, final int broadcastsAfter) throws Exception {
        Host.start(PlaylistManager.class, intent);
        Host.waitFor(() -> broadcasts.size() >= broadcastsAfter);
        assertEquals(broadcastsAfter, broadcasts.size());
        return broadcasts.get(broadcastsAfter - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadGivesBackASavedPlaylistFresh() throws Exception {
        new Playlist.Storage(playlist("p1")).save(app, "fresh.json");

        // A playlist saved just now counts as fresh: it is loaded, shared with AudioService, and
        // the stored status becomes FRESH.
        Intent loaded = run(createLoadIntent(app, "fresh.json"), 1);

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = getLastPlaylist();
        assertEquals("B", playlist.tracks.get(1).title);
        assertEquals("speech", playlist.tracks.get(1).trackType);
        assertEquals(1, playlist.selectedIndex);
        assertEquals(4200, playlist.playbackPosition);
        assertSame(playlist, AudioService.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        new Playlist.Storage(playlist("p1")).save(app, "old.json");
        // Sleeping 20 ms against a 10 ms MAX_AGE makes the saved file older than allowed, so
        // loading it gives STALE.
        Thread.sleep(20);
        Intent stale = run(createLoadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        Intent notFound = run(createLoadIntent(app, "none.json"), 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notFound.getAction());
        assertEquals("NOT_FOUND", status(notFound));

        // An empty file name is reported as an ERROR broadcast with ERROR_LOADING, not as
        // NOT_FOUND.
        Intent unnamed = run(createLoadIntent(app, ""), 3);
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
    }

    @Test
    public void expandAddsTheBuiltInTracksKeepsTheSelectionAndSavesAfter() throws Exception {
        setLastPlaylist(playlist("p2"));

        // Two broadcasts are expected: PLAYLIST_EXPANDED and then PLAYLIST_SAVED, because
        // SAVE_AFTER_EXPANDING is set.
        Intent saved = run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.builtin_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.builtin_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.builtin_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.builtin_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"), 2);

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        Playlist expanded = getLastPlaylist();
        assertEquals("p2", expanded.id);
        assertEquals("Evening", expanded.name);
        // The two fixture tracks become three after expanding, while id and name stay the same.
        assertEquals(3, expanded.tracks.size());
        assertSame(expanded, AudioService.getCurrentPlaylist());
        assertEquals("Theme", expanded.tracks.get(1).title);
        assertEquals(Arrays.asList(1, 2, 1, 4200L), Arrays.<Object>asList(expanded.selectedIndex,
                expanded.repeatMode, expanded.shuffleMode, expanded.playbackPosition));
        // Loading the file again confirms that the expanded playlist, not the original, was
        // written to disk.
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "expanded.json");
        assertEquals("audio/goodbye.mp3", new Playlist(storage, app, (byte) 0).tracks.get(2).file);

        // With no last playlist, EXPAND has nothing to work on and ends in ERROR_EXPANDING.
        setLastPlaylist(null);
        Intent error = run(intent("EXPAND"), 3);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", status(error));
    }

    @Test
    public void saveWritesTheLastPlaylistSoALoadGivesItBack() throws Exception {
        setLastPlaylist(playlist("p3"));
        Intent saved = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"), 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        setLastPlaylist(null);
        run(createLoadIntent(app, "saved.json"), 2);
        Playlist loaded = getLastPlaylist();
        assertEquals("p3", loaded.id);
        assertEquals("a.mp3", loaded.tracks.get(0).file);

        // The load left p3 as the last playlist, so this SAVE, which has no FILENAME, is what ends
        // in ERROR_SAVING.
        Intent error = run(intent("SAVE"), 3);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelStopsTheServiceAndEndsTheWaitingLoadAndExpand() throws Exception {
        new Playlist.Storage(playlist("p4")).save(app, "waiting.json");
        setLastPlaylist(playlist("p4"));
        // The service is created but not started, so commands can be delivered one at a time with
        // startIds 1, 2 and 3.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        Looper worker = null;
        // Finds the service's worker looper by its thread name. Pausing it keeps the load and
        // expand jobs queued until the cancel has been handled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("PlaylistManager")) {
                worker = looper;
            }
        }
        shadowOf(worker).pause();
        controller.withIntent(createLoadIntent(app, "waiting.json")).startCommand(0, 1);
        controller.withIntent(intent("EXPAND")).startCommand(0, 2);

        // CANCEL makes the service stop itself. Once the worker is unpaused, the queued load and
        // expand jobs each report a cancelled error, in the order they were queued.
        controller.withIntent(intent("CANCEL")).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(worker).unPause();

        Host.waitFor(() -> broadcasts.size() >= 2);
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(1)));
    }

    @Test
    public void statusIsReadThroughAnotherContext() {
        // A ContextWrapper stands in for another context, and it reads UNKNOWN while nothing is
        // stored.
        ContextWrapper other = new ContextWrapper(app);
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(other));
        String prefs = PREFIX.substring(0, PREFIX.length() - 1);
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Row i gives the expected isLoading, isExpanding and isSaving results for stored[i].
        // EXPANDING counts as all three, SAVING only as saving, and SAVED as none.
        boolean[][] loadingExpandingSaving = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // commit writes the value synchronously, so readStatus sees it on the very next line.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), readStatus(other));
            assertEquals(stored[i], loadingExpandingSaving[i][0], isLoading(other));
            assertEquals(stored[i], loadingExpandingSaving[i][1], isExpanding(other));
            assertEquals(stored[i], loadingExpandingSaving[i][2], isSaving(other));
        }
    }
}
