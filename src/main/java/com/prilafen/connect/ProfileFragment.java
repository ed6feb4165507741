/*
 * Binds seven text views to static fields and makes each row open its bottom sheet. It then loads
 * the profile with two separate Firestore reads: the Users document for username and age, and the
 * About subcollection, which holds one answer per document. Which view an About document fills is
 * chosen by its document id. age comes from the first read and is what the name sheet receives.
 */
package com.prilafen.connect;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prilafen.connect.ProfileClasses.ReligionBottom;
import com.prilafen.connect.ProfileClasses.SexualityBottom;
import com.prilafen.connect.ProfileClasses.SmokingBottom;
import com.prilafen.connect.ProfileClasses.WantBottom;
import com.prilafen.connect.ProfileClasses.WorkBottom;
import com.prilafen.connect.Util.EducationBottom;
import com.prilafen.connect.Util.NameBottom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

/**
 * The user's own profile: name and the About answers, each row opening its bottom sheet. The
 * text views are static so the bottom sheets can show a saved answer at once.
 */
public class ProfileFragment extends Fragment {
    /**
     * Assigned again on each onCreateView, so these always point at the views of the most recently
     * inflated layout.
     */
    public static TextView nameText, educationText, workText, wantText, religionAdd, sexualityAdd, smokingAdd;
    /**
     * Null until the Users read completes. A tap on the name row before then passes null to
     * NameBottom.
     */
    private String age;

    /**
     * Sets no arguments, so this is the same as calling the constructor.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        nameText = view.findViewById(R.id.name_text_profile);
        educationText = view.findViewById(R.id.education_text_profile);
        workText = view.findViewById(R.id.work_text_profile);
        wantText = view.findViewById(R.id.want_text_profile);
        religionAdd = view.findViewById(R.id.religion_text_profile);
        sexualityAdd = view.findViewById(R.id.sexuality_text_profile);
        smokingAdd = view.findViewById(R.id.smoking_text_profile);

        LinearLayout nameRow = view.findViewById(R.id.name_row_profile);
        LinearLayout educationRow = view.findViewById(R.id.education_row_profile);
        LinearLayout workRow = view.findViewById(R.id.work_row_profile);
        LinearLayout wantRow = view.findViewById(R.id.want_row_profile);
        LinearLayout religionRow = view.findViewById(R.id.religion_row_profile);
        LinearLayout sexualityRow = view.findViewById(R.id.sexuality_row_profile);
        LinearLayout smokingRow = view.findViewById(R.id.smoking_row_profile);

        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // age is read when the row is tapped, not when the listener is set, so a tap after
                // loading passes the loaded value.
                new NameBottom(getContext(), age).startBottomsheet();
            }
        });
        educationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EducationBottom(getContext()).showEducationBootom();
            }
        });
        workRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WorkBottom(getContext()).showWorkBottom();
            }
        });
        wantRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WantBottom(getContext()).showWantBootom();
            }
        });
        religionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ReligionBottom(getContext()).showReligionBottom();
            }
        });
        sexualityRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SexualityBottom(getContext()).showSexualityBootom();
            }
        });
        smokingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SmokingBottom(getContext()).showSmokingBottom();
            }
        });

        // Runs after every view is bound, because both callbacks write into the static text views.
        loadProfile();
        return view;
    }

    private void loadProfile() {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // This read and the About read below run independently, and either one may finish first.
        db.collection("Users").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // If the read fails, the name keeps the text from the layout.
                if (task.isSuccessful()) {
                    // age is stored as a string field.
                    age = task.getResult().getString("age");
                    // Same "name,age" form that NameBottom writes after an edit.
                    nameText.setText(task.getResult().getString("username") + "," + age);
                }
            }
        });

        // Each About document holds one answer; a missing one keeps the red "Add" of the layout.
        db.collection("Users").document(userId).collection("About").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        // Ids are matched exactly, including case. Any About document whose id is
                        // not listed here is skipped.
                        switch (document.getId()) {
                            case "Education":
                                showAnswer(educationText, document.getString("school"));
                                break;
                            case "Work":
                                // WorkBottom shows only the title after an edit, so the company
                                // name is not shown here either.
                                showAnswer(workText, document.getString("title"));
                                break;
                            case "Want":
                                showAnswer(wantText, document.getString("want"));
                                break;
                            case "Religion":
                                showAnswer(religionAdd, document.getString("religion"));
                                break;
                            case "Sexuality":
                                showAnswer(sexualityAdd, document.getString("sexuality"));
                                break;
                            case "Smoking":
                                showAnswer(smokingAdd, document.getString("smoking"));
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * A null answer, meaning the field is missing, leaves the layout's placeholder and colour as
     * they are. An answer that is present replaces the text and turns it grey. For example, a
     * Religion document whose religion field is "X" shows "X" in #AAAAAA.
     */
    private void showAnswer(TextView textView, String answer) {
        if (answer != null) {
            textView.setText(answer);
            textView.setTextColor(Color.parseColor("#AAAAAA"));
        }
    }
}
