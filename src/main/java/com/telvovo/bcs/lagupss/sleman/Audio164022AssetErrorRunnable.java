package com.telvovo.bcs.lagupss.sleman;

final class Audio164022AssetErrorRunnable implements Runnable {
    final Audio164022 this$0;
    final AudioItem val$item;

    Audio164022AssetErrorRunnable(Audio164022 audio164022, AudioItem val) {
        this$0 = audio164022;
        val$item = val;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
