/*
 * Shows a bottom sheet for editing a job title and company name, kept in the Firestore document
 * Users/{uid}/About/Work. Opening it starts a read of that document that fills whichever fields
 * are still empty; Cancel just dismisses. Apply requires both fields, dismisses the sheet,
 * overwrites the document with title, name and user id, and on success shows the title in
 * ProfileFragment.workText.
 */
package com.prilafen.connect.ProfileClasses;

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

public class WorkBottom {
    Context context;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Read when the object is built; a user must already be signed in or getUid() is called on
     * null.
     */
    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

    public WorkBottom(Context context) {
        this.context = context;
    }

    public void showWorkBottom() {

        View v = LayoutInflater.from(context).inflate(R.layout.bottom_work_layout, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        final MaterialEditText jobTitle, companyName;
        TextView cancel, apply;
        jobTitle = v.findViewById(R.id.bottom_work_title);
        companyName = v.findViewById(R.id.bottom_work_company_name);
        cancel = v.findViewById(R.id.bottom_work_cancel);
        apply = v.findViewById(R.id.bottom_work_apply);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = jobTitle.getText().toString();
                final String company = companyName.getText().toString();
                // The title is checked first, so with both fields empty only the title prompt
                // appears.
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "What is your rank?", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(company)){
                    Toast.makeText(context, "Whats the name of your company?", Toast.LENGTH_SHORT).show();
                }else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("title", title);
                    map.put("name", company);
                    map.put("user", userId);

                    // The sheet closes before the write, so a failed write gives no message and
                    // leaves the profile text unchanged.
                    bottomSheetDialog.dismiss();
                    // set replaces the document, so any other field it held is dropped.
                    db.collection("Users").document(userId)
                            .collection("About")
                            .document("Work")
                            .set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                // Only the title reaches the profile; the company is stored but
                                // not shown here.
                                ProfileFragment.workText.setText(title);
                                ProfileFragment.workText.setTextColor(Color.parseColor("#AAAAAA"));
                            }
                        }
                    });
                }
            }
        });

        // Runs asynchronously after the sheet is shown, so the user may already be typing when it
        // completes.
        db.collection("Users").document(userId).collection("About").document("Work").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try {
                    // A failed read throws from getResult and is swallowed by the empty catch,
                    // leaving both fields as they were.
                    String title = task.getResult().getString("title");
                    String name = task.getResult().getString("name");
                    // Text the user has already typed is kept.
                    if (TextUtils.isEmpty(jobTitle.getText())){
                        jobTitle.setText(title);
                    }
                    if (TextUtils.isEmpty(companyName.getText())){
                        companyName.setText(name);
                    }
                }catch (Exception e){}
            }
        });
    }
}
