/*
 * Fills the player's info fields for one item from the item alone, with artist, album, year and
 * comment left blank, then shows dialog 2.
 */
package com.WelviTix.dirchihaja;

final class TrackInfoFallback implements Runnable
{
	private final Audioplayer_1588440898_b867db52ce audioplayer;
	private final AudioItem item;
	
	TrackInfoFallback(final Audioplayer_1588440898_b867db52ce audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.setActivatedStateForArtwork();
		audioplayer.updateTrackLengthDisplay();

		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.setAndPositionInfo();

		// infoReady is set only after every field has been filled, so code that checks it sees a
		// complete set of values.
		audioplayer.infoReady = true;
		audioplayer.showDialog(2);
	}
}
