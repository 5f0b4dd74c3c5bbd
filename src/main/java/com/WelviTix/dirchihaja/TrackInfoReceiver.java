/*
 * Copies fetched track info for one item into the player's info fields, then shows dialog 2.
 * Unlike the fallback, artist, album and year come from the TrackInfo when one is given.
 */
package com.WelviTix.dirchihaja;

final class TrackInfoReceiver implements TrackInfoListener
{
    private final Audioplayer_1588440898_b867db52ce audioplayer;
    private final AudioItem item;
    
    TrackInfoReceiver(final Audioplayer_1588440898_b867db52ce audioplayer, 
			final AudioItem item) {
    	this.audioplayer = audioplayer;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	audioplayer.removeDialog(3);
    	audioplayer.setActivatedStateForArtwork();

    	audioplayer.infoTitle = item.title;
		// A null TrackInfo sets empty strings, so values from an earlier track are not left
		// behind.
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		// Comment is always blank, and description always comes from the item, not from trackInfo.
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.setAndPositionInfo();
	
	    audioplayer.infoReady = true;
		audioplayer.updateTrackLengthDisplay();
		
	    audioplayer.showDialog(2);
    }
}
