package com.telvovo.bcs.lagupss.sleman;

/**
 * Bound to one item. Results are passed on to the outer activity together with that item.
 */
final class Audio164015StreamInfoListener implements StreamInfoTask.Listener {

	final Audio164015 owner;
	final AudioItem item;

	Audio164015StreamInfoListener(Audio164015 audio164015,
			AudioItem audioitem) {
		owner = audio164015;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata loadresult) {
		owner.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message as lastBadHtml. Every other code is ignored.
		switch (i) {
			case -3:
			case -1:
				owner.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
