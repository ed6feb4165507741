// Stand-in for the frescoimageviewer library's ImageViewer (not served): shows the given images full screen in a
// dialog, one Fresco SimpleDraweeView per page. Fresco must be initialised before show(), as the callers do.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Unlike the library's viewer, each page here is a plain SimpleDraweeView with no pinch zoom. The
 * dialog has no swipe-to-dismiss, start position or overlay.
 */
public class ImageViewer {

    public static class Builder<T> {

        private final Context context;
        private final T[] images;
        private GenericDraweeHierarchyBuilder hierarchyBuilder;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.images = images;
            hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(context.getResources());
        }

        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder hierarchyBuilder) {
            this.hierarchyBuilder = hierarchyBuilder;
            return this;
        }

        /**
         * Opens the viewer on the first image; the others are a swipe away. Back closes it.
         */
        public void show() {
            hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            ViewPager pager = new ViewPager(context);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.length;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    SimpleDraweeView view = new SimpleDraweeView(context, hierarchyBuilder.build());
                    view.setImageURI(String.valueOf(images[position]));
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(pager);
            dialog.show();
        }
    }
}
