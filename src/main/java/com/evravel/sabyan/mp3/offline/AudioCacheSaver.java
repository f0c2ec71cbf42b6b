package com.evravel.sabyan.mp3.offline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A foreground service that saves audio cache maps, one at a time.
 * <p/>
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to the file
 * FILENAME of the app's files and broadcasts SAVED; or ERROR, or CANCELLED when there is no map
 * to save or the service ends before the request ran. Each broadcast carries FILENAME back.
 */
public class AudioCacheSaver extends Service {

	static final String SAVED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.SAVED";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evravel.sabyan.mp3.offline.extra.FILENAME";
	private static final String EXTRA_ERROR_MESSAGE = "com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE";

	/**
	 * Id of the foreground notification of this service.
	 */
	private static final int NOTIFICATION_ID = 0x5A7E;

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
		// Started with startForegroundService: enters the foreground at once.
		this.startForeground(NOTIFICATION_ID, this.newNotification());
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
				save(intent);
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
			this.broadcast(CANCELLED_ACTION, intent.getStringExtra(EXTRA_FILENAME), null);
		}
		this.executor.shutdown();
		this.stopForeground(true);
		super.onDestroy();
	}

	private void stopIfIdle() {
		synchronized (this.pending) {
			if (!this.pending.isEmpty() || this.running > 0) {
				return;
			}
		}
		this.stopForeground(true);
		this.stopSelf(this.lastStartId);
	}

	private Notification newNotification() {
		return new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Runs on the worker thread.
	 */
	private void save(Intent request) {
		String filename = request.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			// Nothing registered under this name: nothing to save.
			this.broadcast(CANCELLED_ACTION, filename, null);
			return;
		}
		try {
			writeMap(this.getFileStreamPath(filename), map);
		} catch (IOException e) {
			this.broadcast(ERROR_ACTION, filename, "Unable to save " + filename + ": " + e);
			return;
		}
		this.broadcast(SAVED_ACTION, filename, null);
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

	private void broadcast(String action, String filename, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
