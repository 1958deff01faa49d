/*
 * Keeps per-URL download state for the audio cache in a bounded, least-recently-used map and
 * stores it as JSON. Writers go through item(), which creates missing entries, so every setter can
 * add a key and may push out the oldest one. Readers use getItem(), which never inserts but, like
 * every get on this map, marks the key as recently used. Eviction starts an asynchronous delete of
 * the evicted entry's file through FileDeleteTask and reports the result to deleteListener.
 */
package com.evrodex.moreandmore.vgz;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by URL, at most size of them. When it is full, the least recently used
 * item goes and its file is deleted. A setter given an unknown key adds the item. The service
 * uses it on the main thread while the saver, loader and updater use it on their worker threads,
 * so every access holds the map's lock; callbacks run outside it.
 */
public class AudioCacheMap {
	/**
	 * Receives the key and path of an evicted item's file and whether File.delete succeeded. It
	 * runs from AsyncTask.onPostExecute, so on the main thread.
	 */
	public interface FileDeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * Holds nothing: each item put in it is evicted at once.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Set from outside after construction. setItemStatus reads it once per call, so a concurrent
	 * change cannot null it between the check and the call.
	 */
	CacheStatusListener.StatusCallback statusCallback;
	FileDeleteListener deleteListener;

	/**
	 * removeEldestEntry checks this after every put. For example, a map of size 3 that receives a
	 * fourth key drops its least recently used entry and deletes that entry's file.
	 */
	private final int size;
	/**
	 * In access order, so the first entry is the least recently used one.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	/**
	 * listener may be null. Evictions then still delete files but report nothing.
	 */
	public AudioCacheMap(int size, FileDeleteListener listener) {
		this.size = size;
		this.deleteListener = listener;
		// 16 and 0.75f are the HashMap defaults. The true third argument selects access order,
		// which is what makes eviction pick the least recently used entry.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Inside this anonymous class, size() is the LinkedHashMap's own, so the outer
				// field has to be named explicitly.
				if(size()>AudioCacheMap.this.size) {
					// Runs inside put. The deletion only starts an AsyncTask, so the put does not
					// wait on the disk.
					deleteFile(eldest.getKey(), eldest.getValue().filePath);
					return true;
				}
				return false;
			}
		};
	}

	private void deleteFile(final String key, final String path) {
		// Null, empty or missing paths are skipped. An item that never got a file is evicted
		// without a callback.
		if(path!=null && path.length()>0 && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
				@Override
				public void onResult(boolean result) {
					// Read when the delete completes, not at eviction time, so a listener set in
					// between is still told.
					FileDeleteListener listener = deleteListener;
					if(listener!=null) {
						listener.onDeleteResult(key, path, result);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Callers hold the lock. The put may evict another entry, which is why any setter on a full
	 * map can delete some other item's file.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item==null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	/**
	 * Calls statusCallback when the status changes.
	 */
	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized(this) {
			CacheItem item = item(key);
			// Compared before assigning, so setting the same status again does not notify. The
			// callback runs after the lock is released, which lets it call back into the map.
			changed = item.status!=status;
			item.status = status;
		}
		CacheStatusListener.StatusCallback callback = statusCallback;
		if(changed && callback!=null) {
			callback.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * The two steps take the lock separately. Another thread may see the new progress with the old
	 * status in between.
	 */
	public void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setItemStatus(key, status);
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key yields a new detached item; changing that item does not change the map.
		return item!=null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item!=null && item.flag;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	public synchronized void setFilePath(String key, String path) {
		item(key).filePath = path;
	}

	/**
	 * A new path inside getDirectory() on each call, keeping the URL's file extension, so that a
	 * fresh download never meets an old file.
	 */
	public String createFilePath(String key) {
		// lastIndexOf gives -1 when there is no slash, so +1 keeps the whole key. Example:
		// a/b/song.mp3 gives the name song.mp3.
		String name = key.substring(key.lastIndexOf('/')+1);
		int dot = name.lastIndexOf('.');
		// dot>0 skips names such as .hidden that have nothing before the dot. Any '?' drops the
		// extension entirely. Example: song.mp3 keeps .mp3, while song.mp3?x=1 gets no extension.
		String extension = dot>0 && name.indexOf('?')<0 ? name.substring(dot) : "";
		return new File(getDirectory(), UUID.randomUUID()+extension).getPath();
	}

	public String getFileName(String key) {
		String path = getFilePath(key);
		// An unknown key has the default path "", so this returns "" for it.
		return path.length()>0 ? new File(path).getName() : "";
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/media/com.evrodex.moreandmore.vgz/audio_cache").getPath();
	}

	/**
	 * Adds the items of other that this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The other map is copied under its own lock, and that lock is released before this map's
		// lock is taken. Two maps merging into each other therefore never hold both locks at once.
		synchronized(other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				if(!items.containsKey(entry.getKey())) {
					// The CacheItem objects are shared by the two maps, not copied. Entries go in
					// using other's order and may evict this map's oldest ones.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the items to the app's private file of that name as a JSON array, least recently used
	 * first, so that read() keeps the order.
	 */
	public void write(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized(this) {
				for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					// status.name() pairs with CacheStatus.valueOf in read. Renaming an enum
					// constant makes older files fail to read with an IOException.
					array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
							.put("flag", item.flag).put("progress", item.progress).put("path", item.filePath));
				}
			}
		} catch(JSONException e) {
			throw new IOException(e);
		}
		// The JSON is built under the lock, but the file is written outside it. MODE_PRIVATE
		// replaces any earlier contents.
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Reads what write() wrote to the app's private file of that name into a new map of the given
	 * size with no listeners. Throws FileNotFoundException when there is no such file.
	 */
	public static AudioCacheMap read(Context context, String filename, int size) throws IOException {
		StringBuilder text = new StringBuilder();
		// When the file is missing, openFileInput throws FileNotFoundException, a subclass of
		// IOException, and it passes out of this method unwrapped.
		try(InputStream in = context.openFileInput(filename)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for(String line; (line = reader.readLine())!=null; ) {
				text.append(line).append('\n');
			}
		}
		// Entries are put straight into items. A file with more entries than size keeps only the
		// last size of them, and the files of the earlier ones are deleted as they are evicted.
		AudioCacheMap map = new AudioCacheMap(size, null);
		try {
			JSONArray array = new JSONArray(text.toString());
			for(int i = 0; i<array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = CacheItem.empty();
				// valueOf throws IllegalArgumentException for an unknown name, which is why that
				// exception is wrapped below along with JSONException.
				item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
				item.flag = json.getBoolean("flag");
				item.progress = json.getInt("progress");
				item.filePath = json.getString("path");
				map.items.put(json.getString("key"), item);
			}
		} catch(JSONException|IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
