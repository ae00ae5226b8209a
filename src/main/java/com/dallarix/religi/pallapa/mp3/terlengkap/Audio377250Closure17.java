package com.dallarix.religi.pallapa.mp3.terlengkap;

final class  Audio377250Closure17 implements TrackInfoCallback
{
   final AudioItem item;
   final Audio377250 outer;
   
    Audio377250Closure17(Audio377250 audio, AudioItem item)
   {
   this.outer = audio;
   this.item = item;
   }
   
   @Override
   public final void onTrackInfoReceived(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      Audio377250.access$5300(outer);
      outer.trackInfoTitle = item.title;
      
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
   
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio377250.access$5100(outer);
      outer.showingTrackInfo = true;
      Audio377250.access$5500(outer);
      outer.showDialog(2);
   }
}
