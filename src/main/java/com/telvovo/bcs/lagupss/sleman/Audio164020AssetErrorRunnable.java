package com.telvovo.bcs.lagupss.sleman;

final class Audio164020AssetErrorRunnable implements Runnable {
    final Audio164020 activity;
    final AudioItem item;

    Audio164020AssetErrorRunnable(Audio164020 act, AudioItem it) {
        activity = act;
        item = it;
    }

    /**
     * Fills the same fields as the no-info branch of Audio164020TrackInfoListener, so the dialog shows only the
     * item's title and description.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
