package com.telvovo.bcs.lagupss.sleman;

/**
 * Shows dialog 2 with only the item's own title and description. The artist, album, year and
 * stream fields are blank.
 */
final class Audio164014AssetErrorRunnable implements Runnable {
    final Audio164014 owner;
    final AudioItem item;

    Audio164014AssetErrorRunnable(Audio164014 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        // The lookup is over: the pending item is cleared, so a state save from here on does
        // not restart it.
        owner.pendingTrackItem = null;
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
