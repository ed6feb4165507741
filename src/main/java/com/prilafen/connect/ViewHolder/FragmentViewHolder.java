/*
 * Holds the views of one card: an online-status image, age, distance and username text, and a
 * shaped image. The constructor looks each view up once by id so an adapter can bind them
 * directly. Clicks go to the ProductEditLitsener set through setProductEditLitsener, with the
 * adapter position and false.
 */
package com.prilafen.connect.ViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;
import com.google.android.material.imageview.ShapeableImageView;

public class FragmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView onlineStatus;
          public TextView ageText,distanceText,usernameText ;
          public CardView container;

    public FragmentViewHolder(@NonNull  View itemView) {
        super(itemView);
        // findViewById yields null for an id that is missing from the inflated layout, so these
        // ids must match the card layout.
        this.onlineStatus = itemView.findViewById(R.id.online_status);
        this.ageText = itemView.findViewById(R.id.age_text);
        this.distanceText = itemView.findViewById(R.id.distance_text);
        this.usernameText = itemView.findViewById(R.id.username_text);
        this.container = itemView.findViewById(R.id.card_view_custom);
        this.imageView = itemView.findViewById(R.id.Shapable_Imageview_custom);
    }
    public ShapeableImageView imageView;
    public ProductEditLitsener productEditLitsener;
    public void setProductEditLitsener(ProductEditLitsener productEditLitsener) { this.productEditLitsener = productEditLitsener; }

    @Override
    public void onClick(View v) {
        productEditLitsener.onClick(v,getAdapterPosition(),false);

    }
}
