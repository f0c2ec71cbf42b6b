package com.evravel.sabyan.mp3.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that reads saved audio cache maps, one at a time.
 * <p/>
 * Reads the file FILENAME of the app's files, registers the map with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED; or FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service ends before the request ran. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends Service {

	static final String LOADED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.LOADED";
	static final String FILE_NOT_FOUND_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evravel.sabyan.mp3.offline.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.evravel.sabyan.mp3.offline.extra.MERGE_AND_DELETE";
	private static final String EXTRA_ERROR_MESSAGE = "com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE";

	private ExecutorService executor;

	private Handler mainHandler;

	private LocalBroadcastManager broadcastManager;

	private final List<Intent> pending = new ArrayList<Intent>();
		// Requests not yet started, in order.

	private int running;
		// Requests being done.

	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		this.lastStartId = startId;
		if (intent == null) {
			this.stopIfIdle();
			return START_NOT_STICKY;
		}
		synchronized (this.pending) {
			this.pending.add(intent);
		}
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (pending) {
					if (!pending.remove(intent)) {
						// Cancelled.
						return;
					}
					++running;
				}
				load(intent);
				synchronized (pending) {
					--running;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						stopIfIdle();
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Requests that have not run are reported CANCELLED.
		List<Intent> cancelled;
		synchronized (this.pending) {
			cancelled = new ArrayList<Intent>(this.pending);
			this.pending.clear();
		}
		for (Intent intent : cancelled) {
			this.broadcast(CANCELLED_ACTION, intent, null);
		}
		this.executor.shutdown();
		super.onDestroy();
	}

	private void stopIfIdle() {
		synchronized (this.pending) {
			if (!this.pending.isEmpty() || this.running > 0) {
				return;
			}
		}
		this.stopSelf(this.lastStartId);
	}

	/**
	 * Runs on the worker thread.
	 */
	private void load(Intent request) {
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
			InputStream in = new FileInputStream(file);
			try {
				map = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			this.broadcast(ERROR_ACTION, request, "Unable to read " + filename + ": " + e);
			return;
		}
		// The map is registered before LOADED is sent: the service takes it from there.
		AudioCacheService.putCacheMap(filename, map);
		this.broadcast(LOADED_ACTION, request, null);
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
		intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
