package com.telvovo.bcs.lagupss.sleman;

final class Audio164015AssetErrorRunnable implements Runnable {

	final Audio164015 this$0;
	final AudioItem item;

	Audio164015AssetErrorRunnable(Audio164015 audio164015,
			AudioItem audioitem) {
		this$0 = audio164015;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
