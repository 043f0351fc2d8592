/*
 * Track-info callback for Audio164014 that closes dialog 3, fills the owner's trackInfo fields
 * from the result and the item, then opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164014TrackInfoListener implements TrackInfoListener {
    final Audio164014 owner;
    final AudioItem item;

    Audio164014TrackInfoListener(Audio164014 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // pendingTask is nulled before the fields are written, so the owner holds no task once
        // this result is stored.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year; title and description always come from
        // the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are filled before dialog 2 opens, so it shows the new values at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, just before dialog 2
        // opens.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
