package com.telvovo.bcs.lagupss.sleman;

final class ShowTrackInfoRunnable
	implements Runnable
{
	final Audio164023 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio164023 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same display as the info listener, but without fetched info: artist, album and year are
		// always blank.
		owner.removeDialog(3);
		Audio164023.access$5000(owner);
		Audio164023.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio164023.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
