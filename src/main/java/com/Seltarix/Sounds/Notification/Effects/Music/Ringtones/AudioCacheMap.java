package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: entries keyed by the track URI, kept in least recently used
 * order. Once more than maxEntries entries are held, the least recently used one is dropped and its
 * downloaded file deleted; each deletion is reported to deleteListener. Status changes are
 * reported to statusListener. The downloaded files live in the "audio_cache" folder of the app's
 * external files directory, or of its files directory when there is no external one.
 * Every method may be called from any thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A map of size 0 that never holds an entry. It stands for "no cache open".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static Context appContext;

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;
    /**
     * Entries dropped by the last insertion, whose files are deleted once the lock is released.
     */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxEntries) {
                    AudioCacheMap.this.evicted.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Gives the maps the application context their directory is found in.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the key has an entry with a file name, that is, an entry a download can be
     * stored for.
     */
    public final synchronized boolean isReady(String key) {
        CacheItem item = entry(key);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    public final synchronized boolean exists(String key) {
        return key != null && this.items.containsKey(key);
    }

    /**
     * The full path of the key's file in the cache directory, or "" when the key has no file.
     */
    public final String getFilePath(String key) {
        String fileName = getFileName(key);
        if (fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public final synchronized String getFileName(String key) {
        CacheItem item = entry(key);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /**
     * A copy of the key's entry, or CacheItem.empty() for an unknown key.
     */
    public final synchronized CacheItem getCacheItem(String key) {
        CacheItem item = entry(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = entry(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Sets the in-storage flag of an existing entry.
     */
    public final synchronized void setEnabled(String key, boolean enabled) {
        CacheItem item = entry(key);
        if (item != null) {
            item.inStorage = enabled;
        }
    }

    /**
     * Sets the key's status, adding an entry for a new key, and tells statusListener when the
     * status changed.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            changed = putStatus(key, status);
        }
        afterChange(key, status, changed);
    }

    public final void setPriorityStatus(String key, int priority, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            changed = putStatus(key, status);
            CacheItem item = this.items.get(key);
            if (item != null) {
                item.priority = priority;
            }
        }
        afterChange(key, status, changed);
    }

    public final synchronized void setPriority(String key, int priority) {
        CacheItem item = entry(key);
        if (item != null) {
            item.priority = priority;
        }
    }

    /**
     * Sets the stored play position of an existing entry.
     */
    public final synchronized void setPosition(String key, int position) {
        CacheItem item = entry(key);
        if (item != null) {
            item.position = position;
        }
    }

    /**
     * Sets the name of an existing entry's file in the cache directory.
     */
    public final synchronized void setPath(String key, String fileName) {
        CacheItem item = entry(key);
        if (item != null) {
            item.fileName = (fileName != null) ? fileName : "";
        }
    }

    public final String getDirectory() {
        if (appContext == null) {
            return "";
        }
        File base = appContext.getExternalFilesDir(null);
        if (base == null) {
            base = appContext.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * A file name for a new download of key: unused in the cache directory and by any entry, and
     * ending in the extension of the URI's last path segment so players can tell the format.
     */
    public final String newFileName(String key) {
        String extension = "";
        String path = key;
        for (char separator : new char[] {'#', '?'}) {
            int index = path.indexOf(separator);
            if (index >= 0) {
                path = path.substring(0, index);
            }
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash && path.length() - dot <= 6 && path.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = path.substring(dot).toLowerCase();
        }
        String base = Integer.toHexString(key.hashCode()) + "_" + Long.toString(System.currentTimeMillis(), 36);
        String name = base + extension;
        File directory = new File(getDirectory());
        for (int i = 1; new File(directory, name).exists() || isFileNameUsed(name); i++) {
            name = base + "_" + i + extension;
        }
        return name;
    }

    /**
     * Copies other's entries into this map. An entry of other replaces one of this map unless it
     * has no file while this map's entry has one, so a loaded download is not lost to a bare
     * status entry.
     */
    public final void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = this.items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || theirs.fileName.length() > 0 || mine.fileName.length() == 0) {
                    this.items.put(entry.getKey(), theirs);
                }
            }
        }
        deleteEvicted();
    }

    /**
     * Writes the entries, least recently used first, as JSON to file, through a temporary file
     * so a failed write leaves the previous file intact.
     */
    final void save(File file) throws IOException {
        String json;
        try {
            synchronized (this) {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("file", item.fileName);
                    object.put("stored", item.inStorage);
                    object.put("status", item.status.name());
                    object.put("priority", item.priority);
                    object.put("position", item.position);
                    array.put(object);
                }
                json = array.toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Adds the entries saved in file. Throws FileNotFoundException when there is no such file.
     */
    final void load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = object.optString("file", "");
                    item.inStorage = object.optBoolean("stored", false);
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.priority = object.optInt("priority", 0);
                    item.position = object.optInt("position", 0);
                    this.items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        deleteEvicted();
    }

    // The key's entry, or null; the caller holds the lock
    private CacheItem entry(String key) {
        return (key != null) ? this.items.get(key) : null;
    }

    private boolean putStatus(String key, CacheItem.Status status) {
        if (key == null) {
            return false;
        }
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            item.status = status;
            return true;
        }
        boolean changed = item.status != status;
        item.status = status;
        return changed;
    }

    private void afterChange(String key, CacheItem.Status status, boolean changed) {
        deleteEvicted();
        StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private boolean isFileNameUsed(String name) {
        synchronized (this) {
            for (CacheItem item : this.items.values()) {
                if (name.equals(item.fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the files of the entries dropped from the map and reports each to deleteListener.
     */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (this.evicted.isEmpty()) {
                return;
            }
            dropped = new ArrayList<>(this.evicted);
            this.evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String fileName = entry.getValue().fileName;
            if (fileName != null && fileName.length() > 0) {
                File file = new File(getDirectory(), fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(entry.getKey(), file.getAbsolutePath(), success);
                    }
                }
            }
        }
    }
}
