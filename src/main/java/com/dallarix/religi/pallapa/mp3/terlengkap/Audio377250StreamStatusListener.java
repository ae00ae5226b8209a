/*
 * Download listener tied to one audio item. A resolved track is passed with that item to
 * Audio377250.showResolvedTrackInfo. A status change records its URL in lastBadHtml only for
 * ERROR_BAD_HTML or ERROR_IO.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import com.dallarix.religi.pallapa.mp3.terlengkap.Downloader.DownloadListener;

final class  Audio377250StreamStatusListener implements DownloadListener
{
   final AudioItem item;
   final Audio377250 outer;
   
    Audio377250StreamStatusListener(Audio377250 audio, AudioItem item)
   {
   this.outer = audio;
   this.item = item;
   }
   
   @Override
   public final void onTrackResolved(ResolvedTrack track)
   {
      Audio377250.showResolvedTrackInfo(outer, item, track);
   }
   
   @Override
   public final void onStatusChanged(String url, int result)
   {
      // Any other result code returns at once and leaves lastBadHtml as it was.
      if ( result != Downloader.ERROR_BAD_HTML && result != Downloader.ERROR_IO )
         return;
      else
      {
         outer.lastBadHtml = url;
         return;
      }
   }
}
