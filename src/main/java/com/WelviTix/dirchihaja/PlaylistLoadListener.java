/*
 * Passes a playlist loader's callbacks for one audio item on to the player. A finished load
 * becomes now-playing info for that item, and some status reports replace the player's status
 * message.
 */
package com.WelviTix.dirchihaja;

final class PlaylistLoadListener implements PlaylistLoader.LoadListener
{
    private final Audioplayer_1588440898_b867db52ce audioplayer;
    private final AudioItem item;
    
    PlaylistLoadListener(final Audioplayer_1588440898_b867db52ce audioplayer,
    		final AudioItem item) {
    	this.audioplayer = audioplayer;
    	this.item = item;
    }
    
	@Override
	public final void onLoaded(final LoadedPlaylist playlist) {
		// The item given at construction is paired with the loaded playlist.
		audioplayer.loadNowPlayingInfo(item, playlist);
	}

	@Override
	public final void onLoadStatus(final String status, final int errorCode) {
		// Only codes -3 and -1 replace the shown status message
		if (errorCode == -3 || errorCode == -1) {
			audioplayer.statusMessage = status;
		}
	}
}
