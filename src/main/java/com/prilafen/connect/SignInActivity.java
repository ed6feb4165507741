/*
 * Signs a user in with email and password through Firebase Authentication, then reads that user's
 * profile from the Firestore "Users" collection to decide which screen comes next. The sign-in
 * button calls checkInput, which validates both fields and then calls checkCredntials. That method
 * chains the auth call and the Firestore read, keeping a loading dialog up across both
 * asynchronous steps. A profile with no interest leads to GenderActivity and one with no country
 * leads to InformationActivity. A complete profile has its fields cached in Paper and opens
 * HomeGround. A separate link sends a password reset email to the typed address.
 */
package com.prilafen.connect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.LoadingDialog;
import com.prilafen.connect.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import io.paperdb.Paper;

public class SignInActivity extends AppCompatActivity {
    private Button signbtn;  //sign in button
    private ImageButton backArrow;  //previous activity button
    private EditText emailinput; // user email input
    private EditText passwordinput; //user password input
    private FirebaseAuth mAuth; //  FirebaseAuth variable
    private TextView forgotPassText; //forgotpassword textview
    private TextView CreateAccText; //account creation text view
    private ProgressBar progressBar; //progressbar
    private RelativeLayout relativeLayout; //relative layout which contains the progressbar
    private LinearLayout linearLayout; //linear layout which contains all widgets/layouts
    private ConstraintLayout constraintLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) { //this method runs when activity creates
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        // setStatusBarColor only exists from API 21, and it has no visible effect unless
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set first, so both calls sit behind the version
        // check in this order.
        if (Build.VERSION.SDK_INT >= 21)
        {
            Window window=this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#FFF3E5F5"));
        }



        mAuth = FirebaseAuth.getInstance(); //initialize FirebaseAuth instance
        // Paper must be initialised before any Paper.book() call, and the sign-in callbacks write
        // to Paper, so this has to run before a click can reach checkCredntials.
        Paper.init(this); //init Paper

        signbtn = findViewById(R.id.sign_in_btn); //sign in button
        // The email address is read from the view with id phone_login, and both the reset link and
        // checkInput take the address from this field.
        emailinput = findViewById(R.id.phone_login); //user email input
        passwordinput = findViewById(R.id.password_login);
        forgotPassText = findViewById(R.id.forgot_pass_text); // forgotpassword textview
        CreateAccText = findViewById(R.id.login_text_create); // create account textview
        progressBar = findViewById(R.id.progress_bar_login); // progressbar
        relativeLayout = findViewById(R.id.RelativeLayout_login); //Relative Layout
        linearLayout = findViewById(R.id.linearLayout_login); //linearlayout
        constraintLayout = findViewById(R.id.constraint_signIn); //constraintlayout


        forgotPassText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset request is only sent when the email field has text, and the text is
                // trimmed before it is passed to Firebase.
                if (TextUtils.isEmpty(emailinput.getText().toString())) {
                    emailinput.setError("Please enter email");
                    emailinput.requestFocus();
                } else {
                    mAuth.sendPasswordResetEmail(emailinput.getText().toString().trim()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The toast does not say why a reset failed; any unsuccessful task
                            // shows the same "failed" text.
                            if (task.isSuccessful()) {
                                Toast.makeText(SignInActivity.this, "password reset email sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SignInActivity.this, "failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        //this on clicklistener will take the user to login activity
        CreateAccText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This link and the back arrow both open LoginActivity without finishing this
                // screen, so SignInActivity stays on the back stack beneath it.
                Intent registerintent = new Intent(SignInActivity.this, LoginActivity.class);
                startActivity(registerintent);
            }
        });

        backArrow = findViewById(R.id.backArrow_login);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backintent = new Intent(SignInActivity.this, LoginActivity.class);
                startActivity(backintent);
            }
        });

        signbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking here is the only route into checkCredntials in this class.
                checkInput();
            }
        });

    }

    private void checkInput() { //this method checks whether the user input is empty
        LoadingDialog loadingDialog=new LoadingDialog(SignInActivity.this);
        
        // Email is checked before password, so when both fields are empty only the email error and
        // focus are shown.
        if (TextUtils.isEmpty(emailinput.getText().toString())) {
            emailinput.setError("Please enter email");
            emailinput.requestFocus(); //if empty the user will see the error requesting him to input again
        } else if (TextUtils.isEmpty(passwordinput.getText().toString())) {
            passwordinput.setError("Please enter password");
            passwordinput.requestFocus(); //if empty the user will be requested to input his credentials again
        } else {
            // The email is only trimmed, but the password has every run of whitespace removed. For
            // example, " ab c " becomes "abc", so a password typed with inner spaces is sent
            // without them.
            checkCredntials(emailinput.getText().toString().trim(),passwordinput.getText().toString().replaceAll("\\s+", "").trim());
            //inputs are not empty, so verify them
        }
    } 
    /**
     * Runs two asynchronous steps in order: Firebase sign-in, and only after it succeeds, a read
     * of Users/<uid>. The next screen depends on which profile fields the stored document holds,
     * and the loading dialog is dismissed on each path through the callbacks.
     */
    private void checkCredntials(String inputted_em,String inputted_pass){
        LoadingDialog loadingDialog=new LoadingDialog(SignInActivity.this);
        // The dialog is shown before the network call starts, so the user cannot trigger a second
        // sign-in while the first one is pending.
        loadingDialog.StartDialog();
        CollectionReference db=FirebaseFirestore.getInstance().collection("Users");
        mAuth.signInWithEmailAndPassword(inputted_em, inputted_pass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful()){
                // getCurrentUser is read only inside the success branch, after sign-in has
                // completed, so the uid of the user who just signed in selects the profile
                // document.
                db.document(mAuth.getCurrentUser().getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        try {
                                            // If no profile document exists, toObject returns
                                            // null. The getGender call on the next line then
                                            // throws, and the catch block below sends the user to
                                            // GenderActivity.
                                            User user=task.getResult().toObject(User.class);
                                            String gender=user.getGender();
                                            String interest=user.getInterest();
                                            String country=user.getCountry();
                                            String min=user.getMin();
                                            String max=user.getMax();
                                            String personal=user.getPhoto();
                                            // Interest is checked first: a user without one
                                            // restarts setup at GenderActivity, whatever the other
                                            // fields hold. The "tried" extra tells the next screen
                                            // that it was reached from sign-in.
                                            if(interest==null){
                                                Intent intent=new Intent(SignInActivity.this,GenderActivity.class);
                                                intent.putExtra("tried","true");
                                                startActivity(intent);
                                                loadingDialog.DismissDialog();
                                                return;
                                            }else if(country==null){
                                                Paper.book().write("gender",gender);
                                                Paper.book().write("interest",interest);
                                                Intent intent=new Intent(SignInActivity.this,InformationActivity.class);
                                                intent.putExtra("tried","true");
                                                startActivity(intent);
                                                loadingDialog.DismissDialog();
                                                return;
                                            }else{
                                                // The profile is complete, so seven values are
                                                // cached locally, including the age bounds under the
                                                // Common.MAX and Common.MIN keys and the photo under
                                                // "PHOTO". The "inactive" key is set to "credential"
                                                // to record this sign-in method.
                                                Paper.book().write("interest",interest);
                                                Paper.book().write("gender",gender);
                                                Paper.book().write("country",country);
                                                Paper.book().write("inactive","credential");
                                                Paper.book().write(Common.MAX,max);
                                                Paper.book().write(Common.MIN,min);
                                                Paper.book().write("PHOTO",personal);

                                            }



                                        } catch (Exception e) {
                                            // Any exception while reading the profile is handled
                                            // like a missing interest, sending the user back to
                                            // GenderActivity with the same extra.
                                            Intent intent=new Intent(SignInActivity.this,GenderActivity.class);
                                            intent.putExtra("tried","true");
                                            startActivity(intent);
                                            loadingDialog.DismissDialog();
                                            return;
                                        }
                                        // Each earlier branch returns after starting its own
                                        // activity, so only a complete profile reaches this block.
                                        try {
                                            Intent sintent = new Intent(SignInActivity.this, HomeGround.class);
                                            sintent.putExtra("extra", "extra");
                                            startActivity(sintent);
                                            loadingDialog.DismissDialog();
                                            // finishAffinity closes this activity and the ones
                                            // below it in the task, so pressing back from
                                            // HomeGround does not return to the sign-in or login
                                            // screens.
                                            finishAffinity();
                                        } catch (Exception e) {}

                                    } else {
                                        // The Firestore read failed even though authentication
                                        // succeeded. The user stays signed in with Firebase but
                                        // remains on this screen after seeing the generic toast.
                                        try {
                                            loadingDialog.DismissDialog();
                                            Toast.makeText(SignInActivity.this, "failed", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {}
                                    }
                    }
                });

                }else{
                    // Authentication failed, for example because of a wrong password or unknown
                    // email. The dialog is dismissed so the form can be used again.
                    loadingDialog.DismissDialog();
                    Toast.makeText(SignInActivity.this, "failed", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }




    private void loginWithEmailandPassword(String email, String password, String phoneins) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Intent sintent = new Intent(SignInActivity.this, HomePage.class);
                            sintent.putExtra("phone", phoneins);
                            sintent.putExtra("user", phoneins);
                            sintent.putExtra("extra", "extra");
                            startActivity(sintent);
                            finish();
                            //if login is successful user will go to home page activity

                        } else {

                            try {
                                progressBar.setVisibility(View.INVISIBLE);
                                relativeLayout.setVisibility(View.INVISIBLE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                Toast.makeText(SignInActivity.this, "failed", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                //do nothing
                            }
                        }
                    }
                });
    }

    private String formatPhoneNumber(String phonenumberentry){ //prefixes the phone number with a leading 0 if missing
        if(!phonenumberentry.startsWith("0")){
             return phonenumberentry.replaceFirst("^", "0");
        } else{ return phonenumberentry;}
    }
}
