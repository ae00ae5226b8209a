/*
 * Track-info callback for one item: removes dialog 3, clears infoTask and pendingInfoItem, fills
 * the track-info fields, then shows dialog 2. The title and description always come from the item,
 * not from the fetched info.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class  Audio377250TrackInfoLoaded implements TrackInfoCallback
{
   final AudioItem item;
   final Audio377250 outer;
   
    Audio377250TrackInfoLoaded(Audio377250 audio, AudioItem item)
   {
   this.outer = audio;
   this.item = item;
   }
   
   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      outer.infoTask = null;
      outer.trackInfoTitle = item.title;
      
      // A null result still opens the dialog, with artist, album and year set to empty strings
      // rather than null.
      if ( trackInfo != null )
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
   
      // Shoutcast text is always blanked here, whatever the fetched info holds.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.pendingInfoItem = null;
      outer.showDialog(2);
   }
}
