/*
 * Checks three fields, then chains two asynchronous steps: creating the Firebase Auth account,
 * then writing a Users document keyed by the new uid. CountryPickerActivity opens only when both
 * succeed, and it gets the username and uid as extras. A failure at either step shows the same
 * toast and leaves the user on this screen.
 */
package com.prilafen.connect;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the account: the Firebase Auth user and the Firestore Users/<uid> document that
 * SignInActivity reads, then opens CountryPickerActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameinput; // username input
    private EditText emailinput; // user email input
    private EditText passwordinput; // user password input
    private Button registerbtn; // create account button
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mAuth = FirebaseAuth.getInstance();

        usernameinput = findViewById(R.id.username_register);
        emailinput = findViewById(R.id.email_register);
        passwordinput = findViewById(R.id.password_register);
        registerbtn = findViewById(R.id.register_btn);

        registerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
    }

    /**
     * The fields are checked in order and only the first empty one is flagged. TextUtils.isEmpty
     * is false for text that is only spaces, so such input gets through here and is trimmed
     * afterwards.
     */
    private void checkInput() { //this method refuses empty inputs
        if (TextUtils.isEmpty(usernameinput.getText().toString())) {
            usernameinput.setError("Please enter username");
            usernameinput.requestFocus();
        } else if (TextUtils.isEmpty(emailinput.getText().toString())) {
            emailinput.setError("Please enter email");
            emailinput.requestFocus();
        } else if (TextUtils.isEmpty(passwordinput.getText().toString())) {
            passwordinput.setError("Please enter password");
            passwordinput.requestFocus();
        } else {
            // replaceAll removes every run of whitespace anywhere in the password, so "ab c "
            // becomes "abc" and the trim that follows has nothing left to remove.
            createAccount(usernameinput.getText().toString().trim(), emailinput.getText().toString().trim(),
                    passwordinput.getText().toString().replaceAll("\\s+", "").trim());
        }
    }

    private void createAccount(String username, String email, String password) {
        // When it succeeds, this call also signs the new user in, which is why getCurrentUser
        // below returns the new account.
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    String userID = mAuth.getCurrentUser().getUid();
                    Map<String, Object> map = new HashMap<>();
                    map.put("email", email);
                    map.put("user", userID);
                    map.put("username", username);
                    // set creates the whole document, and the uid is stored in it under "user" as
                    // well. GenderActivity later changes this document with update, which needs it
                    // to exist.
                    FirebaseFirestore.getInstance().collection("Users").document(userID).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Intent intent = new Intent(LoginActivity.this, CountryPickerActivity.class);
                                intent.putExtra("username", username);
                                intent.putExtra("user", userID);
                                startActivity(intent);
                            } else {
                                Toast.makeText(LoginActivity.this, "failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(LoginActivity.this, "failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
