/*
 * Runnable that closes dialog 3 on the player and then shows a long toast saying track info could
 * not be obtained.
 */
package com.WelviTix.dirchihaja;

import android.widget.Toast;

final class 
Audioplayer_1588436558_55f402e373_TrackInfoErrorToast
   implements
      Runnable
{
   final Audioplayer_1588440898_b867db52ce outer;

   Audioplayer_1588436558_55f402e373_TrackInfoErrorToast(Audioplayer_1588440898_b867db52ce player)
   {
      outer = player;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      
      // The player serves as the toast's Context.
      Toast.makeText
      (
         outer,
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG
      ).show();
   }
}
