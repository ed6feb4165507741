/*
 * Collects a birthday and a location. It then looks up the country and username in the Realtime
 * Database before opening ProfileActivity, or goes to CountryPickerActivity instead when no
 * country is stored yet. onDateSet, the date listener this activity implements, fills the birthday
 * and age fields that the button handler checks. Gender and interest are read from Paper once, at
 * creation. The steps run in this order: pick a date, enter a location, press the button; the
 * database read then decides which screen comes next.
 */
package com.prilafen.connect;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;

import io.paperdb.Paper;

/**
 * Takes the birthday (through DatePickerFragment) and the location, then opens ProfileActivity
 * with every extra it reads.
 */
public class InformationActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private TextView birthdayText;
    private EditText locationinput;
    private Button button;
    /**
     * birthday and age stay null until onDateSet runs. gender and interest are null if Paper has
     * no entry under their key.
     */
    private String birthday, age, gender, interest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        // Paper has to be set up before the two reads below.
        Paper.init(this);
        // GenderActivity and SignInActivity both write these before opening this screen.
        gender = Paper.book().read("gender");
        interest = Paper.book().read("interest");
        birthdayText = findViewById(R.id.birthday_information);
        locationinput = findViewById(R.id.location_information);
        button = findViewById(R.id.information_button);

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerFragment().show(getSupportFragmentManager(), "date picker");
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null birthday means no date has been picked yet, so it works as the "date
                // chosen" check.
                if (birthday == null) {
                    Toast.makeText(InformationActivity.this, "choose birthday", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(locationinput.getText().toString())) {
                    locationinput.setError("Please enter location");
                    locationinput.requestFocus();
                } else {
                    sendInformation(locationinput.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Country and username are read back from the Realtime Database node CountryPickerActivity
     * wrote (Firestore has no country until ProfileActivity saves it), so this works the same
     * when SignInActivity opens this screen without extras.
     */
    private void sendInformation(String location) {
        // A signed-in user is required. The uid keys both the Realtime Database node and, in
        // pickCountry, the Firestore document.
        String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().child("Users").child(userID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing node and a node without a country field both read as null
                        // here. Both send the user to pick a country rather than opening
                        // ProfileActivity without one.
                        if (snapshot.child("country").getValue(String.class) == null) {
                            pickCountry(userID);
                            return;
                        }
                        Intent intent = new Intent(InformationActivity.this, ProfileActivity.class);
                        intent.putExtra("country", snapshot.child("country").getValue(String.class));
                        intent.putExtra("location", location);
                        intent.putExtra("gender", gender);
                        intent.putExtra("birthday", birthday);
                        intent.putExtra("age", age);
                        intent.putExtra("interest", interest);
                        // The username is null if the node has no username field.
                        intent.putExtra("username", snapshot.child("username").getValue(String.class));
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Toast.makeText(InformationActivity.this, "failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A sign-up left before CountryPickerActivity has no node yet: the picker writes it, with the
     * username LoginActivity saved in Firestore.
     */
    private void pickCountry(String userID) {
        // Only a success listener is attached, so if this read fails the user stays on this
        // screen.
        FirebaseFirestore.getInstance().collection("Users").document(userID).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                Intent intent = new Intent(InformationActivity.this, CountryPickerActivity.class);
                intent.putExtra("user", userID);
                intent.putExtra("username", documentSnapshot.getString("username"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar today = Calendar.getInstance();
        // Starts from the plain year difference, which is one too high until this year's birthday
        // has passed.
        int years = today.get(Calendar.YEAR) - year;
        // month is zero-based like Calendar.MONTH; one year less until this year's birthday.
        if (today.get(Calendar.MONTH) < month
                || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
            // Example: today is month index 2, day 10, and the picked date is month index 5, day
            // 1, twenty years earlier. years starts at 20 and drops to 19 because 2 is less than
            // 5.
            years--;
        }
        // The month is shifted to one-based for display: day 5 of month index 0 in year Y gives
        // "5/1/Y".
        birthday = dayOfMonth + "/" + (month + 1) + "/" + year;
        age = String.valueOf(years);
        birthdayText.setText(birthday);
    }
}
