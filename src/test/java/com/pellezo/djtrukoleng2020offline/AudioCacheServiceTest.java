/*
 * Robolectric tests drive AudioCacheService against an in-process HttpServer. The server serves a
 * fixed random 200 KiB MP3 body and an HTML page. Commands go to the service through
 * ServiceHost.command, and each test waits with ServiceHost.await on one of the broadcast actions
 * listed when the host is built. The tests cover a download with its notification, a repeat
 * request answered from the cache, a refused HTML answer, deletion, saving and reloading the cache
 * map, switching and merging cache files through the binder, a download recorded for a file that
 * is no longer current, and eviction when an AudioCacheMap is past its capacity.
 */
package com.pellezo.djtrukoleng2020offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String E = ServiceHost.EXTRA;
    private static final String C = ServiceHost.CACHE;

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] song = new byte[200 * 1024];
    private HttpServer server;
    private String songUri;
    private String pageUri;
    private ServiceHost host;

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same bytes on every run. At 200 KiB the body spans several 64 KiB
        // progress steps, so PROGRESS is broadcast more than once.
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, and the chosen port is read back to build both
        // URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", song));
        // The type carries a charset parameter, so the refusal also depends on the downloader
        // stripping parameters before comparing.
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8",
                "<html>sign in</html>".getBytes("UTF-8")));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        songUri = base + "/song.mp3";
        pageUri = base + "/page";
        // Every action a test later waits on is listed here, including the ones from
        // AudioCacheLoader and AudioCacheUpdater.
        host = new ServiceHost(C + "broadcast.DOWNLOADED", C + "broadcast.ALREADY_IN_CACHE",
                C + "broadcast.ERROR", C + "broadcast.DELETED", C + "broadcast.SAVED",
                C + "broadcast.LOADED", "com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.LOADED",
                "com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.SAVED");
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
            throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // Passing the body length sends a Content-Length header, so the downloader's TOTAL_BYTES
        // is the real size rather than -1.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        host.stopAll();
        server.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void send(String action, String extra, String value) {
        host.command(AudioCacheService.class, new Intent(C + "action." + action).putExtra(E + extra, value));
    }

    /**
     * Sends a DOWNLOAD for the URI and blocks until DOWNLOADED arrives, returning that broadcast.
     */
    private Intent download(String uri) {
        send("DOWNLOAD", "FROM_URI", uri);
        return host.await(C + "broadcast.DOWNLOADED");
    }

    @Test
    public void downloadPutsTheFileInTheCacheWithProgress() throws Exception {
        final List<CharSequence> shownWhileDownloading = new ArrayList<>();
        final NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cache();
        // Registered after the service, so it runs after the service has handled each PROGRESS.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shownWhileDownloading.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, new IntentFilter("com.pellezo.djtrukoleng2020offline.FileDownloader.broadcast.PROGRESS") {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});

        Intent downloaded = download(songUri);

        String path = cache().getItemPath(songUri);
        assertEquals(path, downloaded.getStringExtra(E + "TO_PATH"));
        // Compares the file's bytes against the seeded body, which shows that the whole response
        // reached the cache path.
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isItemReady(songUri));
        assertEquals(CacheItem.State.DOWNLOADED, cache().getCacheItem(songUri).state);
        assertFalse(shownWhileDownloading.isEmpty());
        assertEquals(new File(path).getName(), shownWhileDownloading.get(0).toString());
    }

    @Test
    public void secondDownloadOfACachedItemAnswersAlreadyInCache() {
        download(songUri);
        // The item is already DOWNLOADED, so the second request must end in ALREADY_IN_CACHE
        // rather than a new fetch.
        send("DOWNLOAD", "FROM_URI", songUri);
        Intent answer = host.await(C + "broadcast.ALREADY_IN_CACHE");
        assertEquals(cache().getItemPath(songUri), answer.getStringExtra(E + "TO_PATH"));
        // Nothing was downloaded, so the download notification is not brought back.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() {
        send("DOWNLOAD", "FROM_URI", pageUri);
        host.await(C + "broadcast.ERROR");
        // After the refusal, the item is in the ERROR state and nothing is left at its cache path.
        assertEquals(CacheItem.State.ERROR, cache().getCacheItem(pageUri).state);
        assertFalse(new File(cache().getItemPath(pageUri)).exists());
        assertFalse(cache().isItemReady(pageUri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(songUri);
        String path = cache().getItemPath(songUri);
        send("DELETE", "FROM_URI", songUri);
        Intent deleted = host.await(C + "broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isItemCached(songUri));
    }

    @Test
    public void savedCacheLoadsBackInANewInstance() {
        download(songUri);
        String path = cache().getItemPath(songUri);
        send("SAVE_CACHE", "FILENAME", "saved-cache");
        host.await(C + "broadcast.SAVED");
        host.stop(AudioCacheService.class);
        // Sets the static entry for "saved-cache" to null before LOAD_CACHE, so the map checked
        // below can only be the one the loader produced from the file.
        AudioCacheService.putCacheMap("saved-cache", null);

        send("LOAD_CACHE", "FILENAME", "saved-cache");
        host.await("com.pellezo.djtrukoleng2020offline.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved-cache");
        assertTrue(loaded.isReady(songUri));
        assertEquals(path, loaded.getPath(songUri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void binderSwitchesFilesAndMergesOthers() throws Exception {
        // Two maps with capacity 8, each with one flagged URI, are written to separate files.
        // Their static entries are then set to null so that the binder calls have to read them
        // from disk.
        AudioCacheMap onDisk = new AudioCacheMap(8, null);
        onDisk.setFlag("http://example.invalid/a.mp3", true);
        onDisk.save(context, "file-a");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFlag("http://example.invalid/b.mp3", true);
        other.save(context, "file-b");
        AudioCacheService.putCacheMap("file-a", null);
        AudioCacheService.putCacheMap("file-b", null);

        // Goes through onBind, as a bound client would, and uses the service through the
        // AudioCacheListener type.
        AudioCacheListener cache = ((ServiceBinder<AudioCacheService>) cache().onBind(new Intent())).getService();
        download(songUri);
        // The song was downloaded while no file was current. Switching to "file-a" must load the
        // URI from file-a, keep the song, and leave out the URI that exists only in file-b.
        cache.setCurrentFile("file-a");
        host.await(C + "broadcast.LOADED");
        assertTrue(cache.isItemCached("http://example.invalid/a.mp3"));
        // What was downloaded before any file was current is merged into the first one.
        assertTrue(cache.isItemCached(songUri));
        assertFalse(cache.isItemCached("http://example.invalid/b.mp3"));

        // loadCacheFile adds the entries from file-b while keeping those already loaded from
        // file-a.
        cache.loadCacheFile("file-b");
        host.await(C + "broadcast.LOADED");
        assertTrue(cache.isItemCached("http://example.invalid/b.mp3"));
        assertTrue(cache.isItemCached("http://example.invalid/a.mp3"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        AudioCacheListener cache = cache();
        cache.setCurrentFile("first");
        // The first file isn't on disk: its load ends before the switch away from it saves it.
        host.await(C + "broadcast.ERROR");
        // The download is started while "first" is current, and the switch to "second" follows
        // before the download is awaited.
        send("DOWNLOAD", "FROM_URI", songUri);
        cache.setCurrentFile("second");

        // The updater's SAVED broadcast carries the downloaded URI as KEY. The song is then ready
        // in "first", both on disk and in the static map, but not in the current "second" map.
        Intent updated = host.await("com.pellezo.djtrukoleng2020offline.AudioCacheUpdater.broadcast.SAVED");
        assertEquals(songUri, updated.getStringExtra(E + "KEY"));
        host.await(C + "broadcast.DOWNLOADED");
        assertFalse(cache.isItemReady(songUri));
        assertTrue(AudioCacheMap.load(context, "first").isReady(songUri));
        assertTrue(AudioCacheService.getCacheMap("first").isReady(songUri));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        final List<String> told = new ArrayList<>();
        // Capacity is 2, and the listener records each URI it is told about, together with its
        // success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> told.add(fromUri + " " + success));
        String[] uris = {"http://example.invalid/1", "http://example.invalid/2", "http://example.invalid/3"};
        // A real one-byte file is written at the first URI's path so that its deletion can be
        // observed.
        File first = new File(map.getPath(uris[0]));
        first.getParentFile().mkdirs();
        Files.write(first.toPath(), new byte[] {1});
        map.setFlag(uris[0], true);
        map.setFlag(uris[1], true);
        assertTrue(first.exists());

        // The third flag goes past the capacity of 2. The first URI is dropped, its file is
        // deleted, and the listener is told once with true.
        map.setFlag(uris[2], true);

        assertFalse(first.exists());
        assertEquals(List.of(uris[0] + " true"), told);
        assertFalse(map.isCached(uris[0]));
        assertTrue(map.isCached(uris[1]) && map.isCached(uris[2]));
    }
}
