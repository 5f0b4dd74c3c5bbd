package com.WelviTix.dirchihaja;

/**
 * Fills the details fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class 
Audioplayer_1588436558_55f402e373_TrackInfoReceiver
   implements
      TrackInfoListener
{
   final Audioplayer_1588440898_b867db52ce outer;
   final AudioItem item;

   Audioplayer_1588436558_55f402e373_TrackInfoReceiver
   (
      Audioplayer_1588440898_b867db52ce player,
      AudioItem audioItem
   )
   {
      outer = player;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo details)
   {
      outer.removeDialog(3);
      
      // Update current track info from details.
      outer.setActivatedStateForArtwork();
      outer.infoTitle = item.title;
      // Null details means empty artist, album and year, so no field keeps values from an earlier
      // track.
      if(details != null)
      {
         outer.infoArtist = details.artist;
         outer.infoAlbum = details.album;
         outer.infoYear = details.year;
      }
      else
      {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoYear = "";
      }
      // Always cleared; loaded details never set a comment.
      outer.infoComment = "";
      outer.infoDescription = item.location;
      // Reads the fields just set, so it must come after them.
      outer.setAndPositionInfo();
      // Set only once the view holds this track's info.
      outer.infoReady = true;
      // The length is read after the view is ready, just before dialog 2 opens.
      outer.updateTrackLengthDisplay();
      outer.showDialog(2);
   }
}
