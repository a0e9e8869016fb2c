/*
 * Runs the audio cache service the way the screens do, under Robolectric, against a loopback HTTP
 * server, and checks its broadcasts and cache entries. Each test starts the service, sends it
 * commands, and runs each worker service it starts by hand. It then polls the collected broadcasts
 * until the expected one arrives. Loading, saving, downloading, deleting and two download failures
 * are covered.
 */
package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared by the server's audio responses and the byte comparison after a download; setUp fills
     * it with the same pattern before each test.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Application mApp;
    private HttpServer mServer;
    /**
     * Written on the server thread by each request, so it holds the Accept header of the most
     * recent request only.
     */
    private String mAcceptHeader;
    /**
     * Filled in the order the broadcasts are delivered on the main looper; waitFor and received
     * search it, and loadCache clears it.
     */
    private final List<Intent> mReceived = new ArrayList<Intent>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The service is given mounted external storage; the cached files in the tests live under
        // its cache folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED }) {
            filter.addAction(action);
        }
        // The filter needs the default category to match the service's broadcasts, which carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mApp.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        for (int i = 0; i < AUDIO.length; ++i) {
            // A repeating byte pattern rather than zeros, so a shifted, truncated or reordered
            // copy fails assertArrayEquals.
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; tests build URLs from
        // mServer.getAddress().getPort().
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mAcceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Any path containing "page" is answered as an HTML page; every other path gets the
            // audio bytes as audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().contains("page");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
            // The exact body length is sent as the Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Starts the cache service by its intent and binds to it, as a screen does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCacheService() {
        Intent intent = new Intent(AudioCacheService.ACTION_START, null, mApp, AudioCacheService.class);
        // startCommand(0, 1) delivers the start intent; the service is then used through the
        // object its LocalBinder hands out, not the one Robolectric built.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        return ((LocalBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    private static void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        // The command goes straight to onStartCommand with startId 2, without going through the
        // system.
        service.onStartCommand(intent, 0, 2);
    }

    /** Runs the next service the app started, as the system would. */
    private void runNextStartedService(Class<? extends Service> serviceClass) {
        // Under Robolectric startService is only recorded, so the worker the cache service asked
        // for must be popped here and run, or it never runs.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Runs the worker's create and start command with the recorded intent, so it gets exactly
        // the extras the cache service put in.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** Lets worker threads finish and the main looper deliver, until the broadcast arrives. */
    private Intent waitFor(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Broadcasts sent from worker threads are delivered on the main looper, so it must be
            // idled on every pass or nothing reaches mReceived.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : mReceived) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("no broadcast " + action + ", got " + mReceived);
        return null;
    }

    /**
     * Unlike waitFor, this does not idle or wait; it only looks at broadcasts already delivered.
     */
    private boolean received(String action) {
        for (Intent intent : mReceived) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void loadCache(AudioCacheService service, String filename) throws InterruptedException {
        command(service, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.FILENAME, filename);
        runNextStartedService(AudioCacheLoader.class);
        assertEquals(filename, waitFor(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.FILENAME));
        assertTrue(service.isLoaded(filename));
        // Clearing here stops a later waitFor from matching a broadcast left over from the load.
        mReceived.clear();
    }

    @Test
    public void downloadIntoLoadedCache() throws Exception {
        AudioCacheService service = startCacheService();
        loadCache(service, "Audio272713_cache.dat");
        // The %20 in the path is an encoded space; the cached file name asserted below has it as
        // an underscore.
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/feed/episode%201.mp3";

        command(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI, url);
        // The status is already QUEUED before the downloader has run.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(url));
        runNextStartedService(FileDownloader.class);
        Intent downloaded = waitFor(AudioCacheService.BROADCAST_DOWNLOADED);

        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADING));
        // The downloader asks the server for audio only.
        assertEquals("audio/*", mAcceptHeader);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
        String path = service.getCacheFilePath(url);
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.TO_PATH));
        assertTrue(path.endsWith("/episode_1.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Once cached, the nearest path for the URL is the local file, not the URL.
        assertEquals(path, service.getNearestFilePath(url));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        AudioCacheService service = startCacheService();
        loadCache(service, "saved_cache.dat");
        String url = "http://127.0.0.1/show/one.mp3";
        service.setCacheFile(url, "one.mp3");
        service.setIsCached(url, true);
        // Seek 4200 and PAUSED are read back from the saved file by a second service instance
        // below.
        service.setSeekAndStatus(url, 4200, CacheItem.Status.PAUSED);

        command(service, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.FILENAME, "saved_cache.dat");
        runNextStartedService(AudioCacheSaver.class);
        waitFor(AudioCacheService.BROADCAST_SAVED);

        // A fresh service instance, so everything it knows comes from loading the saved file.
        AudioCacheService other = startCacheService();
        loadCache(other, "saved_cache.dat");
        assertTrue(other.isCached(url));
        assertEquals("one.mp3", other.getCacheFile(url));
        assertEquals(4200, other.getSeek(url));
        assertEquals(CacheItem.Status.PAUSED, other.getStatus(url));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = startCacheService();
        String url = "http://127.0.0.1/show/two.mp3";
        service.setCacheFile(url, "two.mp3");
        File file = new File(service.getCacheFilePath(url));
        // The file must exist before DELETE, so the test checks that it is removed from disk and
        // not just forgotten.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setIsCached(url, true);

        // No worker service is run here; the DELETED broadcast comes from the cache service alone.
        command(service, AudioCacheService.ACTION_DELETE, AudioCacheService.FROM_URI, url);
        Intent deleted = waitFor(AudioCacheService.BROADCAST_DELETED);

        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After deleting, the entry goes back to READY rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
    }

    @Test
    public void downloadFromUnreachableUrlGivesError() throws Exception {
        int port;
        // Binding to port 0 and closing the socket yields a port that was just free, so the
        // download is expected to fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AudioCacheService service = startCacheService();
        String url = "http://127.0.0.1:" + port + "/gone.mp3";

        command(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI, url);
        runNextStartedService(FileDownloader.class);
        Intent error = waitFor(AudioCacheService.BROADCAST_ERROR);

        // The error's FILE extra names the failing URL.
        assertTrue(error.getStringExtra(AudioCacheService.FILE).contains(url));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void htmlPageIsNotCached() throws Exception {
        AudioCacheService service = startCacheService();
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/page.mp3";

        command(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI, url);
        runNextStartedService(FileDownloader.class);
        waitFor(AudioCacheService.BROADCAST_ERROR);

        // The HTML answer is refused before any download starts, so no DOWNLOADING broadcast is
        // sent.
        assertFalse(received(AudioCacheService.BROADCAST_DOWNLOADING));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
        assertFalse(new File(service.getCacheFolder(), "page.mp3").exists());
        // Neither the final file nor a ".part" partial file is left in the cache folder.
        assertFalse(new File(service.getCacheFolder(), "page.mp3.part").exists());
    }
}
