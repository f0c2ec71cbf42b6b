/*
 * Downloads a URL into a file by way of a temporary ".part" file beside the target, and reports
 * each stage as a local broadcast. accept screens each start intent and carries out cancel
 * requests at once. work runs a single download job from the request's extras. A job's cancelled
 * flag is the state that cancel and work share: work checks it between buffer reads and again when
 * something fails, so a cancelled download is reported as CANCELLED and not as ERROR. newBroadcast
 * builds every result intent.
 */
package com.evravel.sabyan.mp3.offline;

import android.content.Intent;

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

/**
 * A service that downloads files, one at a time, in the order they are asked for.
 * <p/>
 * A start intent without action downloads FROM_URI to TO_PATH; the action CANCEL cancels the
 * queued or running downloads of FROM_URI. Results are broadcast locally as DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. DOWNLOADED carries all extras of the request back.
 */
public class FileDownloader extends CacheWorkerService {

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

	/**
	 * The timeout applies to connecting and, separately, to each blocking read, so a slow but
	 * steady stream does not time out.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Least time between two PROGRESS broadcasts of one download.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		// Not a foreground service.
		super(CANCELLED_ACTION, 0);
	}

	@Override
	boolean accept(Intent request) {
		// The cancel action is checked before the general action test, since a cancel intent
		// carries an action too; returning false means the cancel intent is never itself worked.
		if (ACTION_CANCEL.equals(request.getAction())) {
			this.cancel(request);
			return false;
		}
		// Any other action is dropped without a broadcast.
		if (request.getAction() != null) {
			return false;
		}
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		// A missing or empty source or target is answered with ERROR, so a waiting screen is not
		// left hanging.
		if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
			this.broadcast(ERROR_ACTION, request, "Nothing to download");
			return false;
		}
		return true;
	}

	/**
	 * Cancels every queued or running download of the URI of the intent. A download not known
	 * here is reported CANCELLED too, so a stale QUEUED or DOWNLOADING state is reset.
	 */
	private void cancel(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		List<Job> matches = new ArrayList<Job>();
		// Every job with a matching URI is cancelled, so a URI that was queued twice is cancelled
		// in both jobs.
		for (Job download : this.getJobs()) {
			if (download.request.getStringExtra(EXTRA_FROM_URI).equals(fromUri)) {
				matches.add(download);
			}
		}
		if (matches.isEmpty()) {
			this.broadcast(CANCELLED_ACTION, intent, null);
		}
		for (Job download : matches) {
			this.cancel(download);
		}
	}

	@Override
	void work(Job download) {
		Intent request = download.request;
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		File toFile = new File(toPath);
		// Without OVERWRITE, an existing target counts as done, and DOWNLOADED is sent without
		// touching the network.
		if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && toFile.exists()) {
			// Not overwriting a file that is already there.
			this.broadcast(DOWNLOADED_ACTION, request, null);
			return;
		}
		// Bytes go to the ".part" file first, so a partial download never appears under the target
		// name; for example, "song.mp3" downloads into "song.mp3.part".
		File partFile = new File(toPath + ".part");
		URLConnection connection = null;
		try {
			connection = new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.connect();
			// Only HTTP connections have a status; codes 200 to 299 pass, so 206 goes on while 304
			// or 404 report ERROR.
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
					this.broadcast(ERROR_ACTION, request, "HTTP " + code + " from " + fromUri);
					return;
				}
			}
			String contentType = connection.getContentType();
			if (!this.isAcceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
				this.broadcast(ERROR_ACTION, request, "Unacceptable content type " + contentType + " from " + fromUri);
				return;
			}
			// 0 when the length is not known.
			long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			// The result of mkdirs is not checked; if the folder cannot be made, opening the part
			// file throws an IOException and the download ends in ERROR.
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
				// The cancel flag is read after each chunk arrives, so a cancel takes effect
				// within one 8192-byte read and that chunk is dropped.
				while ((count = in.read(buffer)) >= 0) {
					if (download.cancelled) {
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always broadcasts; after
					// that, at most one PROGRESS goes out per 250 ms, e.g. chunks at 0, 100 and
					// 260 ms broadcast at 0 and 260.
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
			// A final PROGRESS is always sent; when the total was unknown (0), the byte count
			// stands in as the total, so receivers see a full bar, e.g. 5000000 of 5000000.
			this.broadcastProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
			// The old target is deleted only after the whole body has arrived, so any error before
			// this point leaves it in place.
			if (toFile.exists()) {
				toFile.delete();
			}
			if (!partFile.renameTo(toFile)) {
				partFile.delete();
				this.broadcast(ERROR_ACTION, request, "Unable to write " + toPath);
				return;
			}
			this.broadcast(DOWNLOADED_ACTION, request, null);
		} catch (IOException e) {
			partFile.delete();
			if (download.cancelled) {
				this.broadcast(CANCELLED_ACTION, request, null);
			} else {
				this.broadcast(ERROR_ACTION, request, "Unable to download " + fromUri + ": " + e);
			}
		} catch (RuntimeException e) {
			partFile.delete();
			if (download.cancelled) {
				this.broadcast(CANCELLED_ACTION, request, null);
			} else {
				this.broadcast(ERROR_ACTION, request, "Unable to download " + fromUri + ": " + e);
			}
		} finally {
			// This runs on every path, including the early returns for a bad status or content
			// type.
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
		// With no content type or no list of unacceptable types, everything is accepted.
		if (contentType == null || unacceptable == null) {
			return true;
		}
		String type = contentType;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg"; Locale.US keeps the case
		// folding independent of the device's locale.
		type = type.trim().toLowerCase(Locale.US);
		for (String mimeType : unacceptable) {
			if (mimeType != null && type.equals(mimeType.trim().toLowerCase(Locale.US))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * PROGRESS is sent straight through broadcastManager with the two byte-count extras added to
	 * the usual identifying ones.
	 */
	private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
		Intent intent = this.newBroadcast(PROGRESS_ACTION, request);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	Intent newBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (DOWNLOADED_ACTION.equals(action)) {
			// The request's extras (autoplay among them) go back with the result.
			if (request.getExtras() != null) {
				intent.putExtras(request.getExtras());
			}
		} else {
			// Results other than DOWNLOADED carry only these three identifying extras; the accept
			// header, overwrite flag and other request extras are not echoed.
			intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
			intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		}
		return intent;
	}
}
