/*
 * Tests InterstitialHelperBase in two parts. Helper stubs the ad calls with a fixed timing and a
 * fixed ad outcome, and writes to a log when the ad is asked for and when the action runs. flow
 * calls show, then onAdFailed, then onAdClosed, adding a marker after each step, so where "run"
 * lands in the log tells which step ran the action. The last test drives the class's static
 * receiver with STATE_CHANGED broadcasts, checking that it keeps the item from the first Paused
 * state.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /** Logs "ad" when the ad is asked to show and "run" when the action runs. */
    static class Helper extends InterstitialHelperBase {
        final StringBuilder log = new StringBuilder();
        final AdDisplayTiming timing;
        final boolean adShown;

        Helper(AdDisplayTiming timing, boolean adShown) {
            this.timing = timing;
            this.adShown = adShown;
        }

        /**
         * isAdLoaded gives the same answer as showAd, so "an ad is there" and "the ad was shown"
         * always go together in a single flow.
         */
        @Override protected boolean isAdLoaded(Activity activity) { return adShown; }
        @Override protected boolean isAdLoading() { return false; }
        @Override protected AdDisplayTiming getTiming() { return timing; }

        @Override
        protected boolean showAd(Activity activity) {
            log.append("ad ");
            return adShown;
        }
    }

    /** Shows, then reports the ad failed and closed; returns the log. */
    private String flow(AdDisplayTiming timing, boolean adShown) {
        Helper h = new Helper(timing, adShown);
        // show must return whether the ad was shown; a null activity is enough because Helper
        // never touches it.
        assertEquals(adShown, h.show(null, () -> h.log.append("run ")));
        // Anything before "| " happened inside show, and "failed" and "closed" are written after
        // their callbacks, so a "run" between them shows which callback ran the action.
        h.log.append("| ");
        h.onAdFailed();
        h.log.append("failed ");
        h.onAdClosed();
        return h.log.append("closed").toString();
    }

    @Test
    public void shownAdRunsActionOnceAtItsMoment() {
        // For example, RUN_ON_CLOSED_OR_FAILED with a shown ad gives "ad | run failed closed": the
        // action ran on onAdFailed, and onAdClosed did not run it a second time.
        assertEquals("run ad | failed closed", flow(AdDisplayTiming.RUN_BEFORE_SHOWING, true));
        assertEquals("ad run | failed closed", flow(AdDisplayTiming.RUN_AFTER_SHOWING, true));
        assertEquals("ad | failed run closed", flow(AdDisplayTiming.RUN_ON_CLOSED, true));
        assertEquals("ad | run failed closed", flow(AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED, true));
    }

    @Test
    public void adNotShownRunsActionOnceAtOnce() {
        // When no ad is shown, both closed timings run the action inside show right after showAd,
        // and neither callback runs it again.
        assertEquals("run ad | failed closed", flow(AdDisplayTiming.RUN_BEFORE_SHOWING, false));
        assertEquals("ad run | failed closed", flow(AdDisplayTiming.RUN_AFTER_SHOWING, false));
        assertEquals("ad run | failed closed", flow(AdDisplayTiming.RUN_ON_CLOSED, false));
        assertEquals("ad run | failed closed", flow(AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED, false));
    }

    private void broadcast(Application app, String state, String title) {
        // Builds a STATE_CHANGED broadcast in the service's form, with an AudioItem whose title
        // tells the test which broadcast was kept.
        Intent intent = new Intent("com.telvovo.bcs.lagupss.sleman.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.telvovo.bcs.lagupss.sleman.extra.STATE", state)
                .putExtra("com.telvovo.bcs.lagupss.sleman.extra.CURRENT_ITEM",
                        new AudioItem("a.mp3", title, "", StreamType.FILE));
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverKeepsItemOfFirstPausedBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(app);
        // awaitingItem and currentItem are static, so the receiver's result is read from the class
        // itself; the Playing broadcast is ignored, and the second Paused does not replace the
        // first.
        InterstitialHelperBase.awaitingItem = true;
        broadcast(app, "Playing", "playing");
        broadcast(app, "Paused", "first");
        broadcast(app, "Paused", "second");
        // Unregistering before the assertion keeps the static receiver from staying registered
        // into later tests.
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals("first", InterstitialHelperBase.currentItem.title);
    }
}
