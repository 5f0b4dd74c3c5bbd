package com.WelviTix.dirchihaja;

final class Audioplayer_1588429757_5e2affdd05$17 implements FileDetailsListener {

    final Audioplayer_1588429757_5e2affdd05 outer;

    final AudioItem item;

    Audioplayer_1588429757_5e2affdd05$17(Audioplayer_1588429757_5e2affdd05 outer,
                                         AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
	public final void onDetails(FileDetails details) {

        // Removes dialog 3 before dialog 2 shows the track info.
        outer.removeDialog(3);
        Audioplayer_1588429757_5e2affdd05.access$5300(outer);
        outer.trackTitle = item.title;
        if (details != null) {
            outer.trackArtist = details.artist;
            outer.trackAlbum = details.album;
            outer.trackYear = details.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        // Track fields must be set before these outer calls and before showingTrackInfo, since
        // dialog 2 reads them.
        Audioplayer_1588429757_5e2affdd05.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1588429757_5e2affdd05.access$5500(outer);
        outer.showDialog(2);
    }
}
