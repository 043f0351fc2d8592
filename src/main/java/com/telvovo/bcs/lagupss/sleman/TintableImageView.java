/*
 * An ImageView that tints its drawable with a ColorStateList, applied as a color filter in the
 * current tint mode. The list comes from a styled attribute at construction, or later from setTint
 * or the bindTint binding helper. Whenever the drawable state changes, the color for the new state
 * is looked up and reapplied, so pressed or selected states can recolor the image.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff.Mode;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList colorStateList;
    private Mode tintMode = Mode.SRC_IN;

    /**
     * No attributes are read here, so the view stays untinted until setTint is called.
     */
    public TintableImageView(Context _context) {
        super(_context);
    }

    public TintableImageView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        initFromAttributes(_context, _attrs, 0);
    }

    public TintableImageView(Context _context, AttributeSet _attrs, int _defStyle) {
        super(_context, _attrs, _defStyle);
        initFromAttributes(_context, _attrs, _defStyle);
    }

    private void updateTint()
    {
        if (colorStateList != null) {
            // If the list has no entry for the current state set, 0 is used as the color.
            final int color = colorStateList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int style)
    {
        try {
            // With a null context, attribute reading is skipped and the view is left untinted.
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, ResourceIds.Styleable.TintableImageView, style, 0);

                final int tintId = a.getResourceId(0, 0);

                // A resource id is preferred and resolved through AppCompatResources; otherwise
                // the same attribute is read directly as a color or color list.
                if (tintId != 0)
                {
                    colorStateList = AppCompatResources.getColorStateList(context, tintId);
                }
                else
                {
                    colorStateList = a.getColorStateList(0);
                }

                a.recycle();

                updateTint();
            }
        } catch (Resources.NotFoundException e) {
            // Tint resource not found; the view stays untinted.
        }
    }

    public static void bindTint(TintableImageView tintableImageView, ObservableInt colorId)
    {
        // The int held by colorId is used as a color value, not a resource id, and wrapped in a
        // single-color list. The mode is always SRC_IN, replacing any tint set from XML.
        tintableImageView.setTint(ColorStateList.valueOf(colorId.get()), Mode.SRC_IN);
    }

    public final void setTint(ColorStateList _colorStateList, Mode mode)
    {
        colorStateList = _colorStateList;
        tintMode = mode;

        // Passing null clears the filter, which removes the tint entirely.
        if (colorStateList != null) {
            final int color = colorStateList.getColorForState(getDrawableState(), 0);

            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A stateless list yields the same color for every state, so re-tinting it would change
        // nothing.
        if (colorStateList != null && colorStateList.isStateful()) {
            updateTint();
        }
    }


}
