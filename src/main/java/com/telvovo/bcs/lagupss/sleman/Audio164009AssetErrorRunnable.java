/*
 * Ends a track-info lookup for Audio164009 without metadata: it closes dialog 3, clears the
 * owner's lookup state and opens dialog 2 with only the item's title and description.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164009AssetErrorRunnable implements Runnable {

    final Audio164009 owner;
    final AudioItem item;

    Audio164009AssetErrorRunnable(final Audio164009 av, final AudioItem audioItem) {
        owner = av;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        // Both the task and the pending item are nulled before any field is written, so neither is
        // left set while dialog 2 is shown.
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
