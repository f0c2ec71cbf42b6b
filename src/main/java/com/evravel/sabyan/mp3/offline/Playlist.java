package com.evravel.sabyan.mp3.offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An ordered list of {@link AudioItem}s with a current index, a shuffle order and the shuffle and
 * repeat modes. The screens and the AudioService may share one instance, so the cursor moves are
 * made on the main thread.
 */
public class Playlist {

    /**
     * Bundled tracks live under this folder of the assets.
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * The track type string that makes a list expandable: its file is the URL of an .m3u list.
     */
    static final String TYPE_PLAYLIST = "playlist";

    public enum ShuffleMode {
        SHUFFLE, SEQUENTIAL
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the list moves on: a user's request, or the end of the track that was playing. Only the
     * end of a track repeats the same track in {@link RepeatMode#ONE_TRACK}.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String author;
    public String genre;
    public String description;
    public String artwork;
    /**
     * Asset tracks are opened as folder + "/" + uri.
     */
    public String folder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /**
     * A permutation of the item indexes; in SHUFFLE mode next and previous follow it, otherwise
     * the list order.
     */
    private int[] order = new int[0];
    /**
     * False until shuffle() made the order; a list put into SHUFFLE mode by its field alone is
     * shuffled at its first move.
     */
    private boolean shuffled;

    Playlist() {
    }

    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
        shuffled = false;
    }

    //---------------------------------------------------------------------------------------------
    // Queries
    //---------------------------------------------------------------------------------------------

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Takes a valid index, or -1 for none; any other value is ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, perhaps in another version: the ids are equal. A list without id matches
     * only itself.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return id != null && id.equals(other.id);
    }

    /**
     * The same list with the same tracks, order and current index.
     */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || other.size() != size() || other.currentIndex != currentIndex
                || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether both lists hold the same shuffle order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Called by the screens before they carry the service's position over to a new copy of the
     * list. The copies share no state, so there is nothing to prepare.
     */
    public static void beginSync() {
    }

    //---------------------------------------------------------------------------------------------
    // Cursor moves
    //---------------------------------------------------------------------------------------------

    /**
     * Makes a new random order that starts with the current track, so the rest of the list plays
     * after it. When more than one order is possible the new one differs from the old.
     */
    public void shuffle() {
        int n = items.size();
        if (n < 2) {
            return;
        }
        int[] old = order;
        int[] fresh = new int[n];
        do {
            for (int i = 0; i < n; i++) {
                fresh[i] = i;
            }
            for (int i = n - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = fresh[i];
                fresh[i] = fresh[j];
                fresh[j] = t;
            }
            if (currentIndex != -1) {
                for (int i = 0; i < n; i++) {
                    if (fresh[i] == currentIndex) {
                        fresh[i] = fresh[0];
                        fresh[0] = currentIndex;
                        break;
                    }
                }
            }
        } while (n > 2 && Arrays.equals(fresh, old));
        order = fresh;
        shuffled = true;
    }

