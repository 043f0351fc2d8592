package com.telvovo.bcs.lagupss.sleman;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market116091. This build is for neither the Amazon nor the Google Play flavour,
 * so both flags are false.
 */
final class MarketLinkUtils {
    static boolean isAmazonStore() {
        return false;
    }

    static boolean isGooglePlayStore() {
        return false;
    }

    /** The Amazon slug for a "details?id=" sublink, or "" when there is none. */
    static String resolveAmazonId(String sublink) {
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    /** The Play web address for a "details?" or "developer?" sublink, or "" when there is none. */
    static String resolveMarketId(Context context, String sublink) {
        return sublink.startsWith("details?") || sublink.startsWith("developer?")
                ? "http://play.google.com/store/apps/" + sublink : "";
    }

    static void openLink(Context context, String uri, String fallbackUrl) {
        if (!view(context, uri) && !view(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
