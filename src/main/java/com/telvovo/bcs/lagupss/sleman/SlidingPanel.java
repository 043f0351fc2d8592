/*
 * A LinearLayout panel that reads a duration from its styled attributes, loads a fade animation
 * and holds a listener that hides the panel once an animation ends. SavedState carries one
 * visibility int through the view's saved state.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean visible = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SlidingPanel, 0, 0);

        // Index 0 is the first attribute of the SlidingPanel styleable; when the layout omits it,
        // 300 is returned, the same value the field starts with.
        duration = a.getInt(
                0,
                300);

        // Recycle only after every value has been read, since the array is handed back for reuse.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation animation) {}
        @Override public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking layout space once the
            // animation finishes.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility = 0;

        private SavedState(Parcel in) {
            super(in);

            visibility = in.readInt();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The int is written after the superclass state, the same order the Parcel constructor
            // reads it; changing one order without the other misreads the parcel.
            out.writeInt(visibility);
        }
    }
}
