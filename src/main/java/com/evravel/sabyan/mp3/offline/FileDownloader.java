package com.evravel.sabyan.mp3.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that downloads files, one at a time, in the order they are asked for.
 * <p/>
 * A start intent without action downloads FROM_URI to TO_PATH; the action CANCEL cancels the
 * queued or running downloads of FROM_URI. Results are broadcast locally as DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. DOWNLOADED carries all extras of the request back.
 */
public class FileDownloader extends Service {

	static final String ACTION_CANCEL = "com.evravel.sabyan.mp3.offline.FileDownloader.action.CANCEL";

	static final String DOWNLOADING_ACTION = "com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.DOWNLOADING";
	static final String PROGRESS_ACTION = "com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.PROGRESS";
	static final String DOWNLOADED_ACTION = "com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.DOWNLOADED";
	static final String CANCELLED_ACTION = "com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.CANCELLED";
	static final String ERROR_ACTION = "com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.evravel.sabyan.mp3.offline.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.evravel.sabyan.mp3.offline.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.evravel.sabyan.mp3.offline.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_OVERWRITE = "com.evravel.sabyan.mp3.offline.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evravel.sabyan.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.evravel.sabyan.mp3.offline.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.evravel.sabyan.mp3.offline.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE";

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Least time between two PROGRESS broadcasts of one download.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	private ExecutorService executor;
		// Runs the downloads one at a time.

	private Handler mainHandler;

	private LocalBroadcastManager broadcastManager;

	private final List<Download> downloads = new ArrayList<Download>();
		// Downloads queued or running, in order.

	private int lastStartId;

	/**
	 * One requested download.
	 */
	private final class Download implements Runnable {
		final Intent request;
		final String fromUri;
		final String toPath;
		volatile boolean started;
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
			this.toPath = request.getStringExtra(EXTRA_TO_PATH);
		}

		@Override
		public void run() {
			synchronized (downloads) {
				if (this.cancelled) {
					// Cancelled while queued: already reported.
					return;
				}
				this.started = true;
			}
			try {
				download(this);
			} finally {
				finished(this);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.lastStartId = startId;
		if (intent == null) {
			this.stopIfIdle();
			return START_NOT_STICKY;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			this.cancel(intent);
			this.stopIfIdle();
		} else if (intent.getAction() == null) {
			Download download = new Download(intent);
			if (download.fromUri == null || download.fromUri.length() <= 0
					|| download.toPath == null || download.toPath.length() <= 0) {
				this.broadcast(ERROR_ACTION, intent, "Nothing to download");
				this.stopIfIdle();
			} else {
				synchronized (this.downloads) {
					this.downloads.add(download);
				}
				this.executor.execute(download);
			}
		} else {
			this.stopIfIdle();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Downloads still queued or running are cancelled.
		List<Download> remaining;
		synchronized (this.downloads) {
			remaining = new ArrayList<Download>(this.downloads);
		}
		for (Download download : remaining) {
			this.cancel(download);
		}
		this.executor.shutdown();
		super.onDestroy();
	}

	/**
	 * Cancels every queued or running download of the URI of the intent. A download not known
	 * here is reported CANCELLED too, so a stale QUEUED or DOWNLOADING state is reset.
	 */
	private void cancel(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		List<Download> matches = new ArrayList<Download>();
		synchronized (this.downloads) {
			for (Download download : this.downloads) {
				if (download.fromUri.equals(fromUri)) {
					matches.add(download);
				}
			}
		}
		if (matches.isEmpty()) {
			this.broadcast(CANCELLED_ACTION, intent, null);
		}
		for (Download download : matches) {
			this.cancel(download);
		}
	}

	private void cancel(Download download) {
		boolean queued;
		synchronized (this.downloads) {
			if (download.cancelled) {
				return;
			}
			download.cancelled = true;
			queued = !download.started;
			if (queued) {
				this.downloads.remove(download);
			}
		}
		if (queued) {
			// A running download reports CANCELLED itself when it stops.
			this.broadcast(CANCELLED_ACTION, download.request, null);
		}
	}

	private void finished(Download download) {
		synchronized (this.downloads) {
			this.downloads.remove(download);
		}
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stopIfIdle();
			}
		});
	}

	private void stopIfIdle() {
		synchronized (this.downloads) {
			if (!this.downloads.isEmpty()) {
				return;
			}
		}
		this.stopSelf(this.lastStartId);
	}

	/**
	 * Runs on the worker thread.
	 */
	private void download(Download download) {
		Intent request = download.request;
		File toFile = new File(download.toPath);
		if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && toFile.exists()) {
			// Not overwriting a file that is already there.
			this.broadcast(DOWNLOADED_ACTION, request, null);
			return;
		}
		File partFile = new File(download.toPath + ".part");
		URLConnection connection = null;
		try {
			connection = new URL(download.fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.connect();
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code < 200 || code >= 300) {
					this.broadcast(ERROR_ACTION, request, "HTTP " + code + " from " + download.fromUri);
					return;
				}
			}
			String contentType = connection.getContentType();
			if (!this.isAcceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
				this.broadcast(ERROR_ACTION, request, "Unacceptable content type " + contentType + " from " + download.fromUri);
				return;
			}
			// 0 when the length is not known.
			long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			File directory = toFile.getParentFile();
			if (directory != null) {
				directory.mkdirs();
			}
			this.broadcast(DOWNLOADING_ACTION, request, null);
			long progressBytes = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					if (download.cancelled) {
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						this.broadcastProgress(request, progressBytes, totalBytes);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (download.cancelled) {
				partFile.delete();
				this.broadcast(CANCELLED_ACTION, request, null);
				return;
			}
			this.broadcastProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
			if (toFile.exists()) {
				toFile.delete();
			}
			if (!partFile.renameTo(toFile)) {
				partFile.delete();
				this.broadcast(ERROR_ACTION, request, "Unable to write " + download.toPath);
				return;
			}
			this.broadcast(DOWNLOADED_ACTION, request, null);
		} catch (IOException | RuntimeException e) {
			partFile.delete();
			if (download.cancelled) {
				this.broadcast(CANCELLED_ACTION, request, null);
			} else {
				this.broadcast(ERROR_ACTION, request, "Unable to download " + download.fromUri + ": " + e);
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	/**
	 * Returns false when the content type (without its parameters) is one of the unacceptable
	 * ones.
	 */
	private boolean isAcceptable(String contentType, ArrayList<String> unacceptable) {
		if (contentType == null || unacceptable == null) {
			return true;
		}
		String type = contentType;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim().toLowerCase(Locale.US);
		for (String mimeType : unacceptable) {
			if (mimeType != null && type.equals(mimeType.trim().toLowerCase(Locale.US))) {
				return false;
			}
		}
		return true;
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
		Intent intent = this.newBroadcast(PROGRESS_ACTION, request);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		Intent intent;
		if (DOWNLOADED_ACTION.equals(action)) {
			// The request's extras (autoplay among them) go back with the result.
			intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (request.getExtras() != null) {
				intent.putExtras(request.getExtras());
			}
		} else {
			intent = this.newBroadcast(action, request);
		}
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private Intent newBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}
}
