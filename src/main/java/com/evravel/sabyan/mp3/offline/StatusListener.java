package com.evravel.sabyan.mp3.offline;

import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;

/**
 * Told about each change of an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {

	/**
	 * @param key the key (URI) of the changed item
	 * @param state the state of the item after the change
	 */
	void onStatusChanged(String key, CacheState state);
}