    /**
     * Moves to the next track in play order. At the end of a track in ONE_TRACK mode it stays on
     * the same track. Past the last track it wraps in ALL_TRACKS mode; otherwise it stays and
     * returns false.
     *
     * @return whether there is a track to play next
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        checkOrder();
        if (currentIndex == -1) {
            currentIndex = playOrder(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int pos = positionOf(currentIndex) + 1;
        if (pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        currentIndex = playOrder(pos);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track it wraps in ALL_TRACKS
     * mode; otherwise it stays and returns false.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        checkOrder();
        if (currentIndex == -1) {
            currentIndex = playOrder(0);
            return true;
        }
        int pos = positionOf(currentIndex) - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = n - 1;
        }
        currentIndex = playOrder(pos);
        return true;
    }

    private void checkOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    private int playOrder(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return 0;
    }

    //---------------------------------------------------------------------------------------------
    // Resources
    //---------------------------------------------------------------------------------------------

    /**
     * A list is expandable when one of its tracks has the type "playlist", a remote .m3u list.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    //---------------------------------------------------------------------------------------------
    // Builder
    //---------------------------------------------------------------------------------------------

    public static class PlaylistBuilder {
        public String id;
        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        String author;
        String genre;
        String description;
        String artwork;
        String folder = ASSET_FOLDER;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds one track per entry of the four string arrays. Entries of type "playlist" need
         * expanding through {@link PlaylistExpander} and are skipped here.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            folder = ASSET_FOLDER;
            for (int i = 0; i < files.length; i++) {
                String type = entry(types, i);
                if (type != null && TYPE_PLAYLIST.equalsIgnoreCase(type.trim())) {
                    continue;
                }
                items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), type));
            }
            return this;
        }

        static AudioItem newItem(String file, String title, String description, String type) {
            String path = file == null ? "" : file.trim();
            return new AudioItem(path, title, description,
                    AudioItem.SourceType.fromTypeString(type, path));
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.author = author;
            p.genre = genre;
            p.description = description;
            p.artwork = artwork;
            p.folder = folder;
            p.ownerClassName = ownerClassName;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.setItems(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Loader
    //---------------------------------------------------------------------------------------------

    /**
     * Saves a playlist as JSON to a file of the app's own, and loads it back. The save time is
     * stored in the file and read back into {@link #timestamp} for the managers' age check.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Milliseconds since the epoch when the loaded file was saved.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * The loaded playlist, or null when none was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the playlist saved under filename. A missing file throws
         * {@link java.io.FileNotFoundException}; a file that is not a saved playlist leaves the
         * loader failed; a cancel during the read leaves it cancelled, without a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            playlist = null;
            String text;
            FileInputStream in = context.openFileInput(filename);
            try {
                text = readAll(in);
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = fromJson(json);
                if (json.has("timestamp")) {
                    timestamp = json.getLong("timestamp");
                } else {
                    timestamp = context.getFileStreamPath(filename).lastModified();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = p;
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist to filename, through a temporary file so a failed write leaves the
         * old file in place.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.SAVING;
            String text;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            String tempName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                out.close();
            }
            File temp = context.getFileStreamPath(tempName);
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                temp.delete();
                state = LoaderState.FAILED;
                throw new IOException("Unable to write " + filename);
            }
            state = LoaderState.SAVED;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }

        static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("author", p.author);
            json.put("genre", p.genre);
            json.put("description", p.description);
            json.put("artwork", p.artwork);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            json.put("order", order);
            json.put("shuffled", p.shuffled);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("description", item.description);
                o.put("type", item.sourceType.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.author = json.optString("author", null);
            p.genre = json.optString("genre", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null),
                        AudioItem.SourceType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            p.setItems(items);
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == items.size()) {
                int[] saved = new int[order.length()];
                boolean[] seen = new boolean[saved.length];
                for (int i = 0; i < saved.length; i++) {
                    saved[i] = order.getInt(i);
                    if (saved[i] < 0 || saved[i] >= saved.length || seen[saved[i]]) {
                        throw new JSONException("Bad order");
                    }
                    seen[saved[i]] = true;
                }
                p.order = saved;
                p.shuffled = json.optBoolean("shuffled", false);
            }
            p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
            return p;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Expander
    //---------------------------------------------------------------------------------------------

    /**
     * Turns the four resource arrays into a playlist. A "playlist" entry is an .m3u list on the
     * web: it is fetched and each of its entries becomes a remote track. A failed fetch fails the
     * whole expansion, so {@link #build()} gives null and the manager reports ERROR_EXPANDING.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLISECS = 15000;

        private enum State {
            PENDING, RUNNING, DONE, FAILED
        }

        public String author;
        public String genre;
        public String description;
        public String artwork;

        private final PlaylistBuilder builder = new PlaylistBuilder(null);
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            builder.id = id;
            builder.name = name;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * May be called from another thread; it returns at once, and a running fetch is
         * abandoned.
         */
        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        break;
                    }
                    String type = entry(types, i);
                    String file = files[i].trim();
                    if (type != null && TYPE_PLAYLIST.equalsIgnoreCase(type.trim())) {
                        builder.items.addAll(fetchPlaylist(file, entry(descriptions, i)));
                    } else {
                        builder.items.add(PlaylistBuilder.newItem(file, entry(titles, i),
                                entry(descriptions, i), type));
                    }
                }
                state = State.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                state = State.FAILED;
            } catch (RuntimeException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state != State.DONE || cancelled) {
                return null;
            }
            builder.author = author;
            builder.genre = genre;
            builder.description = description;
            builder.artwork = artwork;
            return builder.build();
        }

        /**
         * Fetches an .m3u list on a thread of its own, so a cancel need not wait for a slow
         * server: the expansion stops at once and the fetch is left to end by itself.
         */
        private List<AudioItem> fetchPlaylist(final String address, final String entryDescription)
                throws IOException {
            FutureTask<List<AudioItem>> fetch = new FutureTask<List<AudioItem>>(new Callable<List<AudioItem>>() {
                @Override
                public List<AudioItem> call() throws IOException {
                    return readPlaylist(address, entryDescription);
                }
            });
            Thread thread = new Thread(fetch, "PlaylistExpander");
            thread.setDaemon(true);
            thread.start();
            while (!cancelled) {
                try {
                    return fetch.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // still fetching: look at the cancel flag again
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while fetching " + address);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    throw new IOException(cause);
                }
            }
            fetch.cancel(true);
            return new ArrayList<AudioItem>();
        }

        /**
         * Reads an .m3u list: "#EXTINF:secs,title" names the next entry, other "#" lines and
         * blank lines are skipped, and relative entries are resolved against the list's URL.
         */
        private static List<AudioItem> readPlaylist(String address, String entryDescription)
                throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            URL url = new URL(address);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String uri = new URL(url, line).toString();
                            if (TextUtils.isEmpty(title)) {
                                title = lastSegment(uri);
                            }
                            tracks.add(new AudioItem(uri, title, entryDescription,
                                    AudioItem.SourceType.REMOTE));
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                c.disconnect();
            }
            return tracks;
        }

        private static String lastSegment(String uri) {
            int slash = uri.lastIndexOf('/');
            return slash >= 0 && slash < uri.length() - 1 ? uri.substring(slash + 1) : uri;
        }
    }
}
