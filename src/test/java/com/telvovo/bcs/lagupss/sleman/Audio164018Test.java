/*
 * Runs the RefreshScreenTest suite against Audio164018, with its playlist named
 * Audio164018_playlist.json and the showsFileTags and podcastRow cases switched on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164018: its stream listener remembers any stream that gave empty statistics. */
@RunWith(RobolectricTestRunner.class)
public class Audio164018Test extends RefreshScreenTest<Audio164018> {
    public Audio164018Test() {
        // The playlist asset name after the three track arrays is what sets a refresh screen's
        // arguments apart from those of a plain ScreenTest.
        super(Audio164018.class, "Songs 7", R.array.Audio164018_track_files, R.array.Audio164018_track_titles,
                R.array.Audio164018_track_descriptions, "Audio164018_playlist.json",
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
        podcastRow = true;
    }
}
