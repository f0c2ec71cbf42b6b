package com.evravel.sabyan.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;
import com.evravel.sabyan.mp3.offline.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that keeps the audio cache and downloads the files of its items.
 * <p/>
 * See {@link AudioCacheControl}.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	
	private static final String ACTION_SAVE_CACHE 
		= "com.evravel.sabyan.mp3.offline.AudioCache.action.SAVE_CACHE";

	private static final String ACTION_LOAD_CACHE 
		= "com.evravel.sabyan.mp3.offline.AudioCache.action.LOAD_CACHE";

	private static final String ACTION_SET_ITEM = "com.evravel.sabyan.mp3.offline.AudioCache.action.SET_ITEM";

	private static final String ACTION_DOWNLOAD = "com.evravel.sabyan.mp3.offline.AudioCache.action.DOWNLOAD";

	private static final String ACTION_DELETE_FILE = "com.evravel.sabyan.mp3.offline.AudioCache.action.DELETE";

	private static final String ACTION_START = "com.evravel.sabyan.mp3.offline.AudioCache.action.START";

	/**
	 * Optional extras for download actions.
	 */
	private static final String EXTRA_AUTOPLAY = "com.evravel.sabyan.mp3.offline.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.evravel.sabyan.mp3.offline.extra.AUTOPLAY_INTENT";
	
	/**
	 * Used as intent extra for overwrite action.  
	 */
	private static final String EXTRA_OVERWRITE = "com.evravel.sabyan.mp3.offline.extra.OVERWRITE";

	// Local broadcast actions

	private static final String STATUS_CHANGE_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.STATUS_CHANGE";

	private static final String ALREADY_IN_CACHE_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE";

	private static final String DELETED_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DELETED";

	private static final String DOWNLOADING_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DOWNLOADING";

	private static final String DOWNLOADED_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DOWNLOADED";

	private static final String ERROR_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.ERROR";

	private static final String LOADED_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.LOADED";

	private static final String CANCELLED_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.CANCELLED";

	private static final String SAVED_ACTION 
		= "com.evravel.sabyan.mp3.offline.AudioCache.broadcast.SAVED";

	/**
	 * Name of the shared preferences of this service. 
	 */
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * Prefix for not-found keys for preferences 
	 */
	private static final String NOT_FOUND_KEY = "notfound_";

	/**
	 * Initial size of the cache memory.
	 */
	private static final int CACHE_MAP_SIZE = 1024;

	/**
	 * An empty name means the current cache has no file. selectCache then copies its contents into
	 * the first named cache.
	 */
	private String currentFilename = "";
		// Used as key for AudioCache objects to store an AudioCache element from the cacheMaps map. 

	LocalBroadcastManager broadcastManager;
		// To broadcast intents locally.
	
	private FileDownloaderReceiver downloaderReceiver;
		// For receiving local broadcasts from the downloader about succesful downlad or error.

	private AudioCacheSaverReceiver saverReceiver;
		// For receiving local broadcasts from the saver about save completed, error, or cancel.

	private AudioCacheLoaderReceiver loaderReceiver;
		// For receiving local broadcasts from the loader about load completed, error, or cancel.

	private AudioCacheUpdaterReceiver updaterReceiver;
		// For receiving local broadcasts from the updater about update completed, error, or cancel.

	private NotificationManager notificationManager;

	// ------------------------------------------------------ static functions

	/**
	 *  Returns the initial size of the cache memory.
	 */
	static int defaultCacheSize() {
		return CACHE_MAP_SIZE;
	}

	// ------------------------------------------------------ service functions 

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind receives a new binder that wraps this service.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The cached files are kept in the app's own files.
		AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

		// The channel id "audio_cache" must match the one used in getNotificationBuilder, or
		// notifications on Android O and newer have no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creates a notification channel for Android Oreo or newer.
			NotificationChannel notificationChannel
				= new NotificationChannel("audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// Checks the current cache.
		if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_MAP) {
			// current cache is null or empty: creates a new current cache.
			this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
		}

		// Sets the current cache's status listener.
		this.currentCache.statusListener = this.statusListener;

		// Installs downloader receiver for broadcasts from the downloader.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		// Installs saver receiver for broadcasts from the saver.
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(this.saverReceiver, filter);
			// savingFilename is null until this point. startSaver's comparison against it only
			// needs it to be non-null after onCreate.
			this.savingFilename = "";
		}

		// Installs loader receiver for broadcasts from the loader.
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFilename = "";
		}
		
		// Installs updater receiver for broadcasts from the updater.
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_NOT_STICKY below means the system does not restart this service with a null intent
		// after killing it.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Nothing to do: the service is started.
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");	// base filename
			// When both the extra and the current filename are empty, filename stays empty and the
			// save or load below does nothing.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0){
				filename = this.currentFilename;	// filename is null or empty: use the current filename
			}
			boolean saveOnlyIfChanged = intent.getBooleanExtra("com.evravel.sabyan.mp3.offline.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when no status change has happened since the last
			// completed save.
			if (!saveOnlyIfChanged || this.hasUnsavedChanges()) {
				// There are changes to be saved.
				this.saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");	// base filename
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0){
				filename = this.currentFilename;	// filename is null or empty: use the current filename
			}
			this.startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do.
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE_FILE)) {
			String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
			this.deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before currentCache is cleared, because their handlers
		// dereference currentCache without a null check.
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFilename before saveIfChanged keeps a save already in progress for
			// the current filename from blocking this final save.
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// The final save's completion broadcast arrives after the receivers are gone, so it is not
		// acted on here.
		this.saveIfChanged();

		if (this.currentCache != null) {
			// Removes the status and delete listeners from the current cache.
			this.currentCache.statusListener = null;
			this.currentCache.deleteListener = null;
		}

		// The map may stay in the static cacheMaps after this service is gone, so its listeners
		// are removed first to stop callbacks into a destroyed service.
		this.currentCache = null;

		super.onDestroy();
	}

	// ------------------------------------------------------ Cache functions called by the screens

	/**
	 * Sets the current cache.  If there is a current filename,
	 * the old current cache is saved to storage.
	 * @param filename
	 */
	public final void selectCache(String filename) {
		// An empty filename leaves the current cache and filename unchanged.
		if (filename.length() <= 0) {
			// New filename is empty.
			// Does nothing.
			return;
		}
		if (this.currentCache != null) {
			if (filename.equals(this.currentFilename)) {
				// New file name is equal to the old file name.  
				// Does nothing.
				return;
			}
			// With a named old cache, the old one is saved and the new cache starts from its own
			// data. With no name yet, the unnamed contents are carried into the new cache instead
			// of being lost.
			if (this.currentFilename != null && this.currentFilename.length() > 0) {
				// There is an old cache.
				// Save old cache.
				this.saveCurrent();
				// Gets the new current cache from cache maps.
				// Do not copy old cache.
				this.switchCache(filename, false);
			} else {
				// There is no current filename.
				// Gets the new current cache from cache maps.
				// Copy contents of the old cache to the new cache.
				this.switchCache(filename, true);
			}
		} else {
			// There is no current cache: 
			// looks for new cache in the cache maps or create it if necessary.
			// Do not copy old cache.
			this.switchCache(filename, false);
		}
	}

	public final boolean isInCache(String key) {
		if (this.currentCache != null) {
			return this.currentCache.isInCache(key);
		} else {
			return false;
		}
	}

	public final String getFilePath(String key) {
		if (this.currentCache != null) {
			return this.currentCache.getFilePath(key);
		} else {
			return "";
		}
	}

	public final String getItemName(String key) {
		if (this.currentCache != null) {
			return this.currentCache.getItemName(key);
		} else {
			return "";
		}
	}

	public final CacheItem getItem(String key) {
		if (this.currentCache != null) {
			return this.currentCache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final String getCacheDirectory() {
		if (this.currentCache != null) {
			return this.currentCache.getDirectory();
		} else {
			return "";
		}
	}

	public final boolean hasItem(String key) {
		if (this.currentCache != null) {
			return this.currentCache.hasItem(key);
		} else {
			return false;
		}
	}

	public final void setItemSize(String key, int size) {
		if (this.currentCache != null) {
			this.currentCache.setSize(key, size);
		}
	}

	public final void setItemSizeAndState(String key, int size, CacheState state) {
		if (this.currentCache != null) {
			this.currentCache.setSizeAndState(key, size, state);
		}
	}

	public final void setItemFlag(String key, boolean flag) {
		if (this.currentCache != null) {
			this.currentCache.setFlag(key, flag);
		}
	}

	public final void setItemState(String key, CacheState state) {
		if (this.currentCache != null) {
			this.currentCache.setState(key, state);
		}
	}

	public final boolean download(String strUri) {
		return this.startDownload(strUri, false, false, null);
	}

	/**
	 * Stores the playback position of the item, in milliseconds. 0 makes it start from the
	 * beginning.
	 * @param key
	 * @param position
	 */
	public final void setPlaybackPosition(String key, int position) {
		if (this.currentCache != null && key != null && key.length() > 0) {
			this.currentCache.setPosition(key, position);
		}
	}

	/**
	 * Asks the downloader to cancel the download of the item if it is queued or downloading.
	 * @param strUri
	 */
	public final void cancelDownload(String strUri) {
		// A cancel is sent only for QUEUED or DOWNLOADING items. The cache filename lets the
		// CANCELLED reply be recognised as belonging to the current cache.
		if (this.currentCache != null && strUri != null && strUri.length() > 0) {
			CacheState state = this.currentCache.getState(strUri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.evravel.sabyan.mp3.offline.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", strUri);
				intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				this.startService(intent);
			}
		}
	}
	
	/**
	 * Returns true for any item in the cache, even with no file path. When a file exists, the
	 * deletion result arrives later through the callback. The item stays in the cache either way,
	 * unflagged and READY.
	 */
	public final boolean deleteCachedFile(final String strUri) {
		if (this.currentCache == null) {
			return false;
		}
		if (strUri == null || strUri.length() <= 0) {
			return false;
		}
		// Deletion is also refused when the connection settings disallow downloading.
		if (!ConnectionSettings.isAllowed()) {
    		return false;
		}
		if (!this.currentCache.isInCache(strUri)) {
			return false;
		}
		// URI is not null or empty, downloading is allowed, and it is in the cache.
		final String filePath = this.currentCache.getFilePath(strUri);
		if (filePath != null && filePath.length() > 0) {
			// There is a file path in the item.
			File file = new File(filePath);
			if (file.exists()) {
				// The file exists.
				// Deletes the file in an asynchronous task.
				(new FileDeleteTask(new FileDeleteCallback() {
					@Override
					public void onDeleteResult(boolean success) {
						if (success) {
							// Removes the cached flag from the item.
							currentCache.setFlag(strUri, false);
							// Sets the item state to "READY".
							// The item is still in the cache even if it is not in storage.
							currentCache.setState(strUri, CacheState.READY);
							// Broadcasts intent to inform about successful delete operation.
							broadcastDeleted(strUri, filePath);
						} else {
							broadcastErrorMessage(strUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
		    	})).execute(filePath);
			} else {
				// File does not exist.
				// Removes the cached flag from the item.
				this.currentCache.setFlag(strUri, false);
				// Sets the item state to "READY".
				// The item is still in the cache even if it is not in storage.
				this.currentCache.setState(strUri, CacheState.READY);
			}
		}
		return true;
	}

	public final boolean startDownload(String strUri, boolean overwrite, boolean autoplay, 
			PendingIntent autoplayIntent) {
		// A repeated request for a tracked URI returns true without adding another foreground
		// count.
		if (this.isPendingDownload(strUri)) {
			// Already downloading this file.
			// Ignore request.
			return true;
		}
		if (this.currentCache == null || strUri == null || strUri.length() <= 0) {
			// Initial values are not set: ignore request
			return false;
		}
		
		// Without overwrite, a cached item whose file still exists is answered at once. If the
		// file is missing, the item is downloaded again.
		if (!overwrite && this.currentCache.isInCache(strUri)) {
			// Item is already in cache.
			String filePath = this.currentCache.getFilePath(strUri);
			// Test if the file actually exists.
			File file = new File(filePath);
			if (file.exists()) {
				// File exists.
				// Not overwriting. Broadcasts intent that this file is already in the cache.
				this.currentCache.setState(strUri, CacheState.READY);
				this.broadcastAlreadyInCache(strUri, filePath);
				// Action is complete.
				return true;
			}
		}
		// Checked after the cached-file shortcut, so items already stored are answered even when
		// downloading is not allowed.
		if (!ConnectionSettings.isAllowed()) {
    		return false;
		}

		// The service enters the foreground only for a request that starts a download, which
		// finishDownload ends.
		Notification notification = this.getNotificationBuilder().setContentText("").build();
		// Starts this service in foreground.
		this.startForegroundNotification(notification);

		// This item is not in the cache, or overwriting.
		// Updates the status of the requested item to queued.
		this.currentCache.setState(strUri, CacheState.QUEUED);
		// Ensures that the directory in the current cache exists.
		(new File(this.currentCache.getDirectory())).mkdirs();
		// The temporary path becomes the item's path before the download starts, and TO_PATH below
		// reads it back from the item.
		String toPath = this.currentCache.getTempPath(strUri);
		this.currentCache.setPath(strUri, toPath);

		// Downloads the file in a service.
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", strUri);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH", this.currentCache.getFilePath(strUri));
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		intent.putExtra(EXTRA_OVERWRITE, false);
		// Rejects if content type is 'text/html'.
		ArrayList<String> unacceptableList = new ArrayList<String>();
		// A server answering with an HTML page instead of audio is refused by content type.
		unacceptableList.add("text/html");
		intent.putStringArrayListExtra("com.evravel.sabyan.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
		this.startService(intent);
		// Tracking happens only after the downloader has been started, so a rejected request
		// leaves nothing pending.
		this.trackDownload(strUri);
		return true;
	}

	/**
	 * Returns true only when the stored map for filename was found. That map takes in the current
	 * contents, becomes the current cache under currentFilename, loses its old key, and its saved
	 * file is deleted.
	 */
	private boolean completeMergeAndDelete(final String filename) {
		if (filename == null || filename.length() <= 0) {
			// Empty file name: ignore.
			return false;	// cache failed to update.
		}

		if (filename.equals(this.currentFilename)) {
			// Merging with current file: ignore
			return false;	// cache failed to update.
		}

		// Merges cache contents.
		// Deletes the saved audiocache file.

		// Gets the stored version of the specified cache.
		AudioCacheMap loadedMap = getCacheMap(filename);
		if (loadedMap != null) {
			// Updates the status listener of the loaded map 
			// so that status changes will be directed back to this service.
			loadedMap.deleteListener = this.deleteListener;
			loadedMap.statusListener = this.statusListener;
			if (loadedMap != this.currentCache && this.currentCache != null) {
				// If the specified cache is not yet the current cache,
				// copy the contents of the current cache to the loaded cache map.
				loadedMap.copyFrom(this.currentCache);
			}
			// Sets the current cache to the loaded map from the cache maps.
			this.currentCache = loadedMap;
			// Stores the current cache in the cache maps under the current filename.
			putCacheMap(this.currentFilename, this.currentCache);
			// Deletes the saved cache file of the merged filename. 
			final File fileToDelete = this.getFileStreamPath(filename);
			if (fileToDelete.exists()) {
				// The file exists: proceeds to delete it.
				(new FileDeleteTask(new FileDeleteCallback() {
	    			@Override
	    			public void onDeleteResult(boolean success) {
	    			}
	    		})).execute(fileToDelete.getAbsolutePath());
			}

			// Marks the merged file so that it is not merged again.
			markNotFound(this, filename);

			// Removes the loaded cache from the cache maps.
			if (filename != null && filename.length() > 0 && cacheMaps != null) {
				cacheMaps.remove(filename);
			}
			return true;
		} else {
			// Loaded map is null (possibly because its file was not found).
			return false;	// cache failed to update.
		}
	}

	public final void startMergeAndDelete(String filename) {
		// The not-found mark from earlier merges or missing files stops repeated loads of the same
		// filename, and the current filename is never merged into itself.
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(this.currentFilename)) {
			// Filename is not empty, and not marked as not found, and not current filename.
			// Starts loader to merge its contents.
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME", filename);
			intent.putExtra("com.evravel.sabyan.mp3.offline.extra.MERGE_AND_DELETE", true);
			this.startService(intent);
		}
	}

	// ------------------------------------------------------ private functions

	/**
	 * Starts the updater for a downloaded file.  
	 * @param audioCacheFilename
	 * @param uri
	 * @param path
	 * @param intent
	 */
	private void startUpdater(final String audioCacheFilename, final String uri, final String path, Intent intent) {
		// All three values are required. The updater would have no cache, key or file to record.
		if (audioCacheFilename == null || audioCacheFilename.isEmpty()
				|| uri == null || uri.isEmpty() || path == null || path.isEmpty()) {
			// Either the cache filename, URI, or path is null or empty: ignore request
			return;
		}
		Intent serviceIntent = new Intent("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				this.getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			// The downloader's extras (autoplay among them) are copied first, so the three extras
			// set after them take precedence.
			serviceIntent.putExtras(intent.getExtras());
		}
		serviceIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
		serviceIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.KEY", uri);
		serviceIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PATH", path);
		// ContextCompat starts a foreground service on Android O and newer, and a plain service on
		// older versions.
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	private void startForegroundNotification(Notification notification) {
		// Each call counts one more active download, and finishDownload undoes it. Calling
		// startForeground again with the same id only replaces the notification.
		++this.activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	private void trackDownload(String uri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(uri);
	}

	private void updateLastSaveTime() {
		// The time the finished save started: changes made while it ran are still unsaved.
		this.lastSaveTime = this.saveStartTime;
	}

	private void updateLastChangeTime() {
		this.lastChangeTime = System.currentTimeMillis();
	}

	private void saveIfChanged() {
		// Saves the item if it is different from the last time it was saved
		// (has unsaved changes).
		if (this.hasUnsavedChanges()) {
			this.startSaver(currentFilename, currentCache);
		}
	}

	private boolean hasUnsavedChanges() {
		// Both times start at 0, so a new service reports no unsaved changes until the first
		// status change or load. The comparison is strict, so a change stamped in the same
		// millisecond as the save counts as saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void finishDownload() {
		// activeDownloads rises once per startForegroundNotification call, while DOWNLOADED,
		// CANCELLED, ERROR and updater broadcasts each lower it. The clamp to zero keeps extra
		// finishes from driving it negative, and foreground status ends only when it reaches zero.
		--this.activeDownloads;
		if (this.activeDownloads <= 0) {
			// There are no remaining threads downloading.
			this.activeDownloads = 0;
			// Saves current cache if it is different from its last saved instance.
			this.saveIfChanged();
			// Stops this service from foreground status.
			this.stopForeground(true);
		}
	}

	final boolean isPendingDownload(String uri) {
		return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
	}

	private void removePendingDownload(String uri) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(uri);
			if (this.pendingDownloads.isEmpty()) {
				// The set is dropped when empty, and trackDownload creates a new one.
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * The save must run before switchCache, because saveCache saves whatever currentCache is at
	 * that moment and switchCache replaces it.
	 */
	private void saveCurrent() {
		// Updates the cache map to this instance of the cache.
		putCacheMap(this.currentFilename, this.currentCache);
		// Saves the current cache.
		this.saveCache(this.currentFilename);
		// Next step is switchCache()
	}

	private void saveCache(String filename) {
		// Assumes that the current cache is already properly set.
		this.startSaver(filename, this.currentCache);
	}

	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0  || map == null) {
			// Invalid filename or map: ignore request
			return;
		}
		// Only one filename is tracked as saving. Starting a save of another name replaces it, and
		// the receiver then ignores the earlier save's completion.
		if (filename.equals(this.savingFilename)) {
			// Already saving this filename: ignore request
			return;
		}

		// Starts saving cache to storage.
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The saver intent carries only the filename, so the map is registered under that name
		// before the saver starts.
		putCacheMap(filename, map);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME", filename);
		this.savingFilename = filename;
		this.saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	private String queuedFilename = "";

	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0) {
			// Ignore empty filenames.
			return;
		}
		// A repeated request for the name already loading is dropped until the receiver clears
		// loadingFilename.
		if (filename.equals(this.loadingFilename)) {
			// filename is being loaded: ignore request.
			return;
		}

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME", filename);
		this.loadingFilename = filename;
		this.startService(intent);

		if (filename.equals(this.queuedFilename)) {
			// Clears the queued filename.
			this.queuedFilename = "";
		}
	}

	final void broadcastDeleted(String strUri, String path) {
		Intent intent = new Intent();
		intent.setAction(DELETED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", strUri);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String strUri, String path) {
		Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", strUri);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String strUri, String path) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", strUri);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		// Broadcasts intent that loading is complete.
		final Intent intent = new Intent();
		intent.setAction(LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		// Broadcasts intent that the operation was cancelled.
		final Intent intent = new Intent();
		intent.setAction(CANCELLED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message) {
		// Broadcasts error message.
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILE", uri);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Broadcasts an error without message and with an empty file.
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A map already held in cacheMaps is reused without touching storage. Otherwise an empty map
	 * is registered under the filename and the loader is started, and its LOADED broadcast later
	 * fills the cache through AudioCacheLoaderReceiver.
	 */
	private void switchCache(String filename, boolean copyToNewCache) {
		// Gets the new current cache from cache maps.
		AudioCacheMap map = getCacheMap(filename);
		if (map != null) {
			// Old cache data exists in memory cache maps.
			map.deleteListener = this.deleteListener;
			map.statusListener = this.statusListener;
			if (copyToNewCache && this.currentCache != null && map != this.currentCache) {
				// Copies old cache data to the new cache.
				map.copyFrom(this.currentCache);
			}
			this.currentCache = map;
		} else {
			// Cache does not exist in the cache maps.
			// Creates a new current cache.
			AudioCacheMap oldCache = this.currentCache;
			this.currentCache = new AudioCacheMap(CACHE_MAP_SIZE, this.deleteListener);
			if (copyToNewCache && oldCache != null) {
				// Copies old cache data to the new cache.
				this.currentCache.copyFrom(oldCache);
			}
			this.currentCache.statusListener = this.statusListener;
			putCacheMap(filename, this.currentCache);
			// Read the new cache from storage if it exists.
			this.startLoader(filename);
		}
		// currentFilename is set last. The loader's reply is matched against it only later, when
		// the broadcast arrives.
		this.currentFilename = filename;
		// when load is complete, AudioCacheLoaderReceiver will be invoked
	}

	private static SharedPreferences getSharedPreferences(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = getSharedPreferences(context);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The key is the prefix plus the filename, e.g. "notfound_" + "cacheA" gives
					// "notfound_cacheA". It persists across restarts, and apply writes it
					// asynchronously.
					editor.putBoolean(NOT_FOUND_KEY + filename, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = getSharedPreferences(context);
			if (prefs != null) {
				return prefs.getBoolean(NOT_FOUND_KEY + filename, false);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		// Splits on '/' first and falls back to '\\' only if there is no '/'. For example,
		// "/a/b/song.mp3" gives "song.mp3" and "C:\\x\\y.mp3" gives "y.mp3". A path with neither
		// separator is returned whole, and null gives "".
		int separatorIndex = path.lastIndexOf('/');
		if (separatorIndex < 0) {
			separatorIndex = path.lastIndexOf('\\');
		}
		if (separatorIndex >= 0) {
			path = path.substring(separatorIndex+1);
		}
		return path;
	}

	/**
	 * Static, so loaded maps outlive a single service instance within the process; a null map
	 * removes the entry. ConcurrentHashMap also rejects null keys, which the empty-name check
	 * keeps out.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
		// Map of cache instances.

	public static void putCacheMap(final String filename, final AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	public static AudioCacheMap getCacheMap(final String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		} 
		// Returns null if there is no cache map for the specified filename.
		return null;
	}

	// ------------------------------------------------------ inner classes

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.AUDIO_CACHE_FILENAME");
			// Broadcasts tagged with the current cache filename are always applied; others only
			// when the current cache already holds the URI.
			boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

			if ("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Downloader has started writing to the file at this URI.
				final String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// Invalid URI: ignore request
					return;
				}
				// A DOWNLOADING broadcast tracks the URI again, but without counting a new active
				// download.
				if (!isCurrentFile && !currentCache.hasItem(fromUri)) {
					// Current cache does not contain this item.
					// Ignore request
					return;
				}
				final String toPath = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH");
				currentCache.setState(fromUri, CacheState.DOWNLOADING);
				trackDownload(fromUri);
				// Broadcasts that this file is currently downloading.
				final Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(DOWNLOADING_ACTION);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(downloadingIntent);
			}
			if ("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Downloader has finished writing to the file at this URI.
				final String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// Invalid URI: ignore request
					return;
				}
				if (isCurrentFile || currentCache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH");
					currentCache.setFlag(fromUri, true);
					currentCache.setState(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						final PendingIntent intentToLaunchAudioManager 
							= intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (intentToLaunchAudioManager != null) {
							// Launches intent to autoplay downloaded file.
							try {
								intentToLaunchAudioManager.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// A current-file download counts as pending even when it was never tracked
					// here, so finishDownload may run without a matching increment; finishDownload
					// clamps the counter at zero.
					boolean isPending = isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri);
					// Removing the URI here makes the updater's later SAVED broadcast find it no
					// longer pending, so finishDownload runs once per download, not twice.
					AudioCacheService.this.removePendingDownload(fromUri);
					// Broadcasts that downloading this URI has successfully finished.
					AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
					if (isPending) {
						AudioCacheService.this.finishDownload();
					}
				}
				// A download tagged with another cache filename belongs to a cache that is not
				// loaded; the updater records it in that cache and reports back through
				// AudioCacheUpdaterReceiver.
				if (!isCurrentFile) {
					// Starts the updater for the downloaded file.
					final String toPath = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH");
					AudioCacheService.this.startUpdater(audioCacheFilename, fromUri, toPath, intent);
				}
			} else if ("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// There is progress in downloading the file from its URI.
				final String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// Invalid URI: ignore request
					return;
				}
				if (!isCurrentFile && !currentCache.hasItem(fromUri)) {
					// Current cache does not contain this item.
					// Ignore request
					return;
				}
				long progressBytes = intent.getLongExtra("com.evravel.sabyan.mp3.offline.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.evravel.sabyan.mp3.offline.extra.TOTAL_BYTES", 0);
				final String toPath = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.TO_PATH");
				final String title = toPath != null ? getFileName(toPath) : "";
				// The builder is shared and keeps its last content text and progress, so later
				// builds start from these values.
				final Notification notification = getNotificationBuilder()
						.setContentText(title)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
				// The same id as startForeground, so this updates the foreground notification in
				// place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Downloading the file from its URI has been cancelled.
				final String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// Invalid URI: ignore request
					return;
				}
				if (!isCurrentFile && !currentCache.hasItem(fromUri)) {
					// Current cache does not contain this item.
					// Ignore request
					return;
				}
				currentCache.setState(fromUri, CacheState.CANCELLED);
				// Current-file downloads are always finished here, even when untracked.
				if (isCurrentFile || isPendingDownload(fromUri)) {
					// Item was pending for download: clean up.
					removePendingDownload(fromUri);
					finishDownload();
				}
			} else if ("com.evravel.sabyan.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				// Downloading the file from its URI has been interrupted by an error.
				final String fromUri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					// Invalid URI: ignore request
					return;
				}
				if (!isCurrentFile && !currentCache.hasItem(fromUri)) {
					// Current cache does not contain this item.
					// Ignore request
					return;
				}
				currentCache.setState(fromUri, CacheState.ERROR);
				final String errorMessage = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// Broadcasts that an error has occurred in downloading this URI.
					broadcastErrorMessage(fromUri, errorMessage);
				} else {
					broadcastError();
				}
				if (isCurrentFile || isPendingDownload(fromUri)) {
					// Item was pending for download: clean up.
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				// Completions for a filename other than the one being saved are ignored, and
				// lastSaveTime is not updated for them.
				if (filename == null || !filename.equals(savingFilename)) {
					// Received intent is from another instance of AudioCacheSaver.
					// Ignore.
					return;
				}
				// The save time is the time the save started, so changes made while the save was
				// running are saved by a later save.
				updateLastSaveTime();
				// Sends intent to inform that saving is done.
				final Intent savedIntent = new Intent();
				savedIntent.setAction(SAVED_ACTION);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				savingFilename = "";
				// The queued load is started after the save ends, whether it saved, was cancelled
				// or failed.
				if (queuedFilename != null && queuedFilename.length() > 0) {
					// There is a queued filename.
					// Loads the item of the queued filename.
					startLoader(queuedFilename);
					// Clears the queued filename.
					queuedFilename = "";
				}
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					// Cancelled intent is from another instance of AudioCacheSaver.
					// Ignore
					return;
				}
				broadcastCancelled(filename);
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					// There is a queued filename.
					// Loads the item of the queued filename.
					startLoader(queuedFilename);
					// Clears the queued filename.
					queuedFilename = "";
				}
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					// Error intent is from another instance of AudioCacheSaver.
					// Ignore
					return;
				}
				broadcastError();
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					// There is a queued filename.
					// Loads the item of the queued filename.
					startLoader(queuedFilename);
					// Clears the queued filename.
					queuedFilename = "";
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Intent is received when AudioCacheLoader has finished reading from
			// an audio cache serialized file.
			if ("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					// Empty filename: ignore
					return;
				}
				final boolean mergeAndDelete = intent.getBooleanExtra("com.evravel.sabyan.mp3.offline.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					if (completeMergeAndDelete(filename)) {
						// Loading of the file cache has succeeded.

						// Updates the last change time.
						updateLastChangeTime();

						// Broadcast intent to inform that loading has been ok.
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFilename)) {
					// Loading of the current file cache has succeeded.

					// Sets the current cache using the filename as key.
					// Copies old cache data to the new cache.
					switchCache(filename, true);
					// Clears the queued filename.
					if (filename.equals(queuedFilename)) {
						queuedFilename = "";
					}

					// Updates the last change time.
					updateLastChangeTime();

					// Broadcast intent to inform that loading has been ok.
					broadcastLoaded(filename);

					// Marks the loading process as complete.
					loadingFilename = "";
				} else if (filename.equals(loadingFilename)) {
					// Another cache was loaded: it stays in the cache maps, and its load is complete.
					loadingFilename = "";
				}
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Loading of cache was cancelled.
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) {
					// Cancelled intent is from another instance of AudioCacheLoader.
					// Ignore
					return;
				}
				broadcastCancelled(filename);
				loadingFilename = "";
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Loading of cache was interrupted because file was not found in the storage. 
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.evravel.sabyan.mp3.offline.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Merge loads never set loadingFilename, so they are only marked here. The
					// mark stops later merge attempts for this filename.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(loadingFilename)) {
						// File not found action is from another instance of AudioCacheLoader.
						// Ignore
						return;
					}
					// Does not touch the current cache.
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Loading of cache was interrupted by an error.
				final String filename = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.evravel.sabyan.mp3.offline.extra.MERGE_AND_DELETE", false);
				// No mark is set for a merge error, so a later startMergeAndDelete will try this
				// filename again.
				if (mergeAndDelete) {
					// Errors while merging are ignored.
				} else {
					if (filename == null || !filename.equals(loadingFilename)) {
						// Error action is from another instance of AudioCacheLoader.
						// Ignore
						return;
					}
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String uri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					// Received intent with empty URI.
					// Ignores.
					return;
				}
				final String toPath = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoplay) {
					final PendingIntent intentToLaunchAudioManager 
						= intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (intentToLaunchAudioManager != null) {
						// Launches intent to autoplay downloaded file.
						try {
							intentToLaunchAudioManager.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}
				// False when the downloader receiver already finished this URI, which avoids a
				// second finishDownload.
				boolean isPending = isPendingDownload(uri);
				removePendingDownload(uri);
				// Broadcasts that downloading this URI has successfully finished.
				broadcastDownloaded(uri, toPath);
				if (isPending) {
					finishDownload();
				}
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Updater has cancelled the update of the file at this URI.
				final String uri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					// Received intent with empty URI.
					// Ignores.
					return;
				}
				// Only tracked URIs lower the active count.
				if (isPendingDownload(uri)) {
					// Item was pending for download: clean up.
					removePendingDownload(uri);
					finishDownload();
				}
			} else if ("com.evravel.sabyan.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Updater has reported an error for the file at this URI.
				final String uri = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.KEY");
				if (uri == null || uri.length() <= 0) {
					// Received intent with empty URI.
					// Ignores.
					return;
				}
				if (isPendingDownload(uri)) {
					// Item was pending for download: clean up.
					removePendingDownload(uri);
					finishDownload();
				}
			}
		}
	}
	
	private StatusListener callback;

	private Set<String> pendingDownloads;

	private int activeDownloads;

	private String savingFilename;

	private String loadingFilename;

	private NotificationCompat.Builder notificationBuilder;

	private long lastChangeTime;
	
	private long lastSaveTime;

	private long saveStartTime;
	
	/**
	 * Every item status change stamps lastChangeTime, which is what hasUnsavedChanges and
	 * saveIfChanged compare against lastSaveTime; a change that does not pass through this
	 * listener is never seen as unsaved.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState state) {
			// Updates the last change time of the current cache.
			updateLastChangeTime();
			Intent intent = new Intent();
			intent.setAction(STATUS_CHANGE_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// state must be non-null, since name() is called on it.
			intent.putExtra("com.evravel.sabyan.mp3.offline.extra.STATUS", state.name());
			intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (callback != null) {
				callback.onStatusChanged(key, state);
			}
		}
	};

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deleteListener above is already set when it is
	 * handed to this map; moving this line above deleteListener would pass null. Because of this
	 * initializer, onCreate normally finds a non-null cache.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(CACHE_MAP_SIZE, deleteListener);
}
