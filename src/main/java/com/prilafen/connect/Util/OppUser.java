/*
 * Shows another user's profile in a modal dialog and lets the viewer swipe left or right on them,
 * open a chat, or file a report. ShowDialog inflates the layout, binds views through init, then
 * starts four independent asynchronous reads: swipe state from the Realtime Database, About facts,
 * the opponent's profile and photos, and the viewer's own profile. Each read's callback fills its
 * own views or fields as it arrives. The viewer's profile fields and isLoaded are shared state:
 * swipe builds its payload from those fields, and the swipe buttons ignore clicks until isLoaded
 * is set. A swipe writes the viewer's data under
 * Swipes/oppCountry/interest/combination/connections/left-or-right/viewerId, the same left/right
 * layout that checkIfSwiped reads to decide whether the buttons appear.
 */
package com.prilafen.connect.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prilafen.connect.Adapters.SliderAdapter;
import com.prilafen.connect.ChatFragment;
import com.prilafen.connect.Common.TimeLatest;
import com.prilafen.connect.R;
import com.prilafen.connect.model.SliderItem;
import com.prilafen.connect.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One instance serves one opponent. The opponent id, interest, country and fragment manager are
 * fixed in the constructor, and every Firebase path this class reads or writes is built from them
 * and currentUserId.
 */
public class OppUser {

    /**
     * Header and fact views. oneText through sixText are six chip slots that LoadInfomation fills
     * in the order fact documents arrive. The label/value pairs about/aboutText,
     * lookingfor/lookingforText, schooling/schoolingText, and works with employmentText and
     * companyText are set to wrap their content only when the matching About document exists.
     */
    private TextView usenameText,locationText,oneText,lookingforText,schoolingText,employmentText,fiveText,sixText;
    private TextView twoText,threeText,fourText, about,aboutText,lookingfor,schooling,works,companyText,reportText;
    private ImageView mainImage,imageOne,imageTwo,imageThree,imageFour,imageFive;
    /**
     * fabLeft and fabRight send a swipe, but their click listeners are attached only when
     * LoadImages reads the opponent's document successfully; fabMessage is wired directly in
     * ShowDialog.
     */
    private ImageButton close,fabLeft,fabRight,fabMessage;
    /**
     * Used to inflate both dialogs, build the toasts and create the slider adapter, so it has to
     * be a context that can host an AlertDialog window.
     */
    Context context;
    /**
     * Key of the profile being shown. It names the Firestore Users document, is matched against
     * the user child in checkIfSwiped, goes into every report as user, and keys the fallback node
     * in swipe.
     */
    String oppUserId;
    private LinearLayout linearLayoutLikes,linearLayout;
    /**
     * progressBar is shown until the opponent's document arrives, when LoadImages hides it and
     * reveals linearLayout.
     */
    private ProgressBar progressBar;
    private CustomScrollView scrollView;
    /**
     * The viewer's own profile values, null until LoadCurrentUserInfo succeeds. swipe copies them
     * into its payload, and the message button passes gender and country to ChatFragment. This
     * combination is the viewer's, distinct from the opponent's combination that LoadImages hands
     * to swipe as a parameter.
     */
    private String combination,gender,country,username,photo,location,age;
    /**
     * Together with oppCountry this selects the Swipes/oppCountry/interest subtree that
     * checkIfSwiped reads and swipe writes; it is also passed to ChatFragment.
     */
    private String interest;
    /**
     * oppCountry appears in the location line, in each report and in every swipe path;
     * currentUserId keys the viewer's own Users document and their entry under connections.
     */
    private String currentUserId,oppCountry;
    /**
     * Used only to show ChatFragment from the message button.
     */
    FragmentManager fragmentManager;
    SliderView sliderView;
    private SliderAdapter adapter;
    /**
     * Backing list of the slider adapter. LoadImages appends the main photo first and then each
     * optional extra photo, notifying the adapter after every append, so a single successful read
     * puts between one and six images in the slider.
     */
    final List<SliderItem> sliderItemList = new ArrayList<>();
    /**
     * Gate for both swipe buttons. It becomes true only after LoadCurrentUserInfo has copied every
     * viewer field, so a swipe payload is built only once those fields are assigned.
     */
    private boolean isLoaded = false;

