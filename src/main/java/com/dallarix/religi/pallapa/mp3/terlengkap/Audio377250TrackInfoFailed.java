/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.widget.Toast;

final class  Audio377250TrackInfoFailed implements Runnable
{
   final Audio377250 outer;
   
    Audio377250TrackInfoFailed(Audio377250 audio)
   {
   this.outer = audio;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
