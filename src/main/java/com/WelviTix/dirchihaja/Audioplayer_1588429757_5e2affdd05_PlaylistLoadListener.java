/*
 * Forwards playlist loader callbacks to outer: a loaded playlist goes, together with the item
 * given at construction, to loadNowPlayingInfo, and for error codes -3 and -1 the error text is
 * stored in statusMessage; every other code is ignored.
 */
package com.WelviTix.dirchihaja;

final class Audioplayer_1588429757_5e2affdd05_PlaylistLoadListener
        implements PlaylistLoader.LoadListener {

    final Audioplayer_1588440898_b867db52ce outer;

    final AudioItem item;

    Audioplayer_1588429757_5e2affdd05_PlaylistLoadListener(
            Audioplayer_1588440898_b867db52ce outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
	public final void onLoaded(LoadedPlaylist result) {
        outer.loadNowPlayingInfo(item, result);
    }

    @Override
	public final void onLoadStatus(String error, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                outer.statusMessage = error;
                break;
        }
    }
}
