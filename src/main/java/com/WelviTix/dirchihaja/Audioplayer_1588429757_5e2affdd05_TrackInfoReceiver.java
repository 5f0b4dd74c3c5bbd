/*
 * Receives track details for an item and fills outer's info fields: title and description come
 * from the item, artist, album and year from the details, and the comment is always blank. It
 * closes dialog 3 first and ends by opening dialog 2.
 */
package com.WelviTix.dirchihaja;

final class Audioplayer_1588429757_5e2affdd05_TrackInfoReceiver implements TrackInfoListener {

    final Audioplayer_1588440898_b867db52ce outer;

    final AudioItem item;

    Audioplayer_1588429757_5e2affdd05_TrackInfoReceiver(
            Audioplayer_1588440898_b867db52ce outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
	public final void onTrackInfo(TrackInfo details) {

        outer.removeDialog(3);
        outer.setActivatedStateForArtwork();
        outer.infoTitle = item.title;
        // A null details object gives the same blanks as the fallback runnable, so dialog 2 still
        // opens.
        if (details != null) {
            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
            outer.infoYear = details.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.location;
        // Track fields must be set before these outer calls and before infoReady is set, since
        // dialog 2 reads them.
        outer.setAndPositionInfo();
        outer.infoReady = true;
        outer.updateTrackLengthDisplay();
        outer.showDialog(2);
    }
}
