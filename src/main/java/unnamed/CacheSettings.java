package unnamed;

/**
 * The audio cache's download setting, read before a download starts or a cached file is removed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * No setting turns downloads off yet, so they are always allowed.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
