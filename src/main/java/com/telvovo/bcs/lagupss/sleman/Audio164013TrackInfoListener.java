/*
 * Track-info callback for Audio164013 that closes dialog 3, stores the result and the item's title
 * and description in the owner's trackInfo fields, then opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164013TrackInfoListener
implements TrackInfoListener
{
  final Audio164013 activity;
  final AudioItem item;

  Audio164013TrackInfoListener(Audio164013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With a null result, artist, album and year become empty strings, so the dialog shows just
    // the item's own title and description.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The pending item is cleared after all fields and the scroll reset are stored, just before
    // dialog 2 is shown.
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}
