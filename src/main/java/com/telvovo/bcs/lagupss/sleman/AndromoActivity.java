package com.telvovo.bcs.lagupss.sleman;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the player screens: the content, title and toolbar hooks each screen fills in. */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives a swatch here: -1 ("none") keeps the theme's colours.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** The screens inflate their own menu first; the base adds no items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Whether a screen can go up to a parent: one of its parent class names is a class. */
    public static class ParentReachability {
        public ParentReachability() {
        }

        public boolean isReachable(Activity activity, String variant) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                try {
                    Class.forName(names[i]);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a class of this app
                }
            }
            return false;
        }
    }
}
