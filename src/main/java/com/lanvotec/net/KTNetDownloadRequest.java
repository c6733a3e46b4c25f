/*
 * Extends the general request with download-cache settings: an optional cache timeout, a refresh
 * switch, a flag set built up bit by bit, and stale and from-cache markers. Callers set and read
 * these values; nothing in this class acts on them.
 */
package com.lanvotec.net;

public class KTNetDownloadRequest extends KTNetRequest {
    /**
     * Tracked separately so that an explicit timeout of 0 differs from none.
     */
    private boolean cacheTimeoutSet;
    private long cacheTimeout;
    private boolean refresh;
    private int flags;
    private boolean stale;
    private boolean fromCache;

    public void setCacheTimeout(long cacheTimeout) {
        this.cacheTimeoutSet = true;
        this.cacheTimeout = cacheTimeout;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean hasCacheTimeout() {
        return cacheTimeoutSet;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean enabled) {
        refresh = enabled;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    /**
     * Flags are OR-ed in and never cleared, so adding 0x1 and then 0x4 leaves 0x5.
     */
    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isStale() {
        return stale;
    }
}
