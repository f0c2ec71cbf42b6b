package com.evravel.sabyan.mp3.offline;

import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;
import com.evravel.sabyan.mp3.offline.FileDeleteTask.FileDeleteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI of their track.
 * <p/>
 * Each item has a state, a flag (the file is kept in the cache), a size, the path of its file and
 * a playback position. Every change of an item is told to the status listener. The map is written
 * and read by {@link AudioCacheSaver} and {@link AudioCacheLoader} with {@link #writeTo} and
 * {@link #readFrom}. All methods may be called from any thread.
 */
public class AudioCacheMap {

	/**
	 * Told about the result of deleting the file of an item.
	 */
	public interface DeleteListener {
		void onFileDeleted(String uri, String path, boolean ok);
	}

	/**
	 * A map with no items, standing for "no cache".
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Directory of the cached files, shared by all maps. Set by AudioCacheService when it is
	 * created.
	 */
	private static String cacheDirectory = "";

	StatusListener statusListener;
		// Told about each change of an item.

	DeleteListener deleteListener;
		// Told about the files this map deletes.

	private final Map<String, Entry> items;

	/**
	 * One item of the cache.
	 */
	private static final class Entry {
		CacheState state = CacheState.NONE;
		boolean flag;
		int size;
		String path = "";
		int position;

		Entry copy() {
			Entry entry = new Entry();
			entry.state = this.state;
			entry.flag = this.flag;
			entry.size = this.size;
			entry.path = this.path;
			entry.position = this.position;
			return entry;
		}
	}

	public AudioCacheMap(int initialSize, DeleteListener deleteListener) {
		this.items = new HashMap<String, Entry>(Math.max(initialSize, 1));
		this.deleteListener = deleteListener;
	}

	// ------------------------------------------------------ directory

	static void setCacheDirectory(String directory) {
		cacheDirectory = directory != null ? directory : "";
	}

	/**
	 * Returns the directory of the cached files.
	 */
	public String getDirectory() {
		return cacheDirectory;
	}

	/**
	 * Returns the path in the cache directory that the file of the item is downloaded to. The
	 * name keeps the last segment of the URI (and so its extension), prefixed with a hash of the
	 * whole URI so that equal names from different places do not clash.
	 */
	public String getTempPath(String key) {
		String name = key != null ? key : "";
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		if (name.length() == 0) {
			name = "audio";
		}
		String hash = Integer.toHexString(key != null ? key.hashCode() : 0);
		return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
	}

	// ------------------------------------------------------ queries

	/**
	 * Returns true when the item has a state other than NONE or its file is kept.
	 */
	public synchronized boolean isInCache(String key) {
		Entry entry = this.items.get(key);
		return entry != null && (entry.flag || entry.state != CacheState.NONE);
	}

	/**
	 * Returns true when the map holds the item, whatever its state.
	 */
	public synchronized boolean hasItem(String key) {
		return key != null && this.items.containsKey(key);
	}

	/**
	 * Returns the path of the file of the item, or "".
	 */
	public synchronized String getFilePath(String key) {
		Entry entry = this.items.get(key);
		return entry != null ? entry.path : "";
	}

	/**
	 * Returns the name of the file of the item, or "".
	 */
	public synchronized String getItemName(String key) {
		Entry entry = this.items.get(key);
		return entry != null ? AudioCacheService.getFileName(entry.path) : "";
	}

	public synchronized CacheItem getItem(String key) {
		Entry entry = this.items.get(key);
		if (entry == null) {
			return CacheItem.empty();
		}
		return new CacheItem(AudioCacheService.getFileName(entry.path), entry.state, entry.flag);
	}

	public synchronized CacheState getState(String key) {
		Entry entry = this.items.get(key);
		return entry != null ? entry.state : CacheState.NONE;
	}

	/**
	 * Returns the saved playback position of the item in milliseconds, or 0.
	 */
	public synchronized int getPosition(String key) {
		Entry entry = this.items.get(key);
		return entry != null ? entry.position : 0;
	}

	// ------------------------------------------------------ updates

	public void setSize(String key, int size) {
		CacheState state;
		synchronized (this) {
			Entry entry = this.getOrCreate(key);
			if (entry == null || entry.size == size) {
				return;
			}
			entry.size = size;
			state = entry.state;
		}
		this.notifyStatus(key, state);
	}

	public void setSizeAndState(String key, int size, CacheState state) {
		synchronized (this) {
			Entry entry = this.getOrCreate(key);
			if (entry == null || state == null || (entry.size == size && entry.state == state)) {
				return;
			}
			entry.size = size;
			entry.state = state;
		}
		this.notifyStatus(key, state);
	}

	public void setFlag(String key, boolean flag) {
		CacheState state;
		synchronized (this) {
			Entry entry = this.getOrCreate(key);
			if (entry == null || entry.flag == flag) {
				return;
			}
			entry.flag = flag;
			state = entry.state;
		}
		this.notifyStatus(key, state);
	}

	public void setState(String key, CacheState state) {
		synchronized (this) {
			Entry entry = this.getOrCreate(key);
			if (entry == null || state == null || entry.state == state) {
				return;
			}
			entry.state = state;
		}
		this.notifyStatus(key, state);
	}

	public void setPosition(String key, int position) {
		CacheState state;
		synchronized (this) {
			Entry entry = this.getOrCreate(key);
			if (entry == null || entry.position == position) {
				return;
			}
			entry.position = position;
			state = entry.state;
		}
		this.notifyStatus(key, state);
	}

	/**
	 * Sets the path of the file of the item. A file left at the item's former path is deleted,
	 * and the result is told to the delete listener.
	 */
	public void setPath(final String key, String path) {
		final String oldPath;
		CacheState state;
		if (path == null) {
			path = "";
		}
		synchronized (this) {
			Entry entry = this.getOrCreate(key);
			if (entry == null || entry.path.equals(path)) {
				return;
			}
			oldPath = entry.path;
			entry.path = path;
			state = entry.state;
		}
		if (oldPath.length() > 0 && new File(oldPath).exists()) {
			(new FileDeleteTask(new FileDeleteCallback() {
				@Override
				public void onDeleteResult(boolean success) {
					if (deleteListener != null) {
						deleteListener.onFileDeleted(key, oldPath, success);
					}
				}
			})).execute(oldPath);
		}
		this.notifyStatus(key, state);
	}

	/**
	 * Copies the items of another map into this one. Items of the other map replace items of
	 * this map with the same key.
	 */
	public void copyFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		Map<String, Entry> copies = new HashMap<String, Entry>();
		synchronized (other) {
			for (Map.Entry<String, Entry> item : other.items.entrySet()) {
				copies.put(item.getKey(), item.getValue().copy());
			}
		}
		synchronized (this) {
			this.items.putAll(copies);
		}
	}

	private Entry getOrCreate(String key) {
		if (key == null || key.length() <= 0) {
			return null;
		}
		Entry entry = this.items.get(key);
		if (entry == null) {
			entry = new Entry();
			this.items.put(key, entry);
		}
		return entry;
	}

	private void notifyStatus(String key, CacheState state) {
		StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	// ------------------------------------------------------ saved form

	/**
	 * Writes the items as JSON text.
	 */
	public void writeTo(OutputStream out) throws IOException {
		JSONObject root = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			synchronized (this) {
				for (Map.Entry<String, Entry> item : this.items.entrySet()) {
					Entry entry = item.getValue();
					JSONObject object = new JSONObject();
					object.put("uri", item.getKey());
					object.put("state", entry.state.name());
					object.put("flag", entry.flag);
					object.put("size", entry.size);
					object.put("path", entry.path);
					object.put("position", entry.position);
					array.put(object);
				}
			}
			root.put("items", array);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Writer writer = new OutputStreamWriter(out, UTF_8);
		writer.write(root.toString());
		writer.flush();
	}

	/**
	 * Reads items written by writeTo into a new map with no listeners. A download that was
	 * running when the map was written is QUEUED again.
	 */
	public static AudioCacheMap readFrom(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
		char[] buffer = new char[4096];
		int count;
		while ((count = reader.read(buffer)) > 0) {
			text.append(buffer, 0, count);
		}
		try {
			JSONObject root = new JSONObject(text.toString());
			JSONArray array = root.getJSONArray("items");
			AudioCacheMap map = new AudioCacheMap(Math.max(array.length(), AudioCacheService.defaultCacheSize()), null);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String key = object.getString("uri");
				if (key.length() <= 0) {
					continue;
				}
				Entry entry = new Entry();
				entry.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
				if (entry.state == CacheState.DOWNLOADING) {
					entry.state = CacheState.QUEUED;
				}
				entry.flag = object.optBoolean("flag", false);
				entry.size = object.optInt("size", 0);
				entry.path = object.optString("path", "");
				entry.position = object.optInt("position", 0);
				map.items.put(key, entry);
			}
			return map;
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
