/*
 * Lists every entry under Profile/Kenya/Male, ordered by lastseen, each with a photo and two
 * buttons. onCreateView styles the spinner and runs AsyncTasks once, which builds the query
 * options and installs a live FirebaseRecyclerAdapter. A one-shot read one second later shows an
 * empty-state message if the node has no children. Decline writes the row's photo into that user's
 * Users record, Accept marks the user offline in Users and in every matching Profile entry, and
 * tapping the row opens MainProfileActivity.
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

public class maleTab extends Fragment implements Colours {

    private RecyclerView recyclerVieww;
    private ProgressBar progressBar;
    private TextView userNearbyText;

    /**
     * This initializer runs before attach. onCreateView replaces it with a manager from the
     * attached activity before AsyncTasks installs it.
     */
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
    private Context _context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hookup_request_fragment, container, false);

        progressBar = view.findViewById(R.id.progress_bar_fragmentone);
        recyclerVieww = view.findViewById(R.id.recycler_view_fragmentone);
        layoutManager = new LinearLayoutManager(getActivity());
        userNearbyText = view.findViewById(R.id.users_nearby_Text);
        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0, 0, 100, 100);
        doubleBounce.setColor(colors[7]);
        progressBar.setIndeterminateDrawable(doubleBounce);

        // This is the only load of the list. No limit is set, so every child under the node is
        // fetched and kept live until onDestroyView.
        new AsyncTasks().execute();

        // After one second, a single read of the same node shows "No requests yet" and hides the
        // spinner, but only if the node has no children. When it has children, binding hides them
        // instead.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseDatabase.getInstance().getReference().child("Profile").child("Kenya").child("Male")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (!dataSnapshot.exists()) {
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
        }, 1000);

        return view;
    }

    /**
     * Runs once per created view. It assembles the query options off the main thread and installs
     * the adapter when done.
     */
    private class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<User>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected FirebaseRecyclerOptions<User> doInBackground(String... strings) {

            // Uses the same lastseen ordering and string range as the hook-up list, but without
            // limitToFirst, so all matching children are listed.
            Query itemreferences = FirebaseDatabase.getInstance().getReference().child("Profile").child("Kenya").child("Male")
                    .orderByChild("lastseen").startAt("").endAt("\uf8ff");


            return new FirebaseRecyclerOptions.Builder<User>()
                    .setQuery(itemreferences, User.class).build();
        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<User> options) {
            // Runs on the main thread and configures the list before the adapter is attached.
            recyclerVieww.setVisibility(View.VISIBLE);
            recyclerVieww.setItemViewCacheSize(20);
            recyclerVieww.setDrawingCacheEnabled(true);
            recyclerVieww.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerVieww.setLayoutManager(layoutManager);

            FirebaseRecyclerAdapter<User, HookUpViewHolder> adapter = new FirebaseRecyclerAdapter<User, HookUpViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull HookUpViewHolder holder, int position, @NonNull User model) {

                    // Any bound row means data has arrived, so the spinner and empty text are
                    // hidden. No row is filtered out here, including the viewer's own.
                    progressBar.setVisibility(View.INVISIBLE);
                    userNearbyText.setVisibility(View.INVISIBLE);

                    // Rounds all four photo corners with a 10-pixel radius. This is done on every
                    // bind because the shape is set on the reused view.
                    holder.imageView.setShapeAppearanceModel(
                            holder.imageView.getShapeAppearanceModel()
                                    .toBuilder()
                                    .setTopLeftCorner(CornerFamily.ROUNDED, 10)
                                    .setTopRightCorner(CornerFamily.ROUNDED, 10)
                                    .setBottomLeftCorner(CornerFamily.ROUNDED, 10)
                                    .setBottomRightCorner(CornerFamily.ROUNDED, 10)
                                    .build());

                    // The photo is scaled to fit the view and center-cropped, without blur.
                    Picasso.get().load(model.getPhoto()).fit()
                            .centerCrop().into(holder.imageView);

                    // Listeners are set again on every bind, so a recycled holder acts on the
                    // model of its current row rather than the one it showed before.
                    holder.Decline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Writes this row's photo value into the photo child of the row user's
                            // Users record.
                            setPhoto(model.getUser(), model.getPhoto());
                        }
                    });

                    holder.Accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Sets online to false for this row's user, both in Users and in each
                            // matching Profile/Kenya/Male entry.
                            UserOffline(model.getUser());
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // open the user's profile
                            Intent intent = new Intent(getContext(), MainProfileActivity.class);
                            // The row's user is passed as oppuser. The user and phone extras carry
                            // the same fixed value, and activity is set to home.
                            intent.putExtra("oppuser", model.getUser());
                            intent.putExtra("user", "0700000000");
                            intent.putExtra("activity", "home");
                            intent.putExtra("phone", "0700000000");
                            startActivity(intent);
                        }
                    });
                }

                @NonNull
                @Override
                public HookUpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_request_layout, parent, false);
                    return new HookUpViewHolder(view);
                }
            };

            // No earlier adapter needs stopping here, because this task runs only once per view.
            try{
                recyclerVieww.setAdapter(adapter);
                adapter.startListening();
            }catch (Exception ignored){
            }

            // If a whole-set change notification leaves zero items, the spinner is hidden here,
            // since no bind will hide it.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    if (adapter.getItemCount()==0){
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    //writes the given photo to the user's record
    private void setPhoto(String userId, String photo) {
        // Overwrites the photo child of Users/<userId> with the given value. No completion
        // listener is attached to the write.
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                .child("photo").setValue(photo);
    }

    //setting the account offline
    private void UserOffline(String userId) {

        // Writes the Users record's online flag first, independently of the query below.
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                .child("online").setValue(false);

       final DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("Profile").child("Kenya")
                .child("Male");

        // Profile entries are not keyed by user id, so this user's entries are found by querying
        // their user child. Every match, if there are several, is set offline.
        itemreferences.orderByChild("user").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    String key = child.getKey();

                    if (key!=null){
                        // Each matching child's online flag is written under that child's own key.
                        itemreferences.child(key).child("online").setValue(false);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fades the given view in.
     *
     * @param viewToAnimate View to set the animation to
     */
    private void setFadeAnimation(View viewToAnimate) {
        // Animates alpha from 0 to 1 over 500 ms on the given view.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        viewToAnimate.startAnimation(anim);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        _context = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter's live query so it no longer updates rows of the destroyed view.
        if (recyclerVieww.getAdapter() != null) {
            ((FirebaseRecyclerAdapter<?, ?>) recyclerVieww.getAdapter()).stopListening();
        }
    }
}
