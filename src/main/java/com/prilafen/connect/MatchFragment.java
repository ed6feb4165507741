/*
 * Shows a matched user's photo in a styled dialog with a button that closes it and opens a
 * ChatFragment for that user, tagged with the origin "match". The constructor carries the chat
 * details. onSaveInstanceState stores seven of them as a string array, and onCreate reads them
 * back by position when the dialog is recreated. The view is inflated in onCreateView, and
 * LoadPhoto then wires the button and loads the photo.
 */
package com.prilafen.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

public class MatchFragment extends DialogFragment {

    private String photo;
    private String oppUserId;
    private Context context;
    private String gender;
    private String currentCountry;
    private ShapeableImageView shapeableImageView;
    private Button hiBtn;
    private FragmentManager fragmentManager;
    private String currentUserId;
    private String interest;
    private String oppCountry;

    public MatchFragment() {
    }

    /**
     * Only the seven strings written in onSaveInstanceState survive recreation; the Context and
     * FragmentManager passed here are not saved.
     */
    public MatchFragment(FragmentManager supportFragmentManager, String oppUserImg, String oppUserId, Context mContext, String userGender, String currentUserId, String oppCountry,String currentCountry,String interest) {

        this.photo = oppUserImg;
        this.oppUserId = oppUserId;
        this.context = mContext;
        this.gender = userGender;
        this.currentUserId = currentUserId;
        this.oppCountry = oppCountry;
        this.currentCountry= currentCountry;
        this.interest= interest;
        this.fragmentManager = supportFragmentManager;
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.match_layout_bottom, container, false);
        LoadPhoto(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style must be set in onCreate, before the dialog and its view are built, or
        // it has no effect.
        setStyle(STYLE_NORMAL,R.style.DialogStyle);
        if (savedInstanceState != null) {
            // The indices must match the array order in onSaveInstanceState: photo, opponent id,
            // gender, current id, opponent country, current country, interest.
            String[] match = savedInstanceState.getStringArray("match");
            photo = match[0];
            oppUserId = match[1];
            gender = match[2];
            currentUserId = match[3];
            oppCountry = match[4];
            currentCountry = match[5];
            interest = match[6];
            // The manager from the constructor is gone after recreation, so the parent fragment
            // manager is used to show the chat dialog.
            fragmentManager = getParentFragmentManager();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("match", new String[]{photo, oppUserId, gender, currentUserId, oppCountry, currentCountry, interest});
    }

    private void LoadPhoto(View view) {
        hiBtn = view.findViewById(R.id.button_match);
        shapeableImageView = view.findViewById(R.id.shapable_match);
        hiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed before the chat dialog is shown on the same manager, so
                // the two are not stacked.
                MatchFragment.this.dismiss();
                ChatFragment.newInstance(gender, currentCountry,currentUserId, oppUserId, oppCountry,interest,"match").show(fragmentManager, "Tag");

            }
        });
        // fit() waits until the image view is measured and resizes to it; centerCrop() fills the
        // shape and cuts off any overflow.
        Picasso.get()
                .load(photo)
                .fit()
                .centerCrop()
                .into(shapeableImageView);

    }

}
