/*
 * Shows another user's profile and lets the current user either send a request to them or message
 * them, depending on the request state stored between the two. onCreate takes both user ids from
 * the intent and country, gender and phone from Paper storage, binds the views, then starts three
 * one-shot database reads. GetCredentials fills the sender's own fields and sets isSeen,
 * CheckRequestStatus chooses which bottom sheet to show, and populateImageUrl fills the photo
 * pager and the other user's name and photo. Sends are blocked until those reads have filled the
 * fields they copy, and they end in push notifications through the FCM service. onStart and onStop
 * switch the user's online flags in three places in the database.
 */
package com.prilafen.connect;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Common.ViewPagerImager;
import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.MyResponse;
import com.prilafen.connect.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendRequestActivity extends AppCompatActivity {

    /**
     * Id of the signed-in user, from the "user" extra; every database path here is built from it,
     * so it must be set before any read.
     */
    private String userID;
    /**
     * Id of the profile being viewed, from the "oppuser" extra; it is the other end of every chat,
     * request and status path.
     */
    private String oppUserId;
    private ViewPager viewPager;
    private TextView locatioText,UserNameText,age_text;
    /**
     * Photo URLs for the pager: index 0 is the main photo, followed by the extra photos that are
     * present, packed in order.
     */
    private String[] imageUrls;
    /**
     * Filled at different times: age, city, image and username by GetCredentials; Oppusername and
     * OppUserPhoto by populateImageUrl; country, gender and phone from Paper in onCreate.
     */
    private String age,photo1,photo2,photo3,photo4,image,username,country,city,gender,Oppusername,OppUserPhoto,phone;
    private LinearLayout buttonLayout;
    private LinearLayout sendMssageLayout;
    /**
     * bottomSheetBehavior drives the request-button sheet and bottomSheetBehavior2 drives the
     * message sheet; both are created in init.
     */
    private BottomSheetBehavior bottomSheetBehavior,bottomSheetBehavior2;
    private EditText editText;
    private ImageButton sendMessageImagebtn;
    private Button sendrequestBTN;
    /**
     * isButton and isMssaage pin their sheet open once CheckRequestStatus has chosen it, so the
     * matching callback re-expands it whenever it changes state.
     */
    private boolean isButton = false;
    private boolean isMssaage=false;
    /**
     * Set only when the sender's own user record has loaded; until then the send buttons refuse to
     * act, because the writes copy that record's fields.
     */
    private boolean isSeen=false;
    /**
     * Set after a request is stored, so the next state change of the request sheet restyles the
     * button as sent.
     */
    private boolean isJustChanged=false;
    /**
     * Starts true, so the first onStart does not write online flags; removeOnlineStatus clears it
     * and UpdateOnlineStatus sets it again.
     */
    private boolean isNewPage=true;

    private ImageButton backArrowBtn;

    /**
     * ListSize counts one slot for the main photo plus one per extra photo found; each positionN
     * holds the pager slot of photo N.
     */
    private int ListSize = 1,position1,position2,position3,position4;

     /**
      * Service used to post data messages to the other user's device token.
      */
     APIService mService;
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_request);

        Intent intent = getIntent();
        oppUserId = intent.getStringExtra("oppuser");
        userID = intent.getStringExtra("user");

        mService = Common.getFCMService();

        // Paper has to be initialised before the book reads below, or they cannot reach local
        // storage.
        Paper.init(this);
        country = Paper.book().read("country");
        gender = Paper.book().read("gender");
        phone = Paper.book().read("phone");

        viewPager = findViewById(R.id.view_pager_profile);
        UserNameText = findViewById(R.id.Username_text_mainprofile);
        locatioText = findViewById(R.id.location_text_mainprofile);
        age_text = findViewById(R.id.age_text_request);
        backArrowBtn = findViewById(R.id.backArrowSendRequest);

        //utility code for topbar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            int color = Color.parseColor("#0082c8");
            window.setStatusBarColor(color);
        }

        // Opens HookUPActivity with the user id and phone, then finishes so this profile screen is
        // not left on the back stack.
        backArrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent matches = new Intent(SendRequestActivity.this,HookUPActivity.class);
                matches.putExtra("user",userID);
                matches.putExtra("phone",phone);
                startActivity(matches);
                finish();

            }
        });

        // Has to run before the listeners below, because it assigns the send button, the request
        // button and both sheet behaviors that they use.
        init();


        sendMessageImagebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = editText.getText().toString();
                // An empty message is refused first; the second branch waits for both profile
                // reads, since the chat summaries copy the other user's name and the sender's own
                // photo.
                if (TextUtils.isEmpty(message)) {
                    Toast.makeText(SendRequestActivity.this, "say something", Toast.LENGTH_SHORT).show();
                } else if (Oppusername==null||!isSeen) {
                    Toast.makeText(SendRequestActivity.this, "poor internet connection", Toast.LENGTH_SHORT).show();
                } else {
                    SendMessage(message);
                    Toast.makeText(SendRequestActivity.this, "sending..", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Once the request is accepted (isMssaage), any collapse of the message sheet is undone,
        // so the box stays open.
        bottomSheetBehavior2.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED ){
                    if (isMssaage) {
                        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // While isButton is set, every state change, including the collapse started by
        // sendRequest, forces the sheet back open. When a request has just been stored, the button
        // is first restyled as disabled and marked sent.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet,  int newState) {

                    if (isButton) {
                        if (isJustChanged) {
                            sendrequestBTN.setBackground(getResources().getDrawable(R.drawable.main_button));
                            sendrequestBTN.setEnabled(false);
                            sendrequestBTN.setText("REQUEST SENT");
                            sendrequestBTN.setTextColor(Color.parseColor("#000000"));
                        }
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    }
                }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        sendrequestBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request copies the sender's age, city, photo and name, so it waits until
                // GetCredentials has loaded them.
                if (isSeen) {
                    sendrequestBTN.setText("REQUESTING..");
                    sendRequest();

                } else {
                    Toast.makeText(SendRequestActivity.this, "poor internet connection", Toast.LENGTH_SHORT).show();
                }



            }
        });

        // The three reads run independently and their callbacks arrive in any order, which is why
        // the click handlers check the fields they depend on.
        GetCredentials();
        CheckRequestStatus();
        populateImageUrl();

    }

    /**
     * Writes the message into both users' chat threads, then overwrites each user's latest-message
     * summary under "messages". The other user is notified only after their summary write
     * succeeds. The input box is cleared first so a second tap cannot resend the same text.
     */
    private void SendMessage(String message) {

        editText.setText("");
        DatabaseReference reference1 = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> map2 = new HashMap<>();
        String currentUserRef = "chats/" + userID + "/" + oppUserId;
        String oppuserRef = "chats/" + oppUserId + "/" + userID;
        // push() only generates a unique key here; nothing is written at this reference, and the
        // key is reused so both threads store the message under the same id.
        DatabaseReference userMessagePush = reference1.child("chats").child(userID).child(oppUserId).push();
        String pushId = userMessagePush.getKey();
        map2.put("message", message);
        map2.put("seen",false);
        map2.put("type",true);
        // A server placeholder that the database replaces with its own clock at write time, so
        // device clock skew does not affect ordering.
        map2.put("time",ServerValue.TIMESTAMP);
        map2.put("from",userID);
        Map<String, Object> userMap = new HashMap<>();
        // Both copies go into one multi-path update, so either both threads receive the message or
        // neither does.
        userMap.put(currentUserRef + "/" + pushId, map2);
        userMap.put(oppuserRef + "/" + pushId, map2);
        reference1.updateChildren(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

            }
        });

        DatabaseReference reference2 = FirebaseDatabase.getInstance().getReference().child("messages").child(oppUserId).child(userID);
        DatabaseReference reference3 = FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppUserId);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            // The countdown is the number of minutes from now until a fixed future instant, so it
            // shrinks as time passes. For example, 90,061,000 ms left gives 90061000 / 1000 / 60 =
            // 1501 after integer division, which is formatted without decimals using the default
            // locale's grouping.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0);
            Date date1 = dateFormat.parse("2040-06-18 12:26:50");
            Date date2 = new Date();
            long timeDiff = date1.getTime() - date2.getTime();
            long minutes = timeDiff / 1000 / 60;
            String countdown = formatter.format(minutes);

            // The other user's summary shows the sender's name and photo as unseen; the sender's
            // own summary below shows the other user's name and photo as seen. "who" is the sender
            // in both.
            HashMap<String,Object> OppUserMapNotification = new HashMap<>();
            OppUserMapNotification.put("message",message);
            OppUserMapNotification.put("seen",false);
            OppUserMapNotification.put("user",userID);
            OppUserMapNotification.put("who",userID);
            OppUserMapNotification.put("photo",image);
            OppUserMapNotification.put("username",username);
            OppUserMapNotification.put("timestamp",countdown);

            HashMap<String,Object> UserMapNotification = new HashMap<>();
            UserMapNotification.put("message",message);
            UserMapNotification.put("seen",true);
            UserMapNotification.put("user",oppUserId);
            UserMapNotification.put("who",userID);
            UserMapNotification.put("photo",OppUserPhoto);
            UserMapNotification.put("username",Oppusername);
            UserMapNotification.put("timestamp",countdown);

            // The sender's own summary is written without waiting; only the other user's write
            // decides the toast and the notification.
            reference3.updateChildren(UserMapNotification);

            Task<Void> updateUserNotification = reference2.updateChildren(OppUserMapNotification);

            updateUserNotification.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Toast.makeText(SendRequestActivity.this, "message not sent", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(SendRequestActivity.this, "sent", Toast.LENGTH_SHORT).show();
                    sendNotification();
                }
            });

        } catch (ParseException e) {

        }

    }

    private void populateImageUrl() {

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Users").child(oppUserId);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the profile node does not exist, nothing is shown and the pager keeps no
                // adapter.
                if (snapshot.exists()) {

                    User user = snapshot.getValue(User.class);
                    String location = user.getLocation();
                    String countryy = user.getCountry();


                    locatioText.setText(location + "," + countryy);
                    UserNameText.setText(user.getUsername());
                    age_text.setText(user.getAge());
                    Oppusername = user.getUsername();
                    OppUserPhoto = user.getPhoto();


                    //first Photo
                    try {
                        String url = user.getPhotoone();
                        if (url != null) {
                            ListSize = ListSize + 1;
                            position1 = ListSize - 1;
                            photo1 = url;
                        }
                    } catch (Exception e) {

                    }

                    //second Photo
                    try {
                        String url = user.getPhototwo();
                        if (url != null) {
                            ListSize = ListSize + 1;
                            position2 = ListSize - 1;
                            photo2 = url;
                        }
                    } catch (Exception e) {

                    }

                    //third Photo
                    try {
                        String url = user.getPhotothree();
                        if (url != null) {
                            ListSize = ListSize + 1;
                            position3 = ListSize - 1;
                            photo3 = url;
                        }
                    } catch (Exception e) {

                    }

                    //fourth Photo
                    try {
                        String url = user.getPhotofour();
                        if (url != null) {
                            ListSize = ListSize + 1;
                            position4 = ListSize - 1;
                            photo4 = url;
                        }
                    } catch (Exception e) {

                    }

                    // The array is sized only after all four checks, so its length matches the
                    // slots handed out above; missing photos are skipped by the null checks that
                    // follow.
                    imageUrls = new String[ListSize];
                    imageUrls[0] = user.getPhoto();
                    if (photo1 != null) {
                        imageUrls[position1] = photo1;

                    }

                    if (photo2 != null) {
                        imageUrls[position2] = photo2;

                    }

                    if (photo3 != null) {
                        imageUrls[position3] = photo3;

                    }

                    if (photo4 != null) {
                        imageUrls[position4] = photo4;

                    }


                    // The adapter gets the finished array, with the main photo always at the first
                    // page.
                    viewPager.setAdapter(new ViewPagerImager(SendRequestActivity.this, imageUrls));

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }


    private void GetCredentials() {

        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Copies the sender's own age, city, photo and name, which both SendMessage and
                // sendRequest include in their writes.
                User user = snapshot.getValue(User.class);
                age = user.getAge();
                city = user.getLocation();
                image = user.getPhoto();
                username = user.getUsername();
                // Set last, after the fields are filled, so the click handlers only see true once
                // the data they copy is in place.
                isSeen = true;

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    /**
     * Files a request under "Requests" in the sender's country for the target user. Only after
     * that write succeeds does it mark RequestStatus false, which means pending, and then it
     * collapses the sheet and notifies the target. The order matters because a pending status
     * should not exist without a stored request.
     */
    private void sendRequest() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A fixed locale, as the value becomes part of a database key: some locales group
            // digits with dots, which keys may not hold.
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
            formatter.setMaximumFractionDigits(0);
            // Uses the same countdown scheme as SendMessage but with a different fixed instant and
            // US number grouping. For example, 1501 minutes becomes "1,501", so the key would be
            // "1,501" followed by the sender id.
            Date date1 = dateFormat.parse("2029-06-18 12:26:50");
            Date date2 = new Date();
            long timeDiff = date1.getTime() - date2.getTime();
            long minutes = timeDiff / 1000 / 60;
            String countdown = formatter.format(minutes);

            HashMap<String, Object> map = new HashMap<>();
            // The request carries the sender's own profile fields so the receiver can list it
            // without reading the sender's user node.
            map.put("age", age);
            map.put("user", userID);
            map.put("location", city);
            map.put("username", username);
            map.put("photo", image);
            map.put("constant", countdown);

            // The request is filed under the sender's country from Paper and keyed by the target's
            // id.
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("Requests").child(country).child(oppUserId);
            DatabaseReference reference2 = FirebaseDatabase.getInstance().getReference().child("RequestStatus").child(userID).child(oppUserId);

            // The entry key is the countdown value followed by the sender's id. A newer
            // request sorts ahead of older ones under the same parent, and the id suffix keeps
            // entries from different senders apart when they share the same minute.
            Task<Void> task = reference.child(countdown+userID).updateChildren(map);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Toast.makeText(SendRequestActivity.this, "request not sent", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Runs only after the request write succeeds; its own completion listener
                    // ignores failure and always continues.
                    Task<Void> task2 = reference2.child("status").setValue(false);
                    task2.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Set before collapsing, so that the request sheet callback, triggered
                            // by the collapse, restyles the button and opens the sheet again.
                            isJustChanged=true;
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            sendNotificationHookUp();
                        }
                    });
                }
            });


        } catch (ParseException e) {
        }
    }

    private void sendNotification() {

        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference().child("Tokens");
        // Matching by key on the target's id yields at most one child, so the loop body runs at
        // most once.
        Query data = tokens.orderByKey().equalTo(oppUserId);
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot postSnapShot : snapshot.getChildren()) {

                    String oppToken = postSnapShot.child("token").getValue(String.class);
                    // Boolean.TRUE.equals makes a missing "receive" value count as false, so a
                    // token entry without it gets no push.
                    boolean status = Boolean.TRUE.equals(postSnapShot.child("receive").getValue(boolean.class));
                    boolean online = Boolean.TRUE.equals(postSnapShot.child("online").getValue(boolean.class));


                    if (status) {
                        // The title is the sender's name, so no push is sent until GetCredentials
                        // has loaded it.
                        if (username != null) {

                            Map<String, String> map = new HashMap<>();
                            map.put("title", username);
                            map.put("imageView", image);
                            map.put("message", "new message!");


                            // The payload is sent as a data message addressed to the target's
                            // stored token; failures are only logged.
                            DataMessage dataMessage = new DataMessage(oppToken, map);
                            mService.sendNotification(dataMessage)
                                    .enqueue(new Callback<MyResponse>() {
                                        @Override
                                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                            if (response.code() == 200) {
                                                int success = response.body().success;
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<MyResponse> call, Throwable t) {
                                            Log.e("Error", t.getMessage());

                                        }
                                    });


                        }

                    }


                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }

    private void sendNotificationHookUp() {

        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference().child("Tokens");
        // Same token lookup as sendNotification, but the push announces a request and is not gated
        // on the sender's name being loaded.
        Query data = tokens.orderByKey().equalTo(oppUserId);
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                for (DataSnapshot tokenSnapshot : snapshot.getChildren()) {

                    boolean status = Boolean.TRUE.equals(tokenSnapshot.child("receive").getValue(boolean.class));
                    boolean online = Boolean.TRUE.equals(tokenSnapshot.child("online").getValue(boolean.class));

                        // As in sendNotification, only a token entry whose "receive" is true gets
                        // the push.
                        if (status) {
                            String oppToken = tokenSnapshot.child("token").getValue(String.class);
                            Map<String, String> map = new HashMap<>();
                            map.put("title", "Hookup Request");
                            map.put("message", username + " wants a hook up! ");
                            DataMessage dataMessage = new DataMessage(oppToken, map);
                            mService.sendNotification(dataMessage)
                                    .enqueue(new Callback<MyResponse>() {
                                        @Override
                                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                            if (response.code() == 200) {
                                                int success = response.body().success;
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<MyResponse> call, Throwable t) {
                                            Log.e("Error", t.getMessage());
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

    private void CheckRequestStatus() {

        // Reads the sender-to-target status once; the three outcomes are accepted (true), pending
        // (false) and no request yet (no node).
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("RequestStatus").child(userID).child(oppUserId);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    boolean status  = snapshot.child("status").getValue(boolean.class);
                    // Accepted: the message sheet is opened and pinned by isMssaage.
                    if (status) {
                        isMssaage = true;
                        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_EXPANDED);

                    } else {
                        // Pending: the request sheet is pinned open with its button disabled and
                        // marked sent, matching what sendRequest shows after a send.
                        isButton = true;
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        sendrequestBTN.setBackground(getResources().getDrawable(R.drawable.main_button));
                        sendrequestBTN.setTextColor(Color.parseColor("#000000"));
                        sendrequestBTN.setEnabled(false);
                        sendrequestBTN.setText("REQUEST SENT");
                    }


                } else {

                    // No request yet: the request sheet is pinned open with its button still
                    // active.
                    isButton = true;
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


    }


    private void init() {
        buttonLayout = findViewById(R.id.parent_button);
        sendMssageLayout = findViewById(R.id.parent_send_message);

        // BottomSheetBehavior.from works only when the view's layout params carry a bottom sheet
        // behavior inside a CoordinatorLayout, and throws otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(buttonLayout);
        bottomSheetBehavior2 = BottomSheetBehavior.from(sendMssageLayout);

        sendMessageImagebtn = findViewById(R.id.send_message);
        editText = findViewById(R.id.message_editText);
        sendrequestBTN = findViewById(R.id.sendrequest_btn);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skipped on the first start, because isNewPage begins true; it runs only after onStop has
        // marked the user offline.
        if (!isNewPage) {
            UpdateOnlineStatus();
        }

    }

    private void UpdateOnlineStatus() {
        isNewPage = true;
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
        final DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference().child("Profile").child(country).child(gender);
        // Finds the user's entry in the country and gender profile list by its "user" child,
        // because that list is not keyed by user id.
        Query query = DetailRef.orderByChild("user").equalTo(userID);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String key = dataSnapshot.getKey();
                    if (key!=null) {
                        // The token and user-node flags are written only after the profile entry's
                        // flag completes, so all three locations change together for each match.
                        DetailRef.child(key).child("online").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                FirebaseDatabase.getInstance().getReference().child("Tokens").child(userID).child("online").setValue(true);
                                UserRef.child("online").setValue(true);
                                UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);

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

    @Override
    protected void onStop() {
        super.onStop();

        // Marks the user offline only when no process of this app is in the foreground, so moving
        // to another screen of the app keeps the user online.
        if (!isAppRunning()) {
            removeOnlineStatus();
        }
    }
    private void removeOnlineStatus() {
        // Clearing the flag lets the next onStart mark the user online again.
        isNewPage = false;
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);

        final DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference().child("Profile").child(country).child(gender);
        Query query = DetailRef.orderByChild("user").equalTo(userID);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    String key = dataSnapshot.getKey();
                    if (key!=null) {
                        // Mirrors UpdateOnlineStatus with false, and stamps lastseen in the user
                        // node with the server time.
                        DetailRef.child(key).child("online").setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                FirebaseDatabase.getInstance().getReference().child("Tokens").child(userID).child("online").setValue(false);
                                UserRef.child("online").setValue(false);
                                UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);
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

    private boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, which is treated as not running.
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        if (processInfos != null) {
            String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                // Matches only the process named after the package, which is the app's default
                // process, and only when it has foreground importance.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


 }
