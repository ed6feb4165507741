// Stand-in for the autoimageslider library's SliderView (not served): a ViewPager over a SliderViewAdapter with
// dot indicators drawn on top and optional automatic paging.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

/**
 * Offers only a subset of the library's setters. It paints its dots itself in dispatchDraw, at a
 * fixed size and place, instead of using a separate indicator view whose radius, padding and
 * gravity can be set.
 */
public class SliderView extends FrameLayout {

    private final ViewPager viewPager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SliderViewAdapter<?> adapter;
    private IndicatorAnimationType indicatorAnimation;
    private int indicatorSelectedColor = Color.WHITE;
    private int indicatorUnselectedColor = Color.GRAY;
    private int autoCycleDirection;
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private boolean cyclingBack;
    private int scrollPosition;
    private float scrollOffset;

    // Moves one page and, while auto cycle is on, schedules the next move.
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = adapter.getCount();
            if (count > 1) {
                int current = viewPager.getCurrentItem();
                if (autoCycleDirection == 2) {
                    // 2 goes back and forth between the first and the last page.
                    if (current == count - 1) {
                        cyclingBack = true;
                    } else if (current == 0) {
                        cyclingBack = false;
                    }
                    viewPager.setCurrentItem(cyclingBack ? current - 1 : current + 1);
                } else {
                    // Any direction other than 2, including 1, moves forward and wraps to the
                    // first page, whereas the library's direction 1 cycles to the left.
                    viewPager.setCurrentItem((current + 1) % count);
                }
            }
            if (autoCycle) {
                postDelayed(this, scrollTimeInSec * 1000L);
            }
        }
    };

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollPosition = position;
                scrollOffset = positionOffset;
                invalidate();
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        viewPager.setAdapter(adapter);
    }

    public void setIndicatorAnimation(IndicatorAnimationType indicatorAnimation) {
        this.indicatorAnimation = indicatorAnimation;
        invalidate();
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        viewPager.setPageTransformer(false, animation);
    }

    public void setAutoCycleDirection(int autoCycleDirection) {
        this.autoCycleDirection = autoCycleDirection;
    }

    public void setIndicatorSelectedColor(int color) {
        indicatorSelectedColor = color;
        invalidate();
    }

    public void setIndicatorUnselectedColor(int color) {
        indicatorUnselectedColor = color;
        invalidate();
    }

    public void setScrollTimeInSec(int scrollTimeInSec) {
        this.scrollTimeInSec = scrollTimeInSec;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
    }

    public void startAutoCycle() {
        removeCallbacks(cycle);
        postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The view exists before an adapter is set, and then has no dots to draw.
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        float radius = 4 * getResources().getDisplayMetrics().density;
        float gap = radius * 4;
        float y = getHeight() - radius * 4;
        float start = (getWidth() - gap * (count - 1)) / 2;
        paint.setColor(indicatorUnselectedColor);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + gap * i, y, radius, paint);
        }
        paint.setColor(indicatorSelectedColor);
        float x = start + gap * scrollPosition;
        if (indicatorAnimation == IndicatorAnimationType.WORM) {
            // The front of the dot reaches the next one in the first half of a swipe, its back follows in the second.
            float head = x + gap * Math.min(1f, scrollOffset * 2);
            float tail = x + gap * Math.max(0f, scrollOffset * 2 - 1);
            canvas.drawRoundRect(tail - radius, y - radius, head + radius, y + radius, radius, radius, paint);
        } else {
            canvas.drawCircle(start + gap * viewPager.getCurrentItem(), y, radius, paint);
        }
    }
}
