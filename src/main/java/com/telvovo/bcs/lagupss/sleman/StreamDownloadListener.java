/*
 * Passes loaded stream metadata for an item to the track-info display of Audio164021, and on error
 * codes -3 or -1 stores the HTML message as its last error; any other code is ignored.
 */
package com.telvovo.bcs.lagupss.sleman;

final class StreamDownloadListener implements StreamInfoTask.Listener
{
	final Audio164021 audio;
	final AudioItem item;


	StreamDownloadListener(final Audio164021 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onLoaded(final StreamMetadata trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}


	@Override
	public final void onError(final String messageHtml, final int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			audio.lastErrorHtml = messageHtml;
			break;
		default:
			break;
		}
	}
}
