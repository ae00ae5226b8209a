package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The track list of a screen, shared with AudioService while it plays it.
 *
 * Navigation: the current index is -1 (no current item) or a valid position; a list starts at -1
 * until a track is played. Shuffle works on the order itself: shuffle() reorders the items in place
 * (the screens call it when the user turns SHUFFLE on, and build() calls it for a list built in
 * SHUFFLE mode), so moveToNext() and previous() always walk the current order, whatever the
 * shuffle mode. Turning shuffle off keeps the order as it is.
 *
 * The instance methods are synchronized, so a list shared between the screen, the service and
 * a manager's worker thread is always seen whole; sync() therefore has nothing left to do and
 * is a no-op.
 */
public class Playlist {

    //region Modes
    public enum ExpansionMode { AUTOMATIC }

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }
    //endregion

    private static final String[] AUDIO_EXTENSIONS = {
        ".mp3", ".ogg", ".oga", ".opus", ".m4a", ".aac", ".wav", ".flac", ".wma", ".mp4", ".3gp", ".amr", ".mid", ".midi"
    };

    private static final int MAX_FILE_SIZE = 1024 * 1024;

    private static final Random random = new Random();

    private static volatile Context appContext;

    public String id;
    public String name;
    /** Asset sub-folder of the ASSET items; null means the root of assets/. */
    public String folder;
    public String ownerClassName;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** Lists are made by PlaylistExpander.build() and PlaylistLoader.read(). */
    private Playlist() {
    }

    //region Static
    /**
     * True if an entry of the resource arrays is a playlist file (.m3u/.pls, in assets or at an
     * http(s) address) that a manager must expand; false means fromResources() gives the list.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        remember(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            String file = at(files, i).trim();
            if (file.length() > 0 && typeOf(at(types, i), file) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** No-op: every instance method is synchronized (see the class comment). */
    public static void sync() {
    }
    //endregion

    //region Items
    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current item (-1). */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The item's uri, the key of its AudioCacheService entry. */
    public synchronized String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Position of the same item (same object, or same uri, title and type); -1 if absent. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }
    //endregion

    //region Navigation
    /**
     * Next position in the current order. COMPLETED with repeat ONE_TRACK stays on the track;
     * past the end, ALL_TRACKS wraps to 0 and the other modes give -1 (nothing more to play).
     * From -1 it moves to the first track.
     */
    public synchronized void moveToNext(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int next = currentIndex + 1;
        if (next >= n) {
            next = (repeatMode == PlaylistRepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = next;
    }

    /** Back one track; at the first one it wraps with ALL_TRACKS, else stays. From -1 it goes to the last. */
    public synchronized void previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            currentIndex = n - 1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == PlaylistRepeatMode.ALL_TRACKS) {
            currentIndex = n - 1;
        }
    }

    /**
     * Reorders the items at random. While the list is in use (state not Stopped) the current
     * track is moved to the front so that all the others follow it; the current index is then 0, else -1.
     */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        currentIndex = -1;
        if (current != null && state != AudioService.PlaybackState.Stopped) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }
    //endregion

    //region Comparison
    /** The same items in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        List<AudioItem> theirs = other.snapshot();
        synchronized (this) {
            if (theirs.size() != items.size()) {
                return false;
            }
            for (int i = 0; i < theirs.size(); i++) {
                if (!AudioItem.areSame(items.get(i), theirs.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Same id (null-safe): the other list is this screen's list, e.g. the one the service plays. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    private synchronized List<AudioItem> snapshot() {
        return new ArrayList<AudioItem>(items);
    }
    //endregion

    //region Helpers
    private static void remember(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            appContext = (application != null) ? application : context;
        }
    }

    /** The last context seen, for the managers' expanders (built without one). */
    private static Context context() {
        Context context = appContext;
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                context = null;
            }
        }
        return context;
    }

    private static String at(String[] array, int index) {
        return (array != null && index < array.length && array[index] != null) ? array[index] : "";
    }

    /** The type named in the resources, else guessed from the file name. */
    static AudioItem.TrackType typeOf(String typeName, String file) {
        if (typeName != null && typeName.trim().length() > 0) {
            try {
                return AudioItem.TrackType.valueOf(typeName.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // guess below
            }
        }
        String path = path(file);
        if (path.endsWith(".m3u") || path.endsWith(".pls")) {
            return AudioItem.TrackType.PLAYLIST;
        }
        if (file.contains("://")) {
            return (AudioItem.isHttp(file) && hasAudioFileName(file)) ? AudioItem.TrackType.URL : AudioItem.TrackType.LIVE_STREAM;
        }
        return AudioItem.TrackType.ASSET;
    }

    /** Lower-case address without its query and fragment. */
    private static String path(String address) {
        String path = address.toLowerCase(Locale.US);
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path;
    }

    static boolean hasAudioFileName(String address) {
        String path = path(address);
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lastSegment.length() > extension.length() && lastSegment.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
            if (bytes.size() > MAX_FILE_SIZE) {
                throw new IOException("File too large");
            }
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
        if (name != null) {
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                // fallback
            }
        }
        return fallback;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }
    //endregion

    //region PlaylistExpander
    /**
     * Builds a Playlist: a screen sets name and the attributes and calls fromResources() (no
     * network) or build() alone (an empty skeleton for a manager); a manager calls addTracks(),
     * which replaces each PLAYLIST entry by the tracks of that .m3u/.pls file (read from assets
     * or over http(s)). If a playlist file can't be read, build() returns null, so the manager
     * reports ERROR_EXPANDING and the screen keeps its list; after cancel() it returns null too.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;

        public String name;
        public String ownerClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;

        private final String id;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
            remember(context);
            this.id = null;
        }

        /** Rebuilds the list with the given id. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of the four string arrays as they are. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            remember(context);
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                String file = at(files, i).trim();
                if (file.length() > 0) {
                    items.add(new AudioItem(file, at(titles, i), at(descriptions, i), typeOf(at(types, i), file)));
                }
            }
            return this;
        }

        /** Adds the entries and expands the PLAYLIST ones; blocking (network), for a worker thread. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (cancelled) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            int n = (files != null) ? files.length : 0;
            for (int i = 0; i < n && !cancelled; i++) {
                String file = at(files, i).trim();
                if (file.length() == 0) {
                    continue;
                }
                String title = at(titles, i);
                String description = at(descriptions, i);
                AudioItem.TrackType type = typeOf(at(types, i), file);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        expand(file, title, description);
                    } catch (IOException e) {
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                } else {
                    items.add(new AudioItem(file, title, description, type));
                }
            }
            state = cancelled ? PlaylistLoader.State.CANCELLED
                  : failed ? PlaylistLoader.State.ERROR : PlaylistLoader.State.DONE;
            return this;
        }

        /** The list: id (defaults to name), name, the attributes and the items; null after a failure or cancel(). */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.expansionMode = (expansionMode != null) ? expansionMode : ExpansionMode.AUTOMATIC;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : PlaylistShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : PlaylistRepeatMode.OFF;
            playlist.items.addAll(items);
            if (playlist.shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** May be called from another thread: stops addTracks and aborts a download. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, addTracks not started yet. */
        public boolean isPending() {
            return !cancelled && state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return !cancelled && state == PlaylistLoader.State.RUNNING;
        }

        private void expand(String file, String title, String description) throws IOException {
            String text = AudioItem.isHttp(file) ? download(file) : readAsset(file);
            if (cancelled) {
                return;
            }
            boolean pls = path(file).endsWith(".pls") || text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            for (String[] entry : pls ? parsePls(text) : parseM3u(text)) {
                String address = resolve(file, entry[0]);
                AudioItem.TrackType type;
                if (AudioItem.isHttp(address)) {
                    type = hasAudioFileName(address) ? AudioItem.TrackType.URL : AudioItem.TrackType.LIVE_STREAM;
                } else {
                    type = address.contains("://") ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.ASSET;
                }
                String entryTitle = (entry[1] != null && entry[1].length() > 0) ? entry[1] : title;
                items.add(new AudioItem(address, entryTitle, description, type));
            }
        }

        /** An entry relative to the playlist file: against its URL, or its asset folder. */
        private static String resolve(String base, String entry) {
            if (entry.contains("://")) {
                return entry;
            }
            if (AudioItem.isHttp(base)) {
                try {
                    return new URL(new URL(base), entry).toString();
                } catch (MalformedURLException e) {
                    return entry;
                }
            }
            int slash = base.lastIndexOf('/');
            return (slash >= 0 && !entry.startsWith("/")) ? base.substring(0, slash + 1) + entry : entry;
        }

        /** {address, title or null} for each entry; titles from #EXTINF. */
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            String pendingTitle = null;
            for (String line : text.split("\r\n|\r|\n")) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                entries.add(new String[]{line, pendingTitle});
                pendingTitle = null;
            }
            return entries;
        }

        /** {address, title or null} for each FileN=, in N order; titles from TitleN=. */
        private static List<String[]> parsePls(String text) {
            TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
            for (String line : text.split("\r\n|\r|\n")) {
                int equals = line.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                int field;
                String digits;
                if (key.startsWith("file")) {
                    field = 0;
                    digits = key.substring(4);
                } else if (key.startsWith("title")) {
                    field = 1;
                    digits = key.substring(5);
                } else {
                    continue;
                }
                int number;
                try {
                    number = Integer.parseInt(digits);
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = numbered.get(number);
                if (entry == null) {
                    entry = new String[2];
                    numbered.put(number, entry);
                }
                entry[field] = value;
            }
            List<String[]> entries = new ArrayList<String[]>();
            for (String[] entry : numbered.values()) {
                if (entry[0] != null && entry[0].length() > 0) {
                    entries.add(entry);
                }
            }
            return entries;
        }

        private String download(String address) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new InterruptedIOException("Expansion cancelled");
                }
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = c.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        private static String readAsset(String file) throws IOException {
            Context context = context();
            if (context == null) {
                throw new IOException("No context to open asset " + file);
            }
            InputStream in = context.getAssets().open(file);
            try {
                return readText(in);
            } finally {
                in.close();
            }
        }
    }
    //endregion

    //region PlaylistLoader
    /**
     * Saves a Playlist as JSON to the app's files, or loads one back. load() and save() run
     * synchronously (RUNNING, then DONE or ERROR); another thread may set state to CANCELLED,
     * after which nothing more is read, built or written.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile State state = State.PENDING;

        /** When the loaded file was saved, in epoch ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject loaded;

        /** For load() and read(). */
        public PlaylistLoader() {
            this(null);
        }

        /** For save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return playlist == null && state == State.RUNNING;
        }

        public boolean isSaving() {
            return playlist != null && state == State.RUNNING;
        }

        public boolean hasFailed() {
            return state == State.ERROR;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private boolean begin() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private void finish(State result) {
            if (state != State.CANCELLED) {
                state = result;
            }
        }

        /** Reads openFileInput(filename); FileNotFoundException if there is none. */
        public void load(Context context, String filename) throws IOException {
            remember(context);
            if (!begin()) {
                return;
            }
            loaded = null;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("time");
                loaded = json;
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.ERROR);
                throw new IOException("Bad playlist file " + filename + ": " + e.getMessage());
            }
        }

        /** The Playlist that load() read; null if none or cancelled. */
        public Playlist read(Context context) {
            remember(context);
            JSONObject json = loaded;
            if (json == null || isCancelled()) {
                return null;
            }
            Playlist result = new Playlist();
            result.id = optString(json, "id");
            result.name = optString(json, "name");
            result.folder = optString(json, "folder");
            result.ownerClassName = optString(json, "ownerClassName");
            result.expansionMode = enumOf(ExpansionMode.class, optString(json, "expansionMode"), ExpansionMode.AUTOMATIC);
            result.shuffleMode = enumOf(PlaylistShuffleMode.class, optString(json, "shuffleMode"), PlaylistShuffleMode.SEQUENTIAL);
            result.repeatMode = enumOf(PlaylistRepeatMode.class, optString(json, "repeatMode"), PlaylistRepeatMode.OFF);
            result.state = enumOf(AudioService.PlaybackState.class, optString(json, "state"), AudioService.PlaybackState.Stopped);
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    String uri = (o != null) ? optString(o, "uri") : null;
                    if (uri != null) {
                        AudioItem item = new AudioItem(uri, optString(o, "title"), optString(o, "description"),
                                enumOf(AudioItem.TrackType.class, optString(o, "type"), AudioItem.TrackType.ASSET));
                        item.artist = optString(o, "artist");
                        item.album = optString(o, "album");
                        item.year = optString(o, "year");
                        result.items.add(item);
                    }
                }
            }
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the playlist and the current time to openFileOutput(filename). */
        public void save(Context context, String filename) throws IOException {
            remember(context);
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            if (!begin()) {
                throw new InterruptedIOException("Saving cancelled");
            }
            long time = System.currentTimeMillis();
            byte[] bytes;
            try {
                bytes = toJson(playlist, time).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(State.ERROR);
                throw new IOException("Can't write playlist: " + e.getMessage());
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Saving cancelled");
            }
            try {
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
            timestamp = time;
            finish(State.DONE);
        }

        private static JSONObject toJson(Playlist playlist, long time) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("time", time);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("expansionMode", (playlist.expansionMode != null) ? playlist.expansionMode.name() : null);
            json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
            json.put("state", (playlist.state != null) ? playlist.state.name() : null);
            JSONArray array = new JSONArray();
            synchronized (playlist) {
                json.put("currentIndex", playlist.currentIndex);
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
            }
            json.put("items", array);
            return json;
        }
    }
    //endregion
}
