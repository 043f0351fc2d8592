/*
 * Checks what SetRingtoneService broadcasts after it is handed an intent for a web track to set as
 * the alarm sound. In the first test a RadioHost serves the assets folder. The test expects a
 * RINGTONE_SET action, and it expects the alarm sound to hold the same bytes as the asset file. In
 * the second test no host is started, and the test expects ERROR.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radiohost.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aWebTrackIsDownloadedAndSetAsTheAlarmSound() throws Exception {
        // This serves src/main/assets on port 8765, the port the hard-coded URL below points at.
        // Stopping it in finally frees the port even when an assertion fails.
        RadioHost radio = new RadioHost(RadioHost.DEFAULT_PORT, new File("src/main/assets"), true).start();
        try {
            set("http://127.0.0.1:8765/tracks/audio164013_1.mp3");
            assertEquals("RINGTONE_SET", lastBroadcast());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // The whole content is compared with the asset file, so a partial or altered copy
                // fails the test.
                assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio164013_1.mp3").toPath()),
                        in.readAllBytes());
            }
        } finally {
            radio.stop();
        }
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        set("http://127.0.0.1:8765/tracks/audio164013_1.mp3");
        // No host is started in this test, so the same URL cannot be fetched.
        assertEquals("ERROR", lastBroadcast());
    }

    private void set(String uri) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", null, StreamType.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work on the test thread, so its broadcast is already
        // recorded when set returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String action = sent.get(sent.size() - 1).getAction();
        // This keeps only the text after the last dot of the action, so an action ending in
        // .RINGTONE_SET gives RINGTONE_SET. If nothing was broadcast, get(-1) throws.
        return action.substring(action.lastIndexOf('.') + 1);
    }
}
