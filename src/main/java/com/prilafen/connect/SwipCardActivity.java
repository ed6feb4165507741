/*
 * Shows a stack of profile cards from the Firebase Realtime Database. The user swipes them left or
 * right, each swipe is recorded under the other profile's connections, and mutual right swipes
 * become a match. onCreate reads country, interest and gender from Paper storage and the user id
 * and phone from the intent. checkLimit then reads the key of the last swiped profile, and
 * updateCardStack loads up to 30 unswiped profiles starting at that key. loadCredetials fetches
 * the user's own age, name, photo and location at the same time, and no swipe is stored until it
 * finishes. A right swipe calls isMatched, which either sends a like notification or notifies the
 * match, writes opening chat entries and shows a match dialog, while onStart and onStop switch the
 * user's online flags as the app enters or leaves the foreground.
 */
package com.prilafen.connect;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.Util.arrayAdapter;
import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.MyResponse;
import com.prilafen.connect.model.User;
import com.prilafen.connect.model.cards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.squareup.picasso.Picasso;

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

public class SwipCardActivity extends AppCompatActivity {

    //variables
    private arrayAdapter arrayAdapter;
    /**
     * User id, phone and the signed-in user's profile fields. Age, username, photo and location
     * stay null until loadCredetials finishes, while country, interest and gender come from Paper
     * storage in onCreate.
     */
    private String userId;
    private String age;
    private String phone;
    private String username;
    private String photo;
    private String country;
    private String gender;
    private String interest;
    private String location;
    APIService mService;

    /**
     * Reference and listener of the card query, kept so onDestroy can detach the listener.
     */
    private DatabaseReference swipeRef;
    private ChildEventListener cardListener;

    SwipeFlingAdapterView flingContainer;
    /**
     * Backing list shared with arrayAdapter. Index 0 is the card on top of the stack, and new
     * cards are appended at the end.
     */
    List<cards> rowItems;

    private FloatingActionButton fabRight, fabLeft;

    private int i;
    /**
     * Set once the user's own profile has loaded. Both swipe callbacks skip every database write
     * while it is false, so a card swiped before then leaves the stack without any record.
     */
    private boolean isLoaded=false;
    private boolean isChilded=false;
    /**
     * Starts true so the first onStart writes no online flags. removeOnlineStatus sets it false
     * and UpdateOnlineStatus sets it back, so onStart writes the flags only after an onStop that
     * took the user offline. Example: open screen (skip), background the app (offline, false),
     * return (online, true).
     */
    private boolean isNewPage=true;

