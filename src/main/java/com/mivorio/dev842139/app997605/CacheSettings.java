package com.mivorio.dev842139.app997605;

/**
 * The cache's settings. The app has no settings screen and nothing changes them, so they are fixed
 * here: downloaded files are kept, and entries left QUEUED (a download that did not get to start)
 * are downloaded again when a tab syncs its list with the cache.
 */
final class CacheSettings {

    /**
     * While these are true, the callers' branches for a disabled cache or auto download never run.
     */
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    /** Whether files are downloaded into the cache and kept there. */
    static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /** Whether queued entries are downloaded without being asked again. */
    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
