package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks; the screens keep the running one in their infoTask field and cancel it
 * when they go away. The result is delivered on the main thread by each task's onPostExecute.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
