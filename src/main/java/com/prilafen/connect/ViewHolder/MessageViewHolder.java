/*
 * Holds the message text view and the LinearLayout of one message row, each found once by id in
 * the constructor. A click is handed to the ProductEditLitsener set through
 * setProductEditLitsener, with the adapter position and false.
 */
package com.prilafen.connect.ViewHolder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.R;

public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

   public TextView messageText;
   public CardView cardView;
    public LinearLayout container;

    public MessageViewHolder(@NonNull View itemView) {
        super(itemView);

      this.messageText = itemView.findViewById(R.id.text_message);
      this.container = itemView.findViewById(R.id.custom_message_layout);
    }
    public ProductEditLitsener productEditLitsener;
    public void setProductEditLitsener(ProductEditLitsener productEditLitsener) { this.productEditLitsener = productEditLitsener; }

    @Override
    public void onClick(View v) {
        // Requires the listener to be set, and the position is -1 while the holder is unbound.
        productEditLitsener.onClick(v,getAdapterPosition(),false);

    }
}
