/*
 * Holds the shaped image, the text view and the coin layout of one row, each looked up once by id.
 * A click is passed to the ProductEditLitsener set through setProductEditLitsener, with the
 * adapter position and false.
 */
package com.prilafen.connect.ViewHolder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;
import com.google.android.material.imageview.ShapeableImageView;

public class LikesVisitsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

 public ShapeableImageView shapeableImageView;

 public LinearLayout coinLinear;

 public TextView newPersonText;

    public LikesVisitsViewHolder(@NonNull View itemView) {
        super(itemView);
        this.shapeableImageView = itemView.findViewById(R.id.image_likeVisits);
        this.newPersonText = itemView.findViewById(R.id.new_person_text);
        this.coinLinear = itemView.findViewById(R.id.coin_linear_likes);
    }
    public ProductEditLitsener productEditLitsener;

    public void setProductEditLitsener(ProductEditLitsener productEditLitsener) { this.productEditLitsener = productEditLitsener; }

    @Override
    public void onClick(View v) {
        // A listener must be set first, and the position passed is -1 when the holder is unbound.
        productEditLitsener.onClick(v,getAdapterPosition(),false);

    }
}
