/*
 * Keeps a map of cached audio files keyed by URL, hands downloads, saves and loads of that map to
 * separate services, and reports each outcome as an in-process local broadcast. Requests arrive as
 * start-command actions or as direct calls from bound clients. Downloads go to FileDownloader,
 * whose broadcasts come back to the inner receivers and update item status in the current map. A
 * static registry shares maps by cache file name. savingFile, loadingFile and pendingFile keep a
 * load from starting while the same file is being saved. activeDownloads and pendingUrls track
 * running downloads so the map is saved and the foreground notification removed when the last one
 * ends.
 */
package com.evrodex.moreandmore.vgz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status changes from any map this service adopts are timestamped, broadcast, and forwarded to
 * listener when one is set.
 */
public class AudioCacheService extends Service
		implements CacheStatusListener {
	/**
	 * Registry from cache file name to map, created by the first registerCacheMap call. Being
	 * static, it outlives a single service instance, and getCacheMap reads it without one.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * URLs with a download under way. It is set back to null whenever its last entry is removed,
	 * so every reader checks for null first.
	 */
	private Set<String> pendingUrls = null;

	/**
	 * Name of the file whose save is in flight, or empty. startSaving skips a repeat request for
	 * this name, and only saver broadcasts naming it are acted on.
	 */
	private String savingFile = null;

	/**
	 * Name of the file whose load is in flight, or empty. loadCache skips a repeat request for
	 * this name, and loader results for other names are ignored.
	 */
	private String loadingFile = null;

	/**
	 * Counts foreground downloads. Each DOWNLOADED, CANCELLED or ERROR result for a pending URL
	 * lowers it. When it reaches zero or below it is clamped to zero, unsaved changes are saved,
	 * and the foreground notification is removed.
	 */
	private int activeDownloads = 0;

	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change the text of one
	 * notification rather than creating new ones.
	 */
	private NotificationCompat.Builder notificationBuilder = null;

	/**
	 * Each receiver is registered with localBroadcast in onCreate and unregistered in onDestroy. A
	 * null field means the receiver is not registered.
	 */
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Set in onCreate before any receiver is registered. Every broadcast sent or received here
	 * stays inside the app process.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Name of the file behind the active map. A save or load request without a file name falls
	 * back to it. Downloads carry it as an extra, so each result can be matched to the map it
	 * belongs to.
	 */
	String currentFile = "";

	/**
	 * Load request held back because the same file was being saved. The saver receiver starts it
	 * and clears it on SAVED, CANCELLED or ERROR.
	 */
	private String pendingFile = "";

	/**
	 * hasUnsavedChanges() compares these timestamps. For example, a status change at 1000 ms after
	 * a save that started at 900 ms means there are unsaved changes.
	 */
	private long lastSavedTime;
	/**
	 * Stamped on every status change and when a loaded map is adopted, so a freshly loaded map
	 * also counts as changed.
	 */
	private long lastStatusTime;
	/**
	 * When the saver in flight was started. A successful save stamps this as lastSavedTime, so a
	 * status change made while the saver runs still counts as unsaved.
	 */
	private long saveStartedTime;

	/**
	 * Handles deletions reported by the map itself. A success becomes a DELETED broadcast, and a
	 * failure an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.FileDeleteListener cacheMapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean result) {
			if(result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Map used until another file is switched in. onCreate replaces it if it is null or the shared
	 * empty map. onDestroy sets it to null, which is why the public accessors check it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);

	private CacheStatusListener.StatusCallback listener;
	/**
	 * Installed as statusCallback on every map this service adopts, so all status changes flow
	 * through one place.
	 */
	private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastStatusTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if(listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Each call raises activeDownloads by one. Reusing the same id makes startForeground replace
	 * the shown notification rather than add a second one.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty keys are ignored. A null map removes the key, so this one method both
	 * registers and unregisters.
	 */
	public static void registerCacheMap(String key, AudioCacheMap map) {
		if(key != null && key.length()>0) {
			if(cacheMaps==null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps!=null) {
				if(map!=null) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Null or empty names are skipped. Otherwise the flag is stored as notfound_ plus the file
	 * name in private preferences, and apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName!=null && fileName.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs!=null) {
				SharedPreferences.Editor ed = prefs.edit();
				if(ed!=null) {
					ed.putBoolean("notfound_"+fileName, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name before starting AudioCacheSaver as a foreground
	 * service with that same name. saveStartedTime is taken before the start, so a status change
	 * made during the save stays newer than the stamp the saver's success sets.
	 */
	private void startSaving(String fileName, AudioCacheMap map) {
		if(fileName!=null && fileName.length()>0) {
			if(map!=null) {
				if(!fileName.equals(savingFile)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					registerCacheMap(fileName, map);
					intent.putExtra(EXTRA_FILENAME, fileName);
					savingFile = fileName;
					saveStartedTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any map is registered, or when the name has no
	 * map.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		AudioCacheMap map = null;
		if(key!=null && key.length()>0) {
			if(cacheMaps!=null) {
				map = cacheMaps.get(key);
			}
		}
		return map;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned on each bind, wrapping this service for direct calls.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
		// The application context is stored so startDownload and deleteCacheItem can ask whether
		// the device is connected.
		ConnectivityChecker.setContext(getApplicationContext());

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from Android O on. The id here must match the channel id given to
		// the notification builder. The channel is low importance, hidden on the lock screen, and
		// has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String id = "audio_cache";
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);
			notificationManager.createNotificationChannel(ch);
		}

		if(cacheMap==null||cacheMap==AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);
		}
		cacheMap.statusCallback = statusListener;

		// Each filter also adds CATEGORY_DEFAULT. An incoming broadcast then matches only if it
		// carries no categories or only that one.
		if(downloaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null) {
				localBroadcast.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null) {
				localBroadcast.registerReceiver(saverReceiver, filter);
				// Registration clears savingFile, so the first save request is never mistaken for
				// a repeat.
				savingFile = "";
			}
		}

		if(loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null) {
				localBroadcast.registerReceiver(loaderReceiver, filter);
				// Registration clears loadingFile for the same reason.
				loadingFile = "";
			}
		}

		if(updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null) {
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. ACTION only starts the service, and ACTION_SET_ITEM does
		// nothing here.
		String action = intent.getAction();
		if(action.equals(AudioCacheService.ACTION)) {
			// starting the service needs no further work
		} else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to currentFile when no name is given. For example, a save with an empty
			// name while currentFile is "main" saves "main". If both are empty, startSaving
			// ignores the request.
			if((filename==null||(filename.length()==0))&&currentFile!=null&&currentFile.length()>0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLYIFCHANGED, false);
			// With onlyIfChanged set, the save runs only when a status change is newer than the
			// last successful save.
			if((!onlyIfChanged) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename==null||(filename.length()==0))&&currentFile!=null&&currentFile.length()>0) {
				filename = currentFile;
			}
			loadCache(filename);
		} else if(action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			// not handled here
		} else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The PendingIntent is passed to the downloader and sent when the download result asks
			// for autoplay.
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(url, overwrite, autoplay, autoPlayIntent);
		} else if(action.equals(AudioCacheService.ACTION_DELETE)) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCacheItem(url);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it just to
		// redeliver these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds go through onRebind.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result arriving later can touch state that is
		// torn down below.
		if(downloaderReceiver!=null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver!=null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver!=null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver!=null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This runs while cacheMap is still set, so startSaving can register the current map for
		// the saver.
		saveIfChanged();
		// Callbacks are detached because the map may stay in the static registry after this
		// instance is gone.
		if(cacheMap!=null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each delegate below does nothing, or returns an empty value, once onDestroy has cleared
	 * cacheMap.
	 */
	public void setItemFlag(String key, boolean flag) {
		if(cacheMap!=null) {
			cacheMap.setFlag(key, flag);
		}
	}

	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		if(cacheMap!=null) {
			cacheMap.setItemStatus(key, status);
		}
	}

	public void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
		if(cacheMap!=null) {
			cacheMap.setProgressWithStatus(key, progress, status);
		}
	}

	public void setProgress(String key, int progress) {
		if(cacheMap!=null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public boolean hasItem(String key) {
		if(cacheMap!=null) {
			return cacheMap.hasEntry(key);
		} else {
			return false;
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public CacheItem getCacheItem(String key) {
		if(cacheMap!=null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public boolean isInCache(String key) {
		if(cacheMap!=null) {
			return cacheMap.isCached(key);
		} else {
			return false;
		}
	}

	/**
	 * Starts a download with no overwrite, no autoplay and no PendingIntent.
	 */
	public boolean download(String key) {
		return startDownload(key, false, false, null);
	}

	/**
	 * Returns true if the URL is already pending, if a cached file still exists on disk, or if a
	 * download was started. Returns false with no map, with a null or empty key, or when the
	 * device is offline. A cached entry whose file is gone falls through and is downloaded again.
	 */
	public boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
		if(isPending(key)) {
			return true;
		}
		if(cacheMap!=null) {
			if(key!=null && key.length()>0) {
				String path = null;
				// Reaching this branch marks the item READY and broadcasts ALREADY_IN_CACHE
				// instead of downloading.
				if(!overwrite) {
					if(cacheMap.isCached(key)) {
						path = cacheMap.getFilePath(key);
						File file = new File(path);
						if (file.exists()) {
							cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
							broadcastAlreadyInCache(key, path);
							return true;
						}
					}
				}
				// When offline the item status is left unchanged.
				if(ConnectivityChecker.isConnected()) {
					cacheMap.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
					File dir = new File(cacheMap.getDirectory());
					// Makes sure the cache directory exists before a path inside it is created and
					// stored on the item.
					dir.mkdirs();
					path = cacheMap.createFilePath(key);
					cacheMap.setFilePath(key, path);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, key);
					downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
					downloadIntent.putExtra("com.evrodex.moreandmore.vgz.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Stamps the current file name so the receiver can tell whether the result
					// belongs to the active map.
					downloadIntent.putExtra("com.evrodex.moreandmore.vgz.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloadIntent.putExtra("com.evrodex.moreandmore.vgz.extra.TIMESTAMP", System.currentTimeMillis());
					if(autoPlayIntent!=null) {
						downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
					}
					// The downloader always gets false here. The caller's overwrite only decides
					// whether the cache check above runs.
					downloadIntent.putExtra(EXTRA_OVERWRITE, false);
					// Responses of type text/html are listed as unacceptable.
					ArrayList<String> unaccepted = new ArrayList<>();
					unaccepted.add("text/html");
					downloadIntent.putStringArrayListExtra("com.evrodex.moreandmore.vgz.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
					// The notification is shown only for a download that starts, so each one is matched
					// by the DOWNLOADED, CANCELLED or ERROR result that lowers activeDownloads.
					Notification notification = getNotificationBuilder().setContentText("").build();
					showForegroundNotification(notification);
					startService(downloadIntent);
					// The URL becomes pending only after the service start. isPending at the top
					// then turns a repeat request into an immediate true.
					addPendingUrl(key);
					return true;
				}
			}
		}
		return false;
	}

	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			saveCache(currentFile);
		}
	}

	/**
	 * Strictly newer only. Equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		if(lastStatusTime>lastSavedTime) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves the active map under the given name, registering it under that name as well.
	 */
	void saveCache(String file) {
		startSaving(file, cacheMap);
	}

	void loadCache(String file) {
		if(file!=null && file.length()>0) {
			// As with saving, a second load of the file already in flight is ignored until a
			// loader broadcast clears loadingFile. A load of the file being saved waits in
			// pendingFile until the saver's result starts it.
			if(file.equals(savingFile)) {
				pendingFile = file;
			} else if(!file.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, file);
				loadingFile = file;
				startService(intent);
				// A load started directly also clears a matching held-back request, so the saver's
				// result does not start it again.
				if(file.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	public String getCacheDirectory() {
		if(cacheMap!=null) {
			return cacheMap.getDirectory();
		} else {
			return "";
		}
	}

	public String getFilePath(String key) {
		if(cacheMap!=null) {
			return cacheMap.getFilePath(key);
		} else {
			return "";
		}
	}

	public String getFileName(String key) {
		if(cacheMap!=null) {
			return cacheMap.getFileName(key);
		} else {
			return "";
		}
	}

	/**
	 * Without a registered map for the name, this creates a fresh map, registers it and starts a
	 * load. With one, it adopts that map and, when mergeAndDelete is set, merges the current map's
	 * entries into it. currentFile changes last. A later LOADED broadcast is adopted only when its
	 * name equals currentFile.
	 */
	void switchCache(String filename, boolean mergeAndDelete) {
		AudioCacheMap map = getCacheMap(filename);
		if(map==null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), cacheMapListener);
			cacheMap.statusCallback = statusListener;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			map.deleteListener = cacheMapListener;
			map.statusCallback = statusListener;
			if(mergeAndDelete && cacheMap!=null) {
				if(map!=cacheMap) {
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFile = filename;
	}

	/**
	 * Returns true whenever the device is online and the key is cached, even if the stored path is
	 * empty. The file itself is deleted on a background task, and the result arrives later through
	 * the callback.
	 */
	public boolean deleteCacheItem(final String key) {
		if(cacheMap!=null) {
			if(key!=null && key.length()>0) {
				if(ConnectivityChecker.isConnected()) {
					if(cacheMap.isCached(key)) {
						final String path = cacheMap.getFilePath(key);
						if(path!=null && path.length()>0) {
							File file = new File(path);
							if(file.exists()) {
								// The callback may come after onDestroy has cleared cacheMap, so it
								// resets the entry in the map that held it.
								final AudioCacheMap map = cacheMap;
								final FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
									@Override
									public void onResult(boolean result) {
										if (result) {
											map.setFlag(key, false);
											map.setItemStatus(key, CacheItem.CacheStatus.READY);
											broadcastDeleted(key, path);
										} else {
											broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								deleteFileTask.execute(path);
							} else {
								cacheMap.setFlag(key, false);
								cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * ArraySet ignores duplicates, so adding the same URL twice leaves one entry.
	 */
	private void addPendingUrl(String url) {
		if(pendingUrls==null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	boolean isPending(String url) {
		return pendingUrls!=null && url!=null && pendingUrls.contains(url);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder==null) {
			// Ongoing, silent after the first alert, and with no timestamp. The channel id must
			// match the one created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT and sends through localBroadcast, so only
	 * receivers in this process see it.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastStatusChange(String filename, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status travels as its enum name, and status must not be null here. EXTRA_FILE carries
		// the item key.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Sent with an empty EXTRA_FILE and no message when the failure is not tied to a specific
	 * item.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String errorText) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorText);
		intent.putExtra(EXTRA_FILE, filename);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDownloaded(String from, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDeleted(String from, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String from, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcast.sendBroadcast(intent);
	}

	public final static String ACTION = "com.evrodex.moreandmore.vgz.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.evrodex.moreandmore.vgz.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.evrodex.moreandmore.vgz.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.evrodex.moreandmore.vgz.AudioCache.action.SET_ITEM";
	public final static String ACTION_DELETE = "com.evrodex.moreandmore.vgz.AudioCache.action.DELETE";
	public final static String ACTION_DOWNLOAD = "com.evrodex.moreandmore.vgz.AudioCache.action.DOWNLOAD";

	public final static String EXTRA_FROM_URI ="com.evrodex.moreandmore.vgz.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.evrodex.moreandmore.vgz.extra.TO_PATH";
	public final static String EXTRA_FILE = "com.evrodex.moreandmore.vgz.extra.FILE";
	public final static String EXTRA_FILENAME = "com.evrodex.moreandmore.vgz.extra.FILENAME";
	public final static String EXTRA_STATUS = "com.evrodex.moreandmore.vgz.extra.STATUS";
	public final static String EXTRA_ONLYIFCHANGED = "com.evrodex.moreandmore.vgz.extra.ONLY_IF_CHANGED";
	public final static String EXTRA_OVERWRITE = "com.evrodex.moreandmore.vgz.extra.OVERWRITE";
	public final static String EXTRA_AUTOPLAY = "com.evrodex.moreandmore.vgz.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.evrodex.moreandmore.vgz.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_ERROR_MESSAGE = "com.evrodex.moreandmore.vgz.extra.ERROR_MESSAGE";

	public final static String BROADCAST_DOWNLOADED = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DELETED = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DOWNLOADING = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_SAVED = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_LOADED = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_CANCELLED = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_STATUS_CHANGE = "com.evrodex.moreandmore.vgz.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Handles AudioCacheLoader results. A plain load is adopted only for the current file. A
	 * merge-and-delete load folds another file's map into the active one and removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean mergeAndDelete = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.length()>0) {
					mergeAndDelete = intent.getBooleanExtra("com.evrodex.moreandmore.vgz.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						boolean handled = false;
						// adopt the loaded map merged with the current entries, then delete its file
						if(filename!=null && filename.length()>0) {
							// Only a file other than the current one can be merged. Its map must
							// already be registered under its name.
							if(!filename.equals(currentFile)) {
								AudioCacheMap map = getCacheMap(filename);
								if (map != null) {
									if (map != null) {
										map.deleteListener = cacheMapListener;
										map.statusCallback = statusListener;
										if (map != cacheMap) {
											if (cacheMap != null) {
												map.mergeFrom(cacheMap);
											}
										}
										// The merged map takes over the current file's registry
										// entry. For example, with currentFile "a" and loaded "b":
										// b's map absorbs a's entries, becomes cacheMap and is
										// registered as "a". Then b's file is deleted, b is marked
										// not found, and b is dropped from the registry.
										cacheMap = map;
										registerCacheMap(currentFile, cacheMap);
									}
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();
									if(file.exists()) {
										// The delete result is not used.
										final FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
											@Override
											public void onResult(boolean result) {
											}
										});
										deleteFileTask.execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									if(filename!=null && filename.length()>0) {
										if(cacheMaps!=null) {
											cacheMaps.remove(filename);
										}
									}
									handled = true;
								}
							}
						}
						// Only a merge that took place is stamped and broadcast. loadingFile is
						// left unchanged on this path.
						if(handled) {
							lastStatusTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// switchCache is called with mergeAndDelete true, so the entries of the
						// map in use until now are merged into the loaded map.
						if(filename.equals(currentFile)) {
							switchCache(filename, true);
							if(filename.equals(pendingFile)) {
								pendingFile = "";
							}
							lastStatusTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Cancelled and error results count only for the file being loaded.
				if(filename!=null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.evrodex.moreandmore.vgz.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only recorded in preferences. Nothing is
				// broadcast, and loadingFile is kept.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.evrodex.moreandmore.vgz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.evrodex.moreandmore.vgz.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the file in savingFile. Every outcome clears savingFile
	 * and then starts a load that was waiting for this save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.equals(savingFile)) {
					// Only a successful save moves lastSavedTime. After a cancel or an error, the
					// changes still count as unsaved.
					lastSavedTime = saveStartedTime;
					broadcastSaved(filename);
					savingFile = "";
					if(pendingFile!=null && pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if("com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if(pendingFile!=null && pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if("com.evrodex.moreandmore.vgz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename!=null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if(pendingFile!=null && pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A result is applied when it is stamped with the current
	 * file, or when the current map already has an entry for the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.evrodex.moreandmore.vgz.extra.AUDIO_CACHE_FILENAME");
			boolean active = (filename!=null && filename.equals(currentFile));
			if("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if(active || cacheMap.hasEntry(fromUri)) {
						String toUri = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// Marks the URL pending without raising activeDownloads.
						addPendingUrl(fromUri);
						broadcastDownloading(fromUri, toUri);
					}
				}
			}
			if("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if(active || cacheMap.hasEntry(fromUri)) {
						String toUri = intent.getStringExtra(EXTRA_TO_PATH);
						// Sets the item's flag and marks it DOWNLOADED before any autoplay intent
						// is sent.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent ai = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (ai != null) {
								try {
									ai.send();
								} catch (PendingIntent.CanceledException ex) {
									// ignored
								}
							}
						}
						// Decided before the URL leaves pendingUrls. A result for another file
						// whose URL is not pending leaves activeDownloads untouched. A result for
						// the current file always lowers it.
						boolean pending = true;
						if(!active && !isPending(fromUri)) {
							pending = false;
						}
						if(pendingUrls!=null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toUri);
						if (pending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download stamped with another file is passed to AudioCacheUpdater, with
					// all original extras copied, so it is recorded in that file's map. The
					// updater's result comes back to AudioCacheUpdaterReceiver.
					if(!active) {
						String toUri = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toUri != null && toUri.length() > 0) {
							Intent updateIntent = new Intent("com.evrodex.moreandmore.vgz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.evrodex.moreandmore.vgz.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.evrodex.moreandmore.vgz.extra.KEY", fromUri);
							updateIntent.putExtra("com.evrodex.moreandmore.vgz.extra.PATH", toUri);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if(active || cacheMap.hasEntry(fromUri)) {
						// Both values default to 0 when absent.
						long progress = intent.getLongExtra("com.evrodex.moreandmore.vgz.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.evrodex.moreandmore.vgz.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path == null) {
							path = "";
						} else {
							// Keeps only the final name, trying '/' first and then '\'. For
							// example, "/data/cache/song.mp3" becomes "song.mp3".
							int sep = path.lastIndexOf('/');
							if (sep < 0) {
								sep = path.lastIndexOf('\\');
							}
							if (sep >= 0) {
								path = path.substring(sep + 1);
							}
						}
						// Byte counts are cast to int for setProgress. For example, 500 of 2000
						// bytes shows a quarter-full determinate bar.
						Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) total, (int) progress, false).build();
						// Uses the foreground notification's id, so it updates that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if(active || cacheMap.hasEntry(url)) {
						// The item is marked CANCELLED, and activeDownloads is lowered only when
						// the result is for the current file or the URL is pending.
						cacheMap.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);
						if (active || isPending(url)) {
							if(pendingUrls!=null) {
								pendingUrls.remove(url);
								if(pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if("com.evrodex.moreandmore.vgz.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if(active || cacheMap.hasEntry(url)) {
						cacheMap.setItemStatus(url, CacheItem.CacheStatus.ERROR);
						// A message from the downloader is forwarded without EXTRA_FILE. Without a
						// message, the generic error broadcast is sent instead.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(message!=null && message.length()>0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							localBroadcast.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (active || isPending(url)) {
							if(pendingUrls!=null) {
								pendingUrls.remove(url);
								if(pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another file's map. Each result
	 * ends a pending URL the same way as a direct downloader result.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.evrodex.moreandmore.vgz.extra.KEY");
				if(from!=null && from.length()>0) {
					String path = intent.getStringExtra("com.evrodex.moreandmore.vgz.extra.PATH");
					// Autoplay is sent again from the updater result when the copied extras
					// request it.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent ai = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (ai != null) {
							try {
								ai.send();
							} catch (PendingIntent.CanceledException ex) {
								// ignored
							}
						}
					}
					// DOWNLOADED is broadcast either way, but activeDownloads is lowered only for
					// a pending URL.
					if (isPending(from)) {
						if(pendingUrls!=null) {
							pendingUrls.remove(from);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(from, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(from, path);
					}
				}
			} else if("com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.evrodex.moreandmore.vgz.extra.KEY");
				if(from!=null && from.length()>0) {
					// Cancel and error results change state only for a pending URL. Nothing is
					// broadcast for them.
					if(isPending(from)) {
						if(pendingUrls!=null) {
							pendingUrls.remove(from);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.evrodex.moreandmore.vgz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.evrodex.moreandmore.vgz.extra.KEY");
				if(from!=null && from.length()>0) {
					if(isPending(from)) {
						if(pendingUrls!=null) {
							pendingUrls.remove(from);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
