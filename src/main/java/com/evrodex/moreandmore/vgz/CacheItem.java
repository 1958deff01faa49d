/*
 * A mutable record whose fields have no locking of their own; AudioCacheMap guards them with its
 * lock.
 */
package com.evrodex.moreandmore.vgz;

/**
 * One cached URL: its status, whether its file is in the cache, the download progress and the
 * file's path.
 */
public class CacheItem {
	public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	public CacheStatus status = CacheStatus.READY;
	/**
	 * True when the item's file is in the cache.
	 */
	public boolean flag = false;
	public int progress = 0;
	/**
	 * Empty rather than null by default, so getFileName can test its length without a null check.
	 */
	public String filePath = "";

	/**
	 * The values of a URL the cache does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
