/*
 * Checks AudioCacheService's in-memory side: binding, item updates and their broadcasts, deletion
 * of cached files, and eviction when the cache fills. Tests reach the service through its binder,
 * as a bound client would. They create real files in the service's cache directory, so deletions
 * can be seen on disk.
 */
package com.evrodex.moreandmore.vgz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION, null, app, AudioCacheService.class));
        // Casts onBind's result to ServiceBinder to get the instance a bound client would use; the
        // first test checks it is the controller's own service.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        broadcasts = Host.record(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR);
    }

    /** A cached item whose file holds a few bytes. */
    private File cachedFile(String key) throws Exception {
        // Creates the file under the cache directory, which must not already exist, then points
        // the item's path at it and sets its flag so the item counts as in cache.
        File file = new File(service.getCacheDirectory(), key + ".mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setFilePath(key, file.getPath());
        service.setItemFlag(key, true);
        return file;
    }

    private void delete(String key) {
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, key)).startCommand(0, 2);
    }

    /** The host ends each service, so that its receivers leave the shared LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After start, a channel with id audio_cache exists and carries the localized name.
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel("audio_cache").getName());
        assertSame(controller.get(), service);
    }

    @Test
    public void boundClientSetsAndReadsItemsAndEachStatusChangeIsBroadcast() throws Exception {
        // Only status changes are broadcast: QUEUED and then DOWNLOADING give two broadcasts,
        // while the flag, the repeated DOWNLOADING and the plain progress update add none.
        service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
        service.setItemFlag("http://host/a.mp3", true);
        service.setProgressWithStatus("http://host/a.mp3", 40, CacheItem.CacheStatus.DOWNLOADING);
        service.setProgressWithStatus("http://host/a.mp3", 45, CacheItem.CacheStatus.DOWNLOADING);
        service.setProgress("http://host/a.mp3", 60);
        service.cacheMap.setFilePath("http://host/a.mp3", service.getCacheDirectory() + "/x.mp3");

        assertTrue(service.hasItem("http://host/a.mp3"));
        assertTrue(service.isInCache("http://host/a.mp3"));
        CacheItem item = service.getCacheItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        // The later setProgress value 60 replaces 45 and keeps the DOWNLOADING status.
        assertEquals(60, item.progress);
        assertEquals(service.getCacheDirectory() + "/x.mp3", service.getFilePath("http://host/a.mp3"));
        // getFileName gives the last part of the stored path.
        assertEquals("x.mp3", service.getFileName("http://host/a.mp3"));
        Host.waitFor(() -> broadcasts.size() >= 2);
        assertEquals(2, broadcasts.size());
        assertEquals("http://host/a.mp3", broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), Arrays.asList(
                broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS),
                broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS)));

        assertFalse(service.hasItem("http://host/unknown.mp3"));
        assertFalse(service.isInCache("http://host/unknown.mp3"));
        // An unknown key yields an item matching CacheItem.empty() and an empty file name.
        CacheItem unknown = service.getCacheItem("http://host/unknown.mp3");
        assertEquals(CacheItem.empty().status, unknown.status);
        assertEquals(CacheItem.empty().progress, unknown.progress);
        assertEquals("", service.getFileName("http://host/unknown.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile("http://host/d.mp3");
        service.setItemStatus("http://host/d.mp3", CacheItem.CacheStatus.DOWNLOADED);
        delete("http://host/d.mp3");

        Host.waitFor(() -> Host.actions(broadcasts).contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("http://host/d.mp3"));
        // After deletion the item is still known but is back to READY and no longer counts as in
        // cache.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("http://host/d.mp3").status);

        // The service ends before the deletion reports back.
        File late = cachedFile("http://host/late.mp3");
        // Keeps the map reference, because the check after destroy must look at the map the
        // deletion belonged to.
        AudioCacheMap map = service.cacheMap;
        assertTrue(service.deleteCacheItem("http://host/late.mp3"));
        controller.destroy();
        // Waits for a DELETED broadcast later than the first one, showing the deletion finished
        // even though the service was destroyed.
        Host.waitFor(() -> Host.actions(broadcasts).lastIndexOf("DELETED") > Host.actions(broadcasts).indexOf("DELETED"));
        assertFalse(late.exists());
        assertFalse(map.isCached("http://host/late.mp3"));
    }

    @Test
    public void deleteOfAMissingFileResetsAtOnceAndOfflineChangesNothing() throws Exception {
        File missing = cachedFile("http://host/m.mp3");
        assertTrue(missing.delete());
        service.setItemStatus("http://host/m.mp3", CacheItem.CacheStatus.DOWNLOADED);
        delete("http://host/m.mp3");
        // With the file already gone, delete resets the item at once; these checks run without
        // waiting for any broadcast.
        assertFalse(service.isInCache("http://host/m.mp3"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("http://host/m.mp3").status);

        File kept = cachedFile("http://host/k.mp3");
        // With no active network, the delete command leaves the file and its cache entry in place,
        // even after the pause.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        delete("http://host/k.mp3");
        Thread.sleep(50);
        Host.waitFor(() -> true);
        assertTrue(kept.exists());
        assertTrue(service.isInCache("http://host/k.mp3"));
    }

    @Test
    public void fillingTheCacheDeletesTheLeastRecentlyUsedFiles() throws Exception {
        File oldest = cachedFile("http://host/0.mp3");
        // A non-empty directory serves as item 1's file; File.delete cannot remove it, which leads
        // to the ERROR broadcast checked below.
        File undeletable = new File(service.getCacheDirectory(), "dir");
        assertTrue(new File(undeletable, "inside").mkdirs());
        service.cacheMap.setFilePath("http://host/1.mp3", undeletable.getPath());
        // Flags defaultCacheSize new items numbered from 2, which pushes out 0 and 1, the two
        // added first; with a size of 10 the loop covers 2 to 11.
        for (int i = 2; i < AudioCacheService.defaultCacheSize() + 2; i++) {
            service.setItemFlag("http://host/" + i + ".mp3", true);
        }
        assertTrue(service.hasItem("http://host/2.mp3"));
        assertFalse(service.hasItem("http://host/0.mp3"));
        assertFalse(service.hasItem("http://host/1.mp3"));

        Host.waitFor(() -> Host.actions(broadcasts).containsAll(Arrays.asList("DELETED", "ERROR")));
        assertFalse(oldest.exists());
        // The DELETED broadcast names item 0's URI, and the ERROR message holds the path of the
        // directory that could not be deleted.
        Intent deleted = broadcasts.get(Host.actions(broadcasts).indexOf("DELETED"));
        assertEquals("http://host/0.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        Intent error = broadcasts.get(Host.actions(broadcasts).indexOf("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }
}
