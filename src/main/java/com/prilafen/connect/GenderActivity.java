/*
 * Asks for two radio choices, checks that both groups have one, then writes them to the user's
 * Firestore document. Only after that write succeeds does it cache both values in Paper and move
 * on to InformationActivity. The click handler turns each selection into one of two strings, and
 * saveGender does the write and the navigation.
 */
package com.prilafen.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import io.paperdb.Paper;

/**
 * Stores the user's gender and the gender they are interested in ("Male"/"Female") on the
 * Firestore Users/<uid> document and in Paper, then opens InformationActivity.
 */
public class GenderActivity extends AppCompatActivity {
    private RadioGroup genderGroup, interestGroup;
    private Button button;
    private String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        // Paper has to be set up with this context before saveGender writes to its book.
        Paper.init(this);
        genderGroup = findViewById(R.id.gender_group);
        interestGroup = findViewById(R.id.interest_group);
        button = findViewById(R.id.gender_button);
        // The uid comes from FirebaseAuth, since SignInActivity starts this screen without extras.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when no button in the group is checked. The
                // groups are tested in turn, so only the first missing choice is reported.
                if (genderGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(GenderActivity.this, "choose gender", Toast.LENGTH_SHORT).show();
                } else if (interestGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(GenderActivity.this, "choose interest", Toast.LENGTH_SHORT).show();
                } else {
                    // Any checked id other than the male button becomes "Female". For example,
                    // checking interest_female, or any other button in that group, gives "Female".
                    saveGender(genderGroup.getCheckedRadioButtonId() == R.id.gender_male ? "Male" : "Female",
                            interestGroup.getCheckedRadioButtonId() == R.id.interest_male ? "Male" : "Female");
                }
            }
        });
    }

    private void saveGender(String gender, String interest) {
        Map<String, Object> map = new HashMap<>();
        map.put("gender", gender);
        map.put("interest", interest);
        // update changes only these two fields and keeps the email and username written at
        // sign-up. It fails, which leads to the else branch, when the document does not exist.
        FirebaseFirestore.getInstance().collection("Users").document(userID).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // InformationActivity reads these back, as it does when SignInActivity wrote them.
                    Paper.book().write("gender", gender);
                    // The Paper copy is written only on success, so it never holds a value the
                    // server did not accept.
                    Paper.book().write("interest", interest);
                    startActivity(new Intent(GenderActivity.this, InformationActivity.class));
                } else {
                    Toast.makeText(GenderActivity.this, "failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
