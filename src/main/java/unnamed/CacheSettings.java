package unnamed;

/**
 * The audio cache's settings: whether cached files are kept, read when the screens check their
 * cache entries, and whether downloads are allowed, read before a download starts or a cached
 * file is removed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * No setting turns the cache off yet, so cached files are always kept.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * No setting turns downloads off yet, so they are always allowed.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
