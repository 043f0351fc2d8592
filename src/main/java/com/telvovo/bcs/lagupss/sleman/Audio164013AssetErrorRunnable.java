/*
 * Ends a track-info lookup for Audio164013 without metadata: it closes dialog 3 and opens dialog 2
 * showing just the item's title and description.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164013AssetErrorRunnable
implements Runnable
{
  final Audio164013 activity;
  final AudioItem item;

  Audio164013AssetErrorRunnable(Audio164013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Task and pending item are nulled first, and the other fields get empty strings, not null, so
    // they show blank.
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
