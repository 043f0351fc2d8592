/*
 * Track-info callback for Audio164009 that closes dialog 3, copies the lookup result into the
 * owner's trackInfo fields and opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164009TrackInfoListener implements TrackInfoListener {

    final Audio164009 owner;
    final AudioItem item;

    Audio164009TrackInfoListener(final Audio164009 av, final AudioItem audioItem) {
        owner = av;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year with empty strings, while title and
        // description still come from the item, so the dialog always has the item's title.
        if (track == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All fields are filled before dialog 2 is shown, so it shows this track's values, scrolled
        // to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        // The pending item is cleared only after every field is stored, and before dialog 2 opens.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
