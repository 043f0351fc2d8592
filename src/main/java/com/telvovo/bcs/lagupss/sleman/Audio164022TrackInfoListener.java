package com.telvovo.bcs.lagupss.sleman;

final class Audio164022TrackInfoListener implements TrackInfoListener {
    final Audio164022 this$0;
    final AudioItem val$item;

    Audio164022TrackInfoListener(Audio164022 audio164022, AudioItem val) {
        this$0 = audio164022;
        val$item = val;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.infoTitle = val$item.title;
        // A null result clears the fields so values from an earlier track are not shown.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        // Fields are filled first so dialog 2 shows this item, scrolled to the top.
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
