package com.evravel.sabyan.mp3.offline;

import android.content.Intent;

import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service that records finished downloads in audio caches that are not the current
 * one, one at a time.
 * <p/>
 * SET_DOWNLOADED marks the item KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the
 * map registered under that name, else its saved file, else a new map), saves that cache and
 * broadcasts SAVED; or ERROR, or CANCELLED when the service ends before the request ran. Each
 * broadcast carries all extras of the request back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends CacheWorkerService {

	static final String ACTION_SET_DOWNLOADED = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

	static final String SAVED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.SAVED";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.evravel.sabyan.mp3.offline.extra.KEY";
	private static final String EXTRA_PATH = "com.evravel.sabyan.mp3.offline.extra.PATH";

	/**
	 * Id of the foreground notification of this service.
	 */
	private static final int NOTIFICATION_ID = 0x5A7F;

	public AudioCacheUpdater() {
		super(CANCELLED_ACTION, NOTIFICATION_ID);
	}

	@Override
	boolean accept(Intent request) {
		return ACTION_SET_DOWNLOADED.equals(request.getAction());
	}

	@Override
	void work(Job job) {
		Intent request = job.request;
		String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = request.getStringExtra(EXTRA_KEY);
		String path = request.getStringExtra(EXTRA_PATH);
		if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0
				|| path == null || path.length() <= 0) {
			this.broadcast(ERROR_ACTION, request, "Nothing to update");
			return;
		}
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				File file = this.getFileStreamPath(filename);
				if (file.exists()) {
					map = AudioCacheLoader.readMap(file);
				} else {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				AudioCacheService.putCacheMap(filename, map);
			}
			map.setPath(key, path);
			map.setFlag(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			AudioCacheSaver.writeMap(this.getFileStreamPath(filename), map);
		} catch (IOException e) {
			this.broadcast(ERROR_ACTION, request, "Unable to update " + filename + ": " + e);
			return;
		}
		this.broadcast(SAVED_ACTION, request, null);
	}

	@Override
	Intent newBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}
}
