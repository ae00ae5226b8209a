/*
 * Download listener that forwards a resolved track to Audio377243.showResolvedTrackInfo and
 * records on the activity which URL last failed.
 */
package com.dallarix.religi.pallapa.mp3.terlengkap;

final class Audio377243StreamStatusListener implements Downloader.DownloadListener {
  final Audio377243 activity;
  final AudioItem item;

  Audio377243StreamStatusListener(Audio377243 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }

  @Override
  public final void onTrackResolved(ResolvedTrack resolvedTrack) {
    Audio377243.showResolvedTrackInfo(this.activity, this.item, resolvedTrack);
  }

  @Override
  public final void onStatusChanged(String url, int statusCode) {
    // Only bad-HTML and IO errors record the URL; other status codes leave lastBadHtml unchanged.
    if ((statusCode == Downloader.ERROR_BAD_HTML) || (statusCode == Downloader.ERROR_IO))
    {
      this.activity.lastBadHtml = url;
    }
  }
}
