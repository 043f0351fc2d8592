package com.telvovo.bcs.lagupss.sleman;

/**
 * Bound to one item. Results are passed on to the outer activity together with that item.
 */
final class Audio164015StreamInfoListener implements StreamInfoTask.Listener {

	final Audio164015 this$0;
	final AudioItem item;

	Audio164015StreamInfoListener(Audio164015 audio164015,
			AudioItem audioitem) {
		this$0 = audio164015;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata loadresult) {
		this$0.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message as lastBadHtml. Every other code is ignored.
		switch (i) {
			case -3:
			case -1:
				this$0.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
