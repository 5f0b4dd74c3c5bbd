package com.WelviTix.dirchihaja;

/**
 * Fills the details fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class 
Audioplayer_1588436558_55f402e373$17
   implements
      DetailsCallback
{
   final Audioplayer_1588436558_55f402e373 outer;
   final AudioItem item;

   Audioplayer_1588436558_55f402e373$17
   (
      Audioplayer_1588436558_55f402e373 player,
      AudioItem audioItem
   )
   {
      outer = player;
      item = audioItem;
   }

   @Override
   public final void onDetailsLoaded(TrackDetails details)
   {
      outer.removeDialog(3);
      
      // Update current track info from details.
      Audioplayer_1588436558_55f402e373.access$5300(outer);
      outer.detailsTitle = item.title;
      // Null details means empty artist, album and genre, so no field keeps values from an earlier
      // track.
      if(details != null)
      {
         outer.detailsArtist = details.artist;
         outer.detailsAlbum = details.album;
         outer.detailsGenre = details.genre;
      }
      else
      {
         outer.detailsArtist = "";
         outer.detailsAlbum = "";
         outer.detailsGenre = "";
      }
      // Always cleared; loaded details never set a comment.
      outer.detailsComment = "";
      outer.detailsLocation = item.location;
      Audioplayer_1588436558_55f402e373.access$5100(outer);
      outer.showingDetails = true;
      Audioplayer_1588436558_55f402e373.access$5500(outer);
      outer.showDialog(2);
   }
}
