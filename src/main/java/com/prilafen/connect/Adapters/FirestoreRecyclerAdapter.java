/*
 * RecyclerView adapter whose User rows come from FirebaseUI Firestore options, which keep the item
 * list in step with the query they describe. Each row inflates custom_layout into a
 * FragmentViewHolder.
 */
package com.prilafen.connect.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.prilafen.connect.R;
import com.prilafen.connect.ViewHolder.FragmentViewHolder;
import com.prilafen.connect.model.User;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;

public class FirestoreRecyclerAdapter extends com.firebase.ui.firestore.FirestoreRecyclerAdapter<User, FragmentViewHolder> {
    public FirestoreRecyclerAdapter(@NonNull FirestoreRecyclerOptions<User> options) {
        super(options);
    }

    @NonNull
    @Override
    public FragmentViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's size attributes resolve against it.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_layout, parent, false);

        return new FragmentViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull User model) {

    }
}
