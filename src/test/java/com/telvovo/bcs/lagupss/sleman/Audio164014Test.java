package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164014 (no refresh): its file-tag listener drops the tags; its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164014Test extends ScreenTest<Audio164014> {
    public Audio164014Test() {
        super(Audio164014.class, "Songs 4", R.array.Audio164014_track_files, R.array.Audio164014_track_titles,
                R.array.Audio164014_track_descriptions,
                s -> s.showingTrackInfo, s -> s.lastErrorHtml);
        catchesBlinkerSlip = true;
    }
}
