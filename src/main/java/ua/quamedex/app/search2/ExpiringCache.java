/*
 * Fixes an absolute expiry instant once, at construction, and pairs it with an empty concurrent
 * map.
 */
package ua.quamedex.app.search2;

import java.util.concurrent.ConcurrentHashMap;

/** Provides a time-out cache of objects. */
public class ExpiringCache {
    public final long expiresAt;
    public final ConcurrentHashMap cache;

    public ExpiringCache(long secondsTtl) {
        // A TTL of 60 seconds gives now plus 60000 ms.
        this.expiresAt = secondsTtl * 1000L + System.currentTimeMillis();
        this.cache = new ConcurrentHashMap();
    }
}
