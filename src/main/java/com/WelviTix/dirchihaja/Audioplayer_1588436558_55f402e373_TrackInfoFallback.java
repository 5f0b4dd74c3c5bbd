/*
 * Runnable that fills the player's track info from the AudioItem alone. It closes dialog 3, takes
 * the title and location from the item, blanks the other fields, marks the info ready and shows
 * dialog 2.
 */
package com.WelviTix.dirchihaja;

final class 
Audioplayer_1588436558_55f402e373_TrackInfoFallback
   implements
      Runnable
{
   final Audioplayer_1588440898_b867db52ce outer;
   final AudioItem item;

   Audioplayer_1588436558_55f402e373_TrackInfoFallback
   (
      Audioplayer_1588440898_b867db52ce player,
      AudioItem audioItem
   )
   {
      outer = player;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      
      // Update current track info from item.
      outer.setActivatedStateForArtwork();
      outer.updateTrackLengthDisplay();
      outer.infoTitle = item.title;
      // Blanking these fields keeps values from an earlier track out of the dialog.
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoComment = "";
      outer.infoDescription = item.location;
      outer.setAndPositionInfo();
      // infoReady is set only after every field is filled, and before dialog 2 is shown.
      outer.infoReady = true;
      outer.showDialog(2);
   }
}
