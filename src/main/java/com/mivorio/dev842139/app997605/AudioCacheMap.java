package com.mivorio.dev842139.app997605;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries, keyed by track URI, at most {@code capacity} of them: past that the entry
 * used longest ago is dropped and its file deleted, which the delete listener hears of. Entries
 * name their files relative to the cache directory. The map is used from the main thread, the
 * tabs' sync tasks and the loader/saver services, so every access is synchronized.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /** A map that holds nothing; the service replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    private static volatile String directory = "";

    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder is true, so every get and put moves an entry to the end. Lookups such as
        // getStatus and getLocalPath count as uses, but containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 0 (EMPTY), every new entry is dropped at
                // once, so EMPTY stays empty even though item() puts into it.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside the put and so under the map's lock. The delete listener hears of
                // the result only through FileDeleter's callback.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Puts the cache directory under the app's cache directory; called before any download. */
    static void setDirectory(Context context) {
        directory = new File(context.getCacheDir(), "audio").getPath();
    }

    String getDirectory() {
        return directory;
    }

    private void evict(final String key, CacheItem item) {
        // An entry without a file, or whose file is already gone, is dropped with no delete and no
        // listener call.
        if (item.fileName.length() == 0) {
            return;
        }
        final String path = new File(directory, item.fileName).getPath();
        if (!new File(path).exists()) {
            return;
        }
        new FileDeleter(new FileDeleter.DeleteResultCallback() {
            @Override
            public void onResult(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * Unknown keys get a new entry here. Any setter can therefore add a key and, past capacity,
     * evict the entry used longest ago.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Takes in every entry of {@code other}; where both hold a key, other's entry wins. */
    void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its own lock before this lock is taken, so the two
        // locks are never held together. Putting them can evict entries and delete their files.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void updateProgress(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(key);
            // No notification when the state is unchanged. The notification is sent after the lock
            // is released.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        notifyStatus(key, status);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    /** True when the entry's downloaded file is kept (the file itself may since have gone). */
    synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The full path of an entry's file ("" when it has none). A name that is not a key is taken
     * as a file name in the cache directory, as the tabs ask with {@link CacheItem#fileName}.
     */
    synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    /** Records the entry's file; only its name is kept, relative to the cache directory. */
    synchronized void setLocalPath(String key, String path) {
        // A path in any directory is reduced to its name and later resolved in the cache
        // directory.
        item(key).fileName = new File(path).getName();
    }

    /**
     * A new path in the cache directory for the key's download: the URI's hash with its
     * extension, numbered on when a file or another entry already has that name.
     */
    synchronized String getTempPath(String key) {
        // "…/a/track.mp3" gives the hex of the hash plus ".mp3", then "-1.mp3", "-2.mp3" and so
        // on. "…/track.mp3?x=1" and "host.com/track" get no extension.
        String name = Integer.toHexString(key.hashCode());
        String extension = "";
        int slash = key.lastIndexOf('/');
        int dot = key.lastIndexOf('.');
        if (dot > slash && key.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = key.substring(dot);
        }
        String fileName = name + extension;
        for (int i = 1; new File(directory, fileName).exists() || usesName(fileName); i++) {
            fileName = name + "-" + i + extension;
        }
        return new File(directory, fileName).getPath();
    }

    private boolean usesName(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the key's entry, or an empty entry when there is none. */
    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** The name of the entry's file in the cache directory ("" when it has none). */
    synchronized String getCacheFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** Writes the entries, oldest used first, in the cache index file's format. */
    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // Layout: version, count, then per entry key, file name, pinned, state name, progress.
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.pinned);
            // Stored by enum name: renaming a constant makes older files fail in readFrom.
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        // Flushed but not closed; the caller owns the stream.
        data.flush();
    }

    /** Reads a map written by {@link #writeTo}. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file format");
        }
        // Entries go in oldest first, so the use order survives. A file holding more than the
        // default size evicts its oldest entries while reading and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.fileName = data.readUTF();
            item.pinned = data.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
