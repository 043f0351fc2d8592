/*
 * Track-info callback for Audio164022 that closes dialog 3, copies the result into the owner's
 * info fields and opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164022TrackInfoListener implements TrackInfoListener {
    final Audio164022 owner;
    /**
     * The item whose lookup this listener waits for; its title and description fill the dialog
     * whatever the result.
     */
    final AudioItem val$item;

    Audio164022TrackInfoListener(Audio164022 audio164022, AudioItem val) {
        owner = audio164022;
        val$item = val;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.infoTitle = val$item.title;
        // A null result blanks artist, album and year with empty strings.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = val$item.description;
        // Fields are filled first so dialog 2 shows this item, scrolled to the top.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared after the fields, scroll and showingTrackInfo are set, just
        // before dialog 2 is shown.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
