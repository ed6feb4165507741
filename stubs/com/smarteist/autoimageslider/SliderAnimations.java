// Stand-in for the autoimageslider library's page animations (not served). Each one is the page transformer
// SliderView hands to its ViewPager.
package com.smarteist.autoimageslider;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * This stub has only one animation, whereas the library has many.
 */
public enum SliderAnimations implements ViewPager.PageTransformer {
    // Pages slide as usual and fade to half opacity as they leave the centre.
    SIMPLETRANSFORMATION;

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1 - Math.min(1f, Math.abs(position)) / 2);
    }
}
