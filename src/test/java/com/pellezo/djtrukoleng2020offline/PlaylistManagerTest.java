/*
 * Exercises the playlist services through their intents and broadcasts, driven by
 * PlaylistServiceRunner, which starts a service and runs the looper until a named broadcast
 * arrives. Round trips for seven service classes check that an EXPAND with save, followed by a
 * LOAD of the saved file, restores the same name, titles, files and types. Other tests cover LOAD
 * refusing missing, stale, future-dated and unnamed files, SAVE with nothing loaded, and CANCEL
 * during a load held open by a named pipe. Each test keeps its runner in a field so the @After
 * hook can still stop its services when an assertion fails.
 */
package com.pellezo.djtrukoleng2020offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlaylistServiceRunner runner;

    /**
     * Stops whatever services the last runner started, so a failed test leaves none running into
     * the next one. After a clean finish roundTrip has already stopped them and nulled the field,
     * so this does nothing.
     */
    @After
    public void stopService() {
        if (runner != null) {
            runner.host.stopAll();
        }
    }

    /** EXPAND with save, forget the playlist, LOAD the file: the same tracks come back. */
    private void roundTrip(Class<? extends android.app.Service> service, String prefix,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> loadedPlaylist) {
        // Each call replaces the runner, so theOtherSixServicesRoundTripToo must stop every
        // service before moving on to the next class, as the end of this method does.
        runner = new PlaylistServiceRunner(service, prefix);
        setPlaylist.accept(new Playlist("djs", "DJ set"));
        runner.send(runner.expandIntent("djs.json"), "PLAYLIST_SAVED");
        // send cleared the received list, and host.await removes only the PLAYLIST_SAVED intent it
        // matched, so exactly one PLAYLIST_EXPANDED from this request must still be in the list.
        assertEquals(1, runner.host.received.stream()
                .filter(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")).count());
        // Types are taken from the expanded list because no expected value comes from resources
        // here; they are compared with the reloaded tracks below.
        List<AudioItem> expanded = loadedPlaylist.get().tracks;
        // The expanded playlist must be the very object AudioService.playlist holds, not a copy
        // with equal content.
        assertSame(loadedPlaylist.get(), AudioService.playlist);

        // Clearing the in-memory playlist makes the checks below prove that the tracks were read
        // back from the file.
        setPlaylist.accept(null);
        Intent loaded = runner.send(runner.intent("LOAD")
                .putExtra(PlaylistServiceRunner.EXTRA + "FILENAME", "djs.json"), "PLAYLIST_LOADED");
        assertEquals("djs", loaded.getStringExtra(PlaylistServiceRunner.EXTRA + "PLAYLIST_ID"));

        Playlist playlist = loadedPlaylist.get();
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        assertEquals("DJ set", playlist.name);
        assertEquals(titles.length, playlist.tracks.size());
        // Track i must match entry i of both resource arrays, so order has to survive the save and
        // the load.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.tracks.get(i).title);
            assertEquals(files[i], playlist.tracks.get(i).url);
            assertEquals(expanded.get(i).type, playlist.tracks.get(i).type);
        }
        runner.host.stopAll();
        runner = null;
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        roundTrip(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                PlaylistManager::setLoadedPlaylist, PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void theOtherSixServicesRoundTripToo() {
        roundTrip(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                AudioplayerPlaylistManager::setCurrentPlaylist,
                AudioplayerPlaylistManager::getCurrentPlaylist);
        roundTrip(Audioplayer_1602516494_df43029c54_PlaylistManager.class,
                Audioplayer_1602516494_df43029c54_PlaylistManager.getActionPrefix(),
                Audioplayer_1602516494_df43029c54_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602516494_df43029c54_PlaylistManager::getCurrentPlaylist);
        roundTrip(Audioplayer_1602516498_ce586da449_PlaylistManager.class,
                Audioplayer_1602516498_ce586da449_PlaylistManager.getPrefix(),
                Audioplayer_1602516498_ce586da449_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602516498_ce586da449_PlaylistManager::getCurrentPlaylist);
        roundTrip(Audioplayer_1611712118_275a0119fa_PlaylistManager.class,
                Audioplayer_1611712118_275a0119fa_PlaylistManager.getPrefix(),
                Audioplayer_1611712118_275a0119fa_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1611712118_275a0119fa_PlaylistManager::getCurrentPlaylist);
        roundTrip(Audioplayer_1602516498_8afb47afb3_PlaylistManager.class,
                Audioplayer_1602516498_8afb47afb3_PlaylistManager.getPrefix(),
                Audioplayer_1602516498_8afb47afb3_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1602516498_8afb47afb3_PlaylistManager::getLoadedPlaylist);
        roundTrip(Audioplayer_1602516498_97a5b8797d_PlaylistManager.class,
                Audioplayer_1602516498_97a5b8797d_PlaylistManager.getActionPrefix(),
                Audioplayer_1602516498_97a5b8797d_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1602516498_97a5b8797d_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Tests pass a maxAge of 0 to load without any age check.
     */
    private Intent load(String filename, long maxAge, String broadcast) {
        return runner.send(runner.intent("LOAD")
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, maxAge), broadcast);
    }

    /**
     * Writes a minimal saved playlist, id "old" with no tracks, straight into the app's private
     * files, where LOAD looks it up by name; only the timestamp differs between calls.
     */
    private void writeSaved(String filename, long timestamp) throws Exception {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"old\",\"name\":\"Old\",\"tracks\":[],\"timestamp\":" + timestamp
                    + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadRefusesMissingStaleAndUnnamedFiles() throws Exception {
        runner = new PlaylistServiceRunner(PlaylistManager.class, PlaylistManager.getActionPrefix());
        PlaylistManager.setLoadedPlaylist(null);
        assertEquals("NOT_FOUND", PlaylistServiceRunner.status(load("none.json", 0, "PLAYLIST_NOT_LOADED")));

        // With a 24-hour limit, a file stamped 25 hours ago is STALE, and one stamped an hour
        // ahead is refused as STALE too, so a future timestamp does not pass the age check.
        long hour = 3600000L;
        writeSaved("old.json", System.currentTimeMillis() - 25 * hour);
        assertEquals("STALE", PlaylistServiceRunner.status(load("old.json", 24 * hour, "PLAYLIST_NOT_LOADED")));
        writeSaved("future.json", System.currentTimeMillis() + hour);
        assertEquals("STALE", PlaylistServiceRunner.status(load("future.json", 24 * hour, "PLAYLIST_NOT_LOADED")));
        // Without a max age the old file is used.
        load("old.json", 0, "PLAYLIST_LOADED");
        assertEquals("old", PlaylistManager.getLoadedPlaylist().id);

        // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and the
        // service still reports ERROR_LOADING when asked afterwards.
        assertEquals("ERROR_LOADING", PlaylistServiceRunner.status(load("", 0, "ERROR")));
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(runner.service()));
    }

    @Test
    public void saveWithNothingLoadedIsAnError() {
        runner = new PlaylistServiceRunner(PlaylistManager.class, PlaylistManager.getActionPrefix());
        PlaylistManager.setLoadedPlaylist(null);
        // Nothing is loaded, so SAVE fails with ERROR_SAVING and must leave the loaded playlist
        // null rather than create one.
        Intent error = runner.send(runner.intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "x.json"), "ERROR");
        assertEquals("ERROR_SAVING", PlaylistServiceRunner.status(error));
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void cancelReachingARunningLoadCancelsIt() throws Exception {
        runner = new PlaylistServiceRunner(PlaylistManager.class, PlaylistManager.getActionPrefix());
        // A named pipe holds the load inside its read until the test writes the file's content.
        File pipe = new File(context.getFilesDir(), "slow.json");
        // The files directory may not exist before anything has been written there, and mkfifo
        // needs it.
        context.getFilesDir().mkdirs();
        // mkfifo must exit with 0; otherwise the test stops here instead of later on a timeout.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // start, not send: no broadcast can come until the pipe is written, so waiting for one
        // here would time out.
        runner.start(runner.intent("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "slow.json"));
        // Polling until LOADING makes CANCEL reach a load that is already inside its read. The
        // load must run on another thread, or start would not have returned.
        while (PlaylistManager.readStatus(runner.service()) != PlaylistStatus.LOADING) {
            Thread.sleep(5);
        }
        runner.start(runner.intent("CANCEL"));
        // Writing valid content releases the blocked read; the result must still be
        // CANCELLED_LOADING because the cancel came first.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"id\":\"p\",\"tracks\":[],\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("CANCELLED_LOADING", PlaylistServiceRunner.status(runner.await("ERROR")));
    }
}
