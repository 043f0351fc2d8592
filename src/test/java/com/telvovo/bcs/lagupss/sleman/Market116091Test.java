/*
 * Tests Market116091.runIntent using a fake store activity that accepts only the schemes given to
 * it. The market link must open when the market scheme resolves, the web link when only http does,
 * and with neither a toast must show the unable_to_open_market_link text.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market116091Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the link with a store app that takes only the given schemes; returns what was started. */
    private Intent runWithSchemes(String... schemes) {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the registered scheme filters decide what can start.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName store = new ComponentName("store.app", "store.app.Main");
        // The component must be registered before its intent filters are added, and each scheme
        // gets its own VIEW filter with the default category.
        pm.addActivityIfNotPresent(store);
        for (String scheme : schemes) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            pm.addIntentFilterForActivity(store, filter);
        }
        new Market116091().runIntent(app);
        // Returns null when runIntent started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensMarketLink() {
        Intent started = runWithSchemes("market", "http");
        assertEquals("market://details?id=com.telvovo.bcs.lagupss.sleman", started.getDataString());
        // Masking the flags checks that FLAG_ACTIVITY_NEW_TASK is set, which Android requires when
        // an activity is started from the application context rather than from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void fallsBackToWebLink() {
        assertEquals("http://play.google.com/store/apps/details?id=com.telvovo.bcs.lagupss.sleman",
                runWithSchemes("http").getDataString());
    }

    @Test
    public void toastsWhenNoAppTakesEither() {
        // With no schemes registered, neither link resolves, so nothing is started and only the
        // toast remains.
        assertNull(runWithSchemes());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
