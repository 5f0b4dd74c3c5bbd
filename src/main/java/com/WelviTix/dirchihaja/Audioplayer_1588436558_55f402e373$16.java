package com.WelviTix.dirchihaja;

/**
 * Track-load callback for one item; the player only keeps the error text for codes -1 and -3.
 */
final class 
Audioplayer_1588436558_55f402e373$16
   implements
      TrackLoader.LoadCallback
{
   final Audioplayer_1588436558_55f402e373 outer;
   final AudioItem item;

   Audioplayer_1588436558_55f402e373$16
   (
      Audioplayer_1588436558_55f402e373 player,
      AudioItem audioItem
   )
   {
      outer = player;
      item = audioItem;
   }

   @Override
   public final void onLoaded(TrackInfo info)
   {
      Audioplayer_1588436558_55f402e373.access$3300(outer, item, info);
   }

   @Override
   public final void onLoadError(String message, int errorCode)
   {
      // Other error codes are ignored, leaving any earlier message in place.
      if
      (
         (errorCode == -3) ||
         (errorCode == -1)
      )
      {
         outer.trackErrorMessage = message;
      }
   }
}
