/*
 * Shows a bottom sheet for the user's school, kept in the Firestore document
 * Users/{uid}/About/Education. Opening it starts a read that fills the field if it is still empty;
 * Cancel just dismisses. Apply requires a non-empty school, dismisses the sheet, overwrites the
 * document with the school and user id, and on success shows the school in
 * ProfileFragment.educationText.
 */
package com.prilafen.connect.Util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prilafen.connect.ProfileFragment;
import com.prilafen.connect.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;
import java.util.Map;

public class EducationBottom {
    Context context;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Read when the object is built, so a user must already be signed in or getUid() is called on
     * null.
     */
    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

    public EducationBottom(Context context) {
        this.context = context;
    }

    public void showEducationBootom() {
        View v = LayoutInflater.from(context).inflate(R.layout.bottom_education_layout, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        final MaterialEditText textSchool;
        TextView cancel, apply;
        textSchool = v.findViewById(R.id.bottom_education_school);
        cancel = v.findViewById(R.id.bottom_education_cancel);
        apply = v.findViewById(R.id.bottom_education_apply);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String school = textSchool.getText().toString();
                // Only an empty string is rejected; text made of spaces passes and is stored as
                // typed.
                if (TextUtils.isEmpty(school)) {
                    Toast.makeText(context, "Where do you study?", Toast.LENGTH_SHORT).show();
                }else {
                    Map<String,Object> map = new HashMap<>();
                    map.put("school", school);
                    map.put("user", userId);
                    // Closing first means a failed write shows nothing and leaves the profile text
                    // as it was.
                    bottomSheetDialog.dismiss();

                    // set replaces the document, so it ends up holding exactly school and user.
                    db.collection("Users").document(userId)
                            .collection("About")
                            .document("Education")
                            .set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Only a stored school is shown on the profile.
                            if (task.isSuccessful()){
                                ProfileFragment.educationText.setText(school);
                                ProfileFragment.educationText.setTextColor(Color.parseColor("#AAAAAA"));
                            }
                        }
                    });
                }
            }
        });

        // The read is asynchronous and may complete after the user has started typing.
        db.collection("Users").document(userId).collection("About").document("Education").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try {
                    // On a failed read getResult throws, and the empty catch leaves the field
                    // untouched.
                    String school = task.getResult().getString("school");
                    // Text the user has already typed is kept.
                    if (TextUtils.isEmpty(textSchool.getText())){
                        textSchool.setText(school);
                    }
                }catch (Exception e){}
            }
        });
    }
}
