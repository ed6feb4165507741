/*
 * Shows the signed-in user's conversation list, read from the Realtime Database node
 * messages/<uid>, through a FirebaseUI recycler adapter. onCreate sets up the spinner and list,
 * then CheckPayment sets isPaid from the Paper entry "notpaid" and starts an AsyncTask that builds
 * the query options off the main thread and creates and attaches the adapter back on it. Each
 * bound row is either locked, with a blurred photo and a masked preview, or full, where a click
 * marks it seen, uses up one redemption for unpaid users and opens ChatActivity. A separate
 * one-time read shows the empty-state text when the node does not exist, and onStart/onStop resume
 * and pause the adapter's listener.
 */
package com.prilafen.connect;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.Colours;
import com.prilafen.connect.Util.TimeAgo;
import com.prilafen.connect.ViewHolder.ChatViewHolder;
import com.prilafen.connect.model.Message;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.paperdb.Paper;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class MessagesActivity extends AppCompatActivity implements Colours {
    private RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    private String userID;
    private DatabaseReference firebaseDatabase;
    private ProgressBar MainProgressbar;
    /**
     * Set to true only by CheckPayment, when the stored "notpaid" value equals "complete"; it
     * decides between locked and full rows and whether clicks spend a redemption.
     */
    private boolean isPaid = false;
    private String gender;
    private String country;
    private TextView NoMessageText;
    /**
     * Upper bound for limitToFirst; with ascending timestamp order this keeps the 60 children with
     * the smallest timestamp values.
     */
    private static final int LIMIT = 60;
    /**
     * Null until AsyncTasks.onPostExecute runs, which is why onStart and onStop check it before
     * use.
     */
    private FirebaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Paper.init(this);
        gender = Paper.book().read("gender");
        country = Paper.book().read("country");
        // Requires a signed-in user, because getUid is called directly on the result of
        // getCurrentUser.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        MainProgressbar = findViewById(R.id.progress_bar_messages_activity);
        NoMessageText = findViewById(R.id.no_message_text);
        // The spinner drawable is given 100x100 bounds and tinted with entry 7 of the colors array
        // from the Colours interface.
        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0, 0, 100, 100);
        doubleBounce.setColor(colors[7]);
        MainProgressbar.setIndeterminateDrawable(doubleBounce);
        recyclerView = findViewById(R.id.recycler_view_messages);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);
        // Must come after userID is set: constructing AsyncTasks runs its field initializer, which
        // builds the reference from userID.
        CheckPayment();
        // This read only handles the empty case; when children exist, the spinner is hidden by
        // onBindViewHolder as rows arrive.
        FirebaseDatabase.getInstance().getReference().child("messages").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(!snapshot.exists()){
                    MainProgressbar.setVisibility(View.INVISIBLE);
                    NoMessageText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void CheckPayment() {
        String notPaid = Paper.book().read("notpaid");
        if(notPaid!=null){
            if(notPaid.equals("complete")){
                isPaid = true;
            }
        }
        new AsyncTasks().execute();
    }
    /**
     * Only query construction runs in doInBackground; the adapter is created in onPostExecute
     * because views must be touched on the main thread.
     */
    private class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<Message>> {

        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("messages").child(userID);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected FirebaseRecyclerOptions<Message> doInBackground(String... string) {

            // "\uf8ff" as the upper bound matches every string timestamp
            Query query = itemreferences.orderByChild("timestamp").startAt("").endAt("\uf8ff").limitToFirst(LIMIT);

            // Message.class is the type each child snapshot is deserialized into before it reaches
            // onBindViewHolder.
            return new FirebaseRecyclerOptions.Builder<Message>().setQuery(query, Message.class).build();
        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<Message> options) {
            recyclerView.setVisibility(View.VISIBLE);

            adapter = new FirebaseRecyclerAdapter<Message, ChatViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull ChatViewHolder holder, int position, @NonNull Message model) {
                    // Every bind hides the loading and empty-state views, so the first row to
                    // arrive replaces the loading state.
                    MainProgressbar.setVisibility(View.INVISIBLE);
                    NoMessageText.setVisibility(View.INVISIBLE);
                    DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("messages").child(userID).child(model.getUser());
                    // The relative time string is shown in the row and also passed on to
                    // setLockedMessage or setMessage.
                    String time = TimeAgo.getTimeAgo(model.getTime(),getApplicationContext());
                    holder.statusCheck.setText(time);
                    holder.usernameText.setText(model.getUsername());
                    // Stays 0 for paid users, and for unpaid users when getRedemption throws,
                    // which leads to the locked row.
                    int redemption = 0;
                    if (!isPaid) {
                        try {
                            redemption = model.getRedemption();
                        } catch (Exception e) {

                        }
                        // Example: unpaid with redemption 0 gives a locked row and returns; unpaid
                        // with redemption 3 falls through to setMessage in "redeem" mode with 3.
                        if (redemption <= 0) {
                            setLockedMessage(holder.itemView, holder.statusImage, holder.statusCheck, model.getUser(), time, model.getMessage(), holder.messageText, holder.statusCheck, model.getWho(), model.getPhoto(), holder.imageView);
                            return;
                        }
                    }
                    // The first argument is a mode string, not a user id: setMessage only checks
                    // whether it equals "redeem". holder.statusCheck is passed as both the time
                    // text and the status text that SetStatus may hide.
                    setMessage(isPaid ? "normal" : "redeem", redemption, holder.messageText, holder.statusCheck, holder.viewStatusImage, holder.messageCountTxt, holder.imageView, holder.itemView, model.getUser(), time, model.getMessage(), model.getPhoto(), holder.statusImage, holder.statusCheck, model.isSeen());
                }

                @NonNull
                @Override
                public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    // attachToRoot is false because the RecyclerView adds the item view itself.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_chat_layout, parent, false);
                    return new ChatViewHolder(view);
                }
            };

            try {
                recyclerView.setAdapter(adapter);
                // startListening attaches the query listener; rows are only delivered after this
                // call.
                adapter.startListening();
            } catch (Exception ignored) {

            }
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    int count = adapter.getItemCount();
                }
            });

        }
    }
    /**
     * Used for unpaid users with no redemption left: the sender's own last message is shown as is,
     * and another user's message is masked unless it is one of two match texts. The photo is
     * blurred, and clicking does not open the chat.
     */
    private void setLockedMessage(View container, ImageView status, TextView statusCheck, String user, String time, String messageText_text,
                                  TextView message_text, TextView time_text, String messageSender, String circleImage, ImageView image_url) {
        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("messages").child(userID);
        SetStatus(status, statusCheck, user);
        time_text.setText(time);
        if (messageSender.equals(userID)) {
            message_text.setText(messageText_text);
        } else {
            if (messageText_text.equals("you matched! say hi")) {
                message_text.setText("you matched! say hi");
            } else if (messageText_text.equals("You matched!")) {
                message_text.setText("You matched!");
            } else {
                message_text.setText("new message");
            }
        }
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the Paper entry under key "0" (default "0") as an integer. Only when it is
                // above 20 is this conversation's redemption set to 5; parseInt throws if the
                // stored value is not numeric.
                if (Integer.parseInt(Paper.book().read("0", "0")) > 20) {
                    itemreferences.child(user).child("redemption").setValue(5);
                }

            }
        });
        // The BlurTransformation arguments are blur radius 25 and sampling factor 1.
        Picasso.get()
                .load(circleImage).fit().transform(new BlurTransformation(MessagesActivity.this, 25, 1))
                .centerCrop()
                .into(image_url);
    }


    /**
     * Chooses the row style from isSeen. Seen rows have a regular typeface and a hidden unseen
     * indicator, while unseen rows are bold and black with the indicator shown. Both branches load
     * the photo unblurred and open the chat on click.
     */
    private void setMessage(String user, int redemption, TextView messageText, TextView textTime, ImageView seenOnline, TextView newMessageText, ImageView imageUrl, View container, String from,
                            String time, String message, String url, ImageView status, TextView statusCheck, boolean isSeen) {
        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("messages").child(userID);
        if (isSeen) {
            SetStatus(status, statusCheck, from);
            messageText.setTypeface(Typeface.DEFAULT);
            textTime.setText(time);
            seenOnline.setVisibility(View.INVISIBLE);
            messageText.setText(message);
            Picasso.get()
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(imageUrl);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user.equals("redeem")) {

                        // Example: with redemption 3 a click writes 2. Once writes bring it to 0,
                        // a later bind shows the locked row through onBindViewHolder.
                        itemreferences.child(from).child("redemption").setValue(redemption - 1);
                    }
                    openChat(from);
                }
            });
        } else {
            SetStatus(status, statusCheck, from);
            textTime.setText(time);
            messageText.setText(message);
            seenOnline.setVisibility(View.VISIBLE);
            messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD);
            // Only this branch sets the colour; the seen branch leaves the colour the view already
            // has.
            messageText.setTextColor(Color.parseColor("#000000"));
            Picasso.get()
                    .load(url)
                    .fit()
                    .centerCrop()
                    .into(imageUrl);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the conversation seen before opening it, so the next bind of this row
                    // takes the isSeen branch.
                    itemreferences.child(from).child("seen").setValue(true);
                    if (user.equals("redeem")) {
                        itemreferences.child(from).child("redemption").setValue(redemption - 1);
                    }
                    openChat(from);
                }
            });
        }
    }

    /** Opens the conversation with from in ChatActivity, which reads these two extras. */
    private void openChat(String from) {
        Intent intent = new Intent(MessagesActivity.this, ChatActivity.class);
        intent.putExtra("user", userID);
        intent.putExtra("oppuser", from);
        startActivity(intent);
    }

    /**
     * Reads Users/<from> from Firestore asynchronously. Only a successful read with "online" true
     * changes the views, hiding the status text and showing the online icon; other outcomes leave
     * both views as they are.
     */
    private void SetStatus(ImageView status, TextView statusCheck, String from) {
        FirebaseFirestore rootRef = FirebaseFirestore.getInstance();
        rootRef.collection("Users").document(from).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    // Boolean.TRUE.equals treats a missing or null "online" field as offline.
                    boolean isOnline = Boolean.TRUE.equals(task.getResult().getBoolean("online"));
                    if (isOnline) {
                        statusCheck.setVisibility(View.INVISIBLE);
                        status.setVisibility(View.VISIBLE);
                    }

                }

            }
        });

    }
    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // Stops the query listener while the activity is not visible; onStart resumes it once
            // the adapter exists.
            adapter.stopListening();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (adapter != null) {
            // On the first start the adapter is still null, and onPostExecute then starts
            // listening itself.
            adapter.startListening();
        }
    }
}
