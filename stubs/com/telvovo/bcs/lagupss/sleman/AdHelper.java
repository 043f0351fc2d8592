package com.telvovo.bcs.lagupss.sleman;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad, so the ad container stays
 * empty and gone, and no interstitial flow is ever left running.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }

    static void onFlowComplete() {
    }
}
