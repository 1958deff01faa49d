/*
 * Status changes reach the service through the nested callback, which the map invokes outside its
 * lock.
 */
package com.evrodex.moreandmore.vgz;

/**
 * Implemented by the cache service. The map calls its StatusCallback when an item's status
 * changes.
 */
public interface CacheStatusListener {
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
