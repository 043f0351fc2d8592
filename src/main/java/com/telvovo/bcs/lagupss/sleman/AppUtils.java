package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;

/** The app's own name, for texts that have no track to name. */
final class AppUtils {
    private AppUtils() {
    }

    /** The app label's string resource; 0 (never -1, the callers' "not fetched") when it has none. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
