package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.Test;

import radiohost.RadioHost;

/** The jobs of a screen whose menu refreshes its playlist row (a .m3u, .pls or podcast row). */
abstract class RefreshScreenTest<T extends AndromoActivity> extends ScreenTest<T> {
    private static final int PLAYLIST_ROW = 3;

    private final String playlistFile;
    boolean podcastRow;

    RefreshScreenTest(Class<T> type, String title, int files, int titles, int descriptions,
            String playlistFile, Predicate<T> showingTrackInfo, Function<T, String> rememberedBadPage) {
        super(type, title, files, titles, descriptions, showingTrackInfo, rememberedBadPage);
        this.playlistFile = playlistFile;
    }

    @Test
    public void refreshExpandsThePlaylistRowSavesItAndTheNextStartLoadsIt() throws IOException {
        open();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        radio(true);
        menu(R.id.refresh);
        // A podcast row becomes one row for each file of the feed;
        // a playlist row becomes the host's stream and each of its files.
        int rows = titles.length + radio.getTracks().size() - (podcastRow ? 1 : 0);
        assertEquals(rows, list().getAdapter().getItemCount());
        assertEquals(podcastRow ? RadioHost.titleOf(radio.getTracks().get(0)) : "Radio host live",
                rowTitle(PLAYLIST_ROW));
        assertTrue(new File(host.app.getFilesDir(), playlistFile).exists());
        radio.stop();
        radio = null;
        open();
        assertEquals(rows, list().getAdapter().getItemCount());
    }
}
