package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen Audio164019 (no refresh): its stream listener remembers a page that is not a 7.html. */
@RunWith(RobolectricTestRunner.class)
public class Audio164019Test extends ScreenTest<Audio164019> {
    public Audio164019Test() {
        super(Audio164019.class, "Songs 8", R.array.Audio164019_track_files, R.array.Audio164019_track_titles,
                R.array.Audio164019_track_descriptions,
                s -> s.showingTrackInfo, s -> s.lastBadHtml);
        showsFileTags = true;
    }

    @Override
    @Test
    public void trackInfoOfAFileRowShowsItsTitleAndDescription() throws Exception {
        super.trackInfoOfAFileRowShowsItsTitleAndDescription();
        // The pending lookup is cleared, so a recreation does not start it again.
        Bundle saved = new Bundle();
        screen.onSaveInstanceState(saved);
        assertFalse(saved.containsKey("GettingTrackInfo"));
    }
}
