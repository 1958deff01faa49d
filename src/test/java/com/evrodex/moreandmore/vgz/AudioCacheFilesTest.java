/*
 * Drives a running AudioCacheService under Robolectric to check how cache files are saved, loaded,
 * merged and deleted. Each test sends a command or calls the service directly. It then runs the
 * services that call started and waits for the broadcasts that setUp records in order. Assertions
 * read files back through AudioCacheMap, so both the service's state and the written file are
 * checked.
 */
package com.evrodex.moreandmore.vgz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starts the service with its plain ACTION intent, so each test begins with a live service
        // that later commands reach through controller.
        controller = Host.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION, null, app, AudioCacheService.class));
        service = controller.get();
        // Records only these four actions, which runUntil counts, so other broadcasts from the
        // service do not shift the expected indexes.
        broadcasts = Host.record(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED);
    }

    private void command(String action, String filename, boolean onlyIfChanged) {
        // Delivers the intent to the already running service as an onStartCommand call with flags
        // 0 and start id 2, without creating a new service.
        controller.withIntent(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_ONLYIFCHANGED, onlyIfChanged)).startCommand(0, 2);
    }

    /** Runs the services the cache service started until it has sent the given number of broadcasts. */
    private void runUntil(final int count) throws Exception {
        // Runs the started services first, since the saver or loader a command started does
        // nothing until run; the equality check afterwards catches any extra broadcast.
        Host.runStartedServices();
        Host.waitFor(() -> broadcasts.size() >= count);
        assertEquals(count, broadcasts.size());
    }

    private void writeCacheFile(String name, String key, CacheItem.CacheStatus status) throws Exception {
        // Builds a separate map with one item of the given status and writes it under the name, so
        // a test can prepare a file without touching the service's own map; reads later pass the
        // same 10.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemStatus(key, status);
        map.write(app, name);
    }

    /** The host ends each service, so that its receivers leave the shared LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void saveWritesTheCacheFileAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        // A first save without onlyIfChanged writes the file, and reading it back shows the QUEUED
        // item.
        service.setItemStatus("http://host/s.mp3", CacheItem.CacheStatus.QUEUED);
        command(AudioCacheService.ACTION_SAVE_CACHE, "save.cache", false);
        runUntil(1);
        assertEquals(AudioCacheService.BROADCAST_SAVED, broadcasts.get(0).getAction());
        assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.read(app, "save.cache", 10).getItem("http://host/s.mp3").status);

        command(AudioCacheService.ACTION_SAVE_CACHE, "save.cache", true);
        // With onlyIfChanged and nothing changed since the last save, the command starts no
        // service at all.
        assertNull(shadowOf(app).getNextStartedService());

        Thread.sleep(5);
        service.setItemStatus("http://host/s.mp3", CacheItem.CacheStatus.ERROR);
        command(AudioCacheService.ACTION_SAVE_CACHE, "save.cache", true);
        runUntil(2);
        assertEquals(CacheItem.CacheStatus.ERROR, AudioCacheMap.read(app, "save.cache", 10).getItem("http://host/s.mp3").status);

        // A change made after the saver wrote the file, before its result arrives, stays unsaved.
        command(AudioCacheService.ACTION_SAVE_CACHE, "save.cache", false);
        Host.runStartedServices();
        // Polls every 5 ms, up to 2000 times (about 10 seconds), until the main looper has queued
        // work, which the test takes as the saver having written the file before its result is
        // handled.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // This change comes after the write, so the third broadcast reports a save without it. The
        // next onlyIfChanged save must still see unsaved changes and write QUEUED.
        service.setItemStatus("http://host/s.mp3", CacheItem.CacheStatus.QUEUED);
        runUntil(3);
        command(AudioCacheService.ACTION_SAVE_CACHE, "save.cache", true);
        runUntil(4);
        assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.read(app, "save.cache", 10).getItem("http://host/s.mp3").status);
    }

    @Test
    public void switchLoadsTheFileMergedWithItemsSetMeanwhileAndLoadReloadsIt() throws Exception {
        writeCacheFile("switch.cache", "http://host/saved.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // Switches to the file and sets an item before the load finishes; after LOADED, both the
        // saved item and the one set meanwhile are present.
        service.switchCache("switch.cache", false);
        service.setItemStatus("http://host/meanwhile.mp3", CacheItem.CacheStatus.QUEUED);
        runUntil(1);
        assertEquals(AudioCacheService.BROADCAST_LOADED, broadcasts.get(0).getAction());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem("http://host/saved.mp3").status);
        assertTrue(service.hasItem("http://host/meanwhile.mp3"));

        writeCacheFile("switch.cache", "http://host/rewritten.mp3", CacheItem.CacheStatus.ERROR);
        // An empty filename reloads the current file, so the rewritten contents show up in the
        // service.
        command(AudioCacheService.ACTION_LOAD_CACHE, "", false);
        runUntil(2);
        assertEquals(AudioCacheService.BROADCAST_LOADED, broadcasts.get(1).getAction());
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem("http://host/rewritten.mp3").status);
    }

    @Test
    public void loadOfAMissingCurrentFileSendsError() throws Exception {
        // The switch to a missing file still yields one broadcast; only the later explicit load is
        // checked for ERROR.
        service.switchCache("missing.cache", false);
        runUntil(1);
        command(AudioCacheService.ACTION_LOAD_CACHE, "", false);
        runUntil(2);
        assertEquals(AudioCacheService.BROADCAST_ERROR, broadcasts.get(1).getAction());
    }

    @Test
    public void mergeAndDeleteAddsAnOldFilesItemsAndDeletesIt() throws Exception {
        writeCacheFile("old.cache", "http://host/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        service.switchCache("current.cache", false);
        runUntil(1);
        service.setItemStatus("http://host/current.mp3", CacheItem.CacheStatus.QUEUED);

        // Starts the loader directly rather than through the service, asking it to merge old.cache
        // into the current map and then delete that file.
        Host.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        runUntil(2);
        assertEquals(AudioCacheService.BROADCAST_LOADED, broadcasts.get(1).getAction());
        assertTrue(service.hasItem("http://host/old.mp3"));
        assertTrue(service.hasItem("http://host/current.mp3"));
        // After the merge the service's map is still the one registered under current.cache, and
        // no map is kept for old.cache.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.cache"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        // The merged file is marked in the service's shared preferences under notfound_ followed
        // by its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        Host.waitFor(() -> !app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // Mimics a FileDownloader DOWNLOADED broadcast for a URI that belongs to other.cache
        // rather than to the service's current file.
        Intent downloaded = new Intent("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/other.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/other.mp3")
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "other.cache");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        Host.waitFor(() -> true);
        runUntil(1);
        // The service passes the download on as its own DOWNLOADED broadcast carrying the same
        // URI.
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, broadcasts.get(0).getAction());
        assertEquals("http://host/other.mp3", broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // Switching to other.cache shows the download was stored in that file as DOWNLOADED,
        // flagged, with the given path.
        service.switchCache("other.cache", false);
        runUntil(2);
        CacheItem item = service.getCacheItem("http://host/other.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.flag);
        assertEquals("/music/other.mp3", item.filePath);
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCurrentFile() throws Exception {
        service.switchCache("destroy.cache", false);
        runUntil(1);
        service.setItemStatus("http://host/unsaved.mp3", CacheItem.CacheStatus.QUEUED);
        // Destroying with an unsaved item starts a saver, which runStartedServices runs; the wait
        // ends once the file exists and holds the item.
        controller.destroy();
        Host.runStartedServices();
        Host.waitFor(() -> app.getFileStreamPath("destroy.cache").exists()
                && AudioCacheMap.read(app, "destroy.cache", 10).hasEntry("http://host/unsaved.mp3"));
    }
}
