package com.telvovo.bcs.lagupss.sleman;

/**
 * Bound to one item. Results are passed on to the outer activity together with that item.
 */
final class Audio164015$16 implements LoadListener.Callback {

	final Audio164015 this$0;
	final AudioItem item;

	Audio164015$16(Audio164015 audio164015,
			AudioItem audioitem) {
		this$0 = audio164015;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		Audio164015.access$3000(this$0, item, loadresult);
	}

	@Override
	public final void onMessage(String s, int i) {
		// Only codes -3 and -1 keep the message as errorMessage. Every other code is ignored.
		switch (i) {
			case -3:
			case -1:
				this$0.errorMessage = s;
				break;
			default:
				break;
		}
	}
}
