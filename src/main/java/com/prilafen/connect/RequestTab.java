/*
 * Shows the signed-in user's incoming requests, read from Requests/<country>/<userId>, using the
 * country and user id kept in Paper storage. onCreateView starts CheckPayment, which keeps a
 * listener on the user's Users node and checks for a matching Premium/<premiumdate>/<userId>
 * entry. Each time that node changes it runs AsyncTasks, which builds a query capped at LIMIT
 * entries and attaches a FirebaseRecyclerAdapter, replacing any earlier adapter. Paid users get
 * full rows with accept, decline and profile actions, and everyone else gets blurred photos.
 * Accepting writes a message for each side, deletes the request, marks RequestStatus and sends a
 * push data message.
 */
package com.prilafen.connect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.Colours;
import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.APIService;
import com.prilafen.connect.ViewHolder.HookUpViewHolder;
import com.prilafen.connect.model.DataMessage;
import com.prilafen.connect.model.MyResponse;
import com.prilafen.connect.model.User;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestTab extends Fragment implements Colours {

    /**
     * Empty-state label: set to "No requests yet" by the delayed check in onCreateView and hidden
     * again when any row is bound.
     */
    private TextView userNearbyText;
    /**
     * Handle for the Users listener registered in CheckPayment, kept so onStop can detach it from
     * firebaseDatabase.
     */
    private ValueEventListener valueEventListener;
    /**
     * Captured in onAttach, which runs before onCreateView, so it is set when Paper.init and the
     * blur transformation use it.
     */
    private Context _context;
    /**
     * Points at Users/<userId>, not the database root; it is assigned in CheckPayment and detached
     * in onStop.
     */
    private DatabaseReference firebaseDatabase;
    private RecyclerView recyclerVieww;
    private ProgressBar progressBar;
    /**
     * Replaced in onCreateView, so the manager passed to the RecyclerView is the one built there.
     */
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
    /**
     * Push sender from Common.getFCMService, used only by sendNotificationHookUp.
     */
    APIService mService;
    /**
     * country and userId come from Paper and key every database path here; photo, username and
     * payDate come from the Users node.
     */
    private String interest, country, userId, photo, username, payDate;
    /**
     * Maximum number of request entries the list query loads, applied with limitToFirst.
     */
    private static final int LIMIT=60;
    /**
     * Set to true only in CheckPayment, and onBindViewHolder reads it to choose a full or a
     * blurred row.
     */
    private boolean isPaid = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hookup_request_fragment, container, false);

        progressBar = v.findViewById(R.id.progress_bar_fragmentone);
        recyclerVieww = v.findViewById(R.id.recycler_view_fragmentone);
        layoutManager = new LinearLayoutManager(getActivity());
        userNearbyText = v.findViewById(R.id.users_nearby_Text);

        // Paper must be initialised before the reads below.
        Paper.init(_context);
        // Every reference in this class is built from country and userId, so both must already be
        // stored before this fragment opens.
        country = Paper.book().read("country");
        interest = Paper.book().read("interest");
        userId = Paper.book().read("user");

        mService = Common.getFCMService();
        // Create Animation
        DoubleBounce wave = new DoubleBounce();
        // The spinner drawable is given fixed 100 by 100 bounds and takes entry 7 of the colors
        // table from Colours.
        wave.setBounds(0, 0, 100, 100);
        wave.setColor(colors[7]);
        progressBar.setIndeterminateDrawable(wave);
        // Starts the premium check, which in turn loads the list, so isPaid is settled before the
        // first adapter is built.
        CheckPayment();

        // After a one-second delay, reads the requests node once; if it does not exist, no row
        // will ever bind to hide the spinner, so this branch does it.
        v.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              FirebaseDatabase.getInstance().getReference().child("Requests").child(country).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                                  @Override
                                  public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                      if(dataSnapshot.exists()){
                                                          }
                                      else{
                                          progressBar.setVisibility(View.INVISIBLE);
                                          userNearbyText.setText("No requests yet");
                                          userNearbyText.setVisibility(View.VISIBLE);
                                      }
                                  }
                                  @Override
                                  public void onCancelled(@NonNull DatabaseError databaseError) {
                                  }
                              });
                          }
                      }
                , 1000);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the Users listener so it stops re-running AsyncTasks in the background;
        // firebaseDatabase is set during onCreateView through CheckPayment.
        firebaseDatabase.removeEventListener(valueEventListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter's database listener so no updates reach views that are gone.
        if (recyclerVieww.getAdapter() != null) {
            ((FirebaseRecyclerAdapter<?, ?>) recyclerVieww.getAdapter()).stopListening();
        }
    }

    /**
     * Reads the user's Users node on every change, then decides isPaid before each list load: with
     * no premiumdate the list loads directly, otherwise only after the Premium lookup returns.
     */
    private void CheckPayment() {
        firebaseDatabase = FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Premium");
        valueEventListener = firebaseDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // photo and username are later sent as this user's name and picture in
                // AcceptRequest and the notification text.
                photo = dataSnapshot.child("photo").getValue(String.class);
                username = dataSnapshot.child("username").getValue(String.class);
                payDate = dataSnapshot.child("username").getValue(String.class);
                try{
                    // payDate ends up as the premiumdate string, or null when that child is
                    // absent.
                    payDate= dataSnapshot.child("premiumdate").getValue(String.class);
                }
                catch (Exception ignored){}

                // No premium date, so the list loads with isPaid left as it is.
                if(payDate== null){
                    new RequestTab.AsyncTasks().execute();
                }
                else{
                    // The user counts as paid when an entry for them exists under that date in
                    // Premium.
                    databaseReference.child(payDate).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if(dataSnapshot.exists()){
                                isPaid=true;
                            }

                            // Runs whether or not the entry exists, so the list is always rebuilt
                            // after the lookup.
                            new RequestTab.AsyncTasks().execute();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    // ACCEPT REQUEST
    private void AcceptRequest(final String oppuser, String photobefore, String usernamebefore, final String constant) {
        // Builds the three paths touched on accept: the requester's status entry and the two
        // message threads, one in each direction.
        final DatabaseReference requestStatus = FirebaseDatabase.getInstance().getReference().child("RequestStatus").child(oppuser).child(userId);
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("messages").child(oppuser).child(userId);
        final DatabaseReference databaseReference2 = FirebaseDatabase.getInstance().getReference().child("messages").child(userId).child(oppuser);
        Date currentTime;
        String minutes;
        // The timestamp is the whole number of minutes from now until this fixed reference time,
        // so later messages get smaller values.
        String referenceDateText = "2040-06-18 12:26:50";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
// we want the minutes
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(0); //no fractions of a minute
            Date referenceDate = simpleDateFormat.parse(referenceDateText);
 currentTime = new Date();
            // Example: a difference of 7,260,000 ms becomes 7,260 s, then 121 minutes; the long
            // division already drops fractions, and the default formatter may add grouping
            // separators for large values, such as "1,234".
            long difference = referenceDate.getTime() - currentTime.getTime(); //difference in ms
 minutes = formatter.format((difference/1000)/60); //difference in seconds, then minutes

            // Written under messages/<oppuser>/<userId>, sent by this user with this user's photo
            // and name, and unseen.
            final   HashMap<String, Object> reply = new HashMap<>();
            reply.put("message", "your request was accepted say something");
            reply.put("seen", false);
            reply.put("user", userId);
            reply.put("who", userId);
            reply.put("photo", photo);
            reply.put("username", username);
          reply.put("timestamp", minutes);


            // Written under this user's own thread, carrying the requester's name and photo,
            // marked seen, and attributed to this user in "who".
            final  HashMap<String, Object> reply2 = new HashMap<>();
            reply2.put("message", usernamebefore+" wants to hook up");
            reply2.put("seen", true);
            reply2.put("user", oppuser);
            reply2.put("who", userId);
            reply2.put("photo", photobefore);
            reply2.put("username", usernamebefore);
            reply2.put("timestamp", minutes);

            // The writes are chained: the second starts only after the first completes, and
            // cleanup and notification start only after the second, whether or not either write
            // succeeded.
            databaseReference.updateChildren(reply).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    databaseReference2.updateChildren(reply2).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Request entries are keyed by the constant followed by the
                            // requester's id, the same key Decline removes.
                            FirebaseDatabase.getInstance().getReference().child("Requests").child(country).child(userId).child(constant + oppuser).setValue(null);
                            // Marks the request as accepted under the requester's RequestStatus
                            // entry for this user.
                            requestStatus.child("status").setValue(true);
                            sendNotificationHookUp(oppuser);

                        }
                    });
                }
            });
        }
        catch (ParseException ex) {
        }

    }
    // ANIMATION
    private void setFadeAnimation(View view){
        // Fades the row from fully transparent to opaque over 500 ms each time it is bound.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        view.startAnimation(alphaAnimation);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
    }
    //SEND NOTIFICATION
    private void sendNotificationHookUp( final String receiverId) {
        // Token entries are keyed by user id, so this key-equality query returns at most the
        // receiver's single entry.
        FirebaseDatabase.getInstance().getReference().child("Tokens").orderByKey().equalTo(receiverId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {// TO GET SNAPSHOT ON TOKENS
                    // A missing or non-true receive flag counts as false, so no message is sent.
                    boolean receive = Boolean.TRUE.equals(postSnapshot.child("receive").getValue(boolean.class));
                    Boolean.TRUE.equals(postSnapshot.child("online").getValue(boolean.class));
                    if (receive
                    ) {
                        String token = postSnapshot.child("token").getValue(String.class);
                        Map<String, String> content = new HashMap<>();
                        content.put("title", "Hookup Request");
                        // Uses this user's username loaded by CheckPayment, which is null if that
                        // listener has not fired yet.
                        content.put("message","request to hook up with "+ username+" was accepted");
                        DataMessage dataMessage = new DataMessage(token, content);
                        // Sent asynchronously; a failure is only logged and nothing is retried.
                        mService.sendNotification(dataMessage).enqueue(new Callback<MyResponse>() {
                            @Override
                            public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                if (response.code() == 200) {
                                    if (response.body().success == 1) {
                                    }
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
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
    /**
     * Builds the list query in doInBackground and attaches the adapter in onPostExecute on the UI
     * thread, where view changes are allowed.
     */
    private class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirebaseRecyclerOptions<User> doInBackground(String... params) {

            // With no explicit ordering the query sorts by key, so this takes the first 60 request
            // keys in key order.
            Query query = FirebaseDatabase.getInstance().getReference().child("Requests").child(country).child(userId).limitToFirst(LIMIT);
            return new FirebaseRecyclerOptions.Builder<User>()
                    .setQuery(query, User.class)
                    .build();


        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<User> options) {
            recyclerVieww.setVisibility(View.VISIBLE);
            recyclerVieww.setItemViewCacheSize(20);
            recyclerVieww.setDrawingCacheEnabled(true);
            recyclerVieww.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // Reuses the single manager created in onCreateView each time the task re-runs.
            recyclerVieww.setLayoutManager(layoutManager);

            final FirebaseRecyclerAdapter<User, HookUpViewHolder> adapter =
                    new FirebaseRecyclerAdapter<User, HookUpViewHolder>(options
                    ) {
                        @Override
                        protected void onBindViewHolder(@NonNull final HookUpViewHolder holder,
                                                        int position, @NonNull final User model) {

                            // Binding any row means data exists, so the spinner and the
                            // empty-state text are hidden.
                            progressBar.setVisibility(View.INVISIBLE);
                            userNearbyText.setVisibility(View.INVISIBLE);
                            setFadeAnimation(holder.container);

                            final float radius = 10f;
                            // Rounds all four corners of the photo by a 10-pixel radius.
                            holder.imageView.setShapeAppearanceModel(holder.imageView.getShapeAppearanceModel()
                                    .toBuilder()
                                    .setTopLeftCorner(CornerFamily.ROUNDED,radius)
                                    .setTopRightCorner(CornerFamily.ROUNDED,radius)
                                    .setBottomLeftCorner(CornerFamily.ROUNDED,radius)
                                    .setBottomRightCorner(CornerFamily.ROUNDED,radius)
                                    .build());
                            // Paid users see the clear photo, age, location and the actions;
                            // unpaid rows get only a blurred photo and no click handlers.
                            if(isPaid){
                                Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.imageView);
                                holder.ageText.setText(model.getAge());
                                holder.locationText.setText(model.getLocation());
                                // Entries whose user is the current user get no handlers.
                                if (!model.getUser().equals(userId)) {

                                    holder.Decline.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Removing the entry makes the live adapter drop the
                                            // row.
                                            FirebaseDatabase.getInstance().getReference().child("Requests").child(country).child(userId).child(model.getConstant() + model.getUser()).setValue(null);

                                        }
                                    });
                                    holder.Accept.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Both buttons are disabled first so the accept chain
                                            // cannot be started twice for the same row.
                                            holder.Accept.setEnabled(false);
                                            holder.Decline.setEnabled(false);
                                            holder.Accept.setBackground(getResources().getDrawable(R.drawable.orange_button));
                                            AcceptRequest(model.getUser(), model.getPhoto(), model.getUsername(), model.getConstant());
                                        }
                                    });
                                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Opens the requester's profile, passing both ids and
                                            // the tag "hook" as extras.
                                            Intent intent = new Intent(getContext(), MainProfileActivity.class);
                                            intent.putExtra("oppuser", model.getUser());
                                            intent.putExtra("activity", "hook");
                                            intent.putExtra("user",userId);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                            else{
                                // Blurs with radius 40 and sampling 3, so unpaid users cannot see
                                // the requester clearly.
                                Picasso.get().load(model.getPhoto()).fit().transform(new BlurTransformation(_context, 40,3))
                                        .centerCrop().into(holder.imageView);
                            }



                        }

                        @NonNull
                        @Override
                        public HookUpViewHolder onCreateViewHolder(@NonNull ViewGroup parent
                                , int viewType) {
                            View view = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.custom_request_layout, parent, false);
                            return new HookUpViewHolder(view);
                        }
                    };
            try {
                // The task re-runs whenever the Users node changes, so the previous adapter is
                // stopped before a new one takes its place.
                if (recyclerVieww.getAdapter() != null) {
                    ((FirebaseRecyclerAdapter<?, ?>) recyclerVieww.getAdapter()).stopListening();
                }
                recyclerVieww.setAdapter(adapter);
                adapter.startListening();
            } catch (Exception ignored) {

            }

            // Hides the spinner when a full data change leaves the list empty, for example after
            // the last request is declined or accepted.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (adapter.getItemCount() == 0) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
    }
}
