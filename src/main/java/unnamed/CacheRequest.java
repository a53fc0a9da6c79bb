package unnamed;

/**
 * A cache request waiting for the cache service. The screens only ever drop it (set their field
 * to null when the service goes away).
 */
public final class CacheRequest {
}
