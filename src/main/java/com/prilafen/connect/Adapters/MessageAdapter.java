/*
 * Binds a list of chat messages to rows that show either a text bubble or an image thumbnail,
 * chosen by each message's isType flag. The sender is compared with userID to align the row to the
 * end for the current user and to the start for others, and to pick which of two bubble layouts
 * stays visible while the other is collapsed to zero size. Every row also carries a date header
 * that is shown only when the message falls on a different calendar day from the one before it in
 * the list. Tapping an image row opens that image full screen.
 */
package com.prilafen.connect.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;
import com.prilafen.connect.model.Message;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private Context context;
    /**
     * Compared with each message's sender to tell the user's own messages from received ones.
     */
    private String userID;
    /**
     * Stored as passed and read by position on every bind, so changes to it need an adapter
     * notification before they show.
     */
    private List<Message> mMessagesList;

    public MessageAdapter(List<Message> mMessagesList, String userID, Context context) {
        this.mMessagesList = mMessagesList;
        this.userID = userID;
        this.context = context;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_message, parent, false);
        return new MessageViewHolder(view);
    }

    /**
     * Holds both bubble variants: messageText, timeStampText and linearLayout1 for received text,
     * messageText2, timeStamp2 and linearLayout2 for own text, plus the image view and the shared
     * date header.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ShapeableImageView shapeableImageView;
        public TextView messageText, messageText2, timeStampText, timeStamp2, generalTimestampText;
        public LinearLayout container, linearLayout1, linearLayout2;
        public ProductEditLitsener productEditLitsener;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_message);
            timeStampText = itemView.findViewById(R.id.text_message_timestamp);
            generalTimestampText = itemView.findViewById(R.id.text_message_timestamp_general);
            container = itemView.findViewById(R.id.custom_message_layout);
            shapeableImageView = itemView.findViewById(R.id.image_message);
            messageText2 = itemView.findViewById(R.id.text_message2);
            timeStamp2 = itemView.findViewById(R.id.text_message_timestamp2);
            linearLayout1 = itemView.findViewById(R.id.linear1);
            linearLayout2 = itemView.findViewById(R.id.linear2);

        }

        public void setProductEditLitsener(ProductEditLitsener productEditLitsener) {
            this.productEditLitsener = productEditLitsener;
        }


        /**
         * Forwards the click with the holder's current adapter position and false, so
         * productEditLitsener has to be set before a click arrives.
         */
        @Override
        public void onClick(View v) {
            productEditLitsener.onClick(v, getAdapterPosition(), false);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position) {

        final Message model = mMessagesList.get(position);

        // params collapses a view to 0 by 0 so it takes no space, and params1 restores a
        // wrap-content size; both are reapplied on every bind because one holder can serve text
        // rows and image rows in turn.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // isType true means a text message; false means getMessage holds an image URL.
        if (model.isType()) {

            // Collapses the image view and drops any click listener left on this holder by an
            // earlier image row.
            holder.shapeableImageView.setLayoutParams(params);
            holder.itemView.setOnClickListener(null);

            holder.messageText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.messageText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Own message: the end-aligned bubble in linearLayout2 is shown and linearLayout1 is
            // collapsed; the else branch does the reverse with the received bubble.
            if (model.getFrom().equals(userID)) {
                holder.container.setGravity(Gravity.END);

                holder.messageText2.setText(model.getMessage());

                holder.linearLayout2.setLayoutParams(params1);
                holder.linearLayout1.setLayoutParams(params);

                holder.timeStamp2.setText(getTime(model.getTime()));

            } else {
                holder.container.setGravity(Gravity.START);

                holder.messageText.setText(model.getMessage());

                holder.linearLayout2.setLayoutParams(params);
                holder.linearLayout1.setLayoutParams(params1);

                holder.timeStampText.setText(getTime(model.getTime()));
            }

            // The previous item's time drives the date header; 0 for the first row makes
            // setTimeStamp always show it.
            long latestTime;
            if (position >= 1) {
                latestTime = mMessagesList.get(position - 1).getTime();
            } else {
                latestTime = 0;
            }

            setTimeStamp(model.getTime(), latestTime, holder.generalTimestampText);

        } else {

            holder.linearLayout2.setLayoutParams(params);
            holder.linearLayout1.setLayoutParams(params);

            if (model.getFrom().equals(userID)) {
                holder.container.setGravity(Gravity.END);
            } else {
                holder.container.setGravity(Gravity.START);
            }

            // Image rows collapse both text bubbles and show a 200 by 200 pixel thumbnail with all
            // four corners rounded by 10.
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(200, 200);
            holder.shapeableImageView.setShapeAppearanceModel(holder.shapeableImageView.getShapeAppearanceModel()
                    .toBuilder().setTopLeftCorner(0, 10f)
                    .setTopRightCorner(0, 10f)
                    .setBottomLeftCorner(0, 10f)
                    .setBottomRightCorner(0, 10f)
                    .build());
            holder.shapeableImageView.setLayoutParams(params2);
            // Picasso loads the URL stored in the message text, scaled to fill the view and
            // center-cropped.
            Picasso.get().load(model.getMessage()).fit().centerCrop().into(holder.shapeableImageView);

            long latestTime;
            if (position >= 1) {
                latestTime = mMessagesList.get(position - 1).getTime();
            } else {
                latestTime = 0;
            }

            setTimeStamp(model.getTime(), latestTime, holder.generalTimestampText);

            // Only image rows set this listener; text rows clear it, so a recycled view does not
            // open a stale image.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Fresco is configured and initialized on each tap before the viewer opens,
                    // with progressive JPEG decoding, network resize and rotate, and downsampling
                    // enabled.
                    ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                            .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                            .setResizeAndRotateEnabledForNetwork(true)
                            .setDownsampleEnabled(true)
                            .build();

                    Fresco.initialize(context, config);

                    try {
                        // The viewer receives a one-element array, so only this image can be
                        // viewed.
                        String[] imageUrl = {model.getMessage()};

                        GenericDraweeHierarchyBuilder builder =
                                GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                                        .setProgressBarImage(R.drawable.ic_baseline_lens_24);

                        new ImageViewer.Builder<>(context, imageUrl)
                                .setCustomDraweeHierarchyBuilder(builder)
                                .show();
                    } catch (Exception ignored){

                    }

                }
            });
        }

    }

    /**
     * Shows the date header at text size 11 when latestTime is 0 or the two times fall on
     * different days, and otherwise hides it with size 0 and empty text. Days are compared by
     * year, month and day of month in the default time zone; for example, a message at 00:10
     * following one at 23:50 the evening before gets a header.
     */
    private void setTimeStamp(long currentTime, long latestTime, TextView textView) {
        if (latestTime == 0) {
            textView.setTextSize(11);
            textView.setText(getDate(currentTime));
        } else {
            boolean sameDay;
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            c1.setTimeInMillis(currentTime);
            c2.setTimeInMillis(latestTime);

            boolean sameYear = c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
            boolean sameMonth = c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
            boolean sameDay2 = c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);

            sameDay = sameYear && sameMonth && sameDay2;

            if (!sameDay) {
                textView.setTextSize(11);
                textView.setText(getDate(currentTime));
            } else {
                textView.setTextSize(0);
                textView.setText("");
            }
        }
    }

    /**
     * Formats epoch milliseconds as two-digit month, two-digit day and four-digit year, using the
     * default locale and time zone.
     */
    private String getDate(long timeStamp) {
        DateFormat df = new SimpleDateFormat("MM dd, yyyy");
        return df.format(timeStamp);
    }

    /**
     * Formats epoch milliseconds as 24-hour hours and minutes, such as 14:05.
     */
    private String getTime(long timeStamp2) {
        DateFormat df2 = new SimpleDateFormat("HH:mm");
        return df2.format(timeStamp2);
    }

    @Override
    public int getItemCount() {
        return mMessagesList.size();
    }
}
