/*
 * Shows a one-to-one chat between the current user and one other user as a dialog, backed by
 * Firebase Realtime Database, Firestore and Storage. onCreateView reads the arguments that
 * newInstance sets and binds the widgets in init. StartChat then decides whether sending is
 * unlocked, either by a local "notpaid" flag or by a per-conversation redemption count, wires the
 * click and typing handlers, and starts the presence and typing listeners. onStart attaches the
 * message and seen listeners; onStop and onDestroyView detach them. Each text or image message is
 * written under both users' chats paths with one shared push key, plus a summary entry under each
 * user's messages node, where the typing, seen and redemption fields the listeners watch also
 * live.
 */
package com.prilafen.connect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Adapters.MessageAdapter;
import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.Util.OppUser;
import com.prilafen.connect.Util.PaymentOptionDialog;
import com.prilafen.connect.Util.TimeAgo;
import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.Message;
import com.prilafen.connect.model.MyResponse;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.Timestamp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.iceteck.silicompressorr.SiliCompressor;
import com.squareup.picasso.Picasso;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.paperdb.Paper;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatFragment extends DialogFragment {
    /**
     * FCM sender from Common.getFCMService(), assigned in StartChat and used only by
     * sendNotification, so it stays null until StartChat has run.
     */
    APIService mService;
    private TextView UploadingText;
    private RecyclerView recyclerView;
    Context context;
    private EditText editText;
    private ImageButton sendMessage;
    private ImageButton backArrow;
    private String userID;
    private String oppuserID;
    private MessageAdapter messageAdapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * The same list instance is handed to MessageAdapter in StartChat, so appending here and
     * calling notifyItemInserted is enough for the adapter to see new rows; LoadMessages clears it
     * before re-subscribing.
     */
    private List<Message> messageList =new ArrayList<>();
    private String country;
    private String gender;
    private String interest;
    private String origin;
    /**
     * Request code passed to ActivityCompat.requestPermissions for the storage-read permission.
     */
    private static  final int pemcode=1;
    /**
     * Request code for the Matisse picker; onActivityResult only handles results carrying this
     * code.
     */
    private static  final int gallerypick=5;
    private ShapeableImageView circleImageView;
    private ImageButton addImage;
    private ProgressBar progressBar;
    private RelativeLayout relativeLayout;
    private ProgressBar progressBarMain;
    private TextView statusText;
    /**
     * Own username and photo are loaded once from Firestore in ShowOnlineStatus; both stay null
     * until that read finishes, and sendMessage refuses to send while username is null.
     */
    private String username;
    /**
     * Other user's username and photo are filled by the Firestore snapshot listener on their
     * document; the send button also requires username2 to be non-null.
     */
    private String username2;

    private String photo;
    private String photo2;

    private TextView usernameText;

    private DatabaseReference chatReference;

    private DatabaseReference itemreferences;

    /**
     * Download URL of the last uploaded image, set by UpLoadPhoto's success callback just before
     * sendMessageImage reads it as the message body.
     */
    private String downloadurl1;
    private Uri selectedimage;
    /**
     * Points at messages/userID/oppuserID; it is reassigned on every onStart by StartToLitsen and
     * used by onStop and onDestroyView to detach the seen listener.
     */
    DatabaseReference SeenRef;
    Activity _activity;
    private  Context _context;

    LinearLayout coinLinear;
    Button coinUnlockBtn;

    /**
     * Set to true by UpdateOnlineStatus and to false by removeOnlineStatus; no other shown code
     * reads it.
     */
    private boolean isNewPage =true;
    private String oppCountry;

        // This method creates an instance of the ChatFragment and
        // sets the gender, country, userId, oppUser, oppCountry, interest and origin values as arguments for the fragment
        public static ChatFragment newInstance(String gender, String country,
                                               String userId, String oppUser, String oppCountry,
                                               String interest, String origin) {
            // Create a new Bundle to hold the arguments
            Bundle args = new Bundle();

            // Set the values as key-value pairs in the arguments
            args.putString("gender", gender);
            // These keys must match the getString keys read in onCreateView exactly; for example
            // "oppUser" is read into oppuserID and "userId" into userID.
            args.putString("country", country);
            args.putString("userId", userId);
            args.putString("oppUser", oppUser);
            args.putString("oppCountry", oppCountry);
            args.putString("interest", interest);
            args.putString("origin", origin);

            // Create a new ChatFragment instance
            ChatFragment fragment = new ChatFragment();

            // Set the arguments for the fragment
            fragment.setArguments(args);

            // Return the instance of the fragment
            return fragment;
        }


    public static ChatFragment onRefresh(){
        return new ChatFragment();
    }
    /**
     * isPaid unlocks sending and image upload without touching redemption; isRedeptionLoaded
     * becomes true only after the first redemption snapshot arrives, and until then neither send
     * branch runs; isSecond marks the paid path, so the main spinner is hidden by the presence
     * listener instead of the redemption listener.
     */
    boolean isPaid=false;
    boolean isRedeptionLoaded =false;
    boolean isSecond=false;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept because onCreateView copies it into context and passes it to Paper.init and
        // Fresco.initialize; it is only set once the fragment is attached.
        this._context=context;
    }

    /**
     * Number of free sends left for this conversation, mirrored from the "redemption" field of
     * messages/userID/oppuserID; ShowDialog sets it to 5 and each paid-by-redemption send writes
     * it back reduced by one.
     */
    int redemption=0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);

        // setting context
        context=_context;

        // getArguments() is only non-null when the fragment was built by newInstance; every later
        // Firebase path uses these values, so userID and oppuserID must be present before
        // StartChat runs.
        country=getArguments().getString("country");
        gender=getArguments().getString("gender");
        oppuserID=getArguments().getString("oppUser");
        userID=getArguments().getString("userId");
        oppCountry=getArguments().getString("oppCountry");

        interest=getArguments().getString("interest");
        origin=getArguments().getString("origin");

        //initiate paper
        Paper.init(_context);

        //connect variables to widgets
       init(view);

        // check if user has paid and set up the chat
        StartChat();

        //initialize fresco
        Fresco.initialize(context);
        return view;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The activity is kept for calls that need an Activity rather than a Context: permission
        // requests and the window flags that block touches during an upload.
        this._activity=activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog the app's DialogStyle theme while keeping the normal dialog style.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    private void StartChat() {


        // itemreferences points at this user's summary node for the conversation, the same node
        // later watched for redemption and typing and removed from in onDestroyView.
        itemreferences=FirebaseDatabase.getInstance().getReference()
                .child("messages").child(userID).child(oppuserID);

        // Only the exact string "complete" marks the user as paid; a missing entry or any other
        // value falls back to the per-conversation redemption check, which keeps the recycler
        // hidden until a positive count arrives.
        String not = Paper.book().read("notpaid");

        if (not != null) {
            if (not.equals("complete")){
                recyclerView.setVisibility(View.VISIBLE);
                // On the paid path no redemption listener is attached, so isSecond tells the
                // presence listener to hide the main progress bar.
                isSecond=true;
                isPaid=true;
            }else {
                checkRedeption();
            }
        } else {
            checkRedeption();
        }

        layoutManager = new LinearLayoutManager(context);
        mService = Common.getFCMService();
        messageAdapter = new MessageAdapter(messageList,userID,context);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });

        coinUnlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the locally stored value under key "0" (default "0") and parses it as an
                // int; a non-numeric value would make parseInt throw. Above 20 the coin-spend
                // dialog is offered, otherwise the payment sheet opens.
                String totalchat= Paper.book().read(0+"", "0");
                int amount=Integer.parseInt(totalchat);
                if (amount>20){
                    ShowDialog(totalchat);
                }else {
                    new PaymentOptionDialog(getActivity(),"message",userID,HomeGround.isTokenAvailable,oppuserID).showBottomSheet();
                }
            }
        });

        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches close this dialog; only when the chat was not opened from a
                // profile does it also open the other user's profile dialog through OppUser.
                if (origin.equals("profile")){
                    dismiss();
                }else {
                    dismiss();
                    new OppUser(context,oppuserID,interest, userID,oppCountry,
                            getActivity().getSupportFragmentManager()).ShowDialog();
                }
            }
        });


        circleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (origin.equals("profile")){
                    dismiss();
                }else {
                    dismiss();
                    new OppUser(context,oppuserID,interest, userID,oppCountry,
                            getActivity().getSupportFragmentManager()).ShowDialog();
                }
            }
        });

        // The presence listener starts before the typing listener so that state is usually set
        // before a typing flag is cleared and state is shown again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);
        ShowOnlineStatus();
        checkTypingStatus();

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Image upload follows the same unlock rules as text: paid, or redemption loaded
                // with a positive count. Unlike sending, picking an image does not decrease
                // redemption here. When redemption is loaded and zero, a stored value of 20 or
                // more offers the coin dialog.
                if (isPaid){
                    // On API 22 and above the storage permission is checked first; below that the
                    // picker opens directly.
                    if( Build.VERSION.SDK_INT>=22)
                    {
                        checkrequestpermission();
                    }
                    else
                    {
                        opengallery();
                    }
                }else if (isRedeptionLoaded){
                    if (redemption>0){
                        if( Build.VERSION.SDK_INT>=22)
                        {
                            checkrequestpermission();
                        }
                        else
                        {
                            opengallery();
                        }
                    }else {

                        String totalchat= Paper.book().read(0+"", "0");
                        int amount=Integer.parseInt(totalchat);
                        if (amount>=20){
                            ShowDialog(totalchat);
                        }else {
                            new PaymentOptionDialog(getActivity(),"message",userID,HomeGround.isTokenAvailable,oppuserID).showBottomSheet();
                        }

                    }
                }

            }
        });


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-blank text writes oppuserID into the other user's typing field, and
                // blank text writes "noOne". Whitespace-only input counts as blank, so typing
                // spaces alone never shows "typing.." on the other side.
                if (s.toString().trim().length()==0){
                    typingStatus("noOne");
                }
                else {
                    typingStatus(oppuserID);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message=editText.getText().toString();
                // Both names come from asynchronous Firestore reads, so a null here means those
                // reads have not yet finished; the toast is shown in that case even if the user
                // has paid.
                if (username!=null&&username2!=null){
                    // When neither isPaid nor isRedeptionLoaded is true, such as before the first
                    // redemption snapshot arrives, the tap does nothing.
                    if (isPaid){


                        if (TextUtils.isEmpty(message)) {
                            Toast.makeText(context, "say something", Toast.LENGTH_SHORT).show();
                        } else {
                            sendmessageToDatabase(message);

                        }
                    }else if (isRedeptionLoaded){
                        if (redemption>0){

                            if (TextUtils.isEmpty(message)) {
                                Toast.makeText(context, "say something", Toast.LENGTH_SHORT).show();
                            } else {
                                // The new count is computed from the local redemption copy, so
                                // with redemption 3 this writes 2; the redemption listener then
                                // updates the field and the visibility from the stored value.
                                itemreferences.child("redemption").setValue(redemption - 1);
                                sendmessageToDatabase(message);
                            }
                        }else {
                            String totalchat= Paper.book().read(0+"", "0");
                            int amount=Integer.parseInt(totalchat);
                            // Unlike the image button, exactly 20 stored coins leads to the
                            // payment sheet rather than the coin dialog.
                            if (amount>20){
                                ShowDialog(totalchat);
                            }else {
                                new PaymentOptionDialog(getActivity(),"message",userID,HomeGround.isTokenAvailable,oppuserID).showBottomSheet();
                            }
                        }
                    }

                }else {
                    Toast.makeText(context, "poor internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Last presence text, either "online" or a time-ago string, written by the presence listener;
     * the typing listener shows it again once the typing flag no longer names this user.
     */
    private String state;
    private ValueEventListener valueEventListenerTyping;

    /**
     * Watches the typing field on this user's own summary node. The other side's typingStatus
     * writes its own oppuserID there, which is this userID, so a match means the other person is
     * typing. Any earlier listener is removed first because ShowOnlineStatus calls this again on
     * every snapshot of the other user's document.
     */
    private void checkTypingStatus() {
        if (valueEventListenerTyping!=null){
            itemreferences.removeEventListener(valueEventListenerTyping);
        }
        valueEventListenerTyping= FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppuserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    String typing = snapshot.child("typing").getValue(String.class);
                    // A missing typing field gives null and throws here; the catch then leaves the
                    // status text unchanged.
                    if (typing.equals(userID)) {
                        statusText.setText("typing..");
                    } else {
                        statusText.setText(state);

                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void ShowDialog(String totalchat) {

        // This local itemreferences shadows the field and stops at messages/userID; the dialog
        // appends oppuserID itself.
        DatabaseReference  itemreferences=FirebaseDatabase.getInstance().getReference()
                .child("messages").child(userID);
        new AlertDialog.Builder(context)
                .setTitle("You are about to spend 20 coins")
                .setPositiveButton("approve", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Approving grants 5 sends for this conversation. For example, a stored
                        // total of "35" writes coins "15" to the Firestore user document, stored
                        // as a string.
                        itemreferences.child(oppuserID).child("redemption").setValue(5);
                        int sub=Integer.parseInt(totalchat);
                        int x=sub-20;
                        Map<String, Object> map = new HashMap<>();
                        map.put("coins", x+"");
                        FirebaseFirestore.getInstance().collection("Users").document(userID).update(map);
                        ProfileFragment.newInstance();
                        onRefresh();
                    }
                })

                .setNegativeButton("decline", null)
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    private ValueEventListener valueEventListenerRedeem;

    /**
     * Reassigns itemreferences to the same path StartChat set, then keeps the recycler and coin
     * panel in sync with the stored redemption count. A missing node or field makes getRedemption
     * throw inside the try, and the catch shows the coin panel as if the count were zero.
     */
    private void checkRedeption() {

        itemreferences=FirebaseDatabase.getInstance().getReference()
                .child("messages").child(userID).child(oppuserID);
        valueEventListenerRedeem=  itemreferences.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                Message message=snapshot.getValue(Message.class);
                try {
                    redemption=message.getRedemption();

                    if (redemption>0){
                        recyclerView.setVisibility(View.VISIBLE);
                        coinLinear.setVisibility(View.INVISIBLE);
                    }else {
                        recyclerView.setVisibility(View.INVISIBLE);
                        coinLinear.setVisibility(View.VISIBLE);
                    }

                }catch (Exception e){
                    recyclerView.setVisibility(View.INVISIBLE);
                    coinLinear.setVisibility(View.VISIBLE);
                }
                // Set after every snapshot, including failed parses, so the send and image buttons
                // start honouring redemption from the first callback on.
                isRedeptionLoaded=true;
                // On the unpaid path this listener, not the presence listener, hides the main
                // progress bar.
                if (!isSecond){
                    progressBarMain.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void init(View view) {
        progressBar=view.findViewById(R.id.progress_bar_messages);
        circleImageView=view.findViewById(R.id.profile_image_chat);
        relativeLayout=view.findViewById(R.id.relative_chat_activity);
        progressBarMain=view.findViewById(R.id.progress_bar_messages_chat);
        UploadingText =view.findViewById(R.id.uploading_text);
        coinLinear=view.findViewById(R.id.coin_chat_linear);
        coinUnlockBtn=view.findViewById(R.id.unlock_chat);
        backArrow =view.findViewById(R.id.backarrow_chat);
        addImage =view.findViewById(R.id.image_button_add_chat);
        sendMessage=view.findViewById(R.id.send_message_chat);
        usernameText=view.findViewById(R.id.username_chat);
        statusText=view.findViewById(R.id.status_chat);
        recyclerView=view.findViewById(R.id.recycler_view_chat);
        editText=view.findViewById(R.id.editText_chat) ;
    }

    ChildEventListener childEventListener;

    private void LoadMessages() {
        // Clearing before re-subscribing matters because onStart calls this each time, and a new
        // child listener replays the existing children; without the clear each restart would
        // duplicate up to 50 messages.
        messageList.clear();
        messageAdapter.notifyDataSetChanged();
        chatReference= FirebaseDatabase.getInstance().getReference().child("chats")
                .child(userID).child(oppuserID);
        // limitToLast(50) delivers at most the 50 newest children in key order. Push keys sort by
        // creation time, so the list grows oldest to newest and new messages arrive at the end.
        childEventListener= chatReference.limitToLast(50).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message messages=snapshot.getValue(Message.class);
                messageList.add(messages);
                messageAdapter.notifyItemInserted(messageList.size() - 1);
                // The full current list is stored in Paper under the other user's id after every
                // added message, so the cached copy holds at most the loaded window.
                Paper.book().write(oppuserID,messageList);
                // Scrolling to the last index after each insert keeps the newest message visible,
                // both during the initial replay and for live messages.
                recyclerView.scrollToPosition((messageList.size() -1));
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


    private void opengallery() {
        //open phone gallery
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(1)
                .capture(false)
                .captureStrategy(
                        new CaptureStrategy(true,"com.prilafen.connect.fileprovider","Connect"))
                .theme(R.style.Zhihu)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.album_item_height))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .showPreview(true)
                .forResult(gallerypick);
    }

    private void checkrequestpermission() {

        // With the permission granted the gallery opens at once. Otherwise both branches request
        // it under pemcode, and the rationale branch only adds a toast first; this method does not
        // open the gallery after a request.
        if(ContextCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(_activity,Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                Toast.makeText(context, "Please accept requested permission", Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(_activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},pemcode);
            }
            else
            {
                ActivityCompat.requestPermissions(_activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},pemcode);
            }
        }
        else
        {
            opengallery();
        }
    }

    private void sendmessageToDatabase(String message) {

        // The input is cleared before the write starts, which also fires the TextWatcher and sets
        // the other side's typing field back to "noOne".
        editText.setText("");
        DatabaseReference rootRef= FirebaseDatabase.getInstance().getReference();
        Map messageBody = new HashMap();
        String messageSender="chats/"+userID+"/"+oppuserID;
        String messageReceiver="chats/"+oppuserID+"/"+userID;
        // push() is only used to generate a key here; the same key is used for both copies so the
        // sender's and receiver's versions of the message share one id.
        String userMsgKey=rootRef.child("chats").child(userID).child(oppuserID).push().getKey();
        messageBody.put("message",message);
        messageBody.put("seen",false);
        // type true marks a text message; sendMessageImage writes false and puts the image URL in
        // message instead.
        messageBody.put("type",true);
        messageBody.put("time", ServerValue.TIMESTAMP);
        messageBody.put("from",userID);
        Map messageBodydetails = new HashMap();
        messageBodydetails.put(messageSender+"/"+ userMsgKey,messageBody);
        messageBodydetails.put(messageReceiver+"/"+userMsgKey,messageBody);
        // updateChildren writes both copies in one multi-path update. onComplete runs whether or
        // not the write succeeded, so the notification step is attempted either way.
        rootRef.updateChildren(messageBodydetails).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {


                sendNotification();
            }
        });


        // The value stored as "timestamp" is the number of whole minutes from now until this fixed
        // date, so it shrinks as time passes and later messages store smaller numbers. The
        // default-locale NumberFormat may add grouping separators, so the result is stored as text
        // rather than as a number.
        String eventDate = "2040-06-18 12:26:50";

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0);
            Date event = format.parse(eventDate);

            Date c = new Date();
            long diff = event.getTime()-c.getTime();
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            String s = formatter.format(minutes);

            // ItemRef is the other user's summary node and gets this user's name, photo and
            // country with seen false; this user's own node gets the other user's details with
            // seen true, so each side's entry describes the other person.
            DatabaseReference ItemRef=FirebaseDatabase.getInstance().getReference().child("messages").child(oppuserID).child(userID);
            DatabaseReference itemreferences=FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppuserID);
            HashMap<String, Object> hash=new HashMap<>();
            hash.put("message",message);
            hash.put("seen",false);
            hash.put("user",userID);
            hash.put("photo",photo);

            hash.put("username",username);
            hash.put("time", ServerValue.TIMESTAMP);
            hash.put("who",userID);
            hash.put("country",country);
            hash.put("timestamp",s);

            HashMap<String, Object> hash2=new HashMap<>();
            hash2.put("message",message);
            hash2.put("seen",true);
            hash2.put("user",oppuserID);
            hash2.put("time", ServerValue.TIMESTAMP);

            hash2.put("username",username2);
            hash2.put("country",oppCountry);
            hash2.put("photo",photo2);
            hash2.put("who",userID);
            hash2.put("timestamp",s);


            ItemRef.updateChildren(hash).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });
            // This write leaves typing and redemption in place because updateChildren only
            // replaces the listed keys.
            itemreferences.updateChildren(hash2);
        } catch (ParseException e) {

        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The upload overlay is shown and the whole window is made untouchable before the upload
        // starts; the flag is cleared only in UpLoadPhoto's failure callback or in
        // sendMessageImage's completion callback.
        if (requestCode == gallerypick && resultCode == Activity.RESULT_OK && data != null){
            progressBar.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            _activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
             selectedimage= Matisse.obtainResult(data).get(0);
            UpLoadPhoto();
        }

    }

    private ListenerRegistration oppUserRegistration;

    /**
     * Loads this user's own name and photo once, then listens for changes to the other user's
     * Firestore document to refresh their name, rounded avatar and presence text. Any exception
     * inside either callback is swallowed, so a missing field simply stops that update partway.
     */
    private void ShowOnlineStatus() {


        FirebaseFirestore.getInstance().collection("Users").document(userID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try {
                    username = task.getResult().getString("username");
                    photo = task.getResult().getString("photo");
                }catch (Exception e){

                }
            }

        });
        // The registration is kept so onDestroyView can remove it; snapshots keep arriving for as
        // long as it is registered.
        oppUserRegistration= FirebaseFirestore.getInstance().collection("Users").document(oppuserID).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot v, @Nullable FirebaseFirestoreException e) {
               try {
                   if (v.exists()){
                       username2 =v.getString("username");
                       photo2 =v.getString("photo");
                       usernameText.setText(username2);
                       circleImageView.setShapeAppearanceModel(circleImageView .getShapeAppearanceModel()
                               .toBuilder()
                               .setTopLeftCorner(CornerFamily.ROUNDED,10)
                               .setTopRightCorner(CornerFamily.ROUNDED,10)
                               .setBottomLeftCorner(CornerFamily.ROUNDED,10)
                               .setBottomRightCorner(CornerFamily.ROUNDED,10)
                               .build());

                       Picasso.get().load(photo2).fit().centerCrop().into(circleImageView);
                       circleImageView.setVisibility(View.VISIBLE);
                       // On the paid path this listener hides the main spinner, because
                       // checkRedeption was never attached there.
                       if (isSecond){
                           progressBarMain.setVisibility(View.INVISIBLE);
                       }


                       // getBoolean returns a Boolean, so a missing "online" field throws on
                       // unboxing; a missing "lastseen" makes toDate throw. Either way the catch
                       // leaves the name and avatar updated but the status text unchanged.
                       boolean status = v.getBoolean("online");
                       Timestamp timestamp = v.getTimestamp("lastseen");
                       Date date = timestamp.toDate();
                       long lastOnline = date.getTime();

                       if (status) {

                           statusText.setText("online");
                           state="online";
                       }else{
                           // An offline user gets a relative last-seen string built from the
                           // lastseen time in milliseconds; it is kept in state so the typing
                           // listener can show it again.
                           String s=TimeAgo.getTimeAgo(lastOnline, FacebookSdk.getApplicationContext());
                           state=s;
                           statusText.setText(s);

                       }





                       //to check it is typing or what
                       checkTypingStatus();
                   }
                   else {
                       Toast.makeText(context, "something went wrong", Toast.LENGTH_SHORT).show();
                   }
               }catch (Exception x){

               }
            }
        });
    }



    /**
     * Compresses the picked image into Pictures/Silicompressor/images, uploads it to Storage under
     * Users/country/userID with the picked URI's last path segment plus ".jpg", then fetches the
     * download URL and hands it to sendMessageImage. The two branches differ only in how the
     * compressor's returned path becomes a Uri: parsed directly on API 29 and above, wrapped with
     * Uri.fromFile below that.
     */
    private void UpLoadPhoto(){

        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //these are the changes for API 29+
            String filePath = SiliCompressor.with(_context)
                    .compress(selectedimage.toString(), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/Silicompressor/images"));
            fileUri= Uri.parse(filePath);
        } else {
            File file1 = new File(SiliCompressor.with(_context)
                    .compress(selectedimage.toString(), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/Silicompressor/images")));
            fileUri= Uri.fromFile(file1);
        }



        final StorageReference filepath= FirebaseStorage.getInstance().getReference().child("Users").child(country).child(userID)
               .child(selectedimage.getLastPathSegment()+".jpg");
       final UploadTask uploadTask= filepath.putFile(fileUri);

       // On failure the error is toasted and the overlay and touch block are cleared, so the user
       // can try again.
       uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                relativeLayout.setVisibility(View.INVISIBLE);
                _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The message is sent only after the download URL is fetched; if fetching the URL
                // fails, the overlay and touch block stay in place.
                filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        downloadurl1=uri.toString();
                        sendMessageImage();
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
     * Same double write as sendmessageToDatabase, but the body is the uploaded image URL with type
     * false. Its completion callback, not the upload itself, hides the overlays and gives touch
     * input back.
     */
    private void sendMessageImage() {
        DatabaseReference rootRef= FirebaseDatabase.getInstance().getReference();
        Map messageBody = new HashMap();
        String messageSender="chats/"+userID+"/"+oppuserID;
        String messageReceiver="chats/"+oppuserID+"/"+userID;
        String userMsgKey=rootRef.child("chats").child(userID).child(oppuserID).push().getKey();
        messageBody.put("message", downloadurl1);
        messageBody.put("seen",false);
        messageBody.put("type",false);
        messageBody.put("time", ServerValue.TIMESTAMP);
        messageBody.put("from",userID);
        Map messageBodydetails = new HashMap();
        messageBodydetails.put(messageSender+"/"+ userMsgKey,messageBody);
        messageBodydetails.put(messageReceiver+"/"+userMsgKey,messageBody);
        rootRef.updateChildren(messageBodydetails).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                progressBar.setVisibility(View.INVISIBLE);
                relativeLayout.setVisibility(View.INVISIBLE);
                progressBarMain.setVisibility(View.INVISIBLE);
                UploadingText.setVisibility(View.INVISIBLE);
                _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        });
        String eventDate = "2040-06-18 12:26:50";

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0);
            Date event = format.parse(eventDate);

            Date c = new Date();
            long diff = event.getTime()-c.getTime();
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            String s = formatter.format(minutes);

            DatabaseReference ItemRef=FirebaseDatabase.getInstance().getReference().child("messages").child(oppuserID).child(userID);
            DatabaseReference itemreferences=FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(oppuserID);
            HashMap<String, Object> hash=new HashMap<>();
            // The summary entries store the literal "photo" as the message text instead of the
            // URL.
            hash.put("message","photo");
            hash.put("seen",false);
            hash.put("time", ServerValue.TIMESTAMP);
            hash.put("timestamp",s);
            hash.put("user",userID);
            hash.put("photo",photo);
            hash.put("username",username);
            hash.put("who",userID);
            hash.put("country",country);

            HashMap<String, Object> hash2=new HashMap<>();
            hash2.put("time", ServerValue.TIMESTAMP);
            hash2.put("message","photo");
            hash2.put("seen",true);
            hash2.put("user",oppuserID);
            hash2.put("username",username2);
            hash2.put("photo",photo2);
            hash2.put("country",oppCountry);
            hash2.put("who",userID);
            hash2.put("timestamp",s);


            // Unlike text messages, the notification here waits for the write to the other user's
            // summary node rather than the chats update.
            ItemRef.updateChildren(hash).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    sendNotification();
                }
            });
            itemreferences.updateChildren(hash2);
        } catch (ParseException e) {

        }

    }


    /**
     * Notifies the other user only when their Tokens entry says they are offline and have
     * receiving switched on. orderByKey().equalTo(oppuserID) matches at most that one child. A
     * missing receive or online value throws while unboxing and the catch skips the notification.
     */
    private void sendNotification() {
        DatabaseReference tokens= FirebaseDatabase.getInstance().getReference("Tokens");
        Query data = tokens.orderByKey().equalTo(oppuserID);
        data.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot postSnapShort:snapshot.getChildren()){
                    String token = postSnapShort.child("token").getValue(String.class);
                    try {
                        boolean receive = postSnapShort.child("receive").getValue(boolean.class);
                        boolean online = postSnapShort.child("online").getValue(boolean.class);
                        if (!online){
                            if (receive){
                                // username comes from the one-time Firestore read in
                                // ShowOnlineStatus; until it arrives, no notification is sent.
                                if (username!=null){

                                    Map<String, String> map = new HashMap<>();
                                    //for tittle
                                    map.put("title", username);
                                    //for imageview
                                    map.put("imageView",photo);
                                    //for message
                                    map.put("message","new message!");
                                    //to send data to the service

                                    DataMessage data = new DataMessage(token,map);
                                    mService.sendNotification(data).enqueue(new Callback<MyResponse>() {
                                        @Override
                                        public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {

                                            // The parsed success count is read but not used
                                            // further; failures are only logged.
                                            if (response.code()==200){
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
                    }catch (Exception x){

                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All five listeners are detached here; the message and seen listeners were already
        // removed in onStop, and removing a listener again is harmless. Typing and redemption are
        // removed through itemreferences, which points at the same path both were attached to.
        if (childEventListener!=null){
            chatReference.removeEventListener(childEventListener);

        }
        if (valueEventListener!=null){
            SeenRef.removeEventListener(valueEventListener);
        }
        if (oppUserRegistration!=null){
            oppUserRegistration.remove();
        }
        if (valueEventListenerTyping!=null){
            itemreferences.removeEventListener(valueEventListenerTyping);
        }
        if (valueEventListenerRedeem!=null){
            itemreferences.removeEventListener(valueEventListenerRedeem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached on every start and removed in onStop, so a fragment that returns
        // to the foreground re-subscribes and reloads the last 50 messages from scratch.
        StartToLitsen ();
        LoadMessages();

    }

    /**
     * Marks the conversation as seen on this user's own summary node whenever the stored value is
     * false. The write triggers this listener once more with true, where the check stops it. A
     * missing seen field throws on unboxing and is ignored.
     */
    private void StartToLitsen() {

        //check if they have seen
        SeenRef= FirebaseDatabase.getInstance().getReference()
               .child("messages").child(userID).child(oppuserID);

       valueEventListener= SeenRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try{
                    boolean seen=snapshot.child("seen").getValue(boolean.class);
                    if (!seen){
                        SeenRef.child("seen").setValue(true);
                    }
                }catch (Exception ex){

                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

        });
    }
    private ValueEventListener valueEventListener;

    /**
     * Finds this user's profile entries under Profile/country/gender by their user field and sets
     * online to true on each. After each write completes, it also sets online in Tokens and Users
     * and stamps lastseen with the server time. No shown code calls this method.
     */
    private void UpdateOnlineStatus() {
        isNewPage=true;
        final DatabaseReference UserRef= FirebaseDatabase.getInstance().getReference().child("Users").child(userID);

        final  DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference().child("Profile")
                .child(country)
                .child(gender);

        // A single-value read, so later profile changes do not re-run these writes.
        DetailRef.orderByChild("user").equalTo(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot parent : snapshot.getChildren()){
                    String key =parent.getKey();
                    if (key!=null){
                        DetailRef.child(key).child("online").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                //set last seen  using real time database
                                if (key!=null){
                                    DatabaseReference tokens= FirebaseDatabase.getInstance().getReference().child("Tokens");
                                    tokens.child(userID).child("online").setValue(true);
                                    UserRef.child("online").setValue(true);
                                    UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);
                                }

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
    public void onStop() {
        super.onStop();
        // Mirrors onStart: only the message and seen listeners are tied to start and stop; the
        // presence, typing and redemption listeners remain until onDestroyView.
        if (childEventListener!=null){
            chatReference.removeEventListener(childEventListener);

        }
        if (valueEventListener!=null){
            SeenRef.removeEventListener(valueEventListener);
        }
    }
    /**
     * Same lookup and writes as UpdateOnlineStatus, but with online false. lastseen still gets the
     * server time, which is the value the presence listener turns into a time-ago string.
     */
    private void removeOnlineStatus() {
        isNewPage =false;

        final DatabaseReference UserRef= FirebaseDatabase.getInstance().getReference().child("Users").child(userID);

        final  DatabaseReference DetailRef = FirebaseDatabase.getInstance().getReference().child("Profile")
                .child(country)
                .child(gender);

        DetailRef.orderByChild("user").equalTo(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot parent : snapshot.getChildren()){
                    String key =parent.getKey();
                    if (key!=null){
                        DetailRef.child(key).child("online").setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                //set last seen  using real time database
                                if (key!=null){
                                    DatabaseReference tokens= FirebaseDatabase.getInstance().getReference().child("Tokens");
                                    tokens.child(userID).child("online").setValue(false);
                                    UserRef.child("online").setValue(false);
                                    UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);
                                }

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
    public void onPause() {
        super.onPause();
        // Clearing the flag on pause stops the other side from showing "typing.." after this user
        // leaves the screen mid-message.
        typingStatus("noOne");
    }


    private void typingStatus(String typing) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("messages")
                .child(oppuserID).child(userID);

        HashMap<String, Object> map = new HashMap<>();
        map.put("typing", typing);
        reference.updateChildren(map);
    }
}
