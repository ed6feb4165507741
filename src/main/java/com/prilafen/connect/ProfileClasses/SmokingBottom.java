/*
 * Shows a bottom sheet of smoking answers, preselects the one saved in Firestore at
 * Users/{uid}/About/Smoking and saves a new pick there. showSmokingBottom inflates and shows the
 * sheet, attaches the radio listeners, then reads the stored document asynchronously; the read
 * callback checks the matching button before setting isLoaded. The listeners act only once
 * isLoaded is true, so loading is not written back. A user pick sets the smoking field and calls
 * updateFirebase, which stores or deletes the document and on success updates ProfileFragment's
 * static smokingAdd label.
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

public class SmokingBottom {
    FirebaseFirestore db= FirebaseFirestore.getInstance();
    /**
     * Taken once at construction; getCurrentUser() is null when no one is signed in, and getUid()
     * on it throws, so build this only after sign-in.
     */
    String userId= FirebaseAuth.getInstance().getCurrentUser().getUid();
    Context context;
    /**
     * Latest user answer; the write callbacks in updateFirebase read it when the server replies.
     */
    String smoking;
    /**
     * False until the stored answer has been checked, which keeps that programmatic check from
     * being saved and from closing the sheet.
     */
    boolean isLoaded = false;
    public SmokingBottom(Context context) {
        this.context=context;
    }

    /**
     * Each call creates its own sheet, listeners and read; the order matters, since the read
     * callback relies on the listeners already being in place and gated.
     */
    public void showSmokingBottom(){
        View view= LayoutInflater.from(context).inflate(R.layout.bottom_smoking_layout,null);
        BottomSheetDialog bottomSheetDialog;bottomSheetDialog=new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
        RadioButton yes = view.findViewById(R.id.bottom_smoking_yes);
        RadioButton no = view.findViewById(R.id.bottom_smoking_no);
        RadioButton sometimes = view.findViewById(R.id.bottom_smoking_sometimes);
        RadioButton none = view.findViewById(R.id.bottom_smoking_notsay);


        // Only a button turning checked after loading counts; unchecking fires the listener with
        // false and is ignored.
        yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    smoking="yes";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    smoking="no";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    smoking="no";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });
        sometimes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    smoking="sometimes";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        none.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    // The literal string "null" rather than a Java null, so the equals() test in
                    // updateFirebase never meets a null field.
                    smoking="null";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        // The callback runs after the listeners are attached; its setChecked call reaches them
        // while isLoaded is still false.
        db.collection("Users").document(userId).collection("About").document("Smoking").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        try {
                            // A missing document or field yields null, and switching on a null
                            // String throws NullPointerException; a failed task makes getResult
                            // throw. Both go to the catch.
                            switch (task.getResult().getString("smoking")){
                                case "yes":{
                                    yes.setChecked(true);
                                    break;
                                }
                                case "no": {
                                    no.setChecked(true);
                                    break;
                                }
                                case "sometimes":{
                                    sometimes.setChecked(true);
                                    break;
                                }
                                // Any other stored string, e.g. "often", checks the "prefer not to
                                // say" button.
                                default:{
                                    none.setChecked(true);
                                    break;
                                }
                            }
                            // Set after the check so the listener skipped it.
                            isLoaded=true;
                        }catch ( Exception e){
                            // With no saved answer, shows "prefer not to say"; a failed read checks
                            // nothing. Both still enable the listeners.
                            if (task.isSuccessful()){
                                none.setChecked(true);
                            }
                            isLoaded=true;
                        }
                    }
                });
    }

    /**
     * A real answer replaces the document with the value and the owner's uid; "null" deletes the
     * document. The label changes only after the server call succeeds.
     */
    private void updateFirebase(){
        Map<String, Object>map=new HashMap<>();
        map.put("smoking",smoking);
        map.put("user",userId);
        // "null" stands for "prefer not to say": the stored document is removed
        if (!smoking.equals("null")){
            db.collection("Users").document(userId).collection("About").document("Smoking").set(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // Shows the stored answer as written, e.g. "sometimes".
                                ProfileFragment.smokingAdd.setText(smoking);
                                ProfileFragment.smokingAdd.setTextColor(Color.parseColor("#AAAAAA"));
                            }
                        }
                    });
        }else {
            db.collection("Users").document(userId).collection("About").document("Smoking").delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // With the document deleted, the label goes back to the "Add"
                                // prompt.
                                ProfileFragment.smokingAdd.setText("Add");
                                ProfileFragment.smokingAdd.setTextColor(Color.parseColor("#FF2C44"));
                            }
                        }
                    });
        }
    }
}
