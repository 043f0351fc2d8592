/*
 * Runs the ScreenTest suite against Audio164023, a screen without refresh, with the showsFileTags
 * case switched on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164023 (no refresh): its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164023Test extends ScreenTest<Audio164023> {
    public Audio164023Test() {
        // No playlist asset is passed; the two lambdas give the base the screen's showingTrackInfo
        // and lastBadHtml fields to check.
        super(Audio164023.class, "Songs 12", R.array.Audio164023_track_files, R.array.Audio164023_track_titles,
                R.array.Audio164023_track_descriptions,
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
    }
}
