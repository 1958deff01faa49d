/*
 * Drives the download path of AudioCacheService and FileDownloader against an HttpServer on the
 * loopback address. The server serves three paths: 20000 bytes of audio, an HTML page with an
 * audio file name, and a 404 with no body. setUp starts the service with startId 1 and records its
 * local broadcasts. Each test then starts a download command or calls the service directly, runs
 * any services that were started, and waits until the expected broadcasts arrive. The checks cover
 * the status sequence, the cached bytes, the notifications and whether the service is still in the
 * foreground.
 */
package com.evrodex.moreandmore.vgz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Filled with 7 in setUp. The cached file is compared with it byte for byte, and its length of
     * 20000 is the expected final progress value.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 leaves
        // the queue size to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", AUDIO);
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        serve("/gone.mp3", 404, "audio/mpeg", new byte[0]);
        server.start();
        controller = Host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION, null, app, AudioCacheService.class));
        service = controller.get();
        // Every test runs with currentFile already set to this name.
        service.currentFile = "downloads.cache";
        // The recorder is registered after the service has started, so only broadcasts sent from
        // now on are captured, in the order they arrive.
        broadcasts = Host.record(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        // Destroying the service and stopping the server at once means no handler or worker from
        // one test outlives it into the next.
        controller.destroy();
        server.stop(0);
    }

    private void serve(String path, final int code, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // HttpServer takes -1 as the length when no body is sent, so the 404 reply has no
            // body. A length of 0 would mean a chunked body instead.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Keeps only the EXTRA_STATUS values of status-change broadcasts, in arrival order, and
     * ignores the other recorded actions.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndAutoplays() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // A snapshot of the download notification is taken at each progress broadcast, so the last
        // snapshot shows the notification at the final progress step.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // Autoplay should fire this PendingIntent, and the test looks for its "test.PLAY" action
        // as the first broadcast sent through the app.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The startId is 2 because setUp already used 1.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("/song.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play)).startCommand(0, 2);
        // The service must already be in the foreground once the command has been handled and
        // before any download runs.
        assertFalse(shadowOf(service).isForegroundStopped());
        // Runs the services that the command started, so the download itself takes place.
        Host.runStartedServices();
        Host.waitFor(() -> Host.actions(broadcasts).contains("DOWNLOADED"));

        // One download gives exactly three status changes, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(Host.actions(broadcasts).contains("DOWNLOADING"));
        File file = new File(service.getFilePath(url("/song.mp3")));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(url("/song.mp3")));
        Notification last = shown.get(shown.size() - 1);
        assertEquals(file.getName(), last.extras.getString(Notification.EXTRA_TEXT));
        // Progress in the last notification equals the full 20000 bytes.
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() throws Exception {
        // Sets up a cache hit by hand: an empty file on disk, mapped to the URL, with the item
        // flag set and its status DOWNLOADED. download() must then return true without starting
        // any service, broadcast ALREADY_IN_CACHE, and move the status to READY.
        File file = new File(service.getCacheDirectory(), "cached.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setFilePath(url("/song.mp3"), file.getPath());
        service.setItemFlag(url("/song.mp3"), true);
        service.setItemStatus(url("/song.mp3"), CacheItem.CacheStatus.DOWNLOADED);

        assertTrue(service.download(url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        Host.waitFor(() -> Host.actions(broadcasts).contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url("/song.mp3")).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedTypesHttpErrorsAndFailedConnectionsEndInError() throws Exception {
        // Binds a free loopback port and closes it at once, so a connection to that port fails and
        // gives the third kind of error.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3";
        closed.close();
        for (String url : new String[]{url("/page.mp3"), url("/gone.mp3"), unreachable}) {
            assertTrue(service.download(url));
        }
        Host.runStartedServices();
        // Three URLs with three status changes each make 9, so the wait ends only when every
        // download has finished.
        Host.waitFor(() -> statuses().size() == 9);

        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                messages.add(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            }
        }
        // One ERROR broadcast per URL. The refused content type and the HTTP code must appear in
        // the messages.
        assertEquals(3, messages.size());
        assertTrue(messages.toString(), messages.toString().contains("text/html"));
        assertTrue(messages.toString(), messages.toString().contains("404"));
        for (String url : new String[]{url("/page.mp3"), url("/gone.mp3"), unreachable}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            // A failed download leaves no file behind at the path the service would have used.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineQueuesNothing() {
        // With no active network, startDownload returns false, no service is started, no cache
        // item is created and no foreground notification is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/song.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url("/song.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
