/*
 * Passes a loaded stream result with its item on to activity.showTrackInfo and keeps the error
 * text for two error codes.
 */
package com.telvovo.bcs.lagupss.sleman;

final class TrackLoadCallback implements StreamInfoTask.Listener {
	
	final AudioItem item;
	final Audio164010 activity;
		
	TrackLoadCallback(Audio164010 audio, final AudioItem item1) {
		activity = audio;
		item = item1;
	}

	@Override
	public final void onError(String s, int i) {
		// For codes -3 and -1 the text goes to lastBadHtml; any other code is ignored.
		switch(i) {
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onLoaded(StreamMetadata loadresult) {
		activity.showTrackInfo(item, loadresult);
	}
}
