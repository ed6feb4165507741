/*
 * Builds the conversations screen for the signed-in user: a horizontal list of up to 35 matches
 * from the Firestore collection Users/{uid}/Matches, and a vertical list of up to 60 conversations
 * from the Realtime Database node messages/{uid}. onAttach stores the context, and onCreateView
 * uses it to open Paper storage and read the user's gender, country and interest. CheckPayment
 * then starts two AsyncTasks whose onPostExecute builds and attaches each adapter. Each
 * conversation row is bound by setMessage when the stored payment flag is "complete" or the
 * message has a positive redemption; otherwise setLockedMessage hides incoming text behind a
 * 20-coin unlock. onDestroyView stops both adapters.
 */
package com.prilafen.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.Colours;
import com.prilafen.connect.Util.PaymentOptionDialog;
import com.prilafen.connect.Util.TimeAgo;
import com.prilafen.connect.ViewHolder.ChatViewHolder;
import com.prilafen.connect.ViewHolder.MatchesViewHolder;
import com.prilafen.connect.model.Message;
import com.prilafen.connect.model.User;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class MessageFragment extends Fragment implements Colours {
    /**
     * Maximum number of conversation entries requested from the Realtime Database query.
     */
    private static final int LIMIT = 60;
    private RecyclerView recyclerView;
    private DatabaseReference firebaseDatabase;
    private TextView matchesText;
    private TextView NoMessageText;
    private ProgressBar MainProgressbar;
    private String country;
    private String gender;
    private String userID;
    private String interest;
    /**
     * Set only by CheckPayment; while false, each row's redemption value decides whether it is
     * locked.
     */
    private boolean isPaid = false;
    private RecyclerView recyclerViewMatches;
    private FirestoreRecyclerAdapter firestoreRecyclerAdapter;
    private FirebaseRecyclerAdapter<Message, ChatViewHolder> adapter;
    /**
     * Assigned in onAttach, which runs before onCreateView, so Paper.init and the dialogs and blur
     * transforms below get a non-null context.
     */
    Context _context;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.message_fragment, container, false);

        Paper.init(_context);
        this.gender = Paper.book().read("gender");
        this.country = Paper.book().read("country");
        this.interest = Paper.book().read("interest");

        // Requires a signed-in Firebase user; every database path below is keyed by this id.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        matchesText = view.findViewById(R.id.matches_text);
        MainProgressbar = view.findViewById(R.id.progress_bar_messages_activity);
        NoMessageText = view.findViewById(R.id.no_message_text);


        DoubleBounce doubleBounce = new DoubleBounce();
        // The drawable needs explicit bounds of 100 by 100 to be drawn as the progress bar's
        // indeterminate animation.
        doubleBounce.setBounds(0, 0, 100, 100);
        doubleBounce.setColor(colors[7]);
        MainProgressbar.setIndeterminateDrawable(doubleBounce);

        //Setting up the Recycler and horizontalRecycler View
        recyclerView = view.findViewById(R.id.recycler_view_messages);
        recyclerViewMatches = view.findViewById(R.id.horizontal_recycler_messages);
        recyclerViewMatches.setItemViewCacheSize(20);
        recyclerViewMatches.setDrawingCacheEnabled(true);
        recyclerViewMatches.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerViewMatches.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        //loading lock and blur image if message not paid for
        CheckPayment();

        //checking if they haven't any message yet
        FirebaseDatabase.getInstance().getReference().child("messages").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // With no messages node, the spinner is replaced by the empty-state text.
                // Otherwise the spinner stays until the first row binds and hides it.
                if(!snapshot.exists()){
                    MainProgressbar.setVisibility(View.INVISIBLE);
                    NoMessageText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _context = context;
    }

    private void CheckPayment() {


        //checking if the user has paid or not//
        String paymentStatus = Paper.book().read("notpaid");
        // A missing value or any value other than "complete" leaves the user unpaid, so rows fall
        // back to the redemption check.
        if(paymentStatus != null && paymentStatus.equals("complete")) {
            this.isPaid = true;
        }
        (new MessageFragment.AsyncTasks()).execute(new String[0]);
        (new MessageFragment.AsyncTasksMatches()).execute(new String[0]);
    }

    /**
     * Counts the messages in chats/{uid}/{user} whose time is at or after the time of the last
     * message in the locally stored list. The count includes a message at exactly that time, so
     * the badge shows the count minus one: 4 results show "3", while 1 or 0 results shrink the
     * badge to 0 by 0. A null list leaves the badge untouched.
     */
    private void checkMessageCount(List<Message> messageList, TextView messageTxtCount, String user) {
        DatabaseReference seenRef = FirebaseDatabase.getInstance().getReference().child("chats").child(userID).child(user);
        LinearLayout.LayoutParams paramsAttach = new LinearLayout.LayoutParams(0, 0);
        LinearLayout.LayoutParams paramsExpandedAttach = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(messageList != null) {
            Message lastMessage = messageList.get(messageList.size()-1);
            long timestamp = lastMessage.getTime();

            seenRef.orderByChild("time").startAt(timestamp).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.exists()) {
                        long messageCount = snapshot.getChildrenCount();
                        if(messageCount > 1) {
                            messageTxtCount.setText("" + (messageCount-1));
                            messageTxtCount.setLayoutParams(paramsExpandedAttach);
                        } else {
                            messageTxtCount.setLayoutParams(paramsAttach);
                        }
                    } else {
                        messageTxtCount.setLayoutParams(paramsAttach);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }


    }

    /**
     * Binds a conversation row that has not been paid for. If the last message was sent by the
     * current user (who equals userID), the text and sharp photo are shown and a tap opens the
     * chat for free. Otherwise the coin layout is shown, the text is masked, the photo is blurred,
     * and a tap either asks to spend coins or opens the payment sheet.
     */
    private void setLockedMessage(View itemView, ImageView statusImage, TextView statusCheck, String user, String username, String message, TextView messageText, TextView usernameText, String who, String photo, ShapeableImageView imageView, LinearLayout linearLayout, String country) {

        this.SetStatus(statusImage, statusCheck, user);
        usernameText.setText(username);
        // Corner family 0 with size 10 on all four corners gives the avatar rounded corners;
        // setMessage and the matches adapter build the same shape.
        ShapeAppearanceModel shapeAppearanceModel = imageView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(0, 10).setTopRightCorner(0, 10).setBottomLeftCorner(0, 10).setBottomRightCorner(0, 10).build();
        imageView.setShapeAppearanceModel(shapeAppearanceModel);
        if(who.equals(userID)) {

            messageText.setText(message);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatFragment chatFragment = ChatFragment.newInstance(gender, MessageFragment.this.country,userID, user, country,interest,"message");
                    chatFragment.show(getActivity().getSupportFragmentManager(), "Tag");
                }
            });
            Picasso.get().load(photo).fit().centerCrop().into(imageView);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            // Only the two fixed match notices pass through; any other incoming text is replaced
            // by "new message" so the content stays hidden until unlocked.
            if(message.equals("you matched! say hi")) {
                messageText.setText("you matched! say hi");
            } else if(message.equals("You matched!")) {
                messageText.setText("You matched!");
            } else {
                messageText.setText("new message");
            }



            //intercepting click event//
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The stored balance string defaults to "0" when absent and is parsed on each
                    // tap, so the value read is current at the time of the click.
                    String coins = (String) Paper.book().read("0", "0");
                    int coinLeft = Integer.parseInt(coins);

                    // For example, 25 coins opens the spend dialog, while 15 coins opens the
                    // payment options sheet for this conversation.
                    if (coinLeft >= 20){
                        startDialog(user,coins,country);
                    }else {
                        PaymentOptionDialog paymentOptionDialog = new PaymentOptionDialog(getActivity(),"message",userID, HomeGround.isTokenAvailable,user);
                        paymentOptionDialog.showBottomSheet();
                    }
                }
            });


            (Picasso.get().load(photo).fit().transform(new BlurTransformation(_context, 25, 1)).centerCrop()).into(imageView);
        }

    }

    /**
     * On approval, writes redemption 5 under messages/{uid}/{user}, which makes the listening
     * adapter rebind the row through setMessage. It then writes the balance less 20 as a string to
     * Users/{uid}.coins (for example "25" becomes "5") and opens the chat. Decline does nothing.
     */
    private void startDialog(String user, String coins, String oppCountry) {
        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("messages").child(userID);
        AlertDialog.Builder builder1 = (new AlertDialog.Builder(_context)).setTitle("You are about to spend 20 coins").setPositiveButton("approve", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                itemreferences.child(user).child("redemption").setValue(Integer.valueOf(5));
                int coinCount = Integer.parseInt(coins);
                int remaining = coinCount - 20;
                Map<String, Object> coinUpdate1 = new HashMap<>();
                coinUpdate1.put("coins", String.valueOf(remaining));
                FirebaseFirestore.getInstance().collection("Users").document(userID).update(coinUpdate1);
                ChatFragment chatFragment = ChatFragment.newInstance(gender, country, userID, user, oppCountry, interest,"message");
                chatFragment.show(getActivity().getSupportFragmentManager(), "Tag");

            }


        }).setNegativeButton("decline", (DialogInterface.OnClickListener)null);
        builder1.show();
    }

    /**
     * Binds an unlocked row. The photo is shown unblurred, the coin layout is hidden, and the text
     * is cut to 40 characters plus "..." when longer: a 55-character message shows its first 40
     * characters followed by "...". The status and cost arguments do not change what is drawn.
     */
    private void setMessage(TextView messageTxtCount, String status,int cost, TextView messageTxt, TextView userName, ImageView viewStatusImage, TextView previewText, ShapeableImageView imageView, View itemView, String user, String username, String message,  String photo, ImageView statusImage, TextView statusCheck, boolean seen, String country, LinearLayout linearLayout) {

        DatabaseReference seenRef = FirebaseDatabase.getInstance().getReference().child("messages").child(userID);

        ShapeAppearanceModel shapeAppearanceModel = imageView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(0, 10).setTopRightCorner(0, 10).setBottomLeftCorner(0, 10).setBottomRightCorner(0, 10).build();
        imageView.setShapeAppearanceModel(shapeAppearanceModel);
        Picasso.get().load(photo).fit().centerCrop().into(imageView);

        linearLayout.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams paramsAttach = new LinearLayout.LayoutParams(0, 0);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (message.length() > 40){
            String shortened = message.substring(0, Math.min(message.length(), 40))+"...";
            messageTxt.setText(shortened);
        }else {
            messageTxt.setText(message);
        }
        //if already seen
        if(seen) {
            SetStatus(statusImage, statusCheck, user);
            messageTxt.setTypeface(null, Typeface.NORMAL);
            viewStatusImage.setLayoutParams(paramsAttach);
            messageTxt.setTextColor(this.getResources().getColor(R.color.gray));
            userName.setText(username);
            messageTxtCount.setLayoutParams(paramsAttach);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageTxtCount.setLayoutParams(paramsAttach);
                    ChatFragment chatFragment = ChatFragment.newInstance(gender, MessageFragment.this.country, userID, user, country, interest,"message");
                    chatFragment.show(getActivity().getSupportFragmentManager(), "Tag");
                    seenRef.child(user).child("seen").setValue(true);
                }

            });
        } else {
            SetStatus(statusImage, statusCheck, user);
            userName.setText(username);
            viewStatusImage.setLayoutParams(params1);
            messageTxt.setTypeface(null, Typeface.BOLD);
            messageTxt.setTextColor(Color.parseColor("#000000"));
            itemView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    seenRef.child(user).child("seen").setValue(true);
                    ChatFragment chatFragment = ChatFragment.newInstance(gender, MessageFragment.this.country, userID, user, country, interest,"message");
                    chatFragment.show(getActivity().getSupportFragmentManager(), "Tag");
                }
            });
        }

    }

    /**
     * Reads Users/{user} from Firestore asynchronously. When its "online" field is true, the time
     * text is hidden and the online indicator is shown. A failed task leaves the views unchanged.
     * A missing field throws on booleanValue, the catch returns, and the views stay unchanged.
     */
    private void SetStatus(ImageView statusImage, TextView statusCheck, String user) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("Users").document(user).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()) {
                    DocumentSnapshot result = task.getResult();

                    try
                    {
                        boolean online = result.getBoolean("online").booleanValue();
                        if (online) {
                            statusCheck.setVisibility(View.INVISIBLE);
                            statusImage.setVisibility(View.VISIBLE);
                        }

                    }catch (Exception e){
                        return;
                    }

                }

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both adapters are assigned only in onPostExecute, so either may still be null if the view is
     * destroyed before its task finishes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.stopListening();
        }
        if (firestoreRecyclerAdapter != null) {
            firestoreRecyclerAdapter.stopListening();
        }
    }


    /**
     * Binds one match thumbnail; tapping it opens a chat with that user using the country stored
     * on the match document.
     */
    class FirestoreRecyclerAdapter extends com.firebase.ui.firestore.FirestoreRecyclerAdapter<User, MatchesViewHolder> {

        public FirestoreRecyclerAdapter(@NonNull FirestoreRecyclerOptions<User> options) {
            super(options);
        }

        @Override
        protected void onBindViewHolder(@NonNull MatchesViewHolder holder, final int position, @NonNull final User model) {

            // The matches header is given a 23-pixel height and the list a wrap-content height
            // when a match binds, so the section only appears once there is at least one match.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,23);
            params.setMargins(0,10,0,10);
            matchesText.setLayoutParams(params);
            recyclerViewMatches.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ShapeAppearanceModel shapeAppearanceModel = holder.shapeableImageView.getShapeAppearanceModel().toBuilder().setTopLeftCorner(0, 10).setTopRightCorner(0, 10).setBottomLeftCorner(0, 10).setBottomRightCorner(0, 10).build();
            holder.shapeableImageView.setShapeAppearanceModel(shapeAppearanceModel);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatFragment chatFragment = ChatFragment.newInstance(gender, country, userID, model.getUser(), model.getCountry(),interest,"message");
                    chatFragment.show(getActivity().getSupportFragmentManager(), "Tag");

                }
            });
            Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.shapeableImageView);

        }

        @NonNull
        @Override
        public MatchesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_layout, parent, false);
            return new MatchesViewHolder(view);
        }

    }

    private class AsyncTasksMatches extends AsyncTask<String, String, FirestoreRecyclerOptions<User>> {
        private AsyncTasksMatches() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only builds the query and options; no data is loaded until the adapter starts listening
         * in onPostExecute.
         */
        @Override
        protected FirestoreRecyclerOptions<User> doInBackground(String... params) {
            CollectionReference usersRef = FirebaseFirestore.getInstance().collection("Users");
            DocumentReference userRef = usersRef.document(userID);
            CollectionReference matchesRef = userRef.collection("Matches");
            // Caps the horizontal list at 35 match documents.
            Query query = matchesRef.limit(35L);
            return (new FirestoreRecyclerOptions.Builder<User>()).setQuery(query, User.class).build();
        }

        @Override
        protected void onPostExecute(FirestoreRecyclerOptions<User> options) {
            recyclerViewMatches.setVisibility(View.VISIBLE);
            firestoreRecyclerAdapter = new MessageFragment.FirestoreRecyclerAdapter(options);

            try {
                recyclerViewMatches.setAdapter(firestoreRecyclerAdapter);
                // The adapter receives Firestore updates only after startListening. Any exception
                // from attaching or starting it ends the method silently, leaving the list empty.
                firestoreRecyclerAdapter.startListening();
            }catch (Exception e){
                return;
            }
        }
    }

    public class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<Message>> {
        /**
         * Initialised when the task is constructed, so userID must already be set; CheckPayment
         * runs after onCreateView has assigned it.
         */
        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("messages").child(userID);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirebaseRecyclerOptions<Message> doInBackground(String... params) {
            // Orders conversations by their timestamp child, bounds that order with two string
            // values, and takes at most LIMIT (60) entries from the start.
            com.google.firebase.database.Query query = itemreferences.orderByChild("timestamp").startAt("").endAt("\uf8ff").limitToFirst(MessageFragment.LIMIT);
            return (new FirebaseRecyclerOptions.Builder<Message>()).setQuery(query, Message.class).build();
        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<Message> options) {
            recyclerView.setVisibility(View.VISIBLE);

            adapter = new FirebaseRecyclerAdapter<Message, ChatViewHolder>(options) {

                @Override
                protected void onBindViewHolder(@NonNull ChatViewHolder holder, int position, @NonNull final Message message) {
                    // The first bound row hides the spinner and the empty-state text.
                    MainProgressbar.setVisibility(View.INVISIBLE);
                    NoMessageText.setVisibility(View.INVISIBLE);

                         itemreferences.child(message.getUser());
                        String time = TimeAgo.getTimeAgo(message.getTime(),_context);
                        holder.statusCheck.setText(time);

                        // The list stored locally under the other user's id supplies the last
                        // known message time for the unread badge.
                        List messageList = Paper.book().read(message.getUser());
                        checkMessageCount(messageList,holder.messageCountTxt, message.getUser());


                    // Paid users always get the unlocked row. Otherwise a positive redemption
                    // unlocks that row, and zero, a negative value or any exception while binding
                    // falls back to the locked row.
                    if (isPaid){
                        setMessage(holder.messageCountTxt, "normal",0, holder.messageText,holder.usernameText, holder.viewStatusImage, holder.messageText, holder.imageView, holder.itemView, message.getUser(), message.getUsername(), message.getMessage(), message.getPhoto(), holder.statusImage, holder.statusCheck, message.isSeen(), message.getCountry(),holder.linearLayoutCoin);
                    } else {
                        try {

                            int redemption = message.getRedemption();
                            if (redemption > 0){
                                setMessage(holder.messageCountTxt, "redeem",redemption, holder.messageText,holder.usernameText, holder.viewStatusImage, holder.messageText, holder.imageView, holder.itemView, message.getUser(), message.getUsername(), message.getMessage(), message.getPhoto(), holder.statusImage, holder.statusCheck, message.isSeen(), message.getCountry(),holder.linearLayoutCoin);
                            }else{
                                setLockedMessage(holder.itemView, holder.statusImage, holder.statusCheck, message.getUser(), message.getUsername(), message.getMessage(),holder.messageText, holder.usernameText, message.getWho(), message.getPhoto(), holder.imageView,holder.linearLayoutCoin,message.getCountry());
                            }
                        }catch (Exception e){
                            setLockedMessage(holder.itemView, holder.statusImage, holder.statusCheck, message.getUser(), message.getUsername(), message.getMessage(),holder.messageText, holder.usernameText, message.getWho(), message.getPhoto(), holder.imageView,holder.linearLayoutCoin,message.getCountry());
                        }
                    }

                }

                @NonNull
                @Override
                public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_layout, parent, false);
                    return new ChatViewHolder(view);
                }
            };

            // The adapter is attached before startListening so that incoming data has a list to
            // fill; any exception here returns before the observer is registered.
            try {
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                adapter.startListening();
            }catch (Exception e){
                return;
            }

            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    adapter.getItemCount();
                }
            });
        }
    }
}
