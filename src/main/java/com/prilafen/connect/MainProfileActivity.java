/*
 * Shows another user's profile (a photo pager, name, location, about text, status and interests)
 * and lets the current user send that person a message from the same screen. onCreate reads both
 * user ids from the launching intent, loads the current user's name and photo, then starts a live
 * listener on the other user's node and a one-time photo load. Sending writes the message to both
 * chat paths, then a preview under messages, and only then asks for a push notification. onStop
 * and onStart set the current user's online flags in Profile, Tokens and Users as the app leaves
 * or regains the foreground.
 */
package com.prilafen.connect;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.prilafen.connect.model.Interests;
import com.prilafen.connect.model.MyResponse;
import com.prilafen.connect.model.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainProfileActivity extends AppCompatActivity {
    private ImageButton BackArrow,SendMessageBtn;
    private ViewPager viewPager;
    /**
     * ListSize counts pager slots and starts at 1 because slot 0 always holds the main photo;
     * position1 to position4 record the slot each extra photo received in populateImageUrl.
     */
    private int ListSize = 1,position1,position2,position3,position4;
    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout parentLayout;
    private TextView AboutMeText,StatusText,InterestText,UserNameText,locatioText;
    /**
     * gender and country come from Paper storage and become path segments under Profile when the
     * online flags are written; interestedIn is the comma list built by the identity listener.
     */
    private String interestedIn,gender,country;
    private String photo1,photo2,photo3,photo4;
    /**
     * userID is the viewer and oppUserID the profile being shown. Cusername and currentUserPhoto
     * arrive asynchronously from the viewer's own Users node and stay null until that read
     * returns.
     */
    private String userID,oppUserID,Cusername,currentUserPhoto;
    private EditText editText;
    /**
     * Starts true so the first onStart skips the online update. removeOnlineStatus sets it false,
     * and UpdateOnlineStatus sets it true again, so each trip to the background is followed by
     * exactly one update on return.
     */
    private boolean isNewPage = true;
    private String[] imageUrls;
    /**
     * Kept so that onDestroy can detach the persistent listener that populateIdentity attaches to
     * the other user's node.
     */
    private ValueEventListener identityListener;
    /**
     * Client that posts data messages for push notifications, used only by sendNotification.
     */
    APIService mService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_profile);
        viewPager = findViewById(R.id.view_pager_profile);
        UserNameText = findViewById(R.id.Username_text_mainprofile);
        locatioText = findViewById(R.id.location_text_mainprofile);

        // setStatusBarColor exists from API 21. The FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag is what
        // lets the window paint the bar with that colour.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#de6262"));
        }
        // Paper must be initialised with a context before book() is read; the two values read here
        // are used later as Profile path segments.
        Paper.init(this);
        gender = Paper.book().read("gender");
        country = Paper.book().read("country");

        // The "activity" extra names the screen that opened this profile and decides where the
        // back arrow leads. "phone" is only passed back on to that screen.
        Intent intent = getIntent();
        userID = intent.getStringExtra("user");
        oppUserID = intent.getStringExtra("oppuser");
        String phone = intent.getStringExtra("phone");
        String activity = intent.getStringExtra("activity");
        mService = com.prilafen.connect.Common.Common.getFCMService();

        BackArrow = findViewById(R.id.backArrowMainProfile);
        // Each branch rebuilds the extras its target screen expects. The chat branch passes
        // oppuser instead of phone, so the chat reopens with the same person. Only the home branch
        // calls finish; the others start the target with this activity left beneath it.
        BackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.equals("home")) {
                    Intent intent = new Intent(MainProfileActivity.this, HomePage.class);
                    intent.putExtra("phone",phone);
                    intent.putExtra("user", userID);
                    startActivity(intent);
                    finish();
                }
                if (activity.equals("swipe")){
                    Intent intent = new Intent(MainProfileActivity.this, SwipCardActivity.class);
                    intent.putExtra("user",userID);
                    intent.putExtra("phone",phone);
                    startActivity(intent);
                }
                if (activity.equals("hook")){
                    Intent intent = new Intent(MainProfileActivity.this, HookUPActivity.class);
                    intent.putExtra("user",userID);
                    intent.putExtra("phone",phone);
                    startActivity(intent);
                }
                if (activity.equals("chat")){
                    Intent intent = new Intent(MainProfileActivity.this,ChatActivity.class);
                    intent.putExtra("user",userID);
                    intent.putExtra("oppuser",oppUserID);
                    startActivity(intent);
                }
                if (activity.equals("likes")){
                    Intent intent = new Intent(MainProfileActivity.this,LikesActivity.class);
                    intent.putExtra("user",userID);
                    intent.putExtra("phone",phone);
                    startActivity(intent);
                }
                if (activity.equals("visits")){
                    Intent intent = new Intent(MainProfileActivity.this,VisitsActivity.class);
                    intent.putExtra("user",userID);
                    intent.putExtra("phone",phone);
                    startActivity(intent);
                }
            }
        });
        // Must run before the send button listener is set below, because init is where
        // SendMessageBtn and editText are looked up.
        init();

        // One-time read of the viewer's own name and photo. Both are needed later as the sender's
        // title and image in the message preview and the notification.
        FirebaseDatabase.getInstance().getReference().child("Users").child(userID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        currentUserPhoto = dataSnapshot.child("photo").getValue(String.class);
                        Cusername = dataSnapshot.child("username").getValue(String.class);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
        // An empty box only shows a prompt. A null Cusername means the viewer's own profile read
        // has not returned yet, and sending is refused, since the preview and notification both
        // need that name.
        SendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = editText.getText().toString();
                if (TextUtils.isEmpty(messageText)){
                    Toast.makeText(MainProfileActivity.this, "say something", Toast.LENGTH_SHORT).show();
                }else {
                    if (Cusername != null){
                        SendMessage(messageText);
                        Toast.makeText(MainProfileActivity.this, "sending..", Toast.LENGTH_SHORT).show();
                    }else
                        Toast.makeText(MainProfileActivity.this, "poor internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // populateIdentity keeps listening and redraws the text views on each change, while
        // populateImageUrl reads once and builds the pager a single time.
        populateIdentity();
        populateImageUrl();
    }

    /**
     * Clears the box first, so the text is gone from the screen whether or not the writes that
     * follow succeed.
     */
    private void SendMessage(String messageText) {
        editText.setText("");
//        1. SEND TO CHAT
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        Map messageMap = new HashMap();
        String UserRef = "chats"+ "/" + userID + "/" + oppUserID;
        String Opp_userRef = "chats"+ "/" + oppUserID + "/" + userID;
        // push() only makes a new, time-ordered key on the client. Its key is reused under both
        // users' chat paths, so the two copies of the message share one id.
        DatabaseReference UserKey = rootRef.child("chats").child(userID).child(oppUserID).push();
        String MessagePushID = UserKey.getKey();
        messageMap.put("message",messageText);
        messageMap.put("seen", false);
        // The same map object goes to both paths, so both sides store identical fields.
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time in
        // epoch milliseconds.
        messageMap.put("type", true);
        messageMap.put("time", ServerValue.TIMESTAMP);
        messageMap.put("from",userID);

        Map messageBodyDetails = new HashMap();
        messageBodyDetails.put(UserRef + "/" + MessagePushID, messageMap);
        messageBodyDetails.put(Opp_userRef + "/" + MessagePushID, messageMap);

        // A single updateChildren call with two full paths writes both chat copies together:
        // either both are stored or neither is.
        rootRef.updateChildren(messageBodyDetails).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
            }
        });
