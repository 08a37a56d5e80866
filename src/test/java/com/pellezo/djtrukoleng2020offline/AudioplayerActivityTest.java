/*
 * Robolectric tests drive AudioplayerActivity through PlayerScreen. Each test starts the screen
 * and waits on a PlaylistManager broadcast: PLAYLIST_SAVED when the bundled playlist is used, or
 * PLAYLIST_LOADED after a playlist file has been written with PlaylistFileStore. The tests check
 * the shown titles, the details dialog and notification for a tapped track, the countdown that
 * closes the details, the toast for a track that cannot be loaded, a remote track fetched through
 * AudioCacheService, and a saved file that is loaded back with the FRESH status.
 */
package com.pellezo.djtrukoleng2020offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlayerScreen screen = new PlayerScreen();

    @Before
    public void supplyTags() throws Exception {
        // Clears PlaylistManager's loaded playlist before each test, so a playlist set by an
        // earlier test is not shown.
        PlaylistManager.setLoadedPlaylist(null);
        PlayerScreen.supplyBundledTags(context);
    }

    @After
    public void stop() {
        screen.stop();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void tappedTrackShowsItsTagsAndNotification() {
        // No playlist file is written first, so the titles shown are the bundled ones from
        // R.array.playlist_titles.
        screen.start(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.playlist_titles)),
                screen.shownTitles());

        // Tapping the second row opens the details for "Placeholder Track Two" with its bundled
        // tags and asset URL. The dialog with id 3 stays absent.
        screen.tap(1);

        Dialog details = screen.dialog(2);
        assertTrue(details.isShowing());
        assertNull(screen.dialog(3));
        assertEquals("Placeholder Track Two", shadowOf(details).getTitle().toString());
        String text = message(details);
        assertTrue(text, text.contains("Bundled Artist") && text.contains("Bundled Tracks")
                && text.contains("2020") && text.contains("file:///android_asset/track2.mp3"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The notification is posted after the dialog appears, so the test polls for it instead of
        // asserting at once.
        screen.host.until("the notification", () -> shadowOf(notifications)
                .getNotification(R.id.track_details_notification) != null);
        Notification posted = shadowOf(notifications).getNotification(R.id.track_details_notification);
        assertEquals("Placeholder Track Two", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void countdownClosesTheDetails() {
        screen.start(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        screen.tap(0);
        // Advancing one second short of the countdown leaves the details open. The remaining
        // second closes them and clears showingDetails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.DETAILS_COUNTDOWN_MILLIS - 1000));
        assertNotNull(screen.dialog(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(screen.dialog(2));
        assertFalse(screen.activity.showingDetails);
    }

    /**
     * Writes PLAYLIST_FILE under PLAYLIST_ID through PlaylistFileStore.save, so the activity loads
     * these URLs instead of the bundled list. Every track is titled "Saved track".
     */
    private void saveAsThePlaylist(String... urls) throws Exception {
        Playlist playlist = new Playlist(AudioplayerActivity.PLAYLIST_ID, "Saved");
        for (String url : urls) {
            playlist.tracks.add(new AudioItem("Saved track", url, "", "audio/mpeg"));
        }
        new Playlist.PlaylistFileStore(playlist).save(context, AudioplayerActivity.PLAYLIST_FILE);
    }

    @Test
    public void trackThatCantBeLoadedEndsInAToast() throws Exception {
        // A bundled track that isn't there, then a remote track with no network.
        saveAsThePlaylist("file:///android_asset/missing.mp3", "http://localhost/remote.mp3");
        // The network is removed after the screen has started. TrackLoader then fails the remote
        // track at NetworkUtils.isAvailable, and fails the missing asset when it is opened.
        screen.start(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        for (int track = 0; track < 2; track++) {
            // The toast and lastError are reset on each pass, so each pass's assertions see only
            // the tap just made.
            ShadowToast.reset();
            screen.activity.lastError = null;
            screen.tap(track);

            assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(screen.dialog(3));
            assertNull(screen.dialog(2));
            assertFalse(screen.activity.showingDetails);
            assertNotNull(screen.activity.lastError);
        }
    }

    @Test
    public void remoteTrackComesThroughTheAudioCache() throws Exception {
        // A 4096-byte body of zeros is served as audio/mpeg from a local server, so the cache has
        // a known file size to check.
        byte[] song = new byte[4096];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
            saveAsThePlaylist(url);
            screen.start(PlaylistManager.BROADCAST_PLAYLIST_LOADED);

            screen.tap(0);

            // After the tap, the details show the remote URL, and the cached file holds exactly
            // the 4096 bytes served.
            assertTrue(screen.activity.showingDetails);
            assertEquals(url, screen.activity.detailsUrl);
            AudioCacheService cache = screen.host.service(AudioCacheService.class);
            assertTrue(cache.isItemReady(url));
            assertEquals(song.length, new File(cache.getItemPath(url)).length());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void secondStartLoadsTheSavedFile() throws Exception {
        // The saved file's single title replaces the bundled list, and PlaylistManager reports the
        // status as FRESH.
        saveAsThePlaylist("file:///android_asset/track3.mp3");
        screen.start(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals(Arrays.asList("Saved track"), screen.shownTitles());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(screen.activity));
    }
}
