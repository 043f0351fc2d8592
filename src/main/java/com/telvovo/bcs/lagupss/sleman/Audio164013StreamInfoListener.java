/*
 * Passes a loaded stream result with its item to the owner's showTrackInfo, and keeps the message
 * of some errors.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164013StreamInfoListener
implements StreamInfoTask.Listener
{
  final Audio164013 activity;
  final AudioItem item;

  Audio164013StreamInfoListener(Audio164013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String text, int code)
  {
    // The default case returns at once, so only -1 and -3 reach the lastBadHtml store below.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = text;
  }
}
