/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap, and removeEldestEntry drops the
 * least recently used item past the size. The dropped item's file is deleted through
 * FileDeleteTask, and the result is reported to deleteListener. Every setter creates the item on
 * demand through itemFor, and setStatus notifies statusListener after leaving the lock. save and
 * load turn the map into and from a JSON array in an app file; mergeFrom and save work on
 * snapshots from copyItems, so no lock spans two maps or any file I/O.
 */
package com.torbelio.poussi;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items of one cache file, keyed by the audio's uri, least recently used first. Past its
 * size the least recently used item is dropped and its file deleted. Every method holds the map's
 * lock, so a saver can write it on a worker thread while the main thread changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String file, String path, boolean success);
    }

    /** Stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder for cached audio; AudioCacheService sets it in onCreate. */
    private static volatile String folder = "";

    /**
     * Both listeners are read once into a local before the call, so one swapped from another
     * thread cannot turn null between the check and the call.
     */
    public volatile AudioCacheManager.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * The most items kept; removeEldestEntry compares against it after every put.
     */
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // Access order (the third argument true) moves an entry to the end on every get as well as
        // put. The eldest is therefore the least recently read or written, and that is why even
        // the read methods take the lock.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with size 3: the fourth new key makes size() 4, so the eldest item's
                // file is deleted and its entry removed, leaving 3.
                if (size() <= AudioCacheMap.this.size) return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    static void setFolder(final String path) {
        folder = path;
    }

    public String getFolder() {
        return folder;
    }

    private void deleteFile(final CacheItem item) {
        // Items without a file path are dropped without touching the disk. Otherwise the delete
        // runs as an AsyncTask, and the listener later gets the key and path captured here, after
        // the entry is already gone.
        if (item.filePath.length() == 0) return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleteResult(item.key, item.filePath, result);
            }
        }).execute(item.filePath);
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh empty item rather than null, and that item is not added to
        // the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(final String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.filePath : "";
    }

    public synchronized String getFileName(final String key) {
        String path = getFilePath(key);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * Callers must hold the lock. Since every setter goes through here, setting any field of an
     * unknown key inserts it, and that put can evict the eldest item.
     */
    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFilePath(final String key, final String path) {
        itemFor(key).filePath = (path != null) ? path : "";
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(final String key, final int progress) {
        itemFor(key).progress = progress;
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        // Only the field write is locked; the listener runs with this map's lock released.
        synchronized (this) {
            itemFor(key).status = status;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status) {
        // The two steps lock separately, so another thread can see the new progress with the old
        // status in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A path in the cache folder, named after the uri's last path segment, where no file stands and
     * that no other item of this map holds.
     */
    public synchronized String generateFilePath(final String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(folder, name);
        // A path held by this uri's own item does not count as taken; only files on disk and other
        // keys' paths do.
        for (int i = 1; file.exists() || heldByOther(uri, file.getPath()); i++)
            file = new File(folder, base + "-" + i + extension);
        return file.getPath();
    }

    private boolean heldByOther(final String key, final String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.filePath) && !key.equals(item.key)) return true;
        return false;
    }

    /**
     * Returns detached copies taken under the lock, which callers may read after releasing it
     * while other threads change the originals.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.filePath = item.filePath;
            copy.downloaded = item.downloaded;
            copy.progress = item.progress;
            copy.status = item.status;
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Adds other's items to this map; where both hold a key, other's item wins.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // other's lock is taken and released before this one is taken, so the two are never held
        // together. The puts follow other's least-recently-used order and can evict this map's own
        // eldest items.
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies) items.put(item.key, item);
        }
    }

    /**
     * Writes the map to the app's file filename as a JSON array of {key, path, downloaded}, least
     * recently used first.
     */
    void save(final Context context, final String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Works on a snapshot, so the write happens outside the lock. Progress and status are
            // not written, so a loaded item starts at progress 0 and READY.
            for (CacheItem item : copyItems())
                array.put(new JSONObject().put("key", item.key).put("path", item.filePath).put("downloaded", item.downloaded));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the app's file filename, as save writes it, into a new map. FileNotFoundException when
     * there is no such file, IOException when it cannot be read.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        // A loaded map always gets the default size, whatever size the saved map had, and no
        // delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Entries go in file order, least recently used first, which rebuilds the saved
                // access order. For a duplicate key, the later entry's path and flag overwrite the
                // earlier one's.
                CacheItem item = map.itemFor(entry.getString("key"));
                item.filePath = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing field reaches the caller as IOException, the same type
            // as a read failure.
            throw new IOException(e);
        }
        return map;
    }
}
