/*
 * Resolves theme attributes to resource ids or colours. getThemedContext wraps a context in a
 * given theme so the colour getters read that theme's values. Each colour lookup returns a given
 * default when the attribute is not set; getPrimaryColor and resolveColor use 0.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the screens' toolbar theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Passing true follows references through to the final resource.
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context themed) {
        return colorOf(themed, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryColor(Context themed, int fallback) {
        return colorOf(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int colorOf(Context themed, int attr, int fallback) {
        TypedValue tv = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, tv, true)) {
            return fallback;
        }
        // An attribute that points at a colour resource is loaded through ContextCompat, which
        // gives the default colour of a state list. A literal colour is taken from data as is.
        return tv.resourceId != 0 ? ContextCompat.getColor(themed, tv.resourceId) : tv.data;
    }

    static int resolveColor(Context context, int attr) {
        return colorOf(context, attr, 0);
    }
}
