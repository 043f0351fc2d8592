package com.telvovo.bcs.lagupss.sleman;

/* Runnable that shows the track info dialog without any metadata */
final class Audio164012AssetErrorRunnable implements Runnable {

	final Audio164012 owner;
	final AudioItem item;

	Audio164012AssetErrorRunnable(Audio164012 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Audio164012.access$5000(owner);
		// Called before the fields are set, unlike the listener in Audio164012TrackInfoListener.
		Audio164012.access$5200(owner);
		owner.trackTitle = item.title;
		// Metadata is always blank here; only the title and description come from the item.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio164012.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);// show the info dialog with empty metadata fields
	}
}
