/*
 * Holds only the shaped image of one row, found once by id. A click is handed to the
 * ProductEditLitsener set through setProductEditLitsener, with the adapter position and false.
 */
package com.prilafen.connect.ViewHolder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;
import com.google.android.material.imageview.ShapeableImageView;

public class MatchesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  public ShapeableImageView shapeableImageView;


    public MatchesViewHolder(@NonNull View itemView) {
        super(itemView);
        this.shapeableImageView = itemView.findViewById(R.id.shapable_matches_layout);
    }
    public ProductEditLitsener productEditLitsener;
    public void setProductEditLitsener(ProductEditLitsener productEditLitsener) { this.productEditLitsener = productEditLitsener; }

    @Override
    public void onClick(View v) {
        // The position is -1 when the holder is unbound, and the listener must be set first.
        productEditLitsener.onClick(v,getAdapterPosition(),false);

    }
}
