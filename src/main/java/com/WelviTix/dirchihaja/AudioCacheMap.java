/*
 * Keeps a record for each URI (status, size, flag and file path) in an access-ordered
 * LinkedHashMap. Once the entry count passes the capacity, the least recently touched record is
 * evicted and its file is handed to FileDeleter. Setters create a record on first use through
 * entry(), so each set call both updates the record and refreshes its recency. Getters return
 * CacheItem.empty() instead of null for unknown URIs. Status changes are passed to statusListener,
 * and the whole map round-trips through a JSON object keyed by URI in writeTo and readFrom. Most
 * access locks on the map instance.
 */
package com.WelviTix.dirchihaja;

import android.os.Environment;
import android.webkit.URLUtil;

import com.WelviTix.dirchihaja.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The downloaded tracks, keyed by download URI. Bounded by its capacity: the least recently used
 * entry past it is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting the file of an entry dropped past the capacity.
     */
    public interface CacheListener {
        void onDeleted(String fromUri, String toPath, boolean succeeded);
    }

    /**
     * With capacity 0, any put is followed by eviction (size 1 > 0). With no listener, the outcome
     * of deleting a dropped file goes unreported.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners may be null, and each notification site checks for null first.
     */
    CacheListener cacheListener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        // accessOrder true makes get and put move an entry to the tail, so the head is the least
        // recently used entry. removeEldestEntry runs after each put. With capacity 2, putting a
        // third URI makes the size 3, so the head is dropped and true tells the map to remove it.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                drop(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    /**
     * Skips records that have no path or whose file is already gone, so the listener hears only
     * about files actually sent to FileDeleter. The listener is looked up when the callback fires,
     * not when the deletion is started.
     */
    private void drop(final String fromUri, final String path) {
        if ((path == null) || !new File(path).exists()) {
            return;
        }
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean succeeded) {
                if (cacheListener != null) {
                    cacheListener.onDeleted(fromUri, path, succeeded);
                }
            }
        }).execute(path);
    }

    /**
     * Creates and stores an empty record on first use, and that insert may evict the eldest entry.
     * This method takes no lock itself. Its callers are synchronized methods, and readFrom, whose
     * map is still local.
     */
    private CacheItem entry(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized void setStatus(final String fromUri, final CacheStatus status) {
        final CacheItem item = entry(fromUri);
        // Compares before assigning so the listener fires only on a real transition. Setting
        // QUEUED twice in a row notifies once.
        final boolean changed = item.status != status;
        item.status = status;
        if (changed && (statusListener != null)) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setSize(final String fromUri, final int size) {
        entry(fromUri).size = size;
    }

    /**
     * Takes the lock twice, once per call, so the size and status are written in two separate
     * locked steps.
     */
    public void setSizeAndStatus(final String fromUri, final int size, final CacheStatus status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    public synchronized void setFlag(final String fromUri, final boolean flag) {
        entry(fromUri).flag = flag;
    }

    public synchronized void setFilePath(final String fromUri, final String path) {
        entry(fromUri).filePath = path;
    }

    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Unknown URIs get CacheItem.empty() rather than null, so getStatus and getFilePath can
        // read a field straight off the result. A hit also counts as an access and moves the entry
        // to the tail.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheStatus getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    public String getFilePath(final String fromUri) {
        return getItem(fromUri).filePath;
    }

    public String getFileName(final String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    public synchronized boolean containsItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * True when the URI has an entry with a file path.
     */
    public boolean hasEntry(final String fromUri) {
        return containsItem(fromUri) && (getFilePath(fromUri).length() > 0);
    }

    /**
     * Takes the other map's entries that this one lacks.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // map's lock is taken. The two locks are therefore never held at once.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Existing entries win, and only URIs missing here are added. The added values are
                // the same CacheItem objects that other holds. Each put may evict this map's
                // eldest entry.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Where downloads go: the app's folder on external storage.
     */
    public String getDirectory() {
        // Gives <external storage>/Android/data/com.WelviTix.dirchihaja/files/audio, built from
        // this class's package name.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio")
                .getAbsolutePath();
    }

    /**
     * A new file path in the directory for the URI.
     */
    public String generatePath(final String fromUri) {
        // The random UUID prefix keeps apart two downloads whose guessed file names are the same.
        return new File(getDirectory(),
                UUID.randomUUID() + "-" + URLUtil.guessFileName(fromUri, null, null))
                .getAbsolutePath();
    }

    public synchronized void writeTo(final File file) throws IOException {
        // Each entry is written as an object with status, size, flag and path under its URI key.
        // readFrom requires exactly these names.
        final JSONObject json = new JSONObject();
        try {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("size", item.size)
                        .put("flag", item.flag)
                        .put("path", item.filePath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Throws FileNotFoundException when there is no file, and IOException when it can't be read.
     */
    public static AudioCacheMap readFrom(final File file) throws IOException {
        final byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from file.length(). read may return fewer bytes than asked for,
            // so the loop keeps reading until the buffer is full or the stream ends.
            bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                final int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }
        // Loaded maps get the default capacity and no CacheListener. Entries are added in the
        // order json.keys() yields them. If the file holds more entries than the capacity, earlier
        // entries are evicted as later ones arrive, and their files are handed to FileDeleter.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject value = json.getJSONObject(key);
                final CacheItem item = map.entry(key);
                item.status = CacheStatus.valueOf(value.getString("status"));
                item.size = value.getInt("size");
                item.flag = value.getBoolean("flag");
                item.filePath = value.getString("path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
