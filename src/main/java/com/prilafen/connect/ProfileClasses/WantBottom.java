/*
 * Shows a bottom sheet of six radio buttons for what the user wants, kept in the Firestore
 * document Users/{uid}/About/Want under the field "want". On opening, it reads that document and
 * checks the matching button; isLoaded stays false until that read is applied, so the checks it
 * makes are not written back. After that, checking a button stores its label in want, calls
 * updateFirebase and dismisses the sheet. updateFirebase either overwrites the document or, for
 * the "null" text, deletes it, and on success refreshes ProfileFragment.wantText.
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

public class WantBottom {
    Context context;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Read when the object is built, so a user must already be signed in; getCurrentUser() returns
     * null otherwise and getUid() would throw.
     */
    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    /**
     * Holds the label of the last chosen button; updateFirebase reads it both when deciding what
     * to do and in its completion callbacks.
     */
    String want;
    /**
     * Becomes true once the stored value has been read and applied; while it is false every
     * checked change is ignored.
     */
    boolean isLoaded = false;

    public WantBottom(Context context) {
        this.context = context;
    }

    public void showWantBootom() {
        View v = LayoutInflater.from(context).inflate(R.layout.bottom_want_layout, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        RadioButton meetNew = v.findViewById(R.id.bottom_want_meetnew);
        RadioButton seeHappens = v.findViewById(R.id.bottom_seeHappens);
        RadioButton findLove = v.findViewById(R.id.bottom_want_findLove);
        RadioButton laid = v.findViewById(R.id.bottom_want_laid);
        RadioButton commitment = v.findViewById(R.id.bottom_want_commitment);
        RadioButton notsay = v.findViewById(R.id.bottom_want_notsay);

        meetNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked skips calls for a button being unchecked, and isLoaded skips the
                    // check made by the initial read, so that read writes nothing back.
                    if (isChecked&& isLoaded) {
                        want = "To chat and meet new people";
                        updateFirebase();
                        bottomSheetDialog.dismiss();
                    }
            }
        });

        seeHappens.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded) {
                    want = "To see what happens";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        findLove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded) {
                    want = "To find love";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        laid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded) {
                    want = "To get laid";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        commitment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded) {
                    want = "To make long term commitment";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        notsay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isLoaded) {
                    // The text "null", not a null reference, marks this choice; updateFirebase
                    // deletes the document for it, so a later read finds no value and lands in the
                    // catch, which checks this button again.
                    want = "null";
                    updateFirebase();
                    bottomSheetDialog.dismiss();
                }
            }
        });

        // The listeners are attached before this asynchronous read, so its setChecked calls reach
        // them while isLoaded is still false.
        db.collection("Users").document(userId).collection("About").document("Want").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try {
                    // A switch on a String throws NullPointerException for null, so a missing
                    // document or field lands in the catch; a failed task throws from getResult
                    // and lands there too.
                    switch (task.getResult().getString("want")) {
                        case "To chat and meet new people":
                            meetNew.setChecked(true);
                            break;
                        case "To see what happens":
                            seeHappens.setChecked(true);
                            break;
                        case "To find love":
                            findLove.setChecked(true);
                            break;
                        case "To get laid":
                            laid.setChecked(true);
                            break;
                            case "To make long term commitment":
                                commitment.setChecked(true);
                            break;
                        // Any stored text that matches no label also checks notsay.
                        default:
                            notsay.setChecked(true);
                    }
                    // Set only after setChecked, so the listeners ignore the check made just
                    // above.
                    isLoaded = true;
                }catch (Exception e){
                    // A failed read checks nothing, as no stored choice is known.
                    if (task.isSuccessful()) {
                        // Reached on a successful read with no value, for example after a delete,
                        // so the sheet shows notsay as the current choice.
                        notsay.setChecked(true);
                    }
                    // Loading ends in either case, so taps on the buttons take effect from now on.
                    isLoaded = true;
                }
            }
        });
    }

    /**
     * Depends on want being set just before the call; the map is built for both branches but only
     * the write uses it.
     */
    private void updateFirebase(){
        final Map<String, Object> map = new HashMap<>();
        map.put("want", want);
        map.put("user", userId);
        if (!want.equals("null")) {
            // set replaces the whole document, so afterwards it holds exactly want and user.
            db.collection("Users").document(userId).collection("About").document("Want").set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Only a stored value is shown in the profile text.
                    if (task.isSuccessful()){
                        ProfileFragment.wantText.setText(want);
                        ProfileFragment.wantText.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                }
            });
        }else {
            // Deleting removes the field entirely, so the "null" text is never stored.
            db.collection("Users").document(userId).collection("About").document("Want").delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        // The profile falls back to the "Add" prompt once the document is gone.
                        ProfileFragment.wantText.setText("Add");
                        ProfileFragment.wantText.setTextColor(Color.parseColor("#FF2C44"));
                    }
                }
            });
        }
    }
}
