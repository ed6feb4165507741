package com.prilafen.connect;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the photo whose URL comes in the "image" extra over the whole screen.
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ImageView imageView = findViewById(R.id.image_viewer);
        // fit() scales to the view's size and centerInside() shows the whole photo without
        // cropping.
        Picasso.get().load(getIntent().getStringExtra("image")).fit().centerInside().into(imageView);
    }
}
