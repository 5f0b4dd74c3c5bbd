package com.WelviTix.dirchihaja;

/**
 * What the player screen calls on AudioCacheService through its binder.
 */
interface AudioCacheInterface {
    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getItem(String fromUri);

    String getFilePath(String fromUri);

    /**
     * The player screen calls this with its cache file name as soon as the binder connects.
     */
    void setActiveCache(String filename);
}
