/*
 * Pager adapter that shows one Picasso-loaded image per URL, creating each page's ImageView on
 * demand and removing it when the pager drops the page.
 */
package com.prilafen.connect.Common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

public class ViewPagerImager extends PagerAdapter {

    private Context context;
    private String[] imageUrls;

    public ViewPagerImager(Context context, String[] imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        // Page count is the URL array's length, so the array must not be null.
        return imageUrls.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        ImageView imageView = new ImageView(context);
        Picasso.get().load(imageUrls[position]).fit().centerCrop().into(imageView);

        // The page must be added to the container here; PagerAdapter does not add the returned
        // object itself.
        container.addView(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }
}