//        2. SEND TO MESSAGES
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            // The value is already a whole number. format still adds locale grouping, so 1234567
            // becomes "1,234,567" in an English locale, and the result is stored as a string.
            numberFormat.setMaximumFractionDigits(0);
            Date EndDate = dateFormat.parse("2040-06-18 12:26:50");
            Date StartDate = new Date();
            long EndLong = EndDate.getTime();
            long StartLong = StartDate.getTime();
            long MilliSec = EndLong - StartLong;
            long mins = MilliSec / 1000 / 60;

            String timeStamp = numberFormat.format(mins);

            // The preview sits under the recipient's id and then the sender's id, so each sender
            // has one entry in the recipient's messages list. updateChildren overwrites these
            // fields on every send and keeps any other fields already there.
            DatabaseReference MessagingRef = FirebaseDatabase.getInstance().getReference().child("messages").child(oppUserID).child(userID);
            HashMap<String, Object> messageMap2 = new HashMap<>();
            messageMap2.put("message", messageText);
            messageMap2.put("seen", false);
            // Both "user" and "who" carry the sender's id, and photo and username let the
            // recipient's list draw the entry without reading the sender's profile.
            messageMap2.put("user", userID);
            messageMap2.put("who", userID);
            messageMap2.put("photo", currentUserPhoto);
            messageMap2.put("username", Cusername);
            messageMap2.put("timestamp", timeStamp);
            MessagingRef.updateChildren(messageMap2).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    // A failed preview write is shown as its error, with no "sent" and no
                    // notification.
                    if (!task.isSuccessful()) {
                        Toast.makeText(MainProfileActivity.this, task.getException().toString(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(MainProfileActivity.this, "sent", Toast.LENGTH_SHORT).show();
                    // The notification is requested only after the preview write succeeds.
                    sendNotification();
                }
            });
        } catch (ParseException e) { }
    }
    /**
     * Looks up the views used by the send button and the identity listener.
     * BottomSheetBehavior.from needs parentLayout to be a direct child of a CoordinatorLayout that
     * uses bottom-sheet behaviour.
     */
    private void init(){
        parentLayout = findViewById(R.id.custom_profile_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(parentLayout);
        AboutMeText = findViewById(R.id.aboutme_Textview);
        StatusText = findViewById(R.id.status_Text);
        InterestText = findViewById(R.id.interest_Textview);
        SendMessageBtn = findViewById(R.id.send_message_mainprofile);
        editText = findViewById(R.id.message_editText_mainprofile);
    }
    /**
     * Reads the recipient's token entry. Keys are unique, so ordering by key and matching
     * oppUserID yields at most one child, and the loop below runs once or not at all.
     */
    private void sendNotification(){
        FirebaseDatabase.getInstance().getReference().child("Tokens").orderByKey().equalTo(oppUserID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot:dataSnapshot.getChildren()){
                            String token = snapshot.child("token").getValue(String.class);
                            // getValue(Boolean.class) returns a boxed Boolean, null when the
                            // token entry lacks "receive" or "online"; an absent flag reads as false.
                            boolean notify = Boolean.TRUE.equals(snapshot.child("receive").getValue(Boolean.class));
                            boolean online = Boolean.TRUE.equals(snapshot.child("online").getValue(Boolean.class));
                            // A notification goes out only if the recipient's receive flag is true
                            // and the viewer's name has loaded. The online flag read above does
                            // not affect this choice.
                            if (notify){
                                if (Cusername != null){
                                    // The payload is a data map of title, image and a fixed text.
                                    // The receiving app builds its own notification from it, so
                                    // these key names must match what that side reads.
                                    Map<String , String > data = new HashMap<>();
                                    data.put("title",Cusername);
                                    data.put("imageView",currentUserPhoto);
                                    data.put("message","new message!");
                                    DataMessage dataMessage = new DataMessage(token,data);
                                    mService.sendNotification(dataMessage)
                                            .enqueue(new Callback<MyResponse>() {
                                                @Override
                                                public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                                    // Only an HTTP 200 reply has its body read for the
                                                    // success count. Other status codes are dropped
                                                    // without a log entry; only transport failures reach
                                                    // onFailure.
                                                    if (response.code() == 200){
                                                        int success = response.body().success;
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
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }
    /**
     * A persistent listener: each change to the other user's node redraws the location, name,
     * about text, status and interests while this screen is alive.
     */
    private void populateIdentity(){
        //fetching the profile info from firebase
        identityListener = FirebaseDatabase.getInstance().getReference().child("Users").child(oppUserID)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            User user = dataSnapshot.getValue(User.class);
                            // The same snapshot is mapped twice, so the interest flags live
                            // directly on the user node beside the profile fields.
                            Interests interests = dataSnapshot.getValue(Interests.class);
                            //adding the details to their places
                            locatioText.setText(user.getLocation() +","+ user.getCountry());
                            UserNameText.setText(user.getUsername());
                            // Errors from the about text are swallowed, so a failure there still
                            // lets the status and interests below be drawn.
                            try{AboutMeText.setText(user.getDescription());} catch (Exception ex){}
                            //the status
                            String Status = user.getStatus();
                            // Only these three exact strings change the status view. Any other
                            // value, or none, leaves the text and colour as they were before.
                            switch (Status == null ? "" : Status){
                                case "i'm desperate hit me up!":
                                    StatusText.setTextColor(0xFFFF2C44); StatusText.setText("i'm desperate hit me up!");
                                    break;
                                case "not sure but we'll see how it goes":
                                    StatusText.setTextColor(0xFF00574B); StatusText.setText("not sure but we'll see how it goes");
                                    break;
                                case "not that interested but looking":
                                    StatusText.setTextColor(0xFF2457A4); StatusText.setText("not that interested but looking");
                                    break;
                            }
                            //interest, rebuilt on every update
                            interestedIn = null;
                            if (interests.isAdventure())interestedIn = "adventure";
                            if (interests.isChurch())
                                if (interestedIn == null){
                                    interestedIn = "church";
                                } else {
                                    interestedIn = interestedIn + "," + "church";
                                }
                            if (interests.isCooking())
                                if (interestedIn == null){
                                    interestedIn = "cooking";
                                } else {
                                    interestedIn = interestedIn + "," + "cooking";
                                }
                            if (interests.isCycling())
                                if (interestedIn == null){
                                    interestedIn = "cycling";
                                } else {
                                    interestedIn = interestedIn + "," + "cycling";
                                }
                            if (interests.isDancing())
                                if (interestedIn == null){
                                    interestedIn = "dancing";
                                } else {
                                    interestedIn = interestedIn + "," + "dancing";
                                }
                            if (interests.isEating())
                                if (interestedIn == null){
                                    interestedIn = "eating";
                                } else {
                                    interestedIn = interestedIn + "," + "eating";
                                }
                            if (interests.isFashion())
                                if (interestedIn == null){
                                    interestedIn = "fashion";
                                } else {
                                    interestedIn = interestedIn + "," + "fashion";
                                }
                            if (interests.isLove())
                                if (interestedIn == null){
                                    interestedIn = "love";
                                } else {
                                    interestedIn = interestedIn + "," + "love";
                                }
                            if (interests.isMovies())
                                if (interestedIn == null){
                                    interestedIn = "movies";
                                } else {
                                    interestedIn = interestedIn + "," + "movies";
                                }
                            if (interests.isTravel())
                                if (interestedIn == null){
                                    interestedIn = "travel";
                                } else {
                                    interestedIn = interestedIn + "," + "travel";
                                }
                            if (interests.isPhotography())
                                if (interestedIn == null){
                                    interestedIn = "photography";
                                } else {
                                    interestedIn = interestedIn + "," + "photography";
                                }
                            if (interests.isSinging())
                                if (interestedIn == null){
                                    interestedIn = "singing";
                                } else {
                                    interestedIn = interestedIn + "," + "singing";
                                }
                            if (interests.isSwimming())
                                if (interestedIn == null){
                                    interestedIn = "swimming";
                                } else {
                                    interestedIn = interestedIn + "," + "swimming";
                                }
                            if (interests.isPartying())
                                if (interestedIn == null){
                                    interestedIn = "partying";
                                } else {
                                    interestedIn = interestedIn + "," + "partying";
                                }
                            // A null list means no flag was set, so the view shows a placeholder
                            // instead of leaving the previous update's interests in place.
                            if (interestedIn != null){
                                InterestText.setText(interestedIn);
                            } else {
                                InterestText.setText("None yet");
                            }
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }
    /**
     * Fills at most five pager slots: the main photo in slot 0, then each non-null extra photo in
     * the next free slot. If phototwo and photothree are the only extras, ListSize goes 1, 2, 3,
     * they take slots 1 and 2, and the array is [main, two, three].
     */
    private void populateImageUrl(){
        FirebaseDatabase.getInstance().getReference().child("Users").child(oppUserID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            User user = dataSnapshot.getValue(User.class);
                            try{
                                String photo1url = user.getPhotoone();
                                if (photo1url != null){
                                    // ListSize is a field that is never reset, so these slots are
                                    // right only for the single read this listener makes.
                                    ListSize++;
                                    position1 = ListSize - 1;
                                    photo1 = photo1url;
                                }
                            } catch (Exception e){}
                            try{
                                String photo2url = user.getPhototwo();
                                if (photo2url != null){
                                    ListSize++;
                                    position2 = ListSize - 1;
                                    photo2 = photo2url;
                                }
                            } catch (Exception e){}
                            try{
                                String photo3url = user.getPhotothree();
                                if (photo3url != null){
                                    ListSize++;
                                    position3 = ListSize - 1;
                                    photo3 = photo3url;
                                }
                            } catch (Exception e){}
                            try{
                                String photo4url = user.getPhotofour();
                                if (photo4url != null){
                                    ListSize++;
                                    position4 = ListSize - 1;
                                    photo4 = photo4url;
                                }
                            } catch (Exception e){}
                            // The array is sized after all four checks, and each slot index
                            // recorded above is below ListSize, so every write below lands inside
                            // the array without gaps.
                            imageUrls = new String [ListSize];

                            imageUrls[0] = user.getPhoto();
                            if (photo1 != null){
                                imageUrls[position1] = photo1;
                            }
                            if (photo2 != null){
                                imageUrls[position2] = photo2;
                            }
                            if (photo3 != null){
                                imageUrls[position3] = photo3;
                            }
                            if (photo4 != null){
                                imageUrls[position4] = photo4;
                            }
                            // The adapter is set once, after the array is complete; a later change
                            // to the other user's photos does not reach the pager.
                            viewPager.setAdapter(new ViewPagerImager(MainProfileActivity.this,imageUrls));
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (!isNewPage){
            UpdateOnlineStatus();
        }
    }
    /**
     * Finds the viewer's entries in Profile/country/gender by their user field and sets each to
     * online. Only after that write completes, successful or not, are the Tokens and Users flags
     * and lastseen updated. country and gender must already be in Paper storage, or the path
     * cannot be built.
     */
    private void UpdateOnlineStatus(){
        isNewPage = true;
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference()
                .child("Users").child(userID);
        DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference()
                .child("Profile").child(country).child(gender);
        DetailRef.orderByChild("user").equalTo(userID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot:dataSnapshot.getChildren()){
                            String key = snapshot.getKey();
                            if (key != null){
                                DetailRef.child(key).child("online").setValue(true)
                                        .addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(@NonNull Task task) {
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child("Tokens").child(userID).child("online")
                                                        .setValue(true);
                                                UserRef.child("online").setValue(true);
                                                UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);
                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (!isAppRunning()){
            removeOnlineStatus();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the same listener from the same reference it was added to. Without this, the
        // listener would keep updating the views of a destroyed activity.
        FirebaseDatabase.getInstance().getReference().child("Users").child(oppUserID).removeEventListener(identityListener);
    }
    /**
     * Mirrors UpdateOnlineStatus with false, and sets isNewPage to false so the next onStart marks
     * the user online again. lastseen records the server time of going offline.
     */
    private void removeOnlineStatus(){
        isNewPage = false;
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference()
                .child("Users").child(userID);
        DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference()
                .child("Profile").child(country).child(gender);
        DetailRef.orderByChild("user").equalTo(userID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot:dataSnapshot.getChildren()) {
                            String key = snapshot.getKey();
                            if (key != null) {
                                DetailRef.child(key).child("online").setValue(false)
                                        .addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(@NonNull Task task) {
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child("Tokens").child(userID).child("online")
                                                        .setValue(false);
                                                UserRef.child("online").setValue(false);
                                                UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);
                                            }
                                        });
                            }
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }
    /**
     * Returns true only if some running process has this package's name and foreground importance.
     * A null process list counts as not running, so onStop then marks the user offline.
     */
    private boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        boolean isActiveApp = false;
        if (procInfos != null){
            final String packageName = this.getPackageName();
            for (ActivityManager.RunningAppProcessInfo running : procInfos){
                if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && running.processName.equals(packageName)){
                    isActiveApp = true;
                }
            }
        }
        return isActiveApp;
    }
}
