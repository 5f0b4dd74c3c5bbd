/*
 * Receives results from a PlaylistLoader for one AudioItem and passes them to the player: a loaded
 * playlist goes to loadNowPlayingInfo together with that item, and some load statuses set the
 * player's statusMessage.
 */
package com.WelviTix.dirchihaja;

final class 
Audioplayer_1588436558_55f402e373_PlaylistLoadListener
   implements
      PlaylistLoader.LoadListener
{
   final Audioplayer_1588440898_b867db52ce outer;
   final AudioItem item;

   Audioplayer_1588436558_55f402e373_PlaylistLoadListener
   (
      Audioplayer_1588440898_b867db52ce player,
      AudioItem audioItem
   )
   {
      outer = player;
      item = audioItem;
   }

   @Override
   public final void onLoaded(LoadedPlaylist info)
   {
      outer.loadNowPlayingInfo(item, info);
   }

   @Override
   public final void onLoadStatus(String message, int errorCode)
   {
      // Only error codes -3 and -1 replace the message; any other code is ignored.
      if
      (
         (errorCode == -3) ||
         (errorCode == -1)
      )
      {
         outer.statusMessage = message;
      }
   }
}
