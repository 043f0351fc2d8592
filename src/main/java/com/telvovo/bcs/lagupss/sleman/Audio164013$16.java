package com.telvovo.bcs.lagupss.sleman;

final class Audio164013$16
implements LoadListener.Callback
{
  final Audio164013 activity;
  final AudioItem item;

  Audio164013$16(Audio164013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    // Forwards the result together with the item this callback was created for.
    Audio164013.access$3000(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String text, int code)
  {
    // Only codes -1 and -3 fall through to store the text. Every other code returns without
    // changing lastBadHtml.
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
