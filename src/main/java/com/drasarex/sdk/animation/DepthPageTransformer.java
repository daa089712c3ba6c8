package com.drasarex.sdk.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth paging: the page leaving to the left slides out as usual, the page coming from the right
 * stays in place behind it, fading in and growing from MIN_SCALE.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0f);
        } else if (position <= 0) {
            // the current page, or the one leaving to the left: the default slide
            page.setAlpha(1f);
            // These are reset because a page that was entering earlier still carries its fade and
            // scale.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // the page coming in from the right: held in place against the slide, so it rises
            // from behind
            page.setAlpha(1f - position);
            // This cancels the slide. Example: a width of 1080 at position 0.5 gives -540 px, so
            // the page stays put.
            page.setTranslationX(page.getWidth() * -position);
            // Position 1 gives 0.75, 0.5 gives 0.875, and 0 gives full size.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
