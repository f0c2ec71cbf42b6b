package com.evravel.sabyan.mp3.offline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A foreground service that records finished downloads in audio caches that are not the current
 * one, one at a time.
 * <p/>
 * SET_DOWNLOADED marks the item KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the
 * map registered under that name, else its saved file, else a new map), saves that cache and
 * broadcasts SAVED; or ERROR, or CANCELLED when the service ends before the request ran. Each
 * broadcast carries all extras of the request back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends Service {

	static final String ACTION_SET_DOWNLOADED = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

	static final String SAVED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.SAVED";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.evravel.sabyan.mp3.offline.extra.KEY";
	private static final String EXTRA_PATH = "com.evravel.sabyan.mp3.offline.extra.PATH";
	private static final String EXTRA_ERROR_MESSAGE = "com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE";

	/**
	 * Id of the foreground notification of this service.
	 */
	private static final int NOTIFICATION_ID = 0x5A7F;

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
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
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
				update(intent);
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
	private void update(Intent request) {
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
					InputStream in = new FileInputStream(file);
					try {
						map = AudioCacheMap.readFrom(in);
					} finally {
						in.close();
					}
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

	private void broadcast(String action, Intent request, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
