/*
 * Runs a one-to-one chat screen between the local user (the "user" extra) and another user (the
 * "oppuser" extra), backed by a realtime database and file storage. Each message is written twice,
 * under chats/userID/oppuserID and chats/oppuserID/userID, and each send also rewrites a per-pair
 * summary under messages/ that holds a seen flag. A child listener fills messageList, which the
 * inner MessageAdapter draws as text bubbles or image thumbnails with day headers, while value
 * listeners show the other user's status and mark this user's summary seen while the screen is
 * started. Images go from gallery pick to storage upload to download URL to the same dual write,
 * and each send can trigger a push notification to the other user. onStart and onStop raise and
 * lower this user's online flags, steered by isNewPage.
 */
package com.prilafen.connect;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Common.ProductEditLitsener;
import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.Util.TimeAgo;
import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.Message;
import com.prilafen.connect.model.MyResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {
    /**
     * Built in the field initializer with this activity as context; onCreate hands it to
     * recyclerView, and its default vertical orientation lists messages top to bottom in arrival
     * order.
     */
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Shared by reference with MessageAdapter, whose constructor keeps this same list, so items
     * appended in LoadMessages appear after notifyDataSetChanged without any copy.
     */
    private List<Message> messageList = new ArrayList<>();
    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    /**
     * username and photo are the local user's own name and picture, filled asynchronously by
     * ShowOnlineStatus; until that read arrives username is null, and both the send button and
     * sendNotification refuse to act while it is null.
     */
    public String gender, userID,interest,country, username, phone,photo, oppuserID;
    /**
     * Starts true, so the first onStart skips UpdateOnlineStatus; removeOnlineStatus sets it false
     * and UpdateOnlineStatus sets it back, so online flags are re-raised only after this activity
     * has lowered them.
     */
    private boolean isNewPage = true;
    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult.
     */
    private static final int pemcode = 1;
    private static final int LIMIT = 60;
    private ProgressBar progressBar;
    private RelativeLayout relativeLayout;
    private TextView UploadingText;
    private ProgressBar progressBarMain;
    private CircleImageView circleImageView;
    private ImageButton backArrow,addImage,sendMessage;
    private TextView usernameText,statusText;
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private static final int gallerypick = 5;
    /**
     * Set in onActivityResult and read by UpLoadPhoto; downloadurl1 then carries the uploaded
     * file's URL from UpLoadPhoto to sendMessageImage, which stores it as the message body.
     */
    private Uri selectedimage;
    public String downloadurl1;
    /**
     * Location messages/userID/oppuserID watched by StartToLitsen; onStop detaches
     * valueEventListener from it, so onStart must have run before onStop.
     */
    DatabaseReference SeenRef;
    /**
     * Kept so onDestroy can detach the persistent listeners added in LoadMessages and
     * ShowOnlineStatus.
     */
    private ChildEventListener messagesListener;
    private ValueEventListener statusListener;
    private EditText editText;
    APIService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#de6262"));
        }


        // Profile fields saved locally by Paper; country and gender later build the storage folder
        // and the Profile/country/gender path, so they must be set before an upload or an
        // online-status update runs.
        Paper.init(this);
        interest = Paper.book().read("interest");
        gender = Paper.book().read("gender");
        country = Paper.book().read("country");

        // userID and oppuserID form both halves of every chat, summary and status path used below,
        // so both extras are expected to be present.
        Intent intent = getIntent();
        userID = intent.getStringExtra("user");
        oppuserID = intent.getStringExtra("oppuser");
        mService = Common.getFCMService();
        
        Paper.init(this);
        phone = Paper.book().read("phone");

        progressBar = findViewById(R.id.progress_bar_messages);

        circleImageView = findViewById(R.id.profile_image_chat);
        relativeLayout = findViewById(R.id.relative_chat_activity);
        progressBarMain = findViewById(R.id.progress_bar_messages_chat);

        UploadingText = findViewById(R.id.uploading_text);
        Paper.init(this);
        country = Paper.book().read("country");
        backArrow = findViewById(R.id.backarrow_chat);
        addImage = findViewById(R.id.image_button_add_chat);
        sendMessage = findViewById(R.id.send_message_chat);
        usernameText = findViewById(R.id.username_chat);
        statusText = findViewById(R.id.status_chat);
        recyclerView = findViewById(R.id.recycler_view_chat);
        editText = findViewById(R.id.editText_chat);

        messageAdapter = new MessageAdapter(messageList);

        // Goes back by starting MessagesActivity anew with the user and phone extras; this screen
        // is not finished here.
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, MessagesActivity.class);
                intent.putExtra("user", userID);
                intent.putExtra("phone", phone);
                startActivity(intent);
            }
        });

        // The name and the avatar share one target: MainProfileActivity with the other user, this
        // user, the phone and an "activity" extra of "chat".
        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, MainProfileActivity.class);
                intent.putExtra("oppuser", oppuserID);
                intent.putExtra("user", userID);
                intent.putExtra("activity", "chat");
                intent.putExtra("phone", phone);
                startActivity(intent);
            }
        });
        circleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, MainProfileActivity.class);
                intent.putExtra("oppuser", oppuserID);
                intent.putExtra("user", userID);
                intent.putExtra("activity", "chat");
                intent.putExtra("phone", phone);
                startActivity(intent);
            }
        });

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size; the
        // adapter is attached before LoadMessages so the first onChildAdded callbacks have a view
        // to update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);

        // Both calls start listeners that outlive them: LoadMessages streams the chat, and
        // ShowOnlineStatus loads this user's name and keeps watching the other user.
        LoadMessages();
        ShowOnlineStatus();


        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 22 the storage permission is checked before the gallery opens; below
                // that the gallery opens directly.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    checkrequestpermission();
                } else {
                    opengallery();
                }
            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box only shows a hint toast; a non-empty one is sent only once username
                // has loaded, since the summary and the notification carry it, and otherwise a
                // connection toast appears.
                String message = editText.getText().toString();
                if (TextUtils.isEmpty(message)) {
                    Toast.makeText(ChatActivity.this, "say something", Toast.LENGTH_SHORT).show();
                } else {
                    if (username != null) {
                        sendmessageToDatabase(message);
                    }else {
                        Toast.makeText(ChatActivity.this, "poor internet connection", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });


    }
    /**
     * onChildAdded fires once for each stored message and then for each new one, in key order;
     * push keys sort by creation time, so the list grows in send order. Each add rebinds the whole
     * list and scrolls to the newest item. Changes, removals and moves are not reflected in
     * messageList.
     */
    private void LoadMessages () {
        messagesListener = FirebaseDatabase.getInstance().getReference().child("chats").child(userID).child(oppuserID).
                addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                        Message message = snapshot.getValue(Message.class);
                        messageList.add(message);
                        messageAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(messageList.size()-1);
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

    /**
     * ACTION_PICK over the external images collection; the chosen URI returns in onActivityResult
     * under gallerypick.
     */
    private void opengallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, gallerypick);
    }

    /**
     * With READ_EXTERNAL_STORAGE already granted the gallery opens at once; otherwise the request
     * is made and onRequestPermissionsResult opens the gallery if the user grants it.
     */
    private void checkrequestpermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is expected, a toast explains the request before it is made again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(ChatActivity.this, "Please accept requested permission", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pemcode);
        } else {
            opengallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because exactly one permission is requested; a denial
        // or an empty result does nothing, so the user must tap again.
        if (requestCode == pemcode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            opengallery();
        }
    }

    /**
     * Clears the input at once, before any write completes. push() here only generates a key and
     * writes nothing itself; both chat copies then go out in one updateChildren call under that
     * same key. For user A, other user B and key K, the map holds chats/A/B/K and chats/B/A/K with
     * identical contents.
     */
    private void sendmessageToDatabase(String readmessage) {

        editText.setText("");
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        Map messageMap = new HashMap();
        String currentuserref = "chats/" + userID + "/" + oppuserID;
        String oppuserref = "chats/" + oppuserID + "/" + userID;
        DatabaseReference User_message_key = reference.child("chats").child(userID).child(oppuserID).push();
        String messagepushid = User_message_key.getKey();

        messageMap.put("message", readmessage);
        messageMap.put("seen", false);
        // type true marks a text message, which MessageAdapter draws as a bubble, while false
        // marks an image. time is a server placeholder that the database replaces with its own
        // clock in milliseconds.
        messageMap.put("type", true);
        messageMap.put("time", ServerValue.TIMESTAMP);
        messageMap.put("from", userID);

        Map messageusermap = new HashMap();
        messageusermap.put(currentuserref + "/" + messagepushid, messageMap);
        messageusermap.put(oppuserref + "/" + messagepushid, messageMap);

        reference.updateChildren(messageusermap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs when the dual write finishes, whether it succeeded or failed.
                sendNotification();

            }
        });

         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         try {
             // The formatter uses the default locale with no decimals, so the stored value is a
             // grouped string such as 1,234,567 in an English locale, and later sends store
             // smaller numbers.
             NumberFormat formatter = NumberFormat.getNumberInstance();
             formatter.setMaximumFractionDigits(0);
            Date atime = sdf.parse("2040-06-18 12:26:50");
            Date cTime = new Date();
            // minutes left until a fixed future date
            String differenceInTime = formatter.format((atime.getTime() - cTime.getTime()) / 1000L / 60L);

            // The receiver's summary at messages/oppuserID/userID gets seen false plus this user's
            // id, name and photo; the sender's own summary at messages/userID/oppuserID gets seen
            // true and no profile fields. updateChildren merges, so fields not named in a map keep
            // their old values.
            HashMap<String, Object> MessageListMap = new HashMap<>();
            DatabaseReference databaseReferenceMessage1 = FirebaseDatabase.getInstance().getReference().child("messages").child(oppuserID).child(userID);
            DatabaseReference databaseReferenceMesage2 = FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppuserID);

            MessageListMap.put("message", readmessage);
            MessageListMap.put("seen", false);
            MessageListMap.put("user", userID);
            MessageListMap.put("photo", photo);
            MessageListMap.put("username", username);
            MessageListMap.put("who", userID);
            MessageListMap.put("timestamp", differenceInTime);

            HashMap<String, Object> MessageListMap1 = new HashMap<>();
            MessageListMap1.put("message", readmessage);
            MessageListMap1.put("seen", true);
            MessageListMap1.put("who", userID);
            MessageListMap1.put("timestamp", differenceInTime);

            databaseReferenceMessage1.updateChildren(MessageListMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                }
            });

            databaseReferenceMesage2.updateChildren(MessageListMap1);  
        } catch (ParseException e) {
         }
      
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a gallery result that came back OK with data; a cancelled pick leaves the
        // screen unchanged.
        if (requestCode == gallerypick && resultCode == RESULT_OK && data != null) {
            selectedimage = data.getData();
            // Shows the upload overlay of two progress bars, the covering layout and the label;
            // the same three paths that clear the touch block also hide these four views.
            progressBar.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            progressBarMain.setVisibility(View.VISIBLE);
            UploadingText.setVisibility(View.VISIBLE);
            // FLAG_NOT_TOUCHABLE blocks all touches on the window while the image uploads.
            // sendMessageImage's completion callback clears it, and so does a failed upload or
            // URL lookup.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            UpLoadPhoto();


        }

    }

    /**
     * A one-time read of Users/userID loads this user's name and photo into the fields used by
     * sends and notifications. Then a persistent listener on Users/oppuserID refreshes the toolbar
     * name, avatar and status line on every change: "online" while the flag is true, otherwise a
     * relative time built from lastseen by TimeAgo.
     */
    private void ShowOnlineStatus() {
        FirebaseDatabase.getInstance().getReference().child("Users").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                username = snapshot.child("username").getValue(String.class);
                photo = snapshot.child("photo").getValue(String.class);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        statusListener = FirebaseDatabase.getInstance().getReference().child("Users").child(oppuserID).
                addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        boolean online =  snapshot.child("online").getValue(boolean.class);
                        long lastseen = snapshot.child("lastseen").getValue(long.class);
                        String username = snapshot.child("username").getValue(String.class);
                        String photo = snapshot.child("photo").getValue(String.class);
                        usernameText.setText(username);
                        // fit() waits for circleImageView to be laid out and sizes the image to
                        // it; centerCrop fills the view while keeping the aspect ratio.
                        Picasso.get().load(photo).fit().centerCrop()
                                .into(circleImageView);


                        if (online){
                            statusText.setText("online");
                        }
                        else {
                            String timegap = TimeAgo.getTimeAgo(lastseen, getApplicationContext());
                            statusText.setText(timegap);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    /**
     * Stores the picked file under Users/country/userID, named by the URI's last path segment plus
     * ".jpg"; a URI ending in 1234 is stored as 1234.jpg. On upload success the file's download
     * URL is requested, and that request's success starts sendMessageImage.
     */
    private void UpLoadPhoto () {
        StorageReference filepath = FirebaseStorage.getInstance().getReference().child("Users")
                .child(country).child(userID)
                .child(selectedimage.getLastPathSegment()+".jpg");



        UploadTask
                uploadTask = filepath.putFile(selectedimage);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Shows the exception text, then undoes the overlay set in onActivityResult.
                Toast.makeText(ChatActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                relativeLayout.setVisibility(View.INVISIBLE);
                progressBarMain.setVisibility(View.INVISIBLE);
                UploadingText.setVisibility(View.INVISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        downloadurl1 = uri.toString();
                        sendMessageImage();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(ChatActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                        relativeLayout.setVisibility(View.INVISIBLE);
                        progressBarMain.setVisibility(View.INVISIBLE);
                        UploadingText.setVisibility(View.INVISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
                uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()){
                            throw task.getException();
                        }
                        return filepath.getDownloadUrl();
                    }
                });
            }
        });
}

    /**
     * Same dual write as sendmessageToDatabase, with type false and the download URL as the body.
     * Its completion, success or failure, hides the overlay and re-enables touch. Here the
     * notification waits for the receiver's summary write rather than the chat write.
     */
    private void sendMessageImage () {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        Map messageMap = new HashMap();
        String currentuserref="chats/"+userID+"/"+oppuserID;
        String oppuserref="chats/"+oppuserID+"/"+userID;
        DatabaseReference User_message_key = reference.child("chats").child(userID).child(oppuserID).push();
        String messagepushid = User_message_key.getKey();

        messageMap.put("message",downloadurl1);
        messageMap.put("seen",false);
        messageMap.put("type",false);
        messageMap.put("time", ServerValue.TIMESTAMP);
        messageMap.put("from",userID);

        Map messageusermap = new HashMap();
        messageusermap.put(currentuserref + "/"+ messagepushid, messageMap);
        messageusermap.put(oppuserref + "/"+ messagepushid, messageMap);

        reference.updateChildren(messageusermap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                progressBar.setVisibility(View.INVISIBLE);
                relativeLayout.setVisibility(View.INVISIBLE);
                progressBarMain.setVisibility(View.INVISIBLE);
                UploadingText.setVisibility(View.INVISIBLE);

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {

            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0);
            Date atime = sdf.parse("2040-06-18 12:26:50");
            Date cTime = new Date();
            // minutes left until a fixed future date
            String differenceInTime = formatter.format((atime.getTime() - cTime.getTime()) / 1000L / 60L);

            HashMap<String, Object> MessageListMap = new HashMap<>();
            DatabaseReference databaseReferenceMessage1 = FirebaseDatabase.getInstance().getReference().child("messages").child(oppuserID).child(userID);
            DatabaseReference databaseReferenceMesage2 = FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppuserID);

            // Both summaries store the literal text "photo" with a server time; the receiver's
            // summary gets no user, username, photo or who fields, so through the merge those keep
            // whatever the last text message wrote.
            MessageListMap.put("message","photo");
            MessageListMap.put("seen",false);
            MessageListMap.put("time", ServerValue.TIMESTAMP);
            MessageListMap.put("timestamp", differenceInTime);

            HashMap<String, Object> MessageListMap1 = new HashMap<>();
            MessageListMap1.put("message","photo");
            MessageListMap1.put("seen",true);
            MessageListMap1.put("time", ServerValue.TIMESTAMP);
            MessageListMap1.put("timestamp", differenceInTime);
            databaseReferenceMessage1.updateChildren(MessageListMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    sendNotification();

                }
            });
            databaseReferenceMesage2.updateChildren(MessageListMap1);


        } catch (ParseException e) {
        }
    }
    /**
     * Queries Tokens by key equal to oppuserID, so the loop sees at most one child. A notification
     * goes out only when that entry is not online, has receive true, and username has loaded; the
     * payload carries this user's name as title, their photo URL and a fixed text. Transport
     * failures are logged, and a response body is read only for code 200.
     */
    private void sendNotification() {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference().child("Tokens");
        Query data = tokens.orderByKey().equalTo(oppuserID);
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                    String token = dataSnapshot.child("token").getValue(String.class);
                    // An entry without receive or online reads it as false.
                    boolean receive = Boolean.TRUE.equals(dataSnapshot.child("receive").getValue(boolean.class));
                    boolean online = Boolean.TRUE.equals(dataSnapshot.child("online").getValue(boolean.class));


                     if (!online) {
                         if (receive) {
                             if (username != null) {
                                 // content is a plain string map passed with the receiver's token
                                 // into DataMessage, which APIService posts.
                                 Map<String, String> content = new HashMap<>();
                                 content.put("title", username);
                                 content.put("imageView", photo);
                                 content.put("message", "new message!");
                                 DataMessage dataMessage = new DataMessage(token, content);
                                 mService.sendNotification(dataMessage).enqueue(new Callback<MyResponse>() {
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
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });




    }













    @Override
    protected void onStart() {
        // Each onStart attaches a fresh seen listener, paired with the removal in onStop. Online
        // flags are restored only when isNewPage is false, meaning onStop last ran
        // removeOnlineStatus; leaving the app and returning therefore goes false, then true.
        super.onStart();
        StartToLitsen();

        if (!isNewPage) {
            UpdateOnlineStatus();
        }



    }

    /////////////////////////////////////seen section//////////////////

    private ValueEventListener valueEventListener;
    /**
     * While the screen is started, a seen value of false at messages/userID/oppuserID is flipped
     * to true at once, including updates that arrive during the chat. That write fires the
     * listener again, now with seen true, so nothing more is written.
     */
    private void StartToLitsen () {

        SeenRef = FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppuserID);
       valueEventListener = SeenRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing summary or missing seen field yields null, which is left untouched.
                Boolean seen = snapshot.child("seen").getValue(boolean.class);
                if (seen != null && !seen){
                    SeenRef.child("seen").setValue(true);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }






    /**
     * Finds this user's profile entries under Profile/country/gender by matching their user field
     * and sets each one's online to true; after each such write it sets the Tokens and Users
     * online flags and stamps lastseen with server time. With no matching entry none of the flags
     * change. The Tokens online flag is the one sendNotification reads for the receiving user.
     */
    private void UpdateOnlineStatus () {
        isNewPage = true;
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
        DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference().child("Profile").child(country).child(gender);
                DetailRef.orderByChild("user").equalTo (userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            String ref = dataSnapshot.getKey();
                            if (ref != null) {
                                DetailRef.child(ref).child("online").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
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

        // The seen listener is detached first so messages arriving while stopped stay unseen.
        // Online flags are lowered only when isAppRunning finds no foreground process of this
        // package, so opening another screen of this app keeps the user online.
        SeenRef.removeEventListener(valueEventListener);
        if (!isAppRunning()){
        removeOnlineStatus ();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed through a reference to the same location it was added on, which
        // removeEventListener needs in order to find it.
        FirebaseDatabase.getInstance().getReference().child("chats").child(userID).child(oppuserID).removeEventListener(messagesListener);
        FirebaseDatabase.getInstance().getReference().child("Users").child(oppuserID).removeEventListener(statusListener);
    }

    /**
     * Mirrors UpdateOnlineStatus with false, and sets isNewPage false so the next onStart raises
     * the flags again. lastseen is stamped here too, giving the time that TimeAgo shows to the
     * other user.
     */
    private void removeOnlineStatus () {
        isNewPage = false;
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
        DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference().child("Profile").child(country).child(gender);
                DetailRef.orderByChild("user").equalTo (userID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            String ref = dataSnapshot.getKey();
                            if (ref != null) {
                                DetailRef.child(ref).child("online").setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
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




    /**
     * Returns true if any running process named like this package reports IMPORTANCE_FOREGROUND; a
     * null process list counts as not running.
     */
    private boolean isAppRunning () {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if (processInfoList != null) {
            String packageName = getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : processInfoList) {
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (appProcessInfo.processName.equals(packageName)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
    /**
     * Binds messageList entries to custom_message rows. One layout serves both kinds, and because
     * holders are reused, each branch sets card visibility, image size and the row click listener,
     * the three things the other branch changes.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private List<Message> mMessagesList;
        private Context context;

        public MessageAdapter(List<Message> mMessagesList) {
            this.mMessagesList = mMessagesList;
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_message, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            Message model = mMessagesList.get(position);
             // isType true is a text message; the from field picks the side, so this user's
             // messages sit at the end edge on a colored card with white text, and others at the
             // start on a white card with black text.
             if (model.isType()){
                 // Zero-by-zero params hide the image view without a visibility change, undoing
                 // the 200 by 200 size an image row may have left on this holder; the click
                 // listener is cleared for the same reason.
                 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0,0);
                 holder.shapeableImageView.setLayoutParams(layoutParams);
                 holder.itemView.setOnClickListener(null);

                 holder.cardView.setVisibility(View.VISIBLE);
                 if (model.getFrom().equals(userID)){
                     holder.container.setGravity(Gravity.END);
                     holder.cardView.setCardBackgroundColor(Color.parseColor("#33B5E5"));
                     holder.timeStampText.setGravity(Gravity.END);
                     holder.messageText.setTextColor(Color.parseColor("#FFFFFF"));
                 }
                 else {
                     holder.container.setGravity(Gravity.START);
                     holder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                     holder.timeStampText.setGravity(Gravity.START);
                     holder.messageText.setTextColor(Color.parseColor("#000000"));
                 }


                 holder.messageText.setText(model.getMessage());
                 // previousTime stays 0 for the first row, which makes setTimeStamp always show a
                 // date header there.
                 long previousTime = 0;
                 if (position > 0){
                     previousTime = mMessagesList.get(position-1).getTime();
                 }
                 holder.timeStampText.setText(getTime(model.getTime()));
                 setTimeStamp(model.getTime(),previousTime,holder.generalTimestampText);

             }

             else {
                 // INVISIBLE hides any stale text from a reused holder while the card keeps its
                 // space in the layout.
                 holder.cardView.setVisibility(View.INVISIBLE);
                 if (model.getFrom().equals(userID)){
                     holder.container.setGravity(Gravity.END);
                 }
                 else {
                     holder.container.setGravity(Gravity.START);
                 }

                 // Sizes here are raw pixels: the image is 200 by 200, and all four corners are
                 // rounded with a radius of 10.
                 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(200,200);
                 holder.shapeableImageView.setShapeAppearanceModel(holder.shapeableImageView.getShapeAppearanceModel().toBuilder()
                 .setTopLeftCorner(CornerFamily.ROUNDED,10) .setTopRightCorner(CornerFamily.ROUNDED,10)
                 .setBottomLeftCorner(CornerFamily.ROUNDED,10).setBottomRightCorner(CornerFamily.ROUNDED,10).build());
                 holder.shapeableImageView.setLayoutParams(layoutParams);

                 Picasso.get().load(model.getMessage()).fit().centerCrop()
                         .into(holder.shapeableImageView);
                 long previousTime = 0;
                 if (position > 0){
                     previousTime = mMessagesList.get(position-1).getTime();
                 }
                 setTimeStamp(model.getTime(),previousTime,holder.generalTimestampText);
                 // Tapping an image row opens ImageViewerActivity with the image URL and this
                 // user's id.
                 holder.itemView.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         Intent intent = new Intent(ChatActivity.this,ImageViewerActivity.class);
                         intent.putExtra("image", model.getMessage());
                         intent.putExtra("user", userID);
                         startActivity(intent);

                     }
                 });
             }

        }

        /**
         * Hour and minute in 24-hour form in the device time zone, for example 14:05.
         */
        private String getTime (long time) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            return simpleDateFormat.format(time);
        }

        /**
         * Shows a date header for the first row (time2 of 0) or when the row's calendar day in the
         * device time zone differs from the previous row's; otherwise the header shrinks to text
         * size 0 with empty text. For a previous message at 23:50 and this one at 00:10 the next
         * day, the day fields differ and the header appears.
         */
        private void setTimeStamp (long time1, long time2, TextView textView) {
            if (time2 == 0){
                textView.setTextSize(18);
                textView.setText(getDate(time1));
            }
            else {
                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();
                calendar1.setTimeInMillis(time1);
                calendar2.setTimeInMillis(time2);


                boolean check = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                        calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                        calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
                 if (check) {
                     textView.setTextSize(0);
                     textView.setText("");
                 }
                 else {
                     textView.setTextSize(18);
                     textView.setText(getDate(time1));

                 }
            }
        }

        /**
         * Two-digit month and day followed by the four-digit year, in the device time zone.
         */
        private String getDate(long time) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM dd, yyyy");
            return simpleDateFormat.format(time);
        }

        @Override
        public int getItemCount() {
            return mMessagesList.size();
        }

        /**
         * onClick forwards the view, the adapter position and false to productEditLitsener, so
         * setProductEditLitsener must have been called before any click reaches this holder.
         */
        public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView messageText,timeStampText,generalTimestampText;
            public LinearLayout container;
            public CardView cardView;
            public ShapeableImageView shapeableImageView;
            public ProductEditLitsener productEditLitsener;
            public MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.text_message);
                timeStampText = itemView.findViewById(R.id.text_message_timestamp);
                generalTimestampText = itemView.findViewById(R.id.text_message_timestamp_general);
                container = itemView.findViewById(R.id.custom_message_layout);
                shapeableImageView = itemView.findViewById(R.id.image_message);
                cardView = itemView.findViewById(R.id.card_message);
            }
            public void setProductEditLitsener(ProductEditLitsener productEditLitsener) {
                this.productEditLitsener = productEditLitsener;

            }

            @Override
            public void onClick(View v) {

                productEditLitsener.onClick(v, getAdapterPosition(), false);

            }
        }

    }

}