    /**
     * Node country/gender/userId, whose "limit" child holds the key of the profile swiped last.
     */
    DatabaseReference limitRef;
    /**
     * Start key for the card query, used as is when no saved node exists.
     */
    String limit="1";
    /**
     * Counts the cards appended to rowItems.
     */
    int position=0;
    AlertDialog alertdialog;
    ProgressBar progressBar;
    private ImageButton BackArrow;
    ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swip_card);

        // Paper must be initialised before the reads below, which supply the path segments of
        // every database reference built later.
        Paper.init(this);

        country=Paper.book().read("country");
        interest=Paper.book().read("interest");
        gender=Paper.book().read("gender");
        mService=Common.getFCMService();

        // setStatusBarColor exists only from API 21, and the status bar color applies only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#de6262"));
        }

        fabRight=findViewById(R.id.fab_right);
        fabLeft=findViewById(R.id.fab_left);

        Intent intent=getIntent();
        userId=intent.getStringExtra("user");
        phone=intent.getStringExtra("phone");
        // Built from the Paper values and the intent's user id, so all of them have to be read
        // before this line.
        limitRef= FirebaseDatabase.getInstance().getReference()
                .child(country)
                .child(gender)
                .child(userId);



        progressBar=findViewById(R.id.progress_swipecard);
        // Starts an asynchronous read whose callback runs after onCreate returns, so rowItems and
        // arrayAdapter, created further down, exist by the time updateCardStack fills them.
        checkLimit();

        BackArrow=findViewById(R.id.backarrow_swip);

        BackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to HomePage with the same phone and user extras and finishes this screen
                // so it does not stay on the back stack.
                Intent intent=new Intent(SwipCardActivity.this, HomePage.class);
                intent.putExtra("phone",phone);
                intent.putExtra("user",userId);
                startActivity(intent);
                finish();

            }
        });

        //populate items
        rowItems = new ArrayList<cards>();
       // Loads the user's own profile asynchronously. Until it completes, isLoaded stays false.
       loadCredetials();

        arrayAdapter = new arrayAdapter(this, R.layout.item, rowItems );


        flingContainer = findViewById(R.id.frame);

        // The view renders rowItems through this adapter, so list changes appear only after
        // notifyDataSetChanged.
        flingContainer.setAdapter(arrayAdapter);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // this is the simplest way to delete an object from the Adapter (/AdapterView)
                Log.d("LIST", "removed object!");


                // Drops the top card the view has just flung away. The exit callbacks below
                // receive that same card as dataObject.
                rowItems.remove(0);
                arrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {

                cards obj = (cards) dataObject;
                // The record copies age, username, location and photo, which exist only after
                // loadCredetials, hence the check.
                if(isLoaded) {
                    String oppUserId = obj.getUser();
                    // Saves the swiped profile's key so the next visit's query starts there. A
                    // left swipe moves this bookmark just as a right swipe does.
                    limitRef.child("limit").setValue(oppUserId);

                    Map<String, Object> userData = new HashMap<>();
                    userData.put("age", age);
                    userData.put("user", userId);
                    userData.put("location", location);
                    userData.put("username", username);
                    userData.put("photo", photo);

                    // Stores this user under the other profile's connections/left, keyed by this
                    // user's id. updateCardStack checks exactly this entry to hide profiles
                    // already swiped. Other profiles live under the interest branch.
                    FirebaseDatabase.getInstance().getReference().child("Swipes")
                            .child(country)
                            .child(interest)
                            .child(oppUserId)
                            .child("connections")
                            .child("left")
                            .child(userId)
                            .updateChildren(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                }

            }

            @Override
            public void onRightCardExit(Object dataObject) {

                cards obj = (cards) dataObject;
                if(isLoaded) {

                    String oppUserId = obj.getUser();
                    String Photoopposite=obj.getPhoto();
                    String usernameopposite=obj.getUsername();

                    // Looks for the other user's earlier right swipe on this user. That swipe is
                    // stored under this user's own node, not at the path written below.
                    isMatched(oppUserId,Photoopposite,usernameopposite);
                    limitRef.child("limit").setValue(oppUserId);

                    Map<String, Object> userData = new HashMap<>();
                    userData.put("age", age);
                    userData.put("user", userId);
                    userData.put("location", location);
                    userData.put("username", username);
                    userData.put("photo", photo);
                    userData.put("country",country);
                    userData.put("gender",gender);
                    // Adds country, gender and an unseen flag, which the left record lacks, so the
                    // other side can locate this profile and show a new like.
                    userData.put("seen",false);

                    // The other user's isMatched reads this same path when their gender equals
                    // this user's interest.
                    FirebaseDatabase.getInstance().getReference().child("Swipes")
                            .child(country)
                            .child(interest)
                            .child(oppUserId)
                            .child("connections")
                            .child("right")
                            .child(userId)
                            .updateChildren(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                }

            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {

            }

            @Override
            public void onScroll(float scrollProgressPercent){

            }





        });


        // Optionally add an OnItemClickListener
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                cards obj = (cards) dataObject;

                // Tapping one's own card does nothing. Any other card logs a visit and opens that
                // profile, marked as coming from the swipe screen.
                if(!obj.getUser().equals(userId)) {

                    RegisterVisit(obj.getUser());

                    Intent intent = new Intent(SwipCardActivity.this, MainProfileActivity.class);
                    intent.putExtra("oppuser", obj.getUser());
                    intent.putExtra("user", userId);
                    intent.putExtra("activity", "swipe");
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                }
            }
        });

        fabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!rowItems.isEmpty()) {
                    // Triggers the same fling, and so the same exit callbacks, as a manual swipe,
                    // but only while a card is on the stack.
                    flingContainer.getTopCardListener ().selectRight ();
                }

            }
        });

        fabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!rowItems.isEmpty()) {
                    flingContainer.getTopCardListener ().selectLeft ();
                }

            }

        });

        }

    private void checkLimit() {
        progressBar.setVisibility(View.VISIBLE);
        limitRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // A missing node keeps the default start key, and an existing one supplies its
                // "limit" value. Either way the card query is started afterwards.
                if(snapshot.exists()){
                    limit=snapshot.child("limit").getValue(String.class);

                }
                updateCardStack();


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Sends a like notification through mService. The Tokens query filters on key equal to
     * oppUserId, so it yields that user's entry at most once. A message goes out only if its
     * receive flag is true, and a missing flag counts as false.
     */
    private void NotifyUser(String oppUserId) {

        FirebaseDatabase.getInstance().getReference()
                .child("Tokens")
                .orderByKey()
                .equalTo(oppUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot data: snapshot.getChildren()){
                            String token=data.child("token").getValue(String.class);
                            boolean receive=Boolean.TRUE.equals(data.child("receive").getValue(Boolean.class));
                            boolean online=Boolean.TRUE.equals(data.child("online").getValue(Boolean.class));
                            if(receive){
                                Map<String,String> content=new HashMap<>();
                                content.put("title","Connect");
                                content.put("message","Someone just liked you!");
                                DataMessage dataMessage =new DataMessage(token,content);
                                // Sent asynchronously through Retrofit, and a failure is only
                                // logged.
                                mService.sendNotification(dataMessage)
                                        .enqueue(new Callback<MyResponse>() {
                                            @Override
                                            public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                                if(response.code()==200){
                                                    int success=response.body().success;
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
     * Sends the match notification. isMatched passes this user's own photo and username, so the
     * title and image tell the other side who they matched with.
     */
    private void sendNotification(String oppUserId,String photoOpp,String oppUsername) {

        FirebaseDatabase.getInstance().getReference()
                .child("Tokens")
                .orderByKey()
                .equalTo(oppUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot data: snapshot.getChildren()){
                            String token=data.child("token").getValue(String.class);
                            boolean receive=Boolean.TRUE.equals(data.child("receive").getValue(Boolean.class));
                            boolean online=Boolean.TRUE.equals(data.child("online").getValue(Boolean.class));
                            // username here is the field, not a parameter, so a match found before
                            // loadCredetials finishes sends nothing.
                            if(receive && username !=null){
                                Map<String,String> content=new HashMap<>();
                                content.put("title",oppUsername);
                                content.put("imageView",photoOpp);
                                content.put("message","You matched!");
                                DataMessage dataMessage =new DataMessage(token,content);
                                mService.sendNotification(dataMessage)
                                        .enqueue(new Callback<MyResponse>() {
                                            @Override
                                            public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                                if(response.code()==200){
                                                    int success=response.body().success;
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
     * Records that this user viewed oppUserId under Visits/country/oppUserId, at most once per
     * viewer. It writes only when the query for an entry whose user equals userId comes back
     * empty. Nothing happens until the user's own photo has loaded.
     */
    private void RegisterVisit(String oppUserId) {

        if(photo!=null) {
            DatabaseReference VisitRef = FirebaseDatabase.getInstance().getReference().child("Visits")
                    .child(country)
                    .child(oppUserId);
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            VisitRef.orderByChild("user").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    if (!snapshot.exists()) {
                        try {
                            int min = 1;
                            int max = 9;
                            Random random = new Random();
                            // nextInt(9) yields 0 to 8, and adding 1 gives a digit from 1 to 9.
                            int value = random.nextInt(max - min + 1) + min;
                            NumberFormat numberFormat = NumberFormat.getNumberInstance();
                            numberFormat.setMaximumFractionDigits(0);


                            // Minutes left until a fixed future instant, a number that shrinks as
                            // time passes, so a later visit gets a smaller value. Example: 180,000
                            // ms left gives 3 minutes, and with digit 7 the key becomes "37".
                            Date StartDate = dataFormat.parse("2040-06-18 12:26:50");
                            Date EndDate = new Date();
                            long StartTime = StartDate.getTime();
                            long EndTIme = EndDate.getTime();
                            long DiffTime = StartTime - EndTIme;
                            long Diffminutes = DiffTime / 1000 / 60;
                            HashMap visitData = new HashMap();
                            visitData.put("user", userId);
                            visitData.put("photo", photo);
                            visitData.put("seen", false);
                            // The key is the minute count with the random digit appended, so two
                            // visits in the same minute usually get different keys. A
                            // ParseException skips the write without any notice.
                            VisitRef.child(String.valueOf(Diffminutes) + String.valueOf(value)).updateChildren(visitData);
                        } catch (ParseException e) {

                        }
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

    }

    /**
     * Checks whether oppUserId has already swiped right on this user, a record stored under this
     * user's own node in the gender branch. If so, it notifies the match, seeds both chat lists
     * and shows the dialog. Otherwise it sends only a like notification.
     */
    private void isMatched(String oppUserId, String photoOpposite, String usernameOpposite) {

        FirebaseDatabase.getInstance().getReference()
                .child("Swipes")
                .child(country)
                .child(gender)
                .child(userId)
                .child("connections")
                .child("right")
                .child(oppUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if(snapshot.exists()){
                            sendNotification(oppUserId,photo,username);
                            sendMessage(oppUserId, photoOpposite, usernameOpposite);
                            showdialogbox(photoOpposite,oppUserId);
                        }else{
                            NotifyUser(oppUserId);

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Creates each side's first message entry for a new match. messages/opp/user shows this user
     * to the other side, unseen, and messages/user/opp shows the other user here, already seen.
     */
    private void sendMessage(String oppUserId, String photoOpposite, String usernameOpposite) {

        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(0);


            Date StartDate = dataFormat.parse("2040-06-18 12:26:50");
            Date EndDate = new Date();
            long StartTime = StartDate.getTime();
            long EndTIme = EndDate.getTime();
            long DiffTime = StartTime - EndTIme;
            long Diffminutes = DiffTime / 1000 / 60;
            // Same minutes-left count as in RegisterVisit, formatted with no fraction digits in
            // the default locale. Grouping stays on, so 1234567 becomes "1,234,567" in an English
            // locale.
            String timestamp=numberFormat.format(Diffminutes);

            DatabaseReference MessageRef1 = FirebaseDatabase.getInstance().getReference().child("messages").child(oppUserId).child(userId);
            DatabaseReference MessageRef2 = FirebaseDatabase.getInstance().getReference().child("messages").child(userId).child(oppUserId);


            HashMap userdata1 = new HashMap();
            userdata1.put("message", "you matched! say hi");
            userdata1.put("seen", false);
            userdata1.put("user", userId);
            userdata1.put("photo", photo);
            userdata1.put("who", userId);
            userdata1.put("username", username);
            userdata1.put("timestamp", timestamp);


            HashMap userdata2 = new HashMap();
            userdata2.put("message", "You matched!");
            userdata2.put("seen", true);
            userdata2.put("user", oppUserId);
            userdata2.put("who", oppUserId);
            userdata2.put("photo", photoOpposite);
            userdata2.put("username", usernameOpposite);
            userdata2.put("timestamp", timestamp);


            // The second write starts only after the first completes, and onComplete fires on
            // failure as well as on success.
            MessageRef1.updateChildren(userdata1).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    MessageRef2.updateChildren(userdata2).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {



                        }
                    });

                }
            });

        }catch (ParseException e){

        }
    }

    /**
     * Builds and shows the match dialog with the other user's photo and, if already loaded, this
     * user's photo. The dialog is kept in alertdialog so the button can dismiss it.
     */
    private void showdialogbox(String photoOpposite, String oppUserId) {


        AlertDialog.Builder builder=new AlertDialog.Builder(SwipCardActivity.this);
        View view=LayoutInflater.from(SwipCardActivity.this).inflate(R.layout.match_layout,null);

        ShapeableImageView imageButton1=view.findViewById(R.id.image_match1);
        ShapeableImageView imageButton2=view.findViewById(R.id.image_match2);
        Button buttonmatch=view.findViewById(R.id.sayhi_match_button);
        // Rounds all four corners of both images by 10 units.
        imageButton1.setShapeAppearanceModel(
                imageButton1.getShapeAppearanceModel()
                        .toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED,10)
                        .setTopRightCorner(CornerFamily.ROUNDED,10)
                        .setBottomLeftCorner(CornerFamily.ROUNDED,10)
                        .setBottomRightCorner(CornerFamily.ROUNDED,10)
                        .build());
        imageButton2.setShapeAppearanceModel(
                imageButton2.getShapeAppearanceModel()
                        .toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED,10)
                        .setTopRightCorner(CornerFamily.ROUNDED,10)
                        .setBottomLeftCorner(CornerFamily.ROUNDED,10)
                        .setBottomRightCorner(CornerFamily.ROUNDED,10)
                        .build());

        // Tilts the two images in opposite directions: +5 degrees around (5,5) for this user's
        // image and -5 degrees around (-5,-5) for the other's. The MATRIX scale type lets
        // setImageMatrix take effect.
        Matrix matrix=new Matrix();
        Matrix matrix1=new Matrix();
        imageButton1.setScaleType(ImageView.ScaleType.MATRIX);
        imageButton2.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate(5f,5,5);
        matrix1.postRotate(-5f,-5,-5);

        imageButton1.setImageMatrix(matrix);
        imageButton2.setImageMatrix(matrix1);

        buttonmatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Opens the matched profile with the same extras a card tap uses, then closes
                    // the dialog.
                    Intent intent = new Intent(SwipCardActivity.this, MainProfileActivity.class);
                    intent.putExtra("oppuser", oppUserId);
                    intent.putExtra("user", userId);
                    intent.putExtra("activity", "swipe");
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                    alertdialog.dismiss();
            }
        });

        Picasso.get().load(photoOpposite)
                .fit()
                .centerCrop()
                .into(imageButton2);

        // The user's own photo is loaded only once loadCredetials has supplied it, while the other
        // image is loaded unconditionally.
        if(photo!=null) {
            Picasso.get().load(photo)
                    .fit()
                    .centerCrop()
                    .into(imageButton1);
        }
        builder.setView(view);
        alertdialog=builder.create();

        alertdialog.show();

    }

    private void loadCredetials() {

        // Reads Users/userId into a User object and copies the fields that swipe, visit and chat
        // records need. isLoaded is set last, after all of them are assigned.
        FirebaseDatabase.getInstance().getReference("Users").child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        User user=snapshot.getValue(User.class);
                        age=user.getAge();
                        username=user.getUsername();
                        photo=user.getPhoto();
                        location=user.getLocation();
                        isLoaded=true;

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Attaches a live listener to up to 30 profiles under Swipes/country/interest, ordered by key
     * and starting at limit, that key included. Each added child is checked on its own and
     * appended only if its connections hold no right or left entry for this user, so the
     * bookmarked profile, already swiped, drops out.
     */
    private void updateCardStack(){
        swipeRef=FirebaseDatabase.getInstance().getReference()
                .child("Swipes")
                .child(country)
                .child(interest);


        DatabaseReference swipeRefCheck=FirebaseDatabase.getInstance().getReference()
                .child("Swipes")
                .child(country)
                .child(interest);


        cardListener = swipeRef.orderByKey().startAt(limit).limitToFirst(30).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {


                // The spinner hides when the first profile arrives, so it stays visible if the
                // page returns none.
                isChilded=true;
                progressBar.setVisibility(View.INVISIBLE);


                // Skips the user's own entry so it never appears as a card.
                if(!snapshot.getKey().equals(userId)) {

                    swipeRefCheck.child(snapshot.getKey()).child("connections").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // only profiles this user has not swiped yet
                            if (!dataSnapshot.child("right").child(userId).exists() &&
                                    !dataSnapshot.child("left").child(userId).exists()) {


                                String photoUrl = snapshot.child("photo").getValue(String.class);
                                String username = snapshot.child("username").getValue(String.class);
                                String oppUserLocation = snapshot.child("location").getValue(String.class);
                                String age = snapshot.child("age").getValue(String.class);
                                // Each card takes the stored user field, name, photo, location and
                                // age from the profile snapshot, plus the snapshot key and the
                                // current country.
                                rowItems.add(new cards(snapshot.child("user").getValue(String.class), username, photoUrl, oppUserLocation, age, snapshot.getKey(), country));

                                // Refreshes the fling view so the new card joins the stack behind
                                // the cards already shown.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cardListener is still null if the activity is destroyed before checkLimit's callback has
        // attached it.
        if (cardListener != null) {
            swipeRef.removeEventListener(cardListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Writes the online flags only when returning after removeOnlineStatus has run.
        if(!isNewPage){
            UpdateOnlineStatus();
        }
    }

    /**
     * Marks the user online by finding each Profile/country/gender entry whose user is userId and
     * setting its online flag. After each such write it also sets the token's online flag, the
     * Users record's online flag and the server-side lastseen time. With no matching profile
     * entry, nothing is written.
     */
    private void UpdateOnlineStatus() {

        isNewPage=true;
        DatabaseReference UserRef=FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        DatabaseReference DetailRef= FirebaseDatabase.getInstance().getReference()
                .child("Profile")
                .child(country)
                .child(gender);

        DetailRef.orderByChild("user").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snapshot1:snapshot.getChildren()){
                    String key=snapshot1.getKey();
                    if(key!=null){
                        DetailRef.child(key).child("online").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                FirebaseDatabase.getInstance().getReference()
                                        .child("Tokens")
                                        .child(userId)
                                        .child("online")
                                        .setValue(true);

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
        // Goes offline only when no process of this package is at foreground importance, so moving
        // to another screen of the same app keeps the user online.
        if(!isAppRunning()){
            removeOnlineStatus();
        }
    }
    /**
     * Mirrors UpdateOnlineStatus with false values and clears isNewPage so the next onStart
     * restores the flags.
     */
    private void removeOnlineStatus() {

        isNewPage=false;
        DatabaseReference UserRef=FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        DatabaseReference DetailRef= FirebaseDatabase.getInstance().getReference()
                .child("Profile")
                .child(country)
                .child(gender);
        DetailRef.orderByChild("user").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snapshot1:snapshot.getChildren()){
                    String key=snapshot1.getKey();
                    if(key!=null){
                        DetailRef.child(key).child("online").setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                FirebaseDatabase.getInstance().getReference()
                                        .child("Tokens")
                                        .child(userId)
                                        .child("online")
                                        .setValue(false);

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

    /**
     * Returns true if any running process named after this package has foreground importance. A
     * null process list counts as not running.
     */
    private boolean isAppRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null){
            final String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)){
                    return true;
                }
            }
        }

        return false;
    }
    }
