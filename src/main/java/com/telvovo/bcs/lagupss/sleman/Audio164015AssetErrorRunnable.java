/*
 * Shows dialog 2 for an item using only its own title and description, clearing the lookup state
 * and blanking every other field.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164015AssetErrorRunnable implements Runnable {

	final Audio164015 owner;
	final AudioItem item;

	Audio164015AssetErrorRunnable(Audio164015 audio164015,
			AudioItem audioitem) {
		owner = audio164015;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 goes first, so it is not left behind dialog 2.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
