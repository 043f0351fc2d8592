/*
 * Runs the ScreenTest suite against Audio164010, a screen without refresh, with its own three
 * track arrays and the showsFileTags case switched on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164010 (no refresh). */
@RunWith(RobolectricTestRunner.class)
public class Audio164010Test extends ScreenTest<Audio164010> {
    public Audio164010Test() {
        // The lambdas give the base class the screen's showingTrackInfo and lastBadHtml fields to
        // read.
        super(Audio164010.class, "Songs 2", R.array.Audio164010_track_files, R.array.Audio164010_track_titles,
                R.array.Audio164010_track_descriptions,
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
    }
}
