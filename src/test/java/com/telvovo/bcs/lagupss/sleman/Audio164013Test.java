package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164013: its stream listener has no onError, so a bad page is not remembered. */
@RunWith(RobolectricTestRunner.class)
public class Audio164013Test extends RefreshScreenTest<Audio164013> {
    public Audio164013Test() {
        super(Audio164013.class, "Songs 3", R.array.Audio164013_track_files, R.array.Audio164013_track_titles,
                R.array.Audio164013_track_descriptions, "Audio164013_playlist.json",
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
        podcastRow = true;
    }
}
