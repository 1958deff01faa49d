/*
 * Applies a single finished download to a cache file while the service works on a different one.
 * The map is found in order of preference: the one registered in memory, then the one on disk,
 * then a new empty map when no file exists. Any other read error ends in ERROR. The change goes
 * through the map's setters, and then the whole map is written back.
 */
package com.evrodex.moreandmore.vgz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one: takes
 * that file's map (the registered one, else the one in its file, else a new one), marks KEY
 * downloaded at PATH and writes the file. It then sends SAVED, or ERROR when it can't, with every
 * extra it was given. The cache service starts it as a foreground service, so it is in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
	public final static String ACTION_SET_DOWNLOADED = "com.evrodex.moreandmore.vgz.AudioCacheUpdater.action.SET_DOWNLOADED";
	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.evrodex.moreandmore.vgz.extra.AUDIO_CACHE_FILENAME";
	public final static String EXTRA_KEY = "com.evrodex.moreandmore.vgz.extra.KEY";
	public final static String EXTRA_PATH = "com.evrodex.moreandmore.vgz.extra.PATH";

	public final static String BROADCAST_SAVED = "com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.SAVED";
	public final static String BROADCAST_ERROR = "com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.ERROR";

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = BROADCAST_ERROR;
		// Any other action skips all the work and still broadcasts ERROR.
		if(ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			String key = intent.getStringExtra(EXTRA_KEY);
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if(map==null) {
					try {
						// Only a missing file falls back to a new map. A file that exists but
						// cannot be parsed throws IOException, which skips the write.
						map = AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize());
					} catch(FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				// Each of the three setters creates the item if it is missing. On a full map, that
				// insert can evict another entry and delete its file.
				map.setFlag(key, true);
				map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
				// On a registered map that has a status callback, this notifies the callback if
				// the status actually changed.
				map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.write(this, filename);
				result = BROADCAST_SAVED;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every incoming extra is copied, so the receiver can tell which key, path and cache file
		// this result belongs to.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
