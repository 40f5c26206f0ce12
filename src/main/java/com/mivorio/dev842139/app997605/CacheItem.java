package com.mivorio.dev842139.app997605;

/**
 * One entry of the audio cache, keyed in {@link AudioCacheMap} by the track's URI: the name of its
 * file in the cache directory, whether that file is kept, the entry's state and a saved position.
 */
public class CacheItem {

    /**
     * The download states (set by the cache) and the playback states (set by the audio tabs).
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file's name in the cache directory; empty when the entry has no file. */
    public String fileName = "";
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /**
     * Copied by copy() along with the other fields.
     */
    public int progress;

    /** A new entry with no file, not pinned, in state NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; a field added to the class must be added here too or the copies lose
     * it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.pinned = pinned;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
