package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164015: its file-tag listener drops the tags; its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164015Test extends RefreshScreenTest<Audio164015> {
    public Audio164015Test() {
        super(Audio164015.class, "Songs 5", R.array.Audio164015_track_files, R.array.Audio164015_track_titles,
                R.array.Audio164015_track_descriptions, "Audio164015_playlist.json",
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        catchesBlinkerSlip = true;
    }
}
