/*
 * Fills the owner's info fields for one item without any fetched details and then opens dialog 2.
 * Title and description come from the item; artist, album, year and shoutcast are blanked, and the
 * scroll goes back to the top.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164022AssetErrorRunnable implements Runnable {
    final Audio164022 owner;
    final AudioItem val$item;

    Audio164022AssetErrorRunnable(Audio164022 audio164022, AudioItem val) {
        owner = audio164022;
        val$item = val;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both references are cleared before dialog 2 opens.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = val$item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = val$item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
