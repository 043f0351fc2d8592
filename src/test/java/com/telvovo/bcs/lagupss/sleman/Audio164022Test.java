/*
 * Runs the RefreshScreenTest suite against Audio164022 with its track arrays and playlist asset,
 * and with the showsFileTags and catchesBlinkerSlip cases on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164022: its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164022Test extends RefreshScreenTest<Audio164022> {
    public Audio164022Test() {
        // Arguments follow the refresh order: title, file, title and description arrays, playlist
        // asset name, then the two field readers.
        super(Audio164022.class, "Songs 11", R.array.Audio164022_track_files, R.array.Audio164022_track_titles,
                R.array.Audio164022_track_descriptions, "Audio164022_playlist.json",
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
        catchesBlinkerSlip = true;
    }
}
