/*
 * Exercises the audio download cache service against a local HTTP server with four paths: random
 * audio, an HTML page, a 404, and a stream that trickles until released. setUp starts the server
 * and binds the service through ServiceHost, whose recorded broadcasts each test polls with
 * runUntil. The tests cover downloading, cancelling, deleting, errors and offline refusal. They
 * also cover saving, reloading and merging per-name index files, including changes that land
 * during a save and a download that ends after the service has switched to another index.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ae.mivotro.MisharyRashidAlafasymp3.CacheItem.CacheStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's broadcast actions; setUp appends the five action names the host
     * collects.
     */
    private static final String BROADCAST = "ae.mivotro.MisharyRashidAlafasymp3.AudioCache.broadcast.";
    /**
     * The saver's own completion broadcast, counted in tests to know how many index files have
     * been written.
     */
    private static final String SAVER_SAVED = "ae.mivotro.MisharyRashidAlafasymp3.AudioCacheSaver.broadcast.SAVED";

    /**
     * 40000 random bytes served as the episode; downloaded files are compared with them byte for
     * byte.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Stays at one until a test or tearDown counts it down; the slow.mp3 handler keeps streaming
     * while it does.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same audio bytes on every run.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, read back below to build base; a backlog of 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> answer(exchange, 200, "audio/mpeg", audio));
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A response length of 0 makes HttpServer send a chunked body of unknown size, so the
            // client sees a download still in progress.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each pass waits up to 50 ms on release, then sends one 1024-byte chunk; at most
                // 100 passes give 102400 bytes over about 5 s, and counting release down ends the
                // loop at the next wait.
                for (int i = 0; i < 100 && !release.await(50, TimeUnit.MILLISECONDS); i++) {
                    out.write(audio, 0, 1024);
                    out.flush();
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The host records broadcasts of these actions so tests can look them up by action.
        host = new ServiceHost(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ERROR",
                BROADCAST + "SAVED", BROADCAST + "STATUS_CHANGE", SAVER_SAVED);
        cache = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        // After the host is closed, release is counted down so a slow.mp3 handler still looping
        // returns; the server then stops with no grace delay.
        host.close();
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends a fixed-length response; every body passed here is non-empty, which matters because
     * HttpServer reads a length of 0 as chunked.
     */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts a plain download and returns once the status reads DOWNLOADED, failing at once if the
     * service refuses the request.
     */
    private void download(String url) throws Exception {
        assertTrue(cache.download(url, false, false, null));
        host.runUntil(() -> cache.getStatus(url) == CacheStatus.DOWNLOADED);
    }

    @Test
    public void downloadLandsInTheCacheAndStartsAutoplay() throws Exception {
        // Loading selects the index file the rest of the test reads and writes.
        cache.load("Download_cache.dat");
        String url = base + "/episode.mp3";
        Intent play = new Intent(host.app, PodcastPreferences.class);
        // The autoplay PendingIntent opens PodcastPreferences, which the test later finds as the
        // next started activity.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE);

        // Here the third argument is true and the PendingIntent is passed; the started activity
        // asserted below follows from them.
        assertTrue(cache.download(url, false, true, autoplay));
        host.runUntil(() -> host.broadcast(BROADCAST + "DOWNLOADED") != null);

        assertTrue(cache.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));
        // The file at getPath must hold exactly the served bytes.
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        assertEquals(cache.getPath(url), host.broadcast(BROADCAST + "DOWNLOADED")
                .getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.TO_PATH"));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // Once the download ends, the service has left the foreground and no download notification
        // remains.
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Asked again, the cached file is not downloaded and shows no download notification.
        assertTrue(cache.download(url, false, false, null));
        // The second request returns true for the cached URL while the service stays out of the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        cache.load("Cancel_cache.dat");
        // slow.mp3 keeps the download running, since release is never counted down in this test.
        String url = base + "/slow.mp3";
        assertTrue(cache.download(url, false, false, null));
        // The wait is for DOWNLOADING so the cancel arrives while bytes are flowing.
        host.runUntil(() -> cache.getStatus(url) == CacheStatus.DOWNLOADING);

        cache.cancelDownload(url);
        host.runUntil(() -> cache.getStatus(url) == CacheStatus.CANCELLED);

        assertFalse(cache.isCached(url));
        // Neither the final file nor its .part file may remain; when the client drops the stream,
        // the handler's catch absorbs the failed write.
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        cache.load("Delete_cache.dat");
        String url = base + "/episode.mp3";
        download(url);
        String path = cache.getPath(url);

        // Deleting needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // delete returns true and the file goes even without a network, whereas download refuses
        // when offline.
        assertTrue(cache.delete(url));
        host.runUntil(() -> host.broadcast(BROADCAST + "DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // The DELETED broadcast names the source URL in FROM_URI.
        assertEquals(url, host.broadcast(BROADCAST + "DELETED").getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI"));
    }

    @Test
    public void savedIndexComesBackAfterRestartWithTheSharedFileMerged() throws Exception {
        String own = base + "/own.mp3";
        String shared = base + "/shared.mp3";
        // An older version kept one shared index.
        cache.load("audio_cache.dat");
        // This progress goes into audio_cache.dat, the shared index, before the test switches to
        // its own index.
        cache.setProgress(shared, 99, CacheStatus.PAUSED);
        cache.load("Restart_cache.dat");
        cache.setProgress(own, 4321, CacheStatus.PAUSED);
        // Both indexes hold changes, so the wait below is for two SAVER_SAVED broadcasts, one per
        // file.
        AudioCacheService.saveCache(host.app, cache);
        host.runUntil(() -> host.broadcasts.stream().filter(i -> i.getAction().equals(SAVER_SAVED)).count() == 2);

        // A new process: nothing in memory.
        AudioCacheService.register("audio_cache.dat", null);
        AudioCacheService.register("Restart_cache.dat", null);
        cache = host.bind(AudioCacheService.class);
        // Loading the test's own index must bring back own's progress of 4321.
        cache.load("Restart_cache.dat");
        host.runUntil(() -> cache.getProgress(own) == 4321);
        // After the unpin the wait expects shared's 99 to appear in the loaded cache and the
        // audio_cache.dat file to be gone.
        cache.unpin("audio_cache.dat");
        host.runUntil(() -> cache.getProgress(shared) == 99 && !host.app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(CacheStatus.PAUSED, cache.getStatus(shared));
        assertEquals(4321, cache.getProgress(own));
    }

    @Test
    public void failedDownloadsEndInErrorWithTheMessage() throws Exception {
        cache.load("Error_cache.dat");
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        // The return value is not checked here; the outcome is read from the ERROR broadcast and
        // the status.
        cache.download(missing, false, false, null);
        // The 404 status code appears in the error message.
        host.runUntil(() -> errorMessage().contains("404"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(missing));

        // An error page served in place of the audio is refused.
        cache.download(page, false, false, null);
        // A 200 answer whose Content-Type is text/html ends in ERROR naming that type, and no file
        // is left at its path.
        host.runUntil(() -> errorMessage().contains("text/html"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());

        // Offline: nothing is queued.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, download returns false, nothing is tracked and the status stays
        // NONE.
        assertFalse(cache.download(base + "/episode.mp3", false, false, null));
        assertEquals(CacheStatus.NONE, cache.getStatus(base + "/episode.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Where the screens read a download's error message; it names the download's URL. */
    private String errorMessage() {
        Intent error = host.broadcast(BROADCAST + "ERROR");
        // ERROR broadcasts without FROM_URI give an empty string, so a wait using this keeps going
        // past errors that name no download.
        return error != null && error.hasExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.FROM_URI")
                ? error.getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.ERROR_MESSAGE") : "";
    }

    @Test
    public void itemsTrackedBeforeTheFirstLoadJoinTheLoadedIndex() throws Exception {
        String early = base + "/early.mp3";
        String saved = base + "/saved.mp3";
        // The index file is written directly with AudioCacheMap before the service has loaded any
        // index.
        AudioCacheMap file = new AudioCacheMap(16, null);
        file.setProgress(saved, 99);
        file.write(host.app, "Early_cache.dat");

        // Set before the first load; the test expects it to survive alongside the entry read from
        // disk.
        cache.setProgress(early, 1234, CacheStatus.PAUSED);
        cache.load("Early_cache.dat");
        // Saved's 99 comes from the file, early's 1234 from memory.
        host.runUntil(() -> cache.getProgress(saved) == 99);
        assertEquals(1234, cache.getProgress(early));
    }

    @Test
    public void changesMadeWhileASaveRunsAreSavedNextTime() throws Exception {
        String late = base + "/late.mp3";
        // A change that lands after the saver wrote the file, before the service hears of it.
        BroadcastReceiver change = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the saver's broadcast, so this status change lands after the file was
                // written.
                cache.setStatus(late, CacheStatus.PAUSED);
            }
        };
        IntentFilter saved = new IntentFilter(SAVER_SAVED);
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // DEFAULT is added to let the saver's broadcast through if it carries that category.
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(change, saved);
        try {
            cache = host.bind(AudioCacheService.class);
            cache.load("Late_cache.dat");
            // A change so that the first save has something to write.
            cache.setStatus(base + "/early.mp3", CacheStatus.PLAYING);
            AudioCacheService.saveCache(host.app, cache);
            // The wait ends once the receiver has fired.
            host.runUntil(() -> cache.getStatus(late) == CacheStatus.PAUSED);
        } finally {
            // Unregistered in finally so the next save does not trigger the receiver again, and a
            // failure does not leave it registered.
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(change);
        }

        // The second save must write late's PAUSED, which arrived after the first write; two
        // SAVER_SAVED broadcasts in total mark both saves done.
        AudioCacheService.saveCache(host.app, cache);
        host.runUntil(() -> host.broadcasts.stream().filter(i -> i.getAction().equals(SAVER_SAVED)).count() == 2);
        // Read straight from the file with AudioCacheMap, not from the service.
        assertEquals(CacheStatus.PAUSED, AudioCacheMap.read(host.app, "Late_cache.dat").getStatus(late));
    }

    @Test
    public void statusChangesAreBroadcastAndOnlyChangesAreSaved() throws Exception {
        cache.load("Status_cache.dat");
        // Loading an index whose file does not exist yet sends ERROR.
        host.runUntil(() -> host.broadcast(BROADCAST + "ERROR") != null); // no such file yet
        // Nothing has changed since loading, so this save must write no file.
        AudioCacheService.saveCache(host.app, cache);
        host.runUntil(() -> true);
        assertFalse(host.app.getFileStreamPath("Status_cache.dat").exists());

        // The first change makes the index worth saving and is broadcast with the status name.
        cache.setStatus(base + "/a.mp3", CacheStatus.PLAYING);
        host.runUntil(() -> host.broadcast(BROADCAST + "STATUS_CHANGE") != null);
        // STATUS carries the enum constant's name.
        assertEquals("PLAYING", host.broadcast(BROADCAST + "STATUS_CHANGE")
                .getStringExtra("ae.mivotro.MisharyRashidAlafasymp3.extra.STATUS"));
        AudioCacheService.saveCache(host.app, cache);
        host.runUntil(() -> host.broadcast(BROADCAST + "SAVED") != null);
        assertTrue(host.app.getFileStreamPath("Status_cache.dat").exists());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
        // The first index is loaded when the download starts, so the download belongs to it.
        cache.load("First_cache.dat");
        String url = base + "/slow.mp3";
        cache.download(url, false, false, null);
        host.runUntil(() -> cache.getStatus(url) == CacheStatus.DOWNLOADING);
        // Indexes are switched mid-download; release is counted down afterwards, so the slow
        // stream ends while the second index is loaded.
        cache.load("Second_cache.dat");
        release.countDown();
        // findCache looks up First_cache.dat by name; the finished download must be recorded
        // there, not in Second_cache.dat.
        host.runUntil(() -> AudioCacheService.findCache("First_cache.dat").isCached(url)
                && host.broadcast(BROADCAST + "DOWNLOADED") != null);

        // Dropping the in-memory First_cache.dat and loading it again shows the record reached its
        // file.
        AudioCacheService.register("First_cache.dat", null);
        cache.load("First_cache.dat");
        host.runUntil(() -> cache.isCached(url));
        assertTrue(new File(cache.getPath(url)).exists());
    }
}
