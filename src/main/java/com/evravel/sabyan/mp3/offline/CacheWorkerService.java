package com.evravel.sabyan.mp3.offline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that does the requests it is started with one at a time, in order, on a worker
 * thread, and stops when none is left. Requests that have not run when it ends are broadcast as
 * its CANCELLED action.
 */
abstract class CacheWorkerService extends Service {

	static final String EXTRA_ERROR_MESSAGE = "com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE";

	private final String cancelledAction;

	private final int notificationId;
		// Of the foreground notification; 0 when the service does not enter the foreground.

	private ExecutorService executor;

	private Handler mainHandler;

	LocalBroadcastManager broadcastManager;

	private final List<Job> jobs = new ArrayList<Job>();
		// Requests queued or running, in order.

	private int lastStartId;

	/**
	 * One request, queued or running.
	 */
	final class Job implements Runnable {
		final Intent request;
		volatile boolean started;
		volatile boolean cancelled;

		Job(Intent request) {
			this.request = request;
		}

		@Override
		public void run() {
			synchronized (jobs) {
				if (this.cancelled) {
					// Cancelled while queued: already reported.
					return;
				}
				this.started = true;
			}
			try {
				work(this);
			} finally {
				finished(this);
			}
		}
	}

	CacheWorkerService(String cancelledAction, int notificationId) {
		this.cancelledAction = cancelledAction;
		this.notificationId = notificationId;
	}

	/**
	 * Whether the request is to be queued; one that is not is handled here, on the main thread.
	 */
	boolean accept(Intent request) {
		return true;
	}

	/**
	 * Does one request; runs on the worker thread.
	 */
	abstract void work(Job job);

	/**
	 * A result broadcast of the request, without the error message.
	 */
	abstract Intent newBroadcast(String action, Intent request);

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (this.notificationId != 0) {
			// Started with startForegroundService: enters the foreground at once.
			this.startForeground(this.notificationId, this.newNotification());
		}
		this.lastStartId = startId;
		if (intent == null || !this.accept(intent)) {
			this.stopIfIdle();
			return START_NOT_STICKY;
		}
		Job job = new Job(intent);
		synchronized (this.jobs) {
			this.jobs.add(job);
		}
		this.executor.execute(job);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Requests still queued are reported CANCELLED; a running one is told to stop.
		for (Job job : this.getJobs()) {
			this.cancel(job);
		}
		this.executor.shutdown();
		if (this.notificationId != 0) {
			this.stopForeground(true);
		}
		super.onDestroy();
	}

	List<Job> getJobs() {
		synchronized (this.jobs) {
			return new ArrayList<Job>(this.jobs);
		}
	}

	/**
	 * A queued job is reported CANCELLED at once; a running one sees Job.cancelled and reports
	 * itself.
	 */
	void cancel(Job job) {
		boolean queued;
		synchronized (this.jobs) {
			if (job.cancelled) {
				return;
			}
			job.cancelled = true;
			queued = !job.started;
			if (queued) {
				this.jobs.remove(job);
			}
		}
		if (queued) {
			this.broadcast(this.cancelledAction, job.request, null);
		}
	}

	private void finished(Job job) {
		synchronized (this.jobs) {
			this.jobs.remove(job);
		}
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stopIfIdle();
			}
		});
	}

	private void stopIfIdle() {
		synchronized (this.jobs) {
			if (!this.jobs.isEmpty()) {
				return;
			}
		}
		if (this.notificationId != 0) {
			this.stopForeground(true);
		}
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

	void broadcast(String action, Intent request, String errorMessage) {
		Intent intent = this.newBroadcast(action, request);
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
