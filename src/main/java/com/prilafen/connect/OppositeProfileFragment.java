/*
 * Inflates the opposite-profile layout and stores references to its views in fields: the main
 * image, five images, a name text, five numbered texts, and the texts and labels for location,
 * about, looking for, employment and schooling. onCreateView calls init once, right after
 * inflation, and nothing in this class puts content into the views.
 */
package com.prilafen.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class OppositeProfileFragment extends Fragment {
    private ImageView mainImage;
    private ImageView imageOne, imageTwo, imageThree, imageFour, imageFive;
    private TextView usenameText;
    private TextView oneText, twoText, threeText, fourText, fiveText;
    private TextView employmentText;
    private TextView locationText, about, aboutText;
    private TextView schooling, schoolingText;
    private TextView lookingfor, lookingforText;
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view.
        View view = inflater.inflate(R.layout.opposite_profile_fragment, container, false);
        init(view);
        return view;
    }

    /**
     * Must run on the freshly inflated view. If an id is missing from the layout, findViewById
     * returns null for that field.
     */
    private void init(View view) {

        usenameText = view.findViewById(R.id.profile_nameAge);
        oneText = view.findViewById(R.id.one);
        twoText = view.findViewById(R.id.two);
        threeText = view.findViewById(R.id.three);
        fourText = view.findViewById(R.id.four);
        fiveText = view.findViewById(R.id.five);
        locationText = view.findViewById(R.id.location_textopp);
        about = view.findViewById(R.id.about);
        aboutText = view.findViewById(R.id.about_text);
        lookingfor = view.findViewById(R.id.looking_for);
        lookingforText = view.findViewById(R.id.looking_for_text);
        employmentText = view.findViewById(R.id.employment_text);
        schooling = view.findViewById(R.id.schooling);
        schoolingText = view.findViewById(R.id.schooling_text);
        mainImage = view.findViewById(R.id.main_image_opp);
        imageOne = view.findViewById(R.id.imageview_one);
        imageTwo = view.findViewById(R.id.imageview_two);
        imageThree = view.findViewById(R.id.imageview_three);
        imageFour = view.findViewById(R.id.imageview_four);
        imageFive = view.findViewById(R.id.imageview_five);
    }



}
