package com.evravel.sabyan.mp3.offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that saves audio cache maps, one at a time.
 * <p/>
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to the file
 * FILENAME of the app's files and broadcasts SAVED; or ERROR, or CANCELLED when there is no map
 * to save or the service ends before the request ran. Each broadcast carries FILENAME back.
 */
public class AudioCacheSaver extends CacheWorkerService {

	static final String SAVED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.SAVED";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evravel.sabyan.mp3.offline.extra.FILENAME";

	/**
	 * Id of the foreground notification of this service.
	 */
	private static final int NOTIFICATION_ID = 0x5A7E;

	public AudioCacheSaver() {
		super(CANCELLED_ACTION, NOTIFICATION_ID);
	}

	@Override
	void work(Job job) {
		Intent request = job.request;
		String filename = request.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			// Nothing registered under this name: nothing to save.
			this.broadcast(CANCELLED_ACTION, request, null);
			return;
		}
		try {
			writeMap(this.getFileStreamPath(filename), map);
		} catch (IOException e) {
			this.broadcast(ERROR_ACTION, request, "Unable to save " + filename + ": " + e);
			return;
		}
		this.broadcast(SAVED_ACTION, request, null);
	}

	/**
	 * Writes the map to a new file next to the target, then puts it in the target's place, so a
	 * failed write leaves the old file whole.
	 */
	static void writeMap(File file, AudioCacheMap map) throws IOException {
		File newFile = new File(file.getPath() + ".new");
		OutputStream out = new FileOutputStream(newFile);
		try {
			map.writeTo(out);
		} finally {
			out.close();
		}
		if (!newFile.renameTo(file)) {
			newFile.delete();
			throw new IOException("Unable to rename " + newFile + " to " + file);
		}
	}

	@Override
	Intent newBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
		return intent;
	}
}
