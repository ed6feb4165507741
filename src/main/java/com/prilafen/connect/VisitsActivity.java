/*
 * Hosts a single TabVisits fragment in a plain container.
 */
package com.prilafen.connect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prilafen.connect.Util.TabVisits;

/**
 * Older screen showing who visited the user's profile.
 */
public class VisitsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visits);
        // Uses replace, not add: when the activity is recreated, the restored fragment is swapped
        // for a new TabVisits instead of a second one being stacked.
        getSupportFragmentManager().beginTransaction().replace(R.id.visits_container, new TabVisits()).commit();
    }
}
