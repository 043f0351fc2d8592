package com.telvovo.bcs.lagupss.sleman;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher screen: its file-tag listener blanks the tags, and its stream listener has no onError. */
@RunWith(RobolectricTestRunner.class)
public class Audio164009Test extends RefreshScreenTest<Audio164009> {
    public Audio164009Test() {
        super(Audio164009.class, "Songs 1", R.array.Audio164009_track_files, R.array.Audio164009_track_titles,
                R.array.Audio164009_track_descriptions, "Audio164009_playlist.json",
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
    }
}
