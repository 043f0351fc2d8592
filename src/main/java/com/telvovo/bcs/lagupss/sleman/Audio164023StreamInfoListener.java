/*
 * Ties one AudioItem to an Audio164023 screen for a StreamInfoTask. Loaded metadata is handed to
 * showTrackInfo with that item. Errors never reach the screen's dialogs and only change
 * lastBadHtml.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164023StreamInfoListener
	implements StreamInfoTask.Listener
{
	final Audio164023 owner;
	final AudioItem item;

	Audio164023StreamInfoListener(Audio164023 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata meta)
	{
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String s, int errCode)
	{
		// Only codes -3 and -1 keep the text. Every other error is dropped.
		switch(errCode)
		{
			case -3:
			case -1:
			{
				// The text replaces any message kept earlier.
				owner.lastBadHtml = s;
				return;
			}
		}
		return;
	}
}
