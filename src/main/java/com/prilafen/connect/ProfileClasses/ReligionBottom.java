/*
 * Shows a bottom sheet of four religion radio buttons, preselects the answer stored in Firestore
 * under Users/{uid}/About/Religion, and saves a new pick back there. showReligionBottom inflates
 * the sheet, attaches the listeners, then starts an asynchronous read. That read's callback checks
 * the stored option and only then sets isLoaded, so the check made while loading is not taken as a
 * user choice. A user pick sets the religion field and calls updateFirebase, which writes or
 * deletes the document and, on success, updates the religion label held statically by
 * ProfileFragment.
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

public class ReligionBottom {
    FirebaseFirestore db= FirebaseFirestore.getInstance();
    /**
     * Read when the object is built, so a user must be signed in by then: getCurrentUser() returns
     * null otherwise and getUid() throws.
     */
    String userId= FirebaseAuth.getInstance().getCurrentUser().getUid();
    Context context;
    /**
     * Last value picked by the user; updateFirebase and its completion callbacks both read it.
     */
    String religion;
    /**
     * Gate for the radio listeners: it starts false and is set only after the loaded value has
     * been checked, so the setChecked call made while loading does not save and close the sheet.
     */
    boolean isLoaded = false;
    public ReligionBottom(Context context) {
        this.context=context;
    }

    public void showReligionBottom(){
        // Inflated with no parent because the dialog becomes its container in setContentView.
        View view= LayoutInflater.from(context).inflate(R.layout.bottom_religion_layout,null);
        BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog=new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
        RadioButton Xtian= view.findViewById(R.id.bottom_religion_christian);
        RadioButton Muslim= view.findViewById(R.id.bottom_religion_muslim);
        RadioButton pagan= view.findViewById(R.id.bottom_religion_pagan);
        RadioButton notAvailable= view.findViewById(R.id.bottom_religion_notsay);

        // Reacts only when this button becomes checked after loading; the sheet closes before the
        // save starts, and the save's callbacks do not use the dialog.
        Xtian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    religion="christian";
                    bottomSheetDialog.dismiss();
                    updateFirebase();
                }
            }

        });
        Muslim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    religion="muslim";
                    bottomSheetDialog.dismiss();
                    updateFirebase();
                }
            }
        });
        pagan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    religion="pagan";
                    bottomSheetDialog.dismiss();
                    updateFirebase();
                }
            }
        });
        notAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded){
                    // Kept as the literal four-letter string rather than a Java null, so the
                    // equals() test in updateFirebase never meets a null field.
                    religion="null";
                    bottomSheetDialog.dismiss();
                    updateFirebase();
                }
            }
        });


        // The listeners are attached first, and this callback runs later while isLoaded is still
        // false, so its setChecked calls reach listeners that ignore them.
        db.collection("Users").document(userId).collection("About").document("Religion").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        try{
                            // getString gives null when the document or field is missing, and
                            // switching on a null String throws NullPointerException; a failed
                            // task makes getResult throw. Both cases land in the catch below.
                            switch (task.getResult().getString("religion")){
                                case "christian":{
                                    Xtian.setChecked(true);
                                    break;
                                }
                                case "muslim":{
                                    Muslim.setChecked(true);
                                    break;
                                }
                                case "pagan":{
                                    pagan.setChecked(true);
                                    break;
                                }
                                // Any other stored string, for example "hindu", also checks the
                                // "prefer not to say" button.
                                default:{
                                    notAvailable.setChecked(true);
                                    break;
                                }
                            }
                            isLoaded= true;
                        }catch (Exception e){
                            // A missing document shows "prefer not to say"; a failed read checks
                            // nothing. Both still enable the listeners, so the user can pick a value.
                            if (task.isSuccessful()){
                                notAvailable.setChecked(true);
                            }
                            isLoaded= true;
                        }
                    }
                });

    }
    /**
     * A real choice replaces the whole document with the value plus the owner's uid, while "null"
     * deletes it. The profile label changes only after the server call succeeds, so a failed write
     * leaves it as it was.
     */
    private void updateFirebase(){
        Map<String, Object> map= new HashMap<>();
        map.put("religion",religion);
        map.put("user",userId);
        // "null" stands for "prefer not to say": the stored document is removed
        if (!religion.equals("null")){
            db.collection("Users").document(userId).collection("About").document("Religion").set(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // Shows the raw stored value, e.g. "pagan".
                                ProfileFragment.religionAdd.setText(religion);
                                ProfileFragment.religionAdd.setTextColor(Color.parseColor("#AAAAAA"));
                            }
                        }
                    });
        }else {
            db.collection("Users").document(userId).collection("About").document("Religion").delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // With no answer stored, the label goes back to the "Add" prompt.
                                ProfileFragment.religionAdd.setText("Add");
                                ProfileFragment.religionAdd.setTextColor(Color.parseColor("#FF2C44"));
                            }
                        }
                    });
        }
    }
}
