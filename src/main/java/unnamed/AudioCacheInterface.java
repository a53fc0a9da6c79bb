package unnamed;

import com.mivorio.dev665279.app677809.CacheItem;

/**
 * What the audio cache service offers its in-process clients.
 */
public interface AudioCacheInterface {

    /**
     * Told of every change to a cache entry, with the entry's state after the change.
     */
    interface Listener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
