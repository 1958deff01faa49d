/*
 * Stores one registered cache map on disk on a background thread and reports the outcome with a
 * local broadcast. The map is looked up by file name when the intent is handled, so whatever the
 * service has registered at that moment is what gets written. A name with no registered map is
 * reported as ERROR and the file is not touched.
 */
package com.evrodex.moreandmore.vgz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name on
 * its worker thread, then sends SAVED, or ERROR when it can't. The cache service starts it as a
 * foreground service, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
	public final static String BROADCAST_SAVED = "com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.SAVED";
	public final static String BROADCAST_ERROR = "com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Differs from the updater's 2, so both services can be in the foreground at once, each with
	 * its own notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Entered once per instance, before the first intent is handled. IntentService stops
		// itself, and so leaves the foreground, when its queue is empty.
		startForeground(NOTIFICATION_ID, workNotification(this));
	}

	/**
	 * Shown by the saver and the updater while they work, on the cache service's channel.
	 */
	static Notification workNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Starts as ERROR, so a missing map and a failed write produce the same broadcast.
		String result = BROADCAST_ERROR;
		if(map!=null) {
			try {
				map.write(this, filename);
				result = BROADCAST_SAVED;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
