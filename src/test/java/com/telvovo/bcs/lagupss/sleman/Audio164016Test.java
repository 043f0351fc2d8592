/*
 * Runs the ScreenTest suite against Audio164016, a screen without refresh, with both the
 * showsFileTags and catchesBlinkerSlip cases switched on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164016 (no refresh): its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164016Test extends ScreenTest<Audio164016> {
    public Audio164016Test() {
        // No playlist asset name is passed, unlike the RefreshScreenTest screens; the lambdas hand
        // the base the screen's showingTrackInfo and lastBadHtml fields.
        super(Audio164016.class, "Songs 6", R.array.Audio164016_track_files, R.array.Audio164016_track_titles,
                R.array.Audio164016_track_descriptions,
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
        catchesBlinkerSlip = true;
    }
}
