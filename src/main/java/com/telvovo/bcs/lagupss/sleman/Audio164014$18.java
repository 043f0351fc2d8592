package com.telvovo.bcs.lagupss.sleman;

/**
 * Shows dialog 2 with only the item's own title and description. The artist, album, year and
 * stream fields are blank.
 */
final class Audio164014$18 implements Runnable {
    final Audio164014 owner;
    final AudioItem item;

    Audio164014$18(Audio164014 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio164014.hideRefreshProgress(owner);
        // Views are updated before the fields are reset here, so they still show the previous
        // values at this point.
        Audio164014.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio164014.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
