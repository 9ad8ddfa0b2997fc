/*
 * Exercises the audio cache service under Robolectric against a real HTTP server on the loopback
 * interface, which serves a small audio body, an HTML page named like an mp3, and a slow chunked
 * stream. Each test starts the service through SystemPart with intents whose actions and extras
 * are built from PKG, reads the service's state through service(), and checks the broadcasts it
 * sent with sent(). The server is created before each test and stopped after it, so base points at
 * a new port every time. One test clears system.waitForWorkers before a download and sets it again
 * before system.run(), which lets it observe and cancel the slow download while it is still in
 * progress.
 */
package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String PKG = "com.callevio.machidelphinasa7biwadlxij.";
    /**
     * Plain text bytes that are only compared byte for byte with the cached file; playback in the
     * last test relies on ShadowMediaPlayer media info, not on these bytes.
     */
    static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Robolectric's external storage starts out removed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and backlog 0 means the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals AUDIO.length, so the response is sent with a fixed
            // Content-Length and no chunking.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // The name ends in .mp3 but the content type is HTML; the first test expects this download
        // to end in ERROR with no file left behind.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding. The loop writes 200 chunks of
            // 1024 bytes, 20 ms apart, which is about 4 seconds in total, so the download is still
            // running when the test cancels it.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (Exception stoppedByClient) {
                // the downloader closed the connection
            }
        });
        server.start();
        // The server is bound to the loopback address, and "localhost" resolves to it. The
        // trailing slash lets tests simply append a path such as "bell.mp3".
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * system.services is keyed by class name, and its values are read with get(). The cast fails
     * if the service was never started.
     */
    private AudioCacheService service() {
        return (AudioCacheService) system.services.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Broadcasts are never cleared in this class, so the list holds every matching broadcast since
     * the test began, in the order they were sent. String.valueOf turns a missing extra into the
     * text "null".
     */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(PKG + "extra." + extra)));
            }
        }
        return values;
    }

    /**
     * Every intent carries AUTOPLAY set to true, which is why the DOWNLOADED broadcast is expected
     * to echo "true".
     */
    private void start(String action, String extra, String value) {
        system.start(new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PKG + "extra." + extra, value).putExtra(PKG + "extra.AUTOPLAY", true));
    }

    @Test
    public void downloadFillsTheCacheOrReportsTheError() throws Exception {
        String uri = base + "bell.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        AudioCache cache = service();
        String path = cache.getFilePath(uri);
        assertEquals(new File(cache.getAudioCacheDir()), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        // One successful download produces exactly these three status broadcasts, in this order.
        assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals(java.util.Arrays.asList(uri), sent("DOWNLOADED", "FROM_URI"));
        assertEquals(java.util.Arrays.asList(path), sent("DOWNLOADED", "TO_PATH"));
        assertEquals(java.util.Arrays.asList("true"), sent("DOWNLOADED", "AUTOPLAY"));

        // A second request for a URI that is already cached is answered with ALREADY_IN_CACHE and
        // the same path, rather than another download.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(java.util.Arrays.asList(path), sent("ALREADY_IN_CACHE", "TO_PATH"));

        // page.mp3 has the wrong content type, and missing.mp3 has no server context, so the
        // server answers it with 404. Both must end in ERROR without a file on disk.
        for (String refused : new String[] {"page.mp3", "missing.mp3"}) {
            start("DOWNLOAD", "FROM_URI", base + refused);
            assertSame(CacheItem.Status.ERROR, cache.getStatus(base + refused));
            assertFalse(new File(cache.getFilePath(base + refused)).exists());
        }

        // With external storage unmounted, the request does not even add the URI to the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start("DOWNLOAD", "FROM_URI", base + "gong.mp3");
        assertFalse(cache.contains(base + "gong.mp3"));
    }

    @Test
    public void cancelDownloadEndsADownloadInProgress() throws Exception {
        String uri = base + "slow.mp3";
        system.waitForWorkers = false;
        start("DOWNLOAD", "FROM_URI", uri);
        // Polls until the worker has begun streaming, so the cancel lands mid-download rather than
        // while the item is still queued.
        SystemPart.waitFor(() -> service().getStatus(uri) == CacheItem.Status.DOWNLOADING);
        service().cancelDownload(uri);
        // Waiting for workers is switched back on before run(), so the cancelled worker finishes
        // before the assertions run.
        system.waitForWorkers = true;
        system.run();
        assertSame(CacheItem.Status.CANCELLED, service().getStatus(uri));
        // Cancelling also removes the partly written file.
        assertFalse(new File(service().getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        String uri = base + "bell.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        File file = new File(service().getFilePath(uri));
        start("DELETE", "FROM_URI", uri);
        // The deletion is awaited through its broadcast, not assumed to be finished when start
        // returns.
        SystemPart.waitFor(() -> !sent("DELETED", "TO_PATH").isEmpty());
        assertEquals(java.util.Arrays.asList(file.getPath()), sent("DELETED", "TO_PATH"));
        assertFalse(file.exists());
        // The item stays in the map with READY status, while isCached reports false because the
        // file is gone.
        assertSame(CacheItem.Status.READY, service().getStatus(uri));
        assertFalse(service().isCached(uri));
    }

    @Test
    public void savedCachesLoadBackAndSwitch() {
        String uri = base + "bell.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // A null filename exercises the default cache file, whose name then appears in the LOADED
        // broadcast.
        for (String name : new String[] {"named.dat", null}) {
            start("SAVE_CACHE", "FILENAME", name);
            // The status is changed between save and load, so the check after loading proves the
            // value came from the saved file.
            service().setStatus(uri, CacheItem.Status.ERROR);
            start("LOAD_CACHE", "FILENAME", name);
            assertSame(CacheItem.Status.DOWNLOADED, service().getStatus(uri));
            assertTrue(service().isCached(uri));
        }
        assertEquals(2, sent("SAVED", "FILENAME").size());
        assertEquals(java.util.Arrays.asList("named.dat", "com.callevio.machidelphinasa7biwadlxij_cache.dat"),
                sent("LOADED", "FILENAME"));

        // Switching to a file that was never saved gives a map without the URI; switching back to
        // the default file restores it.
        service().switchCache("other.dat");
        system.run();
        assertFalse(service().contains(uri));
        service().switchCache("com.callevio.machidelphinasa7biwadlxij_cache.dat");
        system.run();
        assertTrue(service().isCached(uri));
    }

    @Test
    public void boundClientsReachTheCurrentMap() {
        start("START", "FILENAME", null);
        // A bound client gets the same service instance, so its status change broadcasts and shows
        // up through service() as well.
        AudioCache bound = ((ServiceBinder<AudioCacheService>) service().onBind(null)).getService();
        bound.setStatus("uri", CacheItem.Status.QUEUED);
        assertEquals(java.util.Arrays.asList("QUEUED"), sent("STATUS_CHANGE", "STATUS"));
        assertSame(CacheItem.Status.QUEUED, service().getItem("uri").status);
    }

    @Test
    public void downloadPlayModePlaysTheTrackFromTheCache() {
        // The DOWNLOAD play mode makes a tap fetch the track into the cache and then play it from
        // there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        String uri = base + "bell.mp3";
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Bell", "One stroke", "bell.mp3", uri, "audio/mpeg"));
        Audio198049_PlaylistManager.setCurrentPlaylist(playlist);
        Audio198049 screen = Robolectric.buildActivity(Audio198049.class).setup().get();
        // Computes the cache path in advance, so the media info can be registered for the local
        // file before the download exists.
        String path = AudioCacheMap.EMPTY.generateFilePath(uri);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ((ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // run() lets the download and the playback it triggers finish before the checks.
        system.run();
        assertTrue(service().isCached(uri));
        SoundboardService player = (SoundboardService) system.services.get(SoundboardService.class.getName()).get();
        assertSame(AudioService.PlaybackStatus.Playing, player.playbackStatus);
        // The player's data source is the cached file, not the remote URI.
        assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
    }
}
