/*
 * Turns a finished lookup into dialog 2, with the title and description from the item and artist,
 * album and year from the result.
 */
package com.telvovo.bcs.lagupss.sleman;

	final class Audio164015TrackInfoListener implements TrackInfoListener {

		final Audio164015 owner;
		final AudioItem item;

		Audio164015TrackInfoListener(Audio164015 audio164015,
				AudioItem audioitem) {
			owner = audio164015;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackdetails) {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			// A null result blanks these three fields, so no earlier track's values remain.
			if (trackdetails != null) {
				owner.trackInfoArtist = trackdetails.artist;
				owner.trackInfoAlbum = trackdetails.album;
				owner.trackInfoYear = trackdetails.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// The pending item is cleared only after every field is set.
			owner.gettingTrackItem = null;
			owner.showDialog(2);
		}
	}
