package com.WelviTix.dirchihaja;

final class Audioplayer_1588429757_5e2affdd05$16 implements TrackLoader.Listener {

    final Audioplayer_1588429757_5e2affdd05 outer;

    final AudioItem item;

    Audioplayer_1588429757_5e2affdd05$16(Audioplayer_1588429757_5e2affdd05 outer,
                                         AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
	public final void onLoaded(TrackData result) {
        // The track passes to the outer activity along with the item that asked for it.
        Audioplayer_1588429757_5e2affdd05.access$3300(outer, item, result);
    }

    @Override
	public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 record the message; other codes are ignored without notice.
        switch (errorCode) {
            case -3:
            case -1:
                outer.trackLoadError = error;
                break;
        }
    }
}
