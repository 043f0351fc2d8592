/*
 * Reads the tags of one bundled track off the main path and hands them to a listener; the
 * descriptor is used up and closed whatever the outcome.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset track. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this track's bytes inside the asset file;
            // only the first descriptor is read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A failed read still gives a TrackInfo with four empty fields.
            return new TrackInfo("", "", "", "");
        } finally {
            try {
                // An IOException from close is dropped, so the result is still returned.
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
