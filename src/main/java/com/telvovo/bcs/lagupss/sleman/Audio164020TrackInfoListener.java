/*
 * Track-info callback for Audio164020 that closes dialog 3, stores the result and the item's title
 * and description in the owner's trackInfo fields, and opens dialog 2.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164020TrackInfoListener implements TrackInfoListener {
    final Audio164020 activity;
    final AudioItem item;

    Audio164020TrackInfoListener(Audio164020 act, AudioItem it) {
        activity = act;
        item = it;
    }

    @Override
    public final void onTrackInfo(TrackInfo streamTrackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result gives empty strings, not null, for artist, album and year, so the dialog
        // shows only the item's title and description.
        if (streamTrackInfo != null) {
            activity.trackInfoArtist = streamTrackInfo.artist;
            activity.trackInfoAlbum = streamTrackInfo.album;
            activity.trackInfoYear = streamTrackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // gettingTrackInfoItem is cleared only after every field is set and the scroll reset, just
        // before dialog 2 opens.
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
