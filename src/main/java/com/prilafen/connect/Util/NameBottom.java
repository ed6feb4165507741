/*
 * A bottom sheet, built on ProfileFragment, that edits the username on the Firestore document
 * Users/{uid} and shows its birthday, gender and location. A snapshot listener keeps all four
 * views in step with the document for as long as it is registered, and onStop removes it. Apply
 * requires a non-empty name, dismisses the sheet, updates only the username field, and on success
 * writes the name with the age given to the constructor into ProfileFragment.nameText.
 */
package com.prilafen.connect.Util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prilafen.connect.ProfileFragment;
import com.prilafen.connect.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;
import java.util.Map;

public class NameBottom extends ProfileFragment{
    Context context;
    String age;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Read when the object is built, so a user must be signed in by then.
     */
    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    /**
     * Set by startBottomsheet; it is null until then, which onStop allows for.
     */
    ListenerRegistration eventListener;

    public NameBottom(Context context, String age) {
        this.context = context;
        // Used only to build the profile name text after a successful save.
        this.age = age;
    }
    public void startBottomsheet(){
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_name_layout, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        final MaterialEditText nameText = view.findViewById(R.id.bottom_name_username);
        final TextView cancel = view.findViewById(R.id.bottom_name_cancel);
        final TextView apply = view.findViewById(R.id.bottom_name_apply);
        final TextView birthdayText = view.findViewById(R.id.bottom_name_birthday);
        final TextView genderText = view.findViewById(R.id.bottom_name_gender);
        final TextView locationText = view.findViewById(R.id.bottom_name_location);

        //Cancel
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        //Apply
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = nameText.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(context, "Whats your username", Toast.LENGTH_SHORT).show();
                }else {
                    bottomSheetDialog.dismiss();

                    Map<String,Object> map = new HashMap<>();
                    map.put("username", username);
                    // update changes just this field and keeps the rest of the document; it fails
                    // if the document does not exist, and then the profile text is not changed.
                    db.collection("Users").document(userId).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Shown as "name,age" with no space, once the write succeeds.
                            if (task.isSuccessful()) {
                                // This is the static field on ProfileFragment, not the sheet's
                                // local edit field of the same name.
                                ProfileFragment.nameText.setText(username+","+age);
                            }
                        }
                    });
                }
            }
        });

            //Real time information
        eventListener = db.collection("Users").document(userId)
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                            try {
                                // On an error the snapshot is null and getString throws; the empty
                                // catch then leaves the views as they were.
                                String username = snapshot.getString("username");
                                String birthday = snapshot.getString("birthday");
                                String gender = snapshot.getString("gender");
                                String location = snapshot.getString("location");

                                // Every snapshot, including one caused by this sheet's own update,
                                // rewrites the edit field, so a change made elsewhere replaces
                                // text being typed.
                                nameText.setText(username);
                                birthdayText.setText(birthday);
                                genderText.setText(gender);
                                locationText.setText(location);
                            }catch (Exception e) {}

                        }
                    });
        }
        /**
         * Removing the registration stops snapshot callbacks from updating the views of a closed
         * sheet.
         */
        @Override
    public void onStop() {
        super.onStop();
        if (eventListener!= null){
            eventListener.remove();
        }
    }
}
