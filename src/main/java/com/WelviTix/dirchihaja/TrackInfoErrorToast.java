/*
 * Closes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast. As a
 * Runnable, it can be posted to run later.
 */
package com.WelviTix.dirchihaja;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	private final Audioplayer_1588440898_b867db52ce audioplayer;

	TrackInfoErrorToast(final Audioplayer_1588440898_b867db52ce audioplayer) {
		this.audioplayer = audioplayer;
	}


	@Override
	public final void run() {
    	audioplayer.removeDialog(3);

    	Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
