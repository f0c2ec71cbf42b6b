package com.evravel.sabyan.mp3.offline;

import android.app.PendingIntent;

import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;

/**
 * What the screens ask of the audio cache. Items are keyed by the URI of their track.
 * <p/>
 * Implemented by {@link AudioCacheService}.
 */
public interface AudioCacheControl {

	/**
	 * Makes the cache saved under filename the current one, loading it if needed.
	 */
	void selectCache(String filename);

	/**
	 * Merges the cache saved under filename into the current one, then deletes that file.
	 */
	void startMergeAndDelete(String filename);

	boolean isInCache(String key);

	CacheItem getItem(String key);

	/**
	 * Returns the path of a file of the cache directory from its file name
	 * ({@link CacheItem#fileName}).
	 */
	String getCacheFilePath(String fileName);

	void setItemFlag(String key, boolean flag);

	void setItemState(String key, CacheState state);

	boolean startDownload(String strUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	/**
	 * Downloads the item into the cache without playing it.
	 */
	boolean queueDownload(String strUri);

	void cancelDownload(String strUri);

	boolean deleteCachedFile(String strUri);

	/**
	 * Stores the playback position of the item, in milliseconds.
	 */
	void setPlaybackPosition(String key, int position);
}
