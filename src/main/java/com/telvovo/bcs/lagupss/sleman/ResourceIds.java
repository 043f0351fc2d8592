package com.telvovo.bcs.lagupss.sleman;

/**
 * The styleables of the app's own views (res/values/attrs_views.xml).
 */
final class ResourceIds {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
