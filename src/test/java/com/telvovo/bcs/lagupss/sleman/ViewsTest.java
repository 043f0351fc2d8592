/*
 * Builds SlidingPanel and TintableImageView from attribute sets made with Robolectric and checks
 * what they take from them. For the panel, that is the duration from animationDuration, or 300
 * when the attribute is absent, plus its fade animation. For the image view, that is a colour
 * filter from a literal colour, a colour resource, a ColorStateList that follows the pressed
 * state, or an ObservableInt passed to bindTint. Private fields are read by name, so renaming them
 * breaks these tests.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ObservableInt;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SlidingPanel panel(String duration) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (duration != null) {
            attrs.addAttribute(R.attr.animationDuration, duration);
        }
        return new SlidingPanel(context, attrs.build());
    }

    private TintableImageView tinted(String tint) {
        return new TintableImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build());
    }

    @Test
    public void slidingPanelReadsDurationAndLoadsFade() {
        SlidingPanel withAttr = panel("750");
        assertEquals(750, (int) ReflectionHelpers.getField(withAttr, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(panel(null), "duration"));
        assertTrue(ReflectionHelpers.getField(withAttr, "fadeAnimation") instanceof AlphaAnimation);
        // Calling the listener directly, with a null animation, acts as the end of the fade. The
        // panel is then expected to be GONE.
        withAttr.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, withAttr.getVisibility());
    }

    @Test
    public void tintableImageViewTintsFromColourAndColourResource() {
        assertEquals(new PorterDuffColorFilter(0xff00ff00, Mode.SRC_IN), tinted("#ff00ff00").getColorFilter());
        int red = context.getResources().getColor(android.R.color.holo_red_dark);
        assertEquals(new PorterDuffColorFilter(red, Mode.SRC_IN), tinted("@android:color/holo_red_dark").getColorFilter());
    }

    @Test
    public void setTintFollowsStateAndBindTintUsesTheValue() {
        TintableImageView view = new TintableImageView(context);
        // The empty state set matches any state, so it must come after the pressed entry. The
        // unpressed view gets BLUE and the pressed one gets RED.
        int[][] states = {{android.R.attr.state_pressed}, {}};
        view.setTint(new ColorStateList(states, new int[] {Color.RED, Color.BLUE}), Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, Mode.MULTIPLY), view.getColorFilter());
        // A null tint list is expected to clear the filter rather than keep the last colour.
        view.setTint(null, Mode.SRC_IN);
        assertNull(view.getColorFilter());
        TintableImageView.bindTint(view, new ObservableInt(0xff123456));
        // bindTint is expected to apply the ObservableInt's value with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xff123456, Mode.SRC_IN), view.getColorFilter());
    }
}
