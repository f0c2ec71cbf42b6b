package com.evravel.sabyan.mp3.offline;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A service that reads saved audio cache maps, one at a time.
 * <p/>
 * Reads the file FILENAME of the app's files, registers the map with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED; or FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service ends before the request ran. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends CacheWorkerService {

	static final String LOADED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.LOADED";
	static final String FILE_NOT_FOUND_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evravel.sabyan.mp3.offline.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.evravel.sabyan.mp3.offline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		// Not a foreground service.
		super(CANCELLED_ACTION, 0);
	}

	@Override
	void work(Job job) {
		Intent request = job.request;
		String filename = request.getStringExtra(EXTRA_FILENAME);
		if (filename == null || filename.length() <= 0) {
			this.broadcast(ERROR_ACTION, request, "No file name");
			return;
		}
		File file = this.getFileStreamPath(filename);
		if (!file.exists()) {
			this.broadcast(FILE_NOT_FOUND_ACTION, request, null);
			return;
		}
		AudioCacheMap map;
		try {
			map = readMap(file);
		} catch (IOException e) {
			this.broadcast(ERROR_ACTION, request, "Unable to read " + filename + ": " + e);
			return;
		}
		// The map is registered before LOADED is sent: the service takes it from there.
		AudioCacheService.putCacheMap(filename, map);
		this.broadcast(LOADED_ACTION, request, null);
	}

	static AudioCacheMap readMap(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return AudioCacheMap.readFrom(in);
		} finally {
			in.close();
		}
	}

	@Override
	Intent newBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
		intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		return intent;
	}
}
