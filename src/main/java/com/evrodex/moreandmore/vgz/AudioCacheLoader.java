/*
 * Turns a saved cache file back into a live map off the main thread. The cache service starts it
 * with a file name; it reads and registers the map, and a local broadcast tells the service how
 * that went. The broadcast action alone carries the outcome. The echoed MERGE_AND_DELETE flag lets
 * the receiver decide what to do with the loaded map.
 */
package com.evrodex.moreandmore.vgz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by EXTRA_FILENAME into a new map on its worker thread
 * and registers it with the cache service, then sends LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it can't be read. Each broadcast hands back the file name and the
 * MERGE_AND_DELETE extra.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Read from the starting intent only so it can be copied into the result broadcast; when it is
	 * absent, false is sent.
	 */
	public final static String EXTRA_MERGE_AND_DELETE = "com.evrodex.moreandmore.vgz.extra.MERGE_AND_DELETE";

	public final static String BROADCAST_LOADED = "com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.LOADED";
	public final static String BROADCAST_FILE_NOT_FOUND = "com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public final static String BROADCAST_ERROR = "com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			// read runs before registerCacheMap is called, so a read that throws leaves the
			// registration under that name as it was.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
			result = BROADCAST_LOADED;
		} catch(FileNotFoundException e) {
			// Caught before IOException, its supertype, so a missing file gets its own broadcast
			// instead of ERROR and is not logged.
			result = BROADCAST_FILE_NOT_FOUND;
		} catch(IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
