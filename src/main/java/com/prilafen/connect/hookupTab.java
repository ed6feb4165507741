/*
 * Shows a paged list of users from the HookUp node for the country and interest saved with Paper,
 * blurring photos and leaving taps inactive unless the user has a matching Premium record.
 * onCreateView reads the saved values and calls CheckPayment, which watches the user's record.
 * Once the premium state is known, CheckPayment runs AsyncTasks, which builds a query capped at
 * LIMIT entries and swaps in a fresh FirebaseRecyclerAdapter. Reaching the bottom of the list
 * raises LIMIT and runs the task again. A delayed one-shot read shows an empty-state message when
 * the node has no children.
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

import io.paperdb.Paper;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class hookupTab extends Fragment implements Colours {

    /**
     * Number of entries the query requests. It starts at 60 and grows by 60 each time the user
     * reaches the bottom, so the second load asks for 120. It is read when a task's doInBackground
     * runs, not when the task is created.
     */
    private int LIMIT = 60;

    private RecyclerView recyclerVieww;
    private ProgressBar progressBar;
    private TextView userNearbyText;

    /**
     * country and interest pick the HookUp/<country>/<interest> node, and userId picks the Users
     * record and marks the user's own row. payDate keeps the last premiumdate read from that
     * record.
     */
    private String country, interest, userId, payDate;

    /**
     * Set to true only when Premium/<payDate>/<userId> exists, and nothing here sets it back to
     * false. onBindViewHolder reads it to choose between the full row and the blurred one.
     */
    private boolean isPaid = false;
    /**
     * Reference to Users/<userId>, kept with valueEventListener so onStop can detach the listener
     * that CheckPayment attached.
     */
    private DatabaseReference firebaseDatabase;

    private ValueEventListener valueEventListener;
    /**
     * This initializer runs at construction, before the fragment is attached. onCreateView
     * replaces it with a manager built from the attached activity, and that is the one AsyncTasks
     * installs.
     */
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

    /**
     * Set in onAttach, which the fragment lifecycle calls before onCreateView, so Paper.init and
     * the blur transformation receive the attached context.
     */
    private Context _context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.hookup_fragment, container, false);

        progressBar = view.findViewById(R.id.progress_bar_fragmentone);
        recyclerVieww = view.findViewById(R.id.recycler_view_fragmentone);
        layoutManager = new LinearLayoutManager(getActivity());
        userNearbyText = view.findViewById(R.id.users_nearby_Text);

        // Paper must be initialised before book() is read. The three values read here then fix
        // which node is listed and which entry counts as the user's own.
        Paper.init(_context);
        country = Paper.book().read("country");
        interest = Paper.book().read("interest");
        userId = Paper.book().read("user");

        // Spinner drawn in the SpinKit double-bounce style, coloured with the eighth entry of the
        // shared colors array and bounded to a 100 by 100 box.
        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0, 0, 100, 100);
        doubleBounce.setColor(colors[7]);
        progressBar.setIndeterminateDrawable(doubleBounce);

        // The list is not loaded directly here; the first AsyncTasks runs from CheckPayment's
        // callback, after the premium state is known.
        CheckPayment();

        //load more
        recyclerVieww.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs on every scroll-state change, but loads more only when the list is longer
                // than the screen and can no longer scroll down. Each such event adds 60 and
                // rebuilds the adapter with the larger query.
                if (isScrollable() && !recyclerView.canScrollVertically(1)) {
                    LIMIT = LIMIT + 60;
                    new AsyncTasks().execute();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Two seconds after creation, a single read checks the node. If it has no children, the
        // spinner is hidden and the empty message shown; otherwise binding a row hides them.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseDatabase.getInstance().getReference().child("HookUp").child(country).child(interest)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (!dataSnapshot.exists()) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    userNearbyText.setText("No hook ups yet!");
                                    userNearbyText.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
            }
        }, 2000);

        return view;
    }

    /**
     * True when the adapter has items that do not all fit on screen, meaning the first or the last
     * row is not completely visible. With 5 rows all visible, positions 0 and 4 match 0 and 5 - 1,
     * so it returns false and no extra load starts.
     */
    boolean isScrollable() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerVieww.getLayoutManager();
        int totalItemCount = recyclerVieww.getAdapter().getItemCount();
        return totalItemCount != 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() != 0 ||
                layoutManager.findLastCompletelyVisibleItemPosition() != totalItemCount - 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This listener is attached only in CheckPayment, which runs from onCreateView. After it
        // is removed here, payment changes are not tracked until the view is created again.
        firebaseDatabase.removeEventListener(valueEventListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the current adapter's live query so it no longer binds rows into the destroyed
        // view.
        if (recyclerVieww.getAdapter() != null) {
            ((FirebaseRecyclerAdapter<?, ?>) recyclerVieww.getAdapter()).stopListening();
        }
    }

    /**
     * Watches Users/<userId> continuously, and every change to that record ends in a new
     * AsyncTasks that rebuilds the list. A null premiumdate loads the list at once with isPaid
     * unchanged. Otherwise the load waits for the one-shot Premium lookup.
     */
    private void CheckPayment() {
        firebaseDatabase = FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        DatabaseReference premium = FirebaseDatabase.getInstance().getReference().child("Premium");

        valueEventListener = firebaseDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue throws if premiumdate is not stored as a string. The exception is
                // dropped and payDate keeps its previous value.
                try {
                    payDate = dataSnapshot.child("premiumdate").getValue(String.class);
                } catch (Exception ignored) {
                }

                if (payDate == null) {
                    new AsyncTasks().execute();
                } else {
                    // Premium is keyed by date and then by user id. Any entry at that path counts
                    // as paid, whatever it contains.
                    premium.child(payDate).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                isPaid = true;
                            }
                            // Runs whether or not the entry exists, so an unpaid user still gets
                            // the list, shown blurred.
                            new AsyncTasks().execute();

                        }

                        // If this read is cancelled, no task runs and the list is not loaded along
                        // this path.
                        @Override
                        public void onCancelled(@NonNull DatabaseError errorMessage) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the query options off the main thread and then installs a new adapter. An AsyncTask
     * runs only once, so each load creates a new instance.
     */
    private class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<User>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected FirebaseRecyclerOptions<User> doInBackground(String... strings) {

            // Orders the node's children by their lastseen field, keeps those whose lastseen falls
            // within the given string range, and takes the first LIMIT in that order.
            Query itemreferences = FirebaseDatabase.getInstance().getReference().child("HookUp").child(country).child(interest)
                    .orderByChild("lastseen").startAt("").endAt("\uf8ff").limitToFirst(LIMIT);

            return new FirebaseRecyclerOptions.Builder<User>()
                    .setQuery(itemreferences, User.class).build();
        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<User> options) {
            // onPostExecute runs on the main thread, so the list can be configured and its adapter
            // replaced here.
            recyclerVieww.setVisibility(View.VISIBLE);
            recyclerVieww.setItemViewCacheSize(20);
            recyclerVieww.setDrawingCacheEnabled(true);
            recyclerVieww.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerVieww.setLayoutManager(layoutManager);

            FirebaseRecyclerAdapter<User, HookUpViewHolder> adapter = new FirebaseRecyclerAdapter<User, HookUpViewHolder>(options) {
                @Override
                protected void onBindViewHolder(@NonNull HookUpViewHolder holder, int position, @NonNull User model) {

                    // The user's own entry is left unbound, so a recycled row must not show another user.
                    holder.itemView.setVisibility(userId.equals(model.getUser()) ? View.INVISIBLE : View.VISIBLE);
                    if (!userId.equals(model.getUser())) {

                        // Binding any row of another user means data has arrived, so the spinner
                        // and the empty-state text are hidden.
                        progressBar.setVisibility(View.INVISIBLE);
                        userNearbyText.setVisibility(View.INVISIBLE);

                        setFadeAnimation(holder.container);

                        // Rounds all four corners of the photo with a 10-pixel radius.
                        holder.imageView.setShapeAppearanceModel(
                                holder.imageView.getShapeAppearanceModel()
                                        .toBuilder()
                                        .setTopLeftCorner(CornerFamily.ROUNDED, 10)
                                        .setTopRightCorner(CornerFamily.ROUNDED, 10)
                                        .setBottomLeftCorner(CornerFamily.ROUNDED, 10)
                                        .setBottomRightCorner(CornerFamily.ROUNDED, 10)
                                        .build());

                        // Both branches set visibility because holders are reused across rows with
                        // different online states.
                        if (model.isOnline()) {
                            holder.onlineStatus.setVisibility(View.VISIBLE);
                        } else {
                            holder.onlineStatus.setVisibility(View.INVISIBLE);
                        }

                        // Paid viewers see the sharp photo, age and location. A tap opens
                        // SendRequestActivity with the other user's id as oppuser and their own id
                        // as user.
                        if (isPaid) {
                            Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.imageView);
                            holder.ageText.setText(model.getAge());
                            holder.locationText.setText(model.getLocation());

                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(getContext(), SendRequestActivity.class);
                                    intent.putExtra("oppuser", model.getUser());
                                    intent.putExtra("user", userId);
                                    startActivity(intent);
                                }
                            });
                        } else {

                            // Unpaid viewers get the photo blurred with radius 40 after
                            // downsampling by 3. This branch sets no age or location text and no
                            // click listener.
                            Picasso.get().load(model.getPhoto()).fit().transform(new BlurTransformation(_context, 40, 3))
                                    .centerCrop().into(holder.imageView);
                        }
                    }
                }

                @NonNull
                @Override
                public HookUpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_hook_up, parent, false);
                    return new HookUpViewHolder(view);
                }
            };

            try {
                // The previous adapter stops listening before the swap, so after a load-more or a
                // payment change only the new adapter's query stays live.
                if (recyclerVieww.getAdapter() != null) {
                    ((FirebaseRecyclerAdapter<?, ?>) recyclerVieww.getAdapter()).stopListening();
                }
                recyclerVieww.setAdapter(adapter);
                adapter.startListening();
            } catch (Exception ignored){
            }

            // onChanged fires only for whole-set change notifications. When one arrives with zero
            // items nothing gets bound, so the spinner is hidden here instead.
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

    /**
     * Fades the given view in.
     *
     * @param viewToAnimate View to set the animation to
     */
    private void setFadeAnimation(View viewToAnimate) {
        // Animates alpha from 0 to 1 over 500 ms. It is called on every bind, so a recycled row
        // fades in again.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        viewToAnimate.startAnimation(anim);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        _context = context;
    }
}
