package com.WelviTix.dirchihaja;

/**
 * What a playlist manager is doing, or how its last task ended.
 */
enum PlaylistStatus {
    /**
     * The same values, in the same order, as LoadStatus.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
