package com.WelviTix.dirchihaja;

/**
 * Told the track info read for an item.
 */
interface TrackInfoListener {
    /**
     * TrackInfo.read can return null, so an implementation should allow for it.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
