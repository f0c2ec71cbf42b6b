package com.evravel.sabyan.mp3.offline;

/**
 * A view of one item of the audio cache, as returned by {@link AudioCacheService#getItem}.
 * <p/>
 * It is a copy: changing its fields does not change the cache.
 */
public class CacheItem {

	/**
	 * The state of an item of the audio cache: its download state, or its play state while it is
	 * the track being played.
	 */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * Name of the cached file inside the cache directory, or "" when the item has no file.
	 */
	public String fileName;

	public CacheState state;

	/**
	 * True while the file of the item is kept in the cache.
	 */
	public boolean permanent;

	public CacheItem(String fileName, CacheState state, boolean permanent) {
		this.fileName = fileName;
		this.state = state;
		this.permanent = permanent;
	}

	/**
	 * Returns an item with no file, state NONE and no permanent mark.
	 */
	public static CacheItem empty() {
		return new CacheItem("", CacheState.NONE, false);
	}
}
