package com.telvovo.bcs.lagupss.sleman;

/* Callback that hands the load result or status message to the activity */
final class Audio164012StreamInfoListener implements LoadListener.Callback {
	
	final Audio164012 owner;
	final AudioItem item;
	
	Audio164012StreamInfoListener(Audio164012 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 keep the message, in lastBadHtml. Every other code is dropped.
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		default:
			break;
		};
	}

	@Override
	public final void onResult(LoadResult result) {
		// The result is handed back together with the item this callback was made for.
		Audio164012.access$3000(owner, item, result);
	}

}
