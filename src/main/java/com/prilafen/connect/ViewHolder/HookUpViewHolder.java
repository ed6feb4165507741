/*
 * Holds the views of one card with age, name and location text, an online-status image, a shaped
 * image, and Accept and Decline buttons. The constructor looks each view up once by id, and the
 * buttons are public fields like the other views. A click on the holder goes to the
 * ProductEditLitsener set through setProductEditLitsener, with the adapter position and false.
 */
package com.prilafen.connect.ViewHolder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;
import com.google.android.material.imageview.ShapeableImageView;

public class HookUpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView ageText,nameText,locationText;
    public CardView container;
    public Button Accept,Decline;
    public ImageView onlineStatus;

    public HookUpViewHolder(@NonNull View itemView) {
        super(itemView);
        this.ageText = itemView.findViewById(R.id.age_text_custom);
        this.onlineStatus = itemView.findViewById(R.id.online_status);
        this.nameText = itemView.findViewById(R.id.name_text_custom);
        this.container = itemView.findViewById(R.id.container_hookup);
        this.Accept =  itemView.findViewById(R.id.accept_button);
        this.Decline =  itemView.findViewById(R.id.decline_btn);
        this.locationText = itemView.findViewById(R.id.location_text_custom);
        this.imageView = itemView.findViewById(R.id.shapable_image_hookup);

    }

    public ShapeableImageView imageView;
    public ProductEditLitsener productEditLitsener;
    public void setProductEditLitsener(ProductEditLitsener productEditLitsener) { this.productEditLitsener = productEditLitsener; }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns -1 when the holder is not bound to a position, and the
        // listener must be set before this runs.
        productEditLitsener.onClick(v,getAdapterPosition(),false);

    }
}
