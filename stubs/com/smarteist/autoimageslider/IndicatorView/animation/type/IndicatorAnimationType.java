// Stand-in for the autoimageslider library's indicator animation types (not served). WORM makes SliderView's
// selected dot stretch towards the next one while a page is swiped.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    /**
     * This stub has only WORM, whereas the library has more types.
     */
    WORM
}
