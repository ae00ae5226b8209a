package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: uri to CacheItem, at most {@code capacity} entries. Past capacity the least recently used
 * entry is dropped and its file deleted. Files live in getDirectory() (files/audio_cache of the app).
 * It is saved to and read from a private app file as JSON (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";

    private static Context appContext;

    public DeleteListener deleteListener;
    public CacheController.StatusListener statusListener;

    private final int capacity;
    // access order: the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    //region Directory
    /**
     * Remembers the app context the cache directory is taken from. The worker services call it; the map
     * itself asks the running application first, since AudioCacheService makes its map before it has a Context.
     */
    public static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public String getDirectory() {
        Context context = currentApplication();
        if (context == null) {
            context = appContext;
        }
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * A path in getDirectory() for the copy of fromUri: a hash of the uri, then its last path segment.
     */
    public String newFilePath(String fromUri) {
        String uri = fromUri != null ? fromUri : "";
        String name = uri;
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
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }
    //endregion

    //region Queries
    public synchronized boolean contains(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown uri; never null.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The copy's name in the cache directory, or "".
     */
    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null && item.fileName != null) ? new File(item.fileName).getName() : "";
    }

    /**
     * The full path of fromUri's copy, or "" when it has none. The screens also pass a CacheItem.fileName
     * here: a bare file name is taken as a name in the cache directory, an absolute path as itself.
     */
    public synchronized String getFilePath(String fromUri) {
        if (fromUri == null || fromUri.length() == 0) {
            return "";
        }
        CacheItem item = items.get(fromUri);
        if (item != null) {
            return resolve(item.fileName);
        }
        if (fromUri.startsWith("/") || (fromUri.indexOf('/') < 0 && fromUri.indexOf(':') < 0)) {
            return resolve(fromUri);
        }
        return "";
    }

    private String resolve(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        if (fileName.startsWith("/")) {
            return fileName;
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }
    //endregion

    //region Changes
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (fromUri == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            changed = (item == null) || (item.status != status);
            if (item == null) {
                item = put(fromUri);
            }
            item.status = status;
        }
        if (changed) {
            notifyStatus(fromUri);
        }
    }

    public void setCached(String fromUri, boolean cached) {
        if (fromUri == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            changed = (item == null) || (item.complete != cached);
            if (item == null) {
                item = put(fromUri);
            }
            item.complete = cached;
        }
        if (changed) {
            notifyStatus(fromUri);
        }
    }

    /**
     * Saves the playback position of fromUri (the screens reset it with 0).
     */
    public void setProgress(String fromUri, int progress) {
        if (fromUri == null) {
            return;
        }
        boolean created;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            created = (item == null);
            if (item == null) {
                item = put(fromUri);
            }
            item.progress = progress;
        }
        if (created) {
            notifyStatus(fromUri);
        }
    }

    public void setProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Stores the path as a name in the cache directory when it is in there, else as the full path.
     */
    public void setFilePath(String fromUri, String path) {
        if (fromUri == null) {
            return;
        }
        String fileName = path != null ? path : "";
        File file = new File(fileName);
        if (fileName.length() > 0 && getDirectory().equals(file.getAbsoluteFile().getParent())) {
            fileName = file.getName();
        }
        boolean created;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            created = (item == null);
            if (item == null) {
                item = put(fromUri);
            }
            item.fileName = fileName;
        }
        if (created) {
            notifyStatus(fromUri);
        }
    }

    /**
     * Takes every entry of other. On a clash other's entry wins, unless only this one has the file.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && mine.complete && !entry.getValue().complete) {
                    continue;
                }
                items.put(entry.getKey(), entry.getValue());
                evict();
            }
        }
    }

    private CacheItem put(String fromUri) {
        CacheItem item = CacheItem.empty();
        items.put(fromUri, item);
        evict();
        return item;
    }

    private void evict() {
        while (items.size() > capacity && !items.isEmpty()) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String path = resolve(entry.getValue().fileName);
            if (path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    private void notifyStatus(String fromUri) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, getStatus(fromUri));
        }
    }
    //endregion

    //region Saving and loading
    /**
     * {"items":[{"uri":..., "fileName":..., "complete":..., "status":..., "progress":...}, ...]}, least recently used first.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("fileName", item.fileName != null ? item.fileName : "");
            object.put("complete", item.complete);
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Reads a map written by toJson. A download that was running when it was saved is queued again.
     */
    public static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String uri = object.optString("uri", "");
            if (uri.length() == 0) {
                continue;
            }
            CacheItem item = CacheItem.empty();
            item.fileName = object.optString("fileName", "");
            item.complete = object.optBoolean("complete", false);
            try {
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheStatus.NONE;
            }
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            item.progress = object.optInt("progress", 0);
            map.items.put(uri, item);
            map.evict();
        }
        return map;
    }

    /**
     * Reads the private app file, or returns null when there is none.
     */
    public static AudioCacheMap readFile(Context context, String filename, int capacity) throws IOException, JSONException {
        setContext(context);
        if (!context.getFileStreamPath(filename).exists()) {
            return null;
        }
        InputStream in;
        try {
            in = context.openFileInput(filename);
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return fromJson(bytes.toString("UTF-8"), capacity);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the private app file, through a temporary file that is then renamed.
     */
    public void writeFile(Context context, String filename) throws IOException, JSONException {
        setContext(context);
        byte[] data = toJson().getBytes("UTF-8");
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        File target = context.getFileStreamPath(filename);
        if (!context.getFileStreamPath(tempName).renameTo(target)) {
            context.deleteFile(tempName);
            throw new IOException("Unable to write " + target.getAbsolutePath());
        }
    }
    //endregion
}
