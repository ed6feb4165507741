/*
 * Puts a single TabLikes fragment into likes_container, replacing whatever that container holds.
 */
package com.prilafen.connect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Older screen showing who liked the user.
 */
public class LikesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);
        getSupportFragmentManager().beginTransaction().replace(R.id.likes_container, new TabLikes()).commit();
    }
}