    /**
     * Only stores its arguments; no view or network work happens until ShowDialog. currentUserId,
     * oppCountry, interest and oppUserId are used as Firebase path segments and document ids, so
     * they need real values.
     */
    public OppUser(Context context, String oppUserId, String interest,String currentUserId,String oppCountry,FragmentManager fragmentManager) {
        this.context = context;
        this.oppUserId = oppUserId;
        this.interest = interest;
        this.currentUserId = currentUserId;
        this.oppCountry = oppCountry;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Entry point, and the order of steps matters. init binds every view field before the message
     * listener, the loaders and the slider setup touch them. The adapter is assigned before this
     * method returns, and Firestore delivers completion callbacks on the main thread afterwards,
     * so adapter is already set when LoadImages calls notifyDataSetChanged.
     */
    public void ShowDialog(){

        // Inflated with no parent; the view gets its container only when builder.setView hands it
        // to the dialog below.
        View view = LayoutInflater.from(context).inflate(R.layout.opposite_profile_fragment,null);

        init(view);
        // Opens the chat sheet for this opponent. gender and country are read at tap time from the
        // viewer fields that LoadCurrentUserInfo fills, and the literal "profile" is passed as the
        // last argument.
        fabMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatFragment.newInstance(gender,country,currentUserId,oppUserId,oppCountry,interest,"profile").show(fragmentManager,"Tag");
            }
        });

        // Each loader only starts an asynchronous read and returns at once. Their callbacks can
        // finish in any order, which is why each touches only its own views, and why isLoaded
        // decides whether a swipe click does anything.
        checkIfSwiped();
        LoadInfomation();
        LoadImages();
        LoadCurrentUserInfo();
        // Wraps sliderItemList itself, not a copy, so items LoadImages appends later appear after
        // notifyDataSetChanged without replacing the adapter.
        adapter = new SliderAdapter(sliderItemList,context);
        sliderView.setSliderAdapter(adapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(2);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        // Auto-cycle advances one slide every 3 seconds, and startAutoCycle starts it right away,
        // while the list may still be empty because the photos have not loaded yet.
        sliderView.setScrollTimeInSec(3);
        sliderView.setAutoCycle(true);
        sliderView.startAutoCycle();

        // The profile dialog can be cancelled by the system back action or an outside tap as well
        // as by the close button. builder.show() creates and shows it in one step, and the
        // returned instance is kept only for the close listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyTheme);
        builder.setCancelable(true);
        builder.setView(view);
        AlertDialog alertDialog = builder.show();

        // Each tap on the report text builds a new random document id and a new report dialog, so
        // two taps that both end in a chosen reason write two separate Report documents.
        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is 18 letters drawn from the 23-letter alphabet a to w, followed by a
                // number from 1000 to 8999, because nextInt(8000) returns 0 to 7999 before 1000 is
                // added. The result is always 22 characters, for example 18 letters followed by
                // 4321.
                Random random = new Random();
                String text="";
                int number = new Random().nextInt(8000) + 1000;
                char[] characters = "abcdefghijklmnopqrstuvw".toCharArray();
                // random letters followed by a number form the report document id
                for(int i=0;i<18;i++) {
                    char letter = characters[random.nextInt(characters.length)];
                    text += String.valueOf(letter);
                }
                // The reference is created before any reason is picked and is shared by every
                // reason listener below, so whichever reason is chosen writes to this one
                // document.
                DocumentReference reportRef = FirebaseFirestore.getInstance().collection("Report")
                        .document(text+String.valueOf(number));
                View dialogView = LayoutInflater.from(context).inflate(R.layout.report_custom_layout,null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyTheme);
                builder.setCancelable(true);
                builder.setView(dialogView);
                AlertDialog dialog = builder.show();

                // One radio button per choice in the report layout; picking any of them closes the
                // dialog.
                RadioButton dontReport = dialogView.findViewById(R.id.dont_report);
                RadioButton stolenProfile = dialogView.findViewById(R.id.report_stolen);
                RadioButton inappropriate = dialogView.findViewById(R.id.report_inappropriate);
                RadioButton spam = dialogView.findViewById(R.id.report_spam);
                RadioButton sexual = dialogView.findViewById(R.id.report_nudeabuse);
                RadioButton underage = dialogView.findViewById(R.id.report_underage);

                // Fields common to every reason. The chosen reason is added under report just
                // before the write, and set replaces the whole document with this map.
                Map<String,Object> mapReport = new HashMap<>();
                mapReport.put("user",oppUserId);
                mapReport.put("from",currentUserId);
                mapReport.put("country",oppCountry);

                // Choosing this option only closes the dialog; nothing is written to Firestore.
                dontReport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        dialog.dismiss();

                    }
                });

                // Each reason listener follows the same steps: close the dialog, store its reason
                // string in mapReport, then call set on the shared document. The toast is shown in
                // onComplete without looking at the task result, so it appears when the write
                // finishes either way.
                stolenProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        dialog.dismiss();
                        mapReport.put("report", "stolen Photos");
                        reportRef.set(mapReport)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Toast.makeText(context,"Report sent successfully!",Toast.LENGTH_SHORT).show();

                                    }
                                });
                    }
                });

                // Stores "inappropriate" as the reason; the steps are otherwise the same as the
                // stolen-photos listener.
                inappropriate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        dialog.dismiss();
                        mapReport.put("report", "inappropriate");
                        reportRef.set(mapReport)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Toast.makeText(context,"Report sent successfully!",Toast.LENGTH_SHORT).show();

                                    }
                                });
                    }
                });

                // Stores "spam or scam" as the reason; the steps are otherwise the same.
                spam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        dialog.dismiss();
                        mapReport.put("report", "spam or scam");
                        reportRef.set(mapReport)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Toast.makeText(context,"Report sent successfully!",Toast.LENGTH_SHORT).show();

                                    }
                                });
                    }
                });

                // Stores "nude or abuse" as the reason; the steps are otherwise the same.
                sexual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        dialog.dismiss();
                        mapReport.put("report", "nude or abuse");
                        reportRef.set(mapReport)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Toast.makeText(context,"Report sent successfully!",Toast.LENGTH_SHORT).show();

                                    }
                                });
                    }
                });

                // Stores "minor" as the reason; the steps are otherwise the same.
                underage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        dialog.dismiss();
                        mapReport.put("report", "minor");
                        reportRef.set(mapReport)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Toast.makeText(context,"Report sent successfully!",Toast.LENGTH_SHORT).show();

                                    }
                                });
                    }
                });
            }
        });

        // Dismisses only the profile dialog; a report dialog opened from it is a separate window
        // with its own dismissal.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Reads the viewer's own Users document and copies the fields swipe needs into instance
     * fields. isLoaded is set last, so by the time a swipe click passes the isLoaded check, every
     * field has been assigned.
     */
    private void LoadCurrentUserInfo() {
        FirebaseFirestore.getInstance().collection("Users")
                .document(currentUserId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // Without the viewer's own profile isLoaded stays false, so the swipe
                        // buttons stay inert.
                        if (!task.isSuccessful() || !task.getResult().exists()) {
                            return;
                        }
                        // toObject maps the document onto User, and the getters below supply the
                        // viewer's age, name, photo, location, combination, gender and country for
                        // later swipes and for the chat sheet.
                        User user = task.getResult().toObject(User.class);
                        age = user.getAge();
                        username = user.getUsername();
                        photo = user.getPhoto();
                        location = user.getLocation();
                        combination = user.getCombination();
                        gender = user.getGender();
                        country = user.getCountry();
                        isLoaded = true;
                    }
                });
    }

    /**
     * Decides whether the swipe buttons are visible. It finds every child of
     * Swipes/oppCountry/interest whose user value equals oppUserId, then reads that child's
     * connections and hides both buttons if the viewer's id already sits under right or left. For
     * example, if connections/right/viewerId exists, both buttons become INVISIBLE. If there is no
     * match at all, no callback changes them and they keep the visibility the layout gives them.
     */
    private void checkIfSwiped() {
        DatabaseReference swipeRefCheck = FirebaseDatabase.getInstance().getReference().child("Swipes")
                .child(oppCountry)
                .child(interest);
        // A single-value listener, so the check runs once when the dialog opens and does not react
        // to later writes; swipe hides the buttons itself after a swipe.
        swipeRefCheck.orderByChild("user").equalTo(oppUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // With several matching children, each reads its own connections, and whichever
                // callback arrives last sets the final visibility.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    String id = child.getKey();
                    // The child's key is the node name, so only that node's connections subtree is
                    // fetched, not the whole interest subtree.
                    swipeRefCheck.child(id).child("connections").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.child("right").child(currentUserId).exists() || snapshot.child("left").child(currentUserId).exists()) {
                                fabLeft.setVisibility(View.INVISIBLE);
                                fabRight.setVisibility(View.INVISIBLE);
                            }else{
                                fabLeft.setVisibility(View.VISIBLE);
                                fabRight.setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }

            }

            // A cancelled or failed query leaves the buttons as the layout declares them.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads the opponent's Users document once and uses it in three ways: it wires the swipe
     * buttons with the opponent's combination, fills the header with photo, name, age and
     * location, and builds the slider list. If the read fails, none of this happens: the progress
     * bar and content layout stay in their initial state and the swipe buttons get no listeners.
     */
    private void LoadImages() {

        FirebaseFirestore.getInstance().collection("Users")
                .document(oppUserId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful()){
                            // Stays null when getString throws, which Firestore does when the
                            // field holds a value that is not a string; null is then what both
                            // swipe buttons pass as the combination.
                            String theCombination = null;
                            try{
                                theCombination = task.getResult().getString("combination");
                            }catch(Exception e){

                            }
                            // Copied into an effectively final local so the anonymous click
                            // listeners below can capture it.
                            String finalCombination = theCombination;
                            fabLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clicks before the viewer's profile has loaded do nothing and
                                    // give no feedback. After a swipe both buttons are GONE, so
                                    // within one dialog a viewer can send at most one swipe.
                                    if(isLoaded) {
                                        fabLeft.setVisibility(View.GONE);
                                        fabRight.setVisibility(View.GONE);
                                        swipe(finalCombination, "left");
                                    }
                                }
                            });
                            fabRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(isLoaded) {
                                        fabLeft.setVisibility(View.GONE);
                                        fabRight.setVisibility(View.GONE);
                                        swipe(finalCombination, "right");
                                    }
                                }
                            });
                            // The content replaces the progress bar as soon as the document
                            // arrives, before any photo has finished downloading.
                            linearLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            // Picasso loads the main photo URL into the header image, fitted and
                            // centre-cropped to its bounds; the same URL becomes the first slider
                            // item.
                            Picasso.get().load(task.getResult().getString("photo")).fit().centerCrop().into(mainImage);
                            // This local shadows the age field, so the opponent's age goes into
                            // the header while the field keeps the viewer's age for swipe.
                            String age = task.getResult().getString("age");
                            task.getResult().getString("gender");
                            sliderItemList.add(new SliderItem(task.getResult().getString("photo")));
                            adapter.notifyDataSetChanged();
                            // For example, location "Lagos" with oppCountry "Nigeria" shows
                            // "Lagos,Nigeria", and username "Sam" with age "25" shows "Sam,25". A
                            // missing field is concatenated as the text "null".
                            locationText.setText(task.getResult().getString("location")+","+oppCountry);
                            usenameText.setText(task.getResult().getString("username")+","+age);

                            // Extra photos are appended in the fixed order one through five, each
                            // only when present. Each read has its own try block, so a missing or
                            // non-string field is skipped without affecting the others. For
                            // example, a profile with only photoone and photothree gives a
                            // three-item slider.
                            try{
                                if (task.getResult().getString("photoone") != null) {
                                    sliderItemList.add(new SliderItem(task.getResult().getString("photoone")));
                                    adapter.notifyDataSetChanged();
                                }
                            }catch(Exception e){

                            }
                            try{
                                if (task.getResult().getString("phototwo") != null) {
                                    sliderItemList.add(new SliderItem(task.getResult().getString("phototwo")));
                                    adapter.notifyDataSetChanged();
                                }
                            }catch(Exception e){

                            }
                            try{
                                if (task.getResult().getString("photothree") != null) {
                                    sliderItemList.add(new SliderItem(task.getResult().getString("photothree")));
                                    adapter.notifyDataSetChanged();
                                }
                            }catch(Exception e){

                            }
                            try{
                                if (task.getResult().getString("photofour") != null) {
                                    sliderItemList.add(new SliderItem(task.getResult().getString("photofour")));
                                    adapter.notifyDataSetChanged();
                                }
                            }catch(Exception e){

                            }
                            try{
                                if (task.getResult().getString("photofive") != null) {
                                    sliderItemList.add(new SliderItem(task.getResult().getString("photofive")));
                                    adapter.notifyDataSetChanged();
                                }
                            }catch(Exception e){

                            }
                        }

                    }
                });
    }

    /**
     * Writes the viewer's profile snapshot into the opponent's connections under the chosen side.
     * The combination parameter is the opponent's and selects the node, while this.combination is
     * the viewer's and is stored in the payload. For example, position "right" writes
     * Swipes/oppCountry/interest/opponentCombination/connections/right/viewerId, which is the
     * left/right layout checkIfSwiped looks for.
     */
    private void swipe(String combination,String position) {

        // The timestamp comes from TimeLatest.getLatest and is stored as a string; seen is written
        // as false for every new or rewritten entry.
        String currentTime = String.valueOf(TimeLatest.getLatest());
        // updateChildren merges these keys into the viewer's entry, so any keys stored earlier but
        // absent from this map are left in place.
        HashMap userdata = new HashMap();
        userdata.put("age",age);
        userdata.put("user",currentUserId);
        userdata.put("location",location);
        userdata.put("username",username);
        userdata.put("country",country);
        userdata.put("gender",gender);
        userdata.put("photo",photo);
        userdata.put("time",currentTime);
        userdata.put("seen",false);
        userdata.put("combination",this.combination);

        // If building or sending the write throws, the catch branch tries again under a node keyed
        // by oppUserId, and writes only if that node already exists.
        try{
            FirebaseDatabase.getInstance().getReference().child("Swipes")
                    .child(oppCountry)
                    .child(interest)
                    .child(combination)
                    .child("connections")
                    .child(position)
                    .child(currentUserId)
                    .updateChildren(userdata)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // Hidden again on completion, whatever the outcome, although the click
                            // handler already hid them before calling swipe.
                            fabLeft.setVisibility(View.GONE);
                            fabRight.setVisibility(View.GONE);

                        }
                    });
        }catch (Exception e){
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Swipes")
                    .child(oppCountry)
                    .child(interest)
                    .child(oppUserId);

            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // Writing only inside this check means the fallback never creates an opponent
                    // node that was not already there.
                    if(dataSnapshot.exists()){


                        databaseReference
                                .child("connections")
                                .child(position)
                                .child(currentUserId)
                                .updateChildren(userdata)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        fabLeft.setVisibility(View.GONE);
                                        fabRight.setVisibility(View.GONE);
                                    }
                                });
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });



        }

    }

    /**
     * Reads every document in the opponent's About subcollection and shows each one it recognises
     * by document id; other ids are ignored. Description, Work, Want and Education each have their
     * own label/value pair, which is made to wrap its content and given a larger value text. The
     * six fact types Height, Drinking, Smoking, Children, Religion and Sexuality share the chips
     * oneText to sixText.
     */
    private void LoadInfomation() {
        FirebaseFirestore.getInstance().collection("Users")
                .document(oppUserId).collection("About")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        // A failed read or an empty collection leaves every section at its
                        // layout default.
                        if(task.isSuccessful() && !task.getResult().isEmpty()) {
                            // count is the next free chip, and only fact documents advance it.
                            // Document ids are unique and there are six fact types, so count never
                            // goes past six and cases 0 to 5 cover every slot. Firestore returns
                            // documents ordered by id, so a profile with Children, Height and
                            // Smoking gets chip one for Children, two for Height and three for
                            // Smoking.
                            int count=0;
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                switch(documentSnapshot.getId()){
                                    case "Description":
                                        about.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        about.setText(" About me");
                                        aboutText.setTextSize(21f);
                                        aboutText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        aboutText.setText(documentSnapshot.getString("description"));
                                        break;
                                    case "Work":
                                        employmentText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        works.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        works.setText(" Works at");
                                        // The Work document needs a name string, because it is
                                        // lowercased directly. The company is shown after a
                                        // leading comma, so "Harbor Bakery" becomes ",harbor
                                        // bakery" next to the title.
                                        String name = documentSnapshot.getString("name").toLowerCase();
                                        employmentText.setTextSize(21f);
                                        companyText.setText(","+name);
                                        companyText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        employmentText.setText(documentSnapshot.getString("title"));
                                        break;
                                    case "Want":
                                        lookingfor.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        lookingfor.setText(" Looking");
                                        lookingforText.setTextSize(21f);
                                        lookingforText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        lookingforText.setText(documentSnapshot.getString("want"));
                                        break;
                                    case "Education":
                                        schooling.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        schooling.setText(" Schooling");
                                        schoolingText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                        schoolingText.setTextSize(21f);
                                        schoolingText.setText(documentSnapshot.getString("school"));
                                        break;
                                    // Height is shown with a " cm" suffix, so a stored 180 reads
                                    // "180 cm"; the other facts show their stored string as is.
                                    // Whichever chip is free is made visible, set to wrap its
                                    // content and given the fact's icon as its left drawable.
                                    case "Height":
                                        switch(count){
                                            case 0:
                                                oneText.setVisibility(View.VISIBLE);
                                                oneText.setText(documentSnapshot.getString("height")+" cm");
                                                oneText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                oneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruler,0,0,0);
                                                count++;
                                                break;
                                            case 1:
                                                twoText.setVisibility(View.VISIBLE);
                                                twoText.setText(documentSnapshot.getString("height")+" cm");
                                                twoText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                twoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruler,0,0,0);
                                                count++;
                                                break;
                                            case 2:
                                                threeText.setVisibility(View.VISIBLE);
                                                threeText.setText(documentSnapshot.getString("height")+" cm");
                                                threeText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                threeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruler,0,0,0);
                                                count++;
                                                break;
                                            case 3:
                                                fourText.setVisibility(View.VISIBLE);
                                                fourText.setText(documentSnapshot.getString("height")+" cm");
                                                fourText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fourText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruler,0,0,0);
                                                count++;
                                                break;
                                            case 4:
                                                fiveText.setVisibility(View.VISIBLE);
                                                fiveText.setText(documentSnapshot.getString("height")+" cm");
                                                fiveText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fiveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruler,0,0,0);
                                                count++;
                                                break;
                                            case 5:
                                                sixText.setVisibility(View.VISIBLE);
                                                sixText.setText(documentSnapshot.getString("height")+" cm");
                                                sixText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                sixText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ruler,0,0,0);
                                                count++;
                                                break;

                                        }
                                        break;
                                    // Same slot logic as Height, using the drinking field with the
                                    // wine glass icon and no suffix.
                                    case "Drinking":
                                        switch(count){
                                            case 0:
                                                oneText.setVisibility(View.VISIBLE);
                                                oneText.setText(documentSnapshot.getString("drinking"));
                                                oneText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                oneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wineglass,0,0,0);
                                                count++;
                                                break;
                                            case 1:
                                                twoText.setVisibility(View.VISIBLE);
                                                twoText.setText(documentSnapshot.getString("drinking"));
                                                twoText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                twoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wineglass,0,0,0);
                                                count++;
                                                break;
                                            case 2:
                                                threeText.setVisibility(View.VISIBLE);
                                                threeText.setText(documentSnapshot.getString("drinking"));
                                                threeText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                threeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wineglass,0,0,0);
                                                count++;
                                                break;
                                            case 3:
                                                fourText.setVisibility(View.VISIBLE);
                                                fourText.setText(documentSnapshot.getString("drinking"));
                                                fourText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fourText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wineglass,0,0,0);
                                                count++;
                                                break;
                                            case 4:
                                                fiveText.setVisibility(View.VISIBLE);
                                                fiveText.setText(documentSnapshot.getString("drinking"));
                                                fiveText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fiveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wineglass,0,0,0);
                                                count++;
                                                break;
                                            case 5:
                                                sixText.setVisibility(View.VISIBLE);
                                                sixText.setText(documentSnapshot.getString("drinking"));
                                                sixText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                sixText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wineglass,0,0,0);
                                                count++;
                                                break;

                                        }
                                        break;
                                    // Same slot logic, using the smoking field and the smoking
                                    // icon.
                                    case "Smoking":
                                        switch(count){
                                            case 0:
                                                oneText.setVisibility(View.VISIBLE);
                                                oneText.setText(documentSnapshot.getString("smoking"));
                                                oneText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                oneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smoking,0,0,0);
                                                count++;
                                                break;
                                            case 1:
                                                twoText.setVisibility(View.VISIBLE);
                                                twoText.setText(documentSnapshot.getString("smoking"));
                                                twoText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                twoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smoking,0,0,0);
                                                count++;
                                                break;
                                            case 2:
                                                threeText.setVisibility(View.VISIBLE);
                                                threeText.setText(documentSnapshot.getString("smoking"));
                                                threeText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                threeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smoking,0,0,0);
                                                count++;
                                                break;
                                            case 3:
                                                fourText.setVisibility(View.VISIBLE);
                                                fourText.setText(documentSnapshot.getString("smoking"));
                                                fourText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fourText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smoking,0,0,0);
                                                count++;
                                                break;
                                            case 4:
                                                fiveText.setVisibility(View.VISIBLE);
                                                fiveText.setText(documentSnapshot.getString("smoking"));
                                                fiveText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fiveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smoking,0,0,0);
                                                count++;
                                                break;
                                            case 5:
                                                sixText.setVisibility(View.VISIBLE);
                                                sixText.setText(documentSnapshot.getString("smoking"));
                                                sixText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                sixText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smoking,0,0,0);
                                                count++;
                                                break;

                                        }
                                        break;
                                    // Same slot logic, using the child field and the child-care
                                    // icon.
                                    case "Children":
                                        switch(count){
                                            case 0:
                                                oneText.setVisibility(View.VISIBLE);
                                                oneText.setText(documentSnapshot.getString("child"));
                                                oneText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                oneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_child_care_24,0,0,0);
                                                count++;
                                                break;
                                            case 1:
                                                twoText.setVisibility(View.VISIBLE);
                                                twoText.setText(documentSnapshot.getString("child"));
                                                twoText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                twoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_child_care_24,0,0,0);
                                                count++;
                                                break;
                                            case 2:
                                                threeText.setVisibility(View.VISIBLE);
                                                threeText.setText(documentSnapshot.getString("child"));
                                                threeText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                threeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_child_care_24,0,0,0);
                                                count++;
                                                break;
                                            case 3:
                                                fourText.setVisibility(View.VISIBLE);
                                                fourText.setText(documentSnapshot.getString("child"));
                                                fourText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fourText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_child_care_24,0,0,0);
                                                count++;
                                                break;
                                            case 4:
                                                fiveText.setVisibility(View.VISIBLE);
                                                fiveText.setText(documentSnapshot.getString("child"));
                                                fiveText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fiveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_child_care_24,0,0,0);
                                                count++;
                                                break;
                                            case 5:
                                                sixText.setVisibility(View.VISIBLE);
                                                sixText.setText(documentSnapshot.getString("child"));
                                                sixText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                sixText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_child_care_24,0,0,0);
                                                count++;
                                                break;

                                        }
                                        break;
                                    // Same slot logic, using the religion field and the church
                                    // icon.
                                    case "Religion":
                                        switch(count){
                                            case 0:
                                                oneText.setVisibility(View.VISIBLE);
                                                oneText.setText(documentSnapshot.getString("religion"));
                                                oneText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                oneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.church,0,0,0);
                                                count++;
                                                break;
                                            case 1:
                                                twoText.setVisibility(View.VISIBLE);
                                                twoText.setText(documentSnapshot.getString("religion"));
                                                twoText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                twoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.church,0,0,0);
                                                count++;
                                                break;
                                            case 2:
                                                threeText.setVisibility(View.VISIBLE);
                                                threeText.setText(documentSnapshot.getString("religion"));
                                                threeText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                threeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.church,0,0,0);
                                                count++;
                                                break;
                                            case 3:
                                                fourText.setVisibility(View.VISIBLE);
                                                fourText.setText(documentSnapshot.getString("religion"));
                                                fourText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fourText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.church,0,0,0);
                                                count++;
                                                break;
                                            case 4:
                                                fiveText.setVisibility(View.VISIBLE);
                                                fiveText.setText(documentSnapshot.getString("religion"));
                                                fiveText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fiveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.church,0,0,0);
                                                count++;
                                                break;
                                            case 5:
                                                sixText.setVisibility(View.VISIBLE);
                                                sixText.setText(documentSnapshot.getString("religion"));
                                                sixText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                sixText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.church,0,0,0);
                                                count++;
                                                break;

                                        }
                                        break;
                                    // Same slot logic, using the sexuality field and its icon.
                                    case "Sexuality":
                                        switch(count){
                                            case 0:
                                                oneText.setVisibility(View.VISIBLE);
                                                oneText.setText(documentSnapshot.getString("sexuality"));
                                                oneText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                oneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sexual,0,0,0);
                                                count++;
                                                break;
                                            case 1:
                                                twoText.setVisibility(View.VISIBLE);
                                                twoText.setText(documentSnapshot.getString("sexuality"));
                                                twoText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                twoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sexual,0,0,0);
                                                count++;
                                                break;
                                            case 2:
                                                threeText.setVisibility(View.VISIBLE);
                                                threeText.setText(documentSnapshot.getString("sexuality"));
                                                threeText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                threeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sexual,0,0,0);
                                                count++;
                                                break;
                                            case 3:
                                                fourText.setVisibility(View.VISIBLE);
                                                fourText.setText(documentSnapshot.getString("sexuality"));
                                                fourText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fourText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sexual,0,0,0);
                                                count++;
                                                break;
                                            case 4:
                                                fiveText.setVisibility(View.VISIBLE);
                                                fiveText.setText(documentSnapshot.getString("sexuality"));
                                                fiveText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                fiveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sexual,0,0,0);
                                                count++;
                                                break;
                                            case 5:
                                                sixText.setVisibility(View.VISIBLE);
                                                sixText.setText(documentSnapshot.getString("sexuality"));
                                                sixText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                                sixText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sexual,0,0,0);
                                                count++;
                                                break;

                                        }
                                        break;
                                }

                            }
                        }
                    }
                });

    }

    /**
     * Binds every view field from the inflated profile layout. It must run before anything else in
     * ShowDialog, because the listeners, loaders and slider setup all read these fields.
     */
    private void init(View view){

        usenameText = view.findViewById(R.id.profile_nameAge);
        oneText = view.findViewById(R.id.one);
        twoText = view.findViewById(R.id.two);
        threeText = view.findViewById(R.id.three);
        fourText = view.findViewById(R.id.four);
        fiveText = view.findViewById(R.id.five);
        sixText = view.findViewById(R.id.six);
        locationText = view.findViewById(R.id.location_textopp);
        about = view.findViewById(R.id.about);
        aboutText = view.findViewById(R.id.about_text);
        lookingfor= view.findViewById(R.id.looking_for);
        lookingforText = view.findViewById(R.id.looking_for_text);
        employmentText = view.findViewById(R.id.employment_text);
        schooling = view.findViewById(R.id.schooling);
        schoolingText = view.findViewById(R.id.schooling_text);
        linearLayoutLikes = view.findViewById(R.id.linear_likes_opp);
        sliderView = view.findViewById(R.id.imageSlider);
        mainImage = view.findViewById(R.id.main_image_opp);
        imageOne = view.findViewById(R.id.imageview_one);
        imageTwo = view.findViewById(R.id.imageview_two);
        imageThree = view.findViewById(R.id.imageview_three);
        imageFour = view.findViewById(R.id.imageview_four);
        imageFive = view.findViewById(R.id.imageview_five);
        close = view.findViewById(R.id.close_box);
        linearLayout = view.findViewById(R.id.linear_opp_profile);
        progressBar = view.findViewById(R.id.progress_opp_profile);
        works = view.findViewById(R.id.works);
        scrollView = view.findViewById(R.id.scroll_view_opp);
        companyText = view.findViewById(R.id.employment_text_company);
        fabLeft = view.findViewById(R.id.fab_left_opp);
        fabRight = view.findViewById(R.id.fab_right_opp);
        fabMessage = view.findViewById(R.id.fab_send_message);
        reportText = view.findViewById(R.id.report_);

    }

}
