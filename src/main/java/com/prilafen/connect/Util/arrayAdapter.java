/*
 * Binds each cards item to a row inflated from R.layout.item, filling name, age, location and a
 * photo loaded by Picasso; a passed-in convertView is reused, so inflation happens only for new
 * rows.
 */
package com.prilafen.connect.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilafen.connect.R;
import com.prilafen.connect.model.cards;
import com.squareup.picasso.Picasso;

import java.util.List;

public class arrayAdapter extends ArrayAdapter<cards> {
    Context context;

    public arrayAdapter(Context context, int resourceID, List<cards> items) {
        super(context, resourceID, items);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        cards card_item = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item, parent, false);
        }


        TextView name = convertView.findViewById(R.id.helloText);
        TextView age = convertView.findViewById(R.id.AgeText);
        TextView location = convertView.findViewById(R.id.location_text);
        ImageView image = convertView.findViewById(R.id.image);

        name.setText(card_item.getUsername());

        // A trailing comma is appended to the age, so an age of 24 displays as "24,".
        age.setText(card_item.getAge() + ",");

        // fit() sizes the request to the ImageView, and centerCrop fills it, cropping the
        // overflow.
        Picasso.get().load(card_item.getPhoto()).fit().centerCrop().into(image);

        location.setText(card_item.getLocation());

        return convertView;
    }
}
