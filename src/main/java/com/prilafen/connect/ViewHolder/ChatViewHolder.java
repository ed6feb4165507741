/*
 * Holds the views of one list row that shows a message, a username, a profile image, status
 * images, a message count and a coin layout, so an adapter can fill them without searching the row
 * again. The constructor looks each view up once by id. A click is passed to the
 * ProductEditLitsener given through setProductEditLitsener, with the row's adapter position and
 * false.
 */
package com.prilafen.connect.ViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;
import com.google.android.material.imageview.ShapeableImageView;

public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView messageText,usernameText,statusCheck,messageCountTxt;
    public ShapeableImageView imageView;
    public ImageView statusImage, viewStatusImage;

   public LinearLayout linearLayoutCoin;


    public ChatViewHolder(@NonNull View itemView) {
        super(itemView);


        this.messageText = itemView.findViewById(R.id.message_messages);
        this.imageView = itemView.findViewById(R.id.profile_image_messages);
        this.usernameText = itemView.findViewById(R.id.username_messages);
        this.statusCheck = itemView.findViewById(R.id.status_check);
        this.statusImage = itemView.findViewById(R.id.online_status_messages);
        this.viewStatusImage= itemView.findViewById(R.id.view_status_messages);
        this.messageCountTxt = itemView.findViewById(R.id.message_count);
        this.linearLayoutCoin = itemView.findViewById(R.id.coin_linear);

    }
    public ProductEditLitsener productEditLitsener;
    public void setProductEditLitsener(ProductEditLitsener productEditLitsener) { this.productEditLitsener = productEditLitsener; }

    @Override
    public void onClick(View v) {
        // The listener has to be set before a click arrives, and getAdapterPosition gives -1
        // (NO_POSITION) if the row is not bound.
        productEditLitsener.onClick(v,getAdapterPosition(),false);

    }
}
