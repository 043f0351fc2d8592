/*
 * Runs the RefreshScreenTest suite against Audio164020 with its own track arrays, its playlist
 * asset and the showsFileTags case switched on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164020: its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164020Test extends RefreshScreenTest<Audio164020> {
    public Audio164020Test() {
        // Unlike most screens here, the second lambda reads lastErrorHtml rather than lastBadHtml,
        // so that is the field the base checks for this screen.
        super(Audio164020.class, "Songs 9", R.array.Audio164020_track_files, R.array.Audio164020_track_titles,
                R.array.Audio164020_track_descriptions, "Audio164020_playlist.json",
                s -> s.showingTrackInfo, s -> s.lastErrorHtml);
        showsFileTags = true;
    }
}
