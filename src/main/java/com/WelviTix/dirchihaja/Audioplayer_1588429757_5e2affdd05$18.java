package com.WelviTix.dirchihaja;

final class Audioplayer_1588429757_5e2affdd05$18 implements Runnable {

    final Audioplayer_1588429757_5e2affdd05 outer;

    final AudioItem item;

    Audioplayer_1588429757_5e2affdd05$18(Audioplayer_1588429757_5e2affdd05 outer,
                                         AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
	public final void run() {
        outer.removeDialog(3);
        // Here access$5500 runs before the fields are set, unlike the details listener, where it
        // runs after them.
        Audioplayer_1588429757_5e2affdd05.access$5300(outer);
        Audioplayer_1588429757_5e2affdd05.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1588429757_5e2affdd05.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
