/*
 * Lists the entries under the Realtime Database node Profile/Kenya/Female, each with a photo and
 * Accept and Decline buttons. onCreateView starts AsyncTasks, which builds a query ordered by
 * lastseen and, in onPostExecute, attaches and starts a FirebaseRecyclerAdapter. A separate
 * one-time read, delayed by one second, shows "No requests yet" when the node does not exist.
 * Decline writes the entry's photo to Users/{user}/photo, Accept marks that user offline, and
 * tapping a row opens MainProfileActivity for the entry's user. onDestroyView stops the adapter
 * from listening.
 */
package com.prilafen.connect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.prilafen.connect.ViewHolder.HookUpViewHolder;
import com.prilafen.connect.model.User;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class femaleTab  extends Fragment implements Colours {

    private RecyclerView recyclerVieww;
    private ProgressBar progressBar;

    private TextView userNearbyText;
    private Context _context;
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hookup_request_fragment, container, false);

        progressBar =  view.findViewById(R.id.progress_bar_fragmentone);
        recyclerVieww =  view.findViewById(R.id.recycler_view_fragmentone);
        // A new manager is created each time the view is built, because a LayoutManager can be
        // attached to only one RecyclerView at a time.
        layoutManager = new LinearLayoutManager(getActivity());
        userNearbyText = view.findViewById(R.id.users_nearby_Text);

        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0,0,100,100);
        doubleBounce.setColor(colors[7]);
        progressBar.setIndeterminateDrawable(doubleBounce);

        // The options are built off the main thread, and the adapter is attached in onPostExecute.
        new femaleTab.AsyncTasks().execute();

        // The empty check runs 1000 ms after the view is created, independently of the adapter.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {

                DatabaseReference itemreference = FirebaseDatabase.getInstance().getReference()
                        .child("Profile").child("Kenya").child("Female");
                itemreference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // Only a node that does not exist counts as empty. If the node has any
                        // children, the spinner stays until the adapter binds its first row.
                        if (!snapshot.exists()) {

                            progressBar.setVisibility(View.INVISIBLE);
                            userNearbyText.setText("No requests yet");
                            userNearbyText.setVisibility(View.VISIBLE);
                        }

                    }

                    // Read failures are ignored, so the spinner stays visible and no message
                    // appears.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }
        }, 1000);

        return view;

    }

    /**
     * Overwrites Users/{userId}/photo with the given string. The returned Task is not observed.
     */
    private void setPhoto(String userId,String photo){

        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userId).child("photo").setValue(photo);
    }

    /**
     * Marks the user offline in Users and in every Profile/Kenya/Female entry whose "user" field
     * matches.
     */
    private void UserOffline(String userId){

        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userId).child("online").setValue(false);

        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference()
                .child("Profile").child("Kenya").child("Female");

        // orderByChild with equalTo returns only the entries whose user child equals userId. One
        // user may own several entries, and each of them is updated.
        itemreferences.orderByChild("user").equalTo(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The query result holds the matching profile entries as children
                        for (DataSnapshot child : snapshot.getChildren()) {
                            String entryKey = child.getKey();

                            // getKey() returns null only for the database root, so this check
                            // never skips a real entry.
                            if(entryKey!=null) {

                                itemreferences.child(entryKey).child("online").setValue(false);
                            }
                        }

                    }

                    // Failures are ignored. The write to Users/{userId}/online above has already
                    // been sent either way.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });}

    /**
     * Fades a view from transparent to opaque over 500 ms.
     */
    private void setFadeAnimation(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        view.startAnimation(alphaAnimation);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An adapter exists only after onPostExecute has run. If the view is destroyed earlier,
        // there is nothing to stop. The cast holds because only a FirebaseRecyclerAdapter is ever
        // set on this view.
        if (recyclerVieww.getAdapter() != null) {
            ((FirebaseRecyclerAdapter<?, ?>) recyclerVieww.getAdapter()).stopListening();
        }
    }


    private class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirebaseRecyclerOptions<User> doInBackground(String... strings) {

            DatabaseReference itemreference = FirebaseDatabase.getInstance().getReference()
                    .child("Profile").child("Kenya").child("Female");


            // Entries are sorted ascending by their lastseen child, and the string bounds keep
            // only those whose lastseen sorts between the two values.
            Query query = itemreference.orderByChild("lastseen").startAt("").endAt("\uf8ff");

            return new FirebaseRecyclerOptions.Builder<User>().setQuery(query, User.class).build();
        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<User> options) {

            recyclerVieww.setVisibility(View.VISIBLE);
            // Keeps up to 20 off-screen row views ready before they are recycled.
            recyclerVieww.setItemViewCacheSize(20);
            recyclerVieww.setDrawingCacheEnabled(true);
            recyclerVieww.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The manager is attached here, just before the adapter, rather than in onCreateView.
            recyclerVieww.setLayoutManager(layoutManager);

            FirebaseRecyclerAdapter<User,HookUpViewHolder> adapter = new FirebaseRecyclerAdapter<User, HookUpViewHolder>(options){

                @Override
                protected void onBindViewHolder(@NonNull HookUpViewHolder holder, int position, @NonNull User model) {

                    // Any bound row means the list is not empty, so both loading indicators are
                    // hidden on every bind.
                    progressBar.setVisibility(View.INVISIBLE);
                    userNearbyText.setVisibility(View.INVISIBLE);

                    holder.imageView.setShapeAppearanceModel(holder.imageView.getShapeAppearanceModel().toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, 10f)
                            .setTopRightCorner(CornerFamily.ROUNDED, 10f)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, 10f)
                            .setBottomRightCorner(CornerFamily.ROUNDED, 10f)
                            .build());

                    Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.imageView);

                    // Decline copies this entry's photo into the user's Users record. It does not
                    // remove the entry from the list.
                    holder.Decline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setPhoto(model.getUser(),model.getPhoto());
                        }
                    });

                    holder.Accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                           // Accept marks this entry's user offline in Users and in every matching
                           // Profile entry.
                           UserOffline(model.getUser());
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Opens the profile screen for this entry's user, with fixed values
                            // for the user, activity and phone extras.
                            Intent intent = new Intent(getContext(), MainProfileActivity.class);
                            intent.putExtra("oppuser",model.getUser());
                            intent.putExtra("user","0700000000");
                            intent.putExtra("activity","home");
                            intent.putExtra("phone","0700000000");
                            startActivity(intent);

                        }
                    });

                }

                @NonNull
                @Override
                public HookUpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                    // Each row is inflated from custom_request_layout.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_request_layout, parent, false);
                    return new HookUpViewHolder( view);

                }
            };

            // Any exception from attaching or starting the adapter is caught without action, and
            // the observer below is still registered.
            try {

                recyclerVieww.setAdapter(adapter);
                adapter.startListening();

            }catch (Exception k){

            }

            // Called on full data-set changes, this hides the spinner when the list ends up empty.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
                @Override
                public void onChanged() {
                    super.onChanged();

                    // Only the spinner is hidden here. The "No requests yet" text comes from the
                    // delayed read in onCreateView.
                    if (adapter.getItemCount() == 0) {

                        progressBar.setVisibility(View.INVISIBLE);

                    }
                }
            });

        }
    }
}
