/*
 * Shows a stack of swipeable profile cards read from the Realtime Database under
 * Swipes/country/interest and records each left or right swipe back into that tree. Creating the
 * view reads country, interest and gender from Paper storage. It then starts two independent
 * Firestore reads: checkLimit fetches the saved starting key and afterwards calls updateCardStack
 * to listen for up to 40 entries from it, while loadCredetials fills the current user's profile
 * fields and sets isLoaded. Swipe handlers write nothing to the database until isLoaded is true. A
 * right swipe also runs isMatched, which either shows a match dialog and writes chat entries for
 * both users or sends a like notification.
 */
package com.prilafen.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.Util.OppUser;
import com.prilafen.connect.Util.arrayAdapter;
import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.MyResponse;
import com.prilafen.connect.model.User;
import com.prilafen.connect.model.cards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields are shared state between asynchronous Firebase callbacks: the profile fields stay
 * null until loadCredetials completes, and limit holds the key the card query starts from.
 */
public class SwipeFragment extends Fragment {
    /**
     * location, username, photo, age and combination come from the user's Firestore document in
     * loadCredetials; country, interest and gender come from Paper in onCreateView. All of them
     * are copied into every swipe record this user writes.
     */
    private String location,interest,combination,gender, username, photo, userId, age,country;
    private ImageButton fablike,fabRight,fabLeft;
    private RelativeLayout relativeLayoutLimit;
    /**
     * Set only when the profile load succeeds; it gates the swipe writes and the empty-stack
     * message.
     */
    private boolean isLoaded = false;
    private boolean isChilded = false;
    private boolean isNewPage = true;
    private LottieAnimationView lottieAnimationView;
    Context _context;
    /**
     * limit starts at "0" and is replaced by the stored key in checkLimit before updateCardStack
     * builds its queries.
     */
    String  limitMain, limit ="0";
    ProgressBar progressBar;
    DocumentReference limitRef;
    FirebaseAuth mAuth;
    int position = 0;
    /**
     * swipeRef and cardListener are kept so that onDestroyView can detach the child listener from
     * the same query reference.
     */
    private DatabaseReference swipeRef;
    private ChildEventListener cardListener;
    /**
     * Backs the adapter; index 0 is the top card, which removeFirstObjectInAdapter drops when it
     * leaves the stack.
     */
    List<cards> rowItems;
    SwipeFlingAdapterView flingContainer;
    ListView listView;
    AlertDialog alertdialog;
    private arrayAdapter arrayAdapter;
    private int i;
    APIService mService;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_fragment_layout, container, false);
        // Paper.init needs a context; _context is assigned in onAttach, which runs before
        // onCreateView in the fragment lifecycle.
        Paper.init(_context);
        country = Paper.book().read("country");
        interest = Paper.book().read("interest");
        gender = Paper.book().read("gender");
        mService = Common.getFCMService();
        fabRight = view.findViewById(R.id.fab_right);
        fabLeft = view.findViewById(R.id.fab_left);
        relativeLayoutLimit = view.findViewById(R.id.relative_limit);
        lottieAnimationView = view.findViewById(R.id.swipe_animation);
        mAuth = FirebaseAuth.getInstance();
        // getUid is called directly on getCurrentUser, so the fragment expects a signed-in user
        // when its view is created; userId keys the Firestore document, the swipe records and the
        // visit writes.
        userId = mAuth.getCurrentUser().getUid();
        limitRef = FirebaseFirestore.getInstance().collection("Users").document(userId);
        progressBar = view.findViewById(R.id.progress_swipecard);
        // checkLimit runs before rowItems and the adapter are created, but its Firestore callback
        // is delivered on the main thread after onCreateView returns, so updateCardStack sees
        // both.
        checkLimit();
        rowItems = new ArrayList<>();
        // Runs alongside checkLimit, so cards can appear before isLoaded is true; swipes made in
        // that window only remove the card locally.
        loadCredetials();
        flingContainer = view.findViewById(R.id.frame);
        arrayAdapter = new arrayAdapter(_context, R.layout.item, rowItems);

        flingContainer.setAdapter(arrayAdapter);

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {

                // The swipe library calls this as the top card leaves; removing index 0 keeps
                // rowItems in step with the cards on screen.
                Log.d("LIST", "removed object!");
                rowItems.remove(0);
                arrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeftCardExit(Object o) {
               cards cards = (com.prilafen.connect.model.cards) o;
                if (isLoaded) {
                    //store the last card looked at as this user's starting point in the list
                    String lastCardKey = cards.getCombination() == null? cards.getUser() : cards.getCombination();
                    // The key stored as limit is the card's combination, or its user id when
                    // combination is null. The next checkLimit starts the query at this key, and
                    // because startAt is inclusive this card is read again, but its new
                    // connections record makes updateCardStack filter it out.
                    Map<String, Object> limitUpdate = new HashMap<>();
                    limitUpdate.put("limit", lastCardKey);
                    limitRef.update(limitUpdate);

                    // The left record carries this user's profile only; unlike the right record it
                    // has no time or seen field.
                    HashMap<String, Object> userdata = new HashMap<>();
                    userdata.put("age", age);
                    userdata.put("user", userId);
                    userdata.put("location", location);
                    userdata.put("username", username);
                    userdata.put("country", country);
                    userdata.put("gender", gender);
                    userdata.put("photo", photo);
                    userdata.put("combination", combination);
                    // The write goes under the card's combination key; if building or starting it
                    // throws, the catch retries under the card's user key.
                    try { FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(interest).child(cards.getCombination()).child("connections").child("left").child(userId).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                    }catch (Exception e){
                        try {
                            //fall back to the card's user key
                            DatabaseReference allRef = FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(interest).child(cards.getUser());
                            // The fallback reads the node once and writes only when it exists, so
                            // no new node is created under a user key that has no entry.
                            allRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        allRef.child("connections").child("left").child(userId).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }catch (Exception ex){}
                    }

                }
            }

            @Override
            public void onRightCardExit(Object o) {

                cards cards = (com.prilafen.connect.model.cards) o;
                // time is computed before the isLoaded check, so it is worked out even when the
                // swipe is not recorded.
                SimpleDateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date referenceDate = null;
                try {
                    referenceDate = timeformatter.parse("2040-06-18 12:26:50");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Date currentDate = new Date();

                // in millisecs
                long diff = referenceDate.getTime() - currentDate.getTime();

                // Minutes remaining until a fixed reference date, so a later swipe gets a smaller
                // value; a diff of 7,200,000 ms gives 7,200 seconds and 120 minutes.
                long time = diff / 1000 / 60;
                if (isLoaded) {
                    //checks to see if they have matched so that a chat head can be created when you match
                    isMatched(cards.getUser(),cards.getPhoto(),cards.getUsername(),cards.getCountry());

                    //store the last card looked at as this user's starting point in the list
                    String lastCardKey = cards.getCombination() == null? cards.getUser() : cards.getCombination();
                    Map<String, Object> limitUpdate = new HashMap<>();
                    limitUpdate.put("limit", lastCardKey);
                    limitRef.update(limitUpdate);

                    HashMap<String, Object> userdata = new HashMap<>();
                    userdata.put("age", age);
                    userdata.put("user", userId);
                    userdata.put("location", location);
                    userdata.put("username", username);
                    userdata.put("country", country);
                    userdata.put("gender", gender);
                    userdata.put("photo", photo);
                    // time is stored as a string, and seen starts false; both fields exist only on
                    // right-swipe records.
                    userdata.put("time", String.valueOf(time));
                    userdata.put("seen", false);
                    userdata.put("combination", combination);
                    try { FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(interest).child(cards.getCombination()).child("connections").child("right").child(userId).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                    }catch (Exception e){
                        try {
                            //fall back to the card's user key
                            DatabaseReference allRef = FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(interest).child(cards.getUser());
                            allRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        allRef.child("connections").child("right").child(userId).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }catch (Exception ex){}
                    }



                }

            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // The library reports how many cards remain; with none left and the profile
                // loaded, the limit layout and animation are shown, while an empty stack before
                // loading shows nothing.
                if (itemsInAdapter > 0) {
                    lottieAnimationView.cancelAnimation();
                    relativeLayoutLimit.setVisibility(View.INVISIBLE);
                } else {
                    if (isLoaded) {
                        lottieAnimationView.playAnimation();
                        relativeLayoutLimit.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
            }
        });
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                cards cards = (com.prilafen.connect.model.cards) dataObject;
                // Tapping your own card does nothing; otherwise a visit is recorded and the
                // profile dialog opens.
                if (!cards.getUser().equals(userId)) {
                    RegisterVisit(cards.getUser());

                    new OppUser(_context, cards.getUser(), interest, userId, country, getActivity().getSupportFragmentManager()).ShowDialog();
                    // RegisterVisit is called on both sides of the dialog; each call sets the same
                    // Visits document, so the second replaces the first with a fresh time.
                    RegisterVisit(cards.getUser());
                }
            }
        });
        fabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list there is no top card to select, so the button press is
                // ignored.
                if (!rowItems.isEmpty()) {
                    flingContainer.getTopCardListener().selectRight();
                }
            }
        });
        fabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!rowItems.isEmpty()) {
                    flingContainer.getTopCardListener().selectLeft();
                }
            }
        });
        return view;
    }

    private void checkLimit(){
        // The spinner is hidden later by updateCardStack's single-value read or its first child.
        progressBar.setVisibility(View.VISIBLE);
        limitRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // A missing user document, or a failed read, keeps limit at "0", so loading starts
                // from the first key.
                if (task.isSuccessful() && task.getResult().exists()) {
                    // getString returns null when the document lacks the field, so limit falls
                    // back to "0".
                    limit = task.getResult().getString("limit");
                    if (limit == null){
                        limit = "0";
                    }
                }
                // Called on success and failure alike, so the card query always starts with
                // whatever limit now holds.
                updateCardStack();
            }
        });
    }
    /**
     * Sends a data message saying someone liked the given user. The equalTo query on the key
     * yields at most one token entry; a missing receive flag makes the unboxing in the if throw,
     * and the empty catch skips that entry.
     */
    private void NotifyUser(String user) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference().child("Tokens");
        Query data = tokens.orderByKey().equalTo(user);//fetch the token node whose key is the given user's id
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String passedToken = dataSnapshot.child("token").getValue(String.class);
                    try {
                    Boolean receive = dataSnapshot.child("receive").getValue(boolean.class);
                    if (receive){
                        //build the notification payload
                        Map<String, String> mapData = new HashMap<>();
                        mapData.put("title", "Zoomey");
                        mapData.put("message","Someone just liked you!");
                        DataMessage dataMessage = new DataMessage(passedToken,mapData);
                        // The success check does nothing, so only transport failures reach the log
                        // in onFailure.
                        mService.sendNotification(dataMessage).enqueue(new Callback<MyResponse>() {
                            @Override
                            public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                if (response.code()==200){
                                    if (response.body().success !=1){
                                        //do nothing
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Call<MyResponse> call, Throwable t) {
                                Log.e("Error",t.getMessage());
                            }
                        });
                    }
                    }catch (Exception e){}

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }
    /**
     * Sends a match notification titled with usr and carrying photo as the image. It needs the
     * receiving entry's receive flag set and this user's username loaded.
     */
    private void sendNotification(String user, String photo, String usr) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference().child("Tokens");
        Query data = tokens.orderByKey().equalTo(user);//fetch the token node whose key is the given user's id
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String passedToken = dataSnapshot.child("token").getValue(String.class);

                    Boolean receive = dataSnapshot.child("receive").getValue(boolean.class);
                    // Unlike NotifyUser, there is no try here; a missing "receive" flag reads as false.
                    if (Boolean.TRUE.equals(receive) && username !=null){
                        //build the notification payload
                        Map<String, String> mapData = new HashMap<>();
                        mapData.put("title", usr);
                        mapData.put("imageView",photo);
                        mapData.put("message","You matched!");
                        DataMessage dataMessage = new DataMessage(passedToken,mapData);
                        mService.sendNotification(dataMessage).enqueue(new Callback<MyResponse>() {
                            @Override
                            public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                if (response.code()==200){
                                    if (response.body().success !=1){
                                        //do nothing
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Call<MyResponse> call, Throwable t) {
                                Log.e("Error",t.getMessage());
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }
    /**
     * Records that this user viewed the given profile, only once this user's photo has loaded. The
     * document id is this user's id under the viewed user's Visits, so repeat visits overwrite one
     * document per visitor.
     */
    private void RegisterVisit(String user) {
        if (photo !=null) {
            FirebaseFirestore mStore = FirebaseFirestore.getInstance();
            SimpleDateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Random r = new Random();
            int randomNumber = r.nextInt(9);
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0);
            //minutes left until a fixed reference date
            Date referenceDate = null;
            try {
                referenceDate = timeformatter.parse("2040-06-18 12:26:50");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date currentDate = new Date();

            // in millisecs
            long diff = referenceDate.getTime() - currentDate.getTime();
            // Same minutes-remaining value as the right-swipe record, so visits and swipes can be
            // compared by it.
            long time = diff / 1000 / 60;
            Map<String, Object> visitData = new HashMap<>();
            visitData.put("user", userId);
            visitData.put("photo", photo);
            visitData.put("country", country);
            visitData.put("seen", false);
            visitData.put("time", String.valueOf(time));
            mStore.collection("Users").document(user).collection("Visits").document(userId).set(visitData);
        }
    }

    /**
     * Reads connections/right/opp under the node keyed by this user's combination, with country
     * and gender as the parent keys. If that record exists, opp has already swiped right there, so
     * both users get chat entries and the match dialog; otherwise opp gets a like notification.
     */
    private void isMatched(String opp, String photoPassed, String oppUsername, String oppCountry) {
        try{ DatabaseReference swipeRef = FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(gender).child(combination).child("connections").child("right").child(opp);
            swipeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {

                        sendMessage(opp, photoPassed,oppUsername,oppCountry);
                        showdialogbox(photoPassed, opp, oppCountry);
                    } else {
                        NotifyUser(opp);
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }catch (Exception e){}
    }

    /**
     * Creates the first chat entry for both sides of a match. messages/opp/userId describes this
     * user with seen false, so opp sees an unread entry; messages/userId/opp describes opp with
     * seen true.
     */
    private void sendMessage(String opp, String photoPassed, String oppUsername,String oppCountry) {
        SimpleDateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {

            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0);
            Date referenceDate = timeformatter.parse("2040-06-18 12:26:50");
            Date currentDate = new Date();
            long diff = referenceDate.getTime() - currentDate.getTime();

            // NumberFormat adds locale grouping, so 1234567 minutes becomes "1,234,567" in an
            // English locale; timestamp holds this string while time holds the server timestamp.
            String time = formatter.format(diff / 1000 / 60);
            DatabaseReference MessageRef = FirebaseDatabase.getInstance().getReference().child("messages").child(opp).child(userId);
            DatabaseReference MessageRef2 = FirebaseDatabase.getInstance().getReference().child("messages").child(userId).child(opp);

            HashMap<String, Object> userdata = new HashMap<>();
            userdata.put("message", "you matched! say hi");
            userdata.put("seen", false);
            userdata.put("user", userId);
            userdata.put("photo", photo);
            userdata.put("who", userId);
            userdata.put("redemption", 1);
            userdata.put("username", username);
            userdata.put("timestamp", time);
            userdata.put("time", ServerValue.TIMESTAMP);
            userdata.put("country", country);

            HashMap<String, Object> userdata2 = new HashMap<>();
            userdata2.put("message", "You matched!");
            userdata2.put("seen", true);
            userdata2.put("user", opp);
            userdata2.put("who", userId);
            userdata2.put("redemption", 1);
            userdata2.put("photo", photoPassed);
            userdata2.put("username", oppUsername);
            userdata2.put("timestamp", time);
            userdata2.put("time", ServerValue.TIMESTAMP);
            userdata2.put("country", oppCountry);
            // The second write starts only after the first completes, whether or not that first
            // write succeeded.
            MessageRef.updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    MessageRef2.updateChildren(userdata2).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });

                }
            });
        } catch (ParseException e) {
        }


    }

    private void showdialogbox(String photoPassed, String user, String oppCountry) {
        // MatchFragment is shown through the activity's fragment manager under the tag "TagMatch".
        new MatchFragment(getActivity().getSupportFragmentManager(), photoPassed, user, _context, gender, userId, oppCountry, country, interest).show(getActivity().getSupportFragmentManager(), "TagMatch");
    }

    /**
     * Fills this user's profile fields from Firestore. A failed task makes getResult throw and a
     * missing document makes toObject return null; either way the catch leaves isLoaded false, so
     * swipes stay unrecorded.
     */
    private void loadCredetials() {
        FirebaseFirestore mStore = FirebaseFirestore.getInstance();
        mStore.collection("Users").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try {
                    User user = task.getResult().toObject(User.class);
                    age = user.getAge();
                    username = user.getUsername();
                    photo = user.getPhoto();
                    location = user.getLocation();
                    combination = user.getCombination();
                    isLoaded = true;
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        this._context = _context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cardListener != null) {
            swipeRef.removeEventListener(cardListener);
        }
    }

    /**
     * Both queries order by key and start at limit inclusive, taking at most 40 entries: with a
     * saved key k, that is k and the next 39 keys after it.
     */
    private void updateCardStack() {
        swipeRef = FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(interest);

        // Same path as swipeRef, used for each card's connections lookup.
        DatabaseReference swipeRefCheck = FirebaseDatabase.getInstance().getReference().child("Swipes").child(country).child(interest);
        /*start from the key saved as limit in Firestore and load up to 40 entries from there
          */
        // With no entries from there on no child arrives, so the spinner is hidden here too.
        swipeRef.orderByKey().startAt(limit).limitToFirst(40).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // This one-time read exists only to hide the spinner when the window holds no
                // entries.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // onChildAdded fires once for each entry already in the window and later for entries that
        // enter it; the changed, removed and moved callbacks do nothing, so cards already in
        // rowItems stay.
        cardListener = swipeRef.orderByKey().startAt(limit).limitToFirst(40).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                isChilded = true;
                progressBar.setVisibility(View.INVISIBLE);
                String user = snapshot.child("user").getValue(String.class);
                // Skips this user's own entry; calling equals on userId also handles an entry with
                // no user field.
                if (!userId.equals(user)) {
                    //only add cards this user hasn't swiped either way yet
                    swipeRefCheck.child(snapshot.getKey()).child("connections").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot data) {
                            // A card is added only when neither connections/right nor
                            // connections/left holds this user's id.
                            if (!data.child("right").child(userId).exists() && !data.child("left").child(userId).exists()) {
                                String photo = snapshot.child("photo").getValue(String.class);
                                String username = snapshot.child("username").getValue(String.class);
                                String location = snapshot.child("location").getValue(String.class);
                                String age = snapshot.child("age").getValue(String.class);
                                String xcountry = snapshot.child("country").getValue(String.class);
                                String combination_ = snapshot.child("combination").getValue(String.class);
                                // The cards constructor takes user, username, photo, location,
                                // age, combination and country in that order.
                                rowItems.add(new cards(user, username, photo, location, age, combination_,xcountry));
                                // Refreshes the fling container so the new card joins the stack
                                // behind the current top card.
                                arrayAdapter.notifyDataSetChanged();
                                position++;
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {


            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

}
