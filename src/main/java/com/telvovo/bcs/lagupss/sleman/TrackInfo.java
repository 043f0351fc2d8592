/*
 * Builds the four tags from a MediaMetadataRetriever that already has its data source, turning
 * every missing tag into "" so callers need not test for null.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.media.MediaMetadataRetriever;

/** The tags of a file track; "" for a missing one. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * RemoteInfoTask passes four empty strings here when a read fails.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        // The year tag comes first; when it is missing, the date tag is used instead, in whatever
        // form the file stores it.
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.isEmpty()) {
            year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
