package com.WelviTix.dirchihaja;

/**
 * Fallback when no metadata is available; shows the details dialog using only the item's title and
 * location.
 */
final class 
Audioplayer_1588436558_55f402e373$18
   implements
      Runnable
{
   final Audioplayer_1588436558_55f402e373 outer;
   final AudioItem item;

   Audioplayer_1588436558_55f402e373$18
   (
      Audioplayer_1588436558_55f402e373 player,
      AudioItem audioItem
   )
   {
      outer = player;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed first so it does not stay under dialog 2.
      outer.removeDialog(3);
      
      // Update current track info from item.
      Audioplayer_1588436558_55f402e373.access$5300(outer);
      Audioplayer_1588436558_55f402e373.access$5500(outer);
      outer.detailsTitle = item.title;
      outer.detailsArtist = "";
      outer.detailsAlbum = "";
      outer.detailsGenre = "";
      outer.detailsComment = "";
      outer.detailsLocation = item.location;
      Audioplayer_1588436558_55f402e373.access$5100(outer);
      outer.showingDetails = true;
      outer.showDialog(2);
   }
}
