/*
 * Spinner adapter that shows each CustomItems entry's spinner text in layout_spinner, using the
 * same row view for the closed spinner and for its drop-down list.
 */
package com.prilafen.connect.Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilafen.connect.R;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<CustomItems> {

    public CustomAdapter(@NonNull Context context, ArrayList<CustomItems> customItemsList) {
        // Resource id 0 is passed because customView inflates the row itself instead of relying on
        // ArrayAdapter's default view.
        super(context, 0, customItemsList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return customView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return customView(position, convertView, parent);
    }

    /**
     * Reuses convertView when one is given and inflates layout_spinner only when it is null. A
     * null item leaves the TextView unchanged, so a recycled view keeps its earlier text.
     */
    public View customView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_spinner, parent, false);
        }

        CustomItems customItems = getItem(position);

        TextView textView = convertView.findViewById(R.id.text_spinner);

        if (customItems != null) {
            textView.setText(customItems.getSpinnerText());
        }

        return convertView;
    }
}
