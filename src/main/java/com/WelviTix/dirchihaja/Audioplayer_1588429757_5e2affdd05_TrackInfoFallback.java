/*
 * Fills outer's info fields for the given item without track details: the title comes from the
 * item, the description from its location, and artist, album, year and comment are blank. After
 * closing dialog 3 it positions the info, sets infoReady and opens dialog 2.
 */
package com.WelviTix.dirchihaja;

final class Audioplayer_1588429757_5e2affdd05_TrackInfoFallback implements Runnable {

    final Audioplayer_1588440898_b867db52ce outer;

    final AudioItem item;

    Audioplayer_1588429757_5e2affdd05_TrackInfoFallback(
            Audioplayer_1588440898_b867db52ce outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
	public final void run() {
        outer.removeDialog(3);
        // Here updateTrackLengthDisplay runs before the fields are set, unlike the details
        // listener, where it runs after them.
        outer.setActivatedStateForArtwork();
        outer.updateTrackLengthDisplay();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.location;
        outer.setAndPositionInfo();
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
