/*
 * Lets the user pick a sexuality from six radio buttons in a bottom sheet, preselecting the answer
 * kept in Firestore at Users/{uid}/About/Sexuality and saving a new pick there.
 * showSexualityBootom builds and shows the sheet, attaches a listener to each button, then starts
 * an asynchronous read whose callback checks the stored option before setting isLoaded. Until then
 * the listeners ignore checks, so loading does not write the value back. A user pick sets the
 * sexuality field and calls updateFirebase, which stores or deletes the document and then updates
 * ProfileFragment's static sexualityAdd label.
 */
package com.prilafen.connect.ProfileClasses;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.prilafen.connect.ProfileFragment;
import com.prilafen.connect.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class SexualityBottom {
    FirebaseFirestore db= FirebaseFirestore.getInstance();
    /**
     * Fixed at construction; a signed-in user is required, as getCurrentUser() is null otherwise
     * and getUid() then throws NullPointerException.
     */
    String userId= FirebaseAuth.getInstance().getCurrentUser().getUid();
    Context context;
    /**
     * Value of the latest user pick, shared by the listeners and by updateFirebase's callbacks,
     * which read it once the server replies.
     */
    String sexuality;
    /**
     * Starts false and becomes true only in the read callback, after the stored option is checked;
     * each listener tests it so the check made by loading is not saved as a new pick.
     */
    boolean isLoaded = false;
    public SexualityBottom(Context context) {
        this.context=context;
    }

    /**
     * Each call inflates a new sheet and issues a new read; nothing from the read is cached
     * between calls.
     */
    public void showSexualityBootom(){
        View view= LayoutInflater.from(context).inflate(R.layout.bottom_sexuality_layout,null);
        // The dialog is a local that the listeners capture, so each can close the sheet it belongs
        // to.
        BottomSheetDialog bottomSheetDialog; bottomSheetDialog= new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
        RadioButton straight = view.findViewById(R.id.bottom_sexuality_straight);
        RadioButton gay = view.findViewById(R.id.bottom_sexuality_gay);
        RadioButton lesbian = view.findViewById(R.id.bottom_sexuality_lesbian);
        RadioButton asexual = view.findViewById(R.id.bottom_sexuality_asexual);
        RadioButton bisexual = view.findViewById(R.id.bottom_sexuality_bisexual);
        RadioButton none = view.findViewById(R.id.bottom_sexuality_notsay);


        // Acts only on a button turning checked after loading; the write starts before dismiss,
        // and its callback updates the profile label whether or not the sheet is still open.
        lesbian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded ){
                    sexuality="lesbian";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        straight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    sexuality="straight";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        gay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    sexuality="gay";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        asexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    sexuality="asexual";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        bisexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    sexuality="bisexual";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        none.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    // The literal string "null", not a Java null, so the equals() test in
                    // updateFirebase never meets a null field.
                    sexuality="null";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        // The callback runs after all six listeners are attached, so its setChecked call reaches
        // them while isLoaded is still false and is ignored.
        db.collection("Users").document(userId).collection("About").document("Sexuality").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        try {
                            // A missing document or field gives null here, and a switch on a null
                            // String throws NullPointerException; a failed read makes getResult
                            // throw. Either way control goes to the catch.
                            switch (task.getResult().getString("sexuality")){
                                case "straight":{
                                    straight.setChecked(true);
                                    break;
                                }
                                case "gay":{
                                    gay.setChecked(true);
                                    break;
                                }
                                case "lesbian": {
                                    lesbian.setChecked(true);
                                    break;
                                }
                                case "asexual": {
                                    asexual.setChecked(true);
                                    break;
                                }
                                case "bisexual": {
                                    bisexual.setChecked(true);
                                    break;
                                }
                                // Any unrecognised stored value, for example "pansexual", falls
                                // back to the "prefer not to say" button.
                                default: {
                                    none.setChecked(true);
                                    break;
                                }
                            }
                            // Set only after the check above, so that check was ignored by its
                            // listener.
                            isLoaded=true;
                        }catch (Exception e){
                            // A missing document falls back to "prefer not to say"; a failed read
                            // checks nothing. Both enable the listeners, so the sheet stays usable.
                            if (task.isSuccessful()){
                                none.setChecked(true);
                            }
                            isLoaded=true;
                        }
                    }
                });

    }

    /**
     * Writes the chosen value with the owner's uid, or deletes the document when the value is
     * "null". Once that succeeds it updates the profile label: grey text with the value, or red
     * "Add" once cleared.
     */
    private void updateFirebase(){
        Map<String, Object> map= new HashMap<>();
        map.put("sexuality", sexuality);
        // The uid is stored next to the value; set() replaces the whole document with these two
        // fields.
        map.put("user", userId);
        // "null" stands for "prefer not to say": the stored document is removed
        if (!sexuality.equals("null")){
            db.collection("Users").document(userId).collection("About").document("Sexuality").set(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // Shows the value as the listener set it, e.g. "bisexual", only
                                // after the write succeeds; a failure leaves the label unchanged.
                                ProfileFragment.sexualityAdd.setText(sexuality);
                                ProfileFragment.sexualityAdd.setTextColor(Color.parseColor("#AAAAAA"));
                            }
                        }
                    });
        }else {
            db.collection("Users").document(userId).collection("About").document("Sexuality").delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // After a successful delete the label returns to the "Add" prompt.
                                ProfileFragment.sexualityAdd.setText("Add");
                                ProfileFragment.sexualityAdd.setTextColor(Color.parseColor("#FF2C44"));
                            }
                        }
                    });
        }
    }
}
