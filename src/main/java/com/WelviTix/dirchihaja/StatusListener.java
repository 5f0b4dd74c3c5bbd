package com.WelviTix.dirchihaja;

/**
 * Told when the cache status of a URI changes.
 */
interface StatusListener {
    /**
     * status is the status the URI has after the change.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
