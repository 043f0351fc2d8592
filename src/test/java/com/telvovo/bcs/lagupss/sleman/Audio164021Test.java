/*
 * Runs the ScreenTest suite against Audio164021, a screen without refresh, with the showsFileTags
 * case switched on.
 */
package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164021 (no refresh). */
@RunWith(RobolectricTestRunner.class)
public class Audio164021Test extends ScreenTest<Audio164021> {
    public Audio164021Test() {
        // The second lambda points the base at lastErrorHtml, not lastBadHtml, as the field it
        // reads for this screen's page.
        super(Audio164021.class, "Songs 10", R.array.Audio164021_track_files, R.array.Audio164021_track_titles,
                R.array.Audio164021_track_descriptions,
                s -> s.showingTrackInfo, s -> s.lastErrorHtml);
        showsFileTags = true;
    }
}
