package com.WelviTix.dirchihaja;

/**
 * One entry of an AudioCacheMap: the download state of a URI and the file it is stored in.
 */
public final class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new entry starts READY with an empty path rather than null; empty() returns one of these.
     */
    public CacheStatus status = CacheStatus.READY;
    public int size;
    public boolean flag;
    public String filePath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
