/*
 * Fills the track-info fields of the Audio377250 instance from one item's own title and
 * description, blanks artist, album, year and shoutcast, and swaps dialog 3 for dialog 2. As a
 * Runnable, it can be posted to run later.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class  Audio377250ShowTrackDescription implements Runnable
{
   final AudioItem item;
   final Audio377250 outer;
   
    Audio377250ShowTrackDescription(Audio377250 audio, AudioItem item)
   {
   this.outer = audio;
   this.item = item;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.infoTask = null;
      outer.pendingInfoItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // Resets the scroll offset so the newly shown info is not opened at a previous position.
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
