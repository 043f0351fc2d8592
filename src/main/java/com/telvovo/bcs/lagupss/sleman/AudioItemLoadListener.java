/*
 * Forwards a stream-metadata result for one audio item to its player: loads show track info, and
 * error types -3 and -1 keep the returned html in lastBadHtml.
 */
package com.telvovo.bcs.lagupss.sleman;

final class AudioItemLoadListener implements StreamInfoTask.Listener {
	final AudioItem item;
	final Audio164019 audio;
	
	AudioItemLoadListener(Audio164019 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int type) {
		switch (type) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		// Any other error type is dropped without a trace.
		default:
			break;
		}
	}
	
}
