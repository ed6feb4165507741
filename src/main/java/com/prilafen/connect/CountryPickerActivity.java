/*
 * Lets a user pick a country, then creates their record under Users in the Firebase Realtime
 * Database and moves on to GenderActivity. The username and user ID arrive as intent extras. The
 * spinner callback stores the chosen text in country, and the button checks it before calling
 * CheckDatabase. CheckDatabase reads the user's node once. Only when that node is absent does it
 * write a generated phone number with the username, country and ID, and only after that write
 * succeeds does it start the next screen and finish.
 */
package com.prilafen.connect;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.HashMap;
import java.util.Random;

public class CountryPickerActivity extends AppCompatActivity implements MaterialSpinner.OnItemSelectedListener {

    /**
     * country stays null until the spinner reports a selection, and the click handler treats null
     * as no choice.
     */
    private String country,username,userID;
    private Button button;
    private ProgressBar progressBar;
    private MaterialSpinner materialSpinner;
    private RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);
        materialSpinner=findViewById(R.id.my_countrypicker_spinner);
        button=findViewById(R.id.picker_button);
        relativeLayout=findViewById(R.id.pickerRelative);
        progressBar=findViewById(R.id.pickerProgrees);
        Intent intent=getIntent();
        username=intent.getStringExtra("username");
        // userID names the database child that CheckDatabase reads and writes, so the launching
        // intent must carry it under "user".
        userID=intent.getStringExtra("user");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = CountryPickerActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#de6262"));
        }

        // Spinner entries come from the R.array.Country resource, each shown with the support
        // dropdown item layout.
        ArrayAdapter<CharSequence> arrayAdapter= ArrayAdapter.createFromResource(CountryPickerActivity.this,R.array.Country, R.layout.support_simple_spinner_dropdown_item);
        arrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        materialSpinner.setAdapter(arrayAdapter);
        materialSpinner.setOnItemSelectedListener(CountryPickerActivity.this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (country==null){
                    Toast.makeText(CountryPickerActivity.this,"choose country",Toast.LENGTH_SHORT).show();
                }else {
                    // The literal text "Country" also counts as no choice, so an item with that
                    // text never reaches the database.
                    if (country.equals("Country")){
                        Toast.makeText(CountryPickerActivity.this,"choose country",Toast.LENGTH_SHORT).show();
                    }else{
                        progressBar.setVisibility(View.VISIBLE);
                        relativeLayout.setVisibility(View.VISIBLE);
                        // Only clears a touch block set elsewhere; the progress bar shows while the
                        // database check runs.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        CheckDatabase();
                    }
                }
            }
        });



    }

    private void CheckDatabase(){
        Random random=new Random();
        // Each of m and y falls in 1000 to 8999, so both are four digits; with m=1234 and y=5678
        // the stored phone is "0712345678", ten characters.
        int m=random.nextInt(8000)+1000;
        int y=random.nextInt(8000)+1000;
        final DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the node already exists nothing is written; the progress bar is hidden and a
                // toast asks the user to try again.
                if (snapshot.exists()){
                    progressBar.setVisibility(View.INVISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Toast.makeText(CountryPickerActivity.this,"Try again",Toast.LENGTH_SHORT).show();
                }else {
                    HashMap<String,Object> hashMap=new HashMap<>();
                    hashMap.put("phone","07"+String.valueOf(m)+String.valueOf(y));
                    hashMap.put("username",username);
                    hashMap.put("country",country);
                    hashMap.put("user",userID);
                    // updateChildren sets only these four keys under the user's node, and the next
                    // screen starts only when the write succeeds.
                    databaseReference.updateChildren(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                Intent intent=new Intent(CountryPickerActivity.this,GenderActivity.class);
                                // The phone extra is rebuilt from the same m and y captured by the
                                // callback, so it matches the value just stored.
                                intent.putExtra("phone","07"+String.valueOf(m)+String.valueOf(y));
                                intent.putExtra("user",userID);
                                intent.putExtra("type","credential");
                                intent.putExtra("country",country);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
        // Stores the item's text, not its position, so the click handler compares strings.
        country=item.toString();
    }
}
