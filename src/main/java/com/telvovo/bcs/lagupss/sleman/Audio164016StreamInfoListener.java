/*
 * Stream-info callback for Audio164016 that hands a loaded result, with its item, to the owner's
 * showTrackInfo.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164016StreamInfoListener implements StreamInfoTask.Listener {
	final Audio164016 audio;
	final AudioItem item;
	Audio164016StreamInfoListener(Audio164016 audio, AudioItem object) {
		this.audio = audio;
		this.item = object;
	}
	
	@Override
	public final void onLoaded(final StreamMetadata result) {
		audio.showTrackInfo(item, result);				
	}
	
	@Override
	public final void onError(final String html, final int error) {
		// Only -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		switch (error) {
			case -3:	
			case -1:
				audio.lastBadHtml=html; break;
			default:
				break;
		}					
	}
}
