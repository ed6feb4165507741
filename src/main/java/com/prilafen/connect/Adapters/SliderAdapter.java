/*
 * Feeds a list of slider items to an auto image slider, one page per item. Each page loads the
 * item's photo URL with Picasso into a shape-clipped image view. A tap on the page initializes
 * Fresco and opens that single photo in a full-screen viewer. The list is kept as passed, so the
 * page count reads its current size.
 */
package com.prilafen.connect.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilafen.connect.R;
import com.prilafen.connect.model.SliderItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.google.android.material.imageview.ShapeableImageView;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    /**
     * The empty list set here is replaced by the constructor argument.
     */
    private List<SliderItem> mSliderItems = new ArrayList<>();
    private Context context;

    public SliderAdapter(List<SliderItem> mSliderItems, Context context) {
        this.mSliderItems = mSliderItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mSliderItems.size();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        // Inflated with a null parent, so the root's layout attributes are not resolved against a
        // parent view.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.slider_layout, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(final SliderAdapterVH viewHolder, int position) {

        SliderItem sliderItem = mSliderItems.get(position);

        final String photo = sliderItem.getPhoto();

        // Rounds only the two bottom corners by 10, leaving the top corners square.
        viewHolder.imageViewBackground.setShapeAppearanceModel(viewHolder.imageViewBackground.getShapeAppearanceModel()
                .toBuilder().setBottomLeftCorner(0, 10)
                .setBottomRightCorner(0, 10)
                .build());

        Picasso.get().load(photo).fit().centerCrop().into(viewHolder.imageViewBackground);

        // A new listener is set on every bind and captures this position's photo, replacing the
        // one from the item previously bound to this holder.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                        .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                        .setResizeAndRotateEnabledForNetwork(true)
                        .setDownsampleEnabled(true)
                        .build();

                // Fresco is initialized here, on each tap, before the viewer is built; the viewer
                // draws the image through Fresco.
                Fresco.initialize(context, config);

                try {
                    String[] imageUrl = {photo};

                    GenericDraweeHierarchyBuilder builder =
                            GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                                    .setProgressBarImage(R.drawable.ic_baseline_lens_24);

                    new ImageViewer.Builder<>(context, imageUrl)
                            .setCustomDraweeHierarchyBuilder(builder)
                            .show();
                } catch (Exception e) {

                }

            }
        });

    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        ShapeableImageView imageViewBackground;
        /**
         * Kept in its own field so onBindViewHolder can attach the click listener to the page's
         * root view.
         */
        View itemView;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.shapable_slider);
            this.itemView = itemView;
        }
    }
}
