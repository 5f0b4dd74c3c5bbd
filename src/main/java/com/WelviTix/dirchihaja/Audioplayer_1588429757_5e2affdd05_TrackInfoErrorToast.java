/*
 * Closes dialog 3 on outer and shows a long toast that track information could not be obtained,
 * with outer as the toast's context.
 */
package com.WelviTix.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1588429757_5e2affdd05_TrackInfoErrorToast implements Runnable {

    final Audioplayer_1588440898_b867db52ce outer;

    Audioplayer_1588429757_5e2affdd05_TrackInfoErrorToast(Audioplayer_1588440898_b867db52ce outer) {
        this.outer = outer;
    }


    @Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
