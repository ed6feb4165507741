/*
 * Shows the signed-in user's Firestore Nearby subcollection as a two-column paged grid of cards,
 * each with distance, photo, age and name. onCreateView reads saved values from Paper and the user
 * id from FirebaseAuth, then starts AsyncTasks, which builds the paging options in doInBackground
 * and creates, attaches and starts the adapter in onPostExecute. In parallel, CheckIfExist decides
 * whether to show the empty text. Tapping another user's card opens an OppUser dialog and writes a
 * visit record into that user's Visits subcollection. onStart and onStop start and stop listening
 * once an adapter exists, and pull-to-refresh repeats the whole load.
 */
package com.prilafen.connect;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilafen.connect.Common.Colours;
import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.OppUser;
import com.prilafen.connect.ViewHolder.FragmentViewHolder;
import com.prilafen.connect.model.User;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Tabtwo  extends Fragment implements Colours {

    /**
     * The current paging adapter. It is null until the first AsyncTasks finishes and is replaced
     * on every refresh, so the lifecycle and refresh code check for null before using it.
     */
    private FirestoreRecyclerAdapter firestoreRecyclerAdapter;
    private RecyclerView recyclerVieww;
    private ProgressBar progressBar;
    /**
     * Filled in onCreateView. userId keys both the Nearby query and the visit documents, photo and
     * country are copied into each visit record, and interest is passed to the OppUser dialog.
     */
    private String userId, photo,country,gender,interest;
    private String min,max;
    private TextView userNearbyText;
    private String isDatachanged;
    private String isDatachangedtwo;
    private FirebaseFirestore db;
    /**
     * Set in onAttach, which runs before onCreateView, so Paper.init, the Toast and OppUser all
     * get a non-null context.
     */
    private Context _context;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Two columns per row for the card grid; attached to the recycler view in onCreateView.
     */
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(),2);


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragmenttwo, container, false);

        progressBar =  view.findViewById(R.id.progress_bar_fragmentone);
        recyclerVieww =  view.findViewById(R.id.recycler_view_fragmentone);
        userNearbyText = view.findViewById(R.id.users_nearby_Text);
        swipeRefreshLayout =  view.findViewById(R.id.swipe_refresh_two);

        //Reload data
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Listening has to stop before a new adapter replaces this one, or the old adapter
                // keeps its query alive. Before the first load there is no adapter yet.
                if (firestoreRecyclerAdapter != null) {
                    firestoreRecyclerAdapter.stopListening();
                }
                // Builds fresh options and a new adapter, then repeats the empty check. The
                // refresh spinner is cleared either by CheckIfExist or by the first card that
                // binds.
                new AsyncTasks().execute();
                CheckIfExist();
            }

        });

        recyclerVieww.setLayoutManager(layoutManager);

        db = FirebaseFirestore.getInstance();
        // Paper has to be initialised before any of the book reads below.
        Paper.init(_context);
        country = Paper.book().read("country") ;
        gender = Paper.book().read("gender") ;
        interest = Paper.book().read("interest") ;
        // A signed-in user is required here, because getCurrentUser() returns null when nobody is
        // signed in.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        photo = Paper.book().read("PHOTO");
        // Common.MIN and Common.MAX are storage keys in Paper, not age values; each read returns null
        // if nothing was saved under that key.
        min = Paper.book().read(Common.MIN);
        max = Paper.book().read(Common.MAX);

        // The loading spinner draws a DoubleBounce animation in the eighth colour of the Colours
        // palette, sized 100 by 100 pixels.
        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0,0,100,100);
        doubleBounce.setColor(colors[7]);
        progressBar.setIndeterminateDrawable(doubleBounce);

        // The adapter loads rows, while CheckIfExist only decides whether to show the empty-state
        // text or a failure message. The two run independently, and either one may finish first.
        new AsyncTasks().execute();

        CheckIfExist();

        return view;

    }

    /**
     * Hides the spinner and the refresh spinner, and shows the "nobody nearby" text when the
     * Nearby subcollection has no documents, or a message when the query fails.
     */
    private void CheckIfExist() {

        // This is a one-time read of the same Nearby path that the paging adapter queries, used
        // only to detect the empty case.
        FirebaseFirestore.getInstance().collection("Users").document(userId).collection("Nearby").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(_context, "something went wrong", Toast.LENGTH_SHORT).show();
                        } else if (task.getResult().isEmpty()) {

                            // On success with documents present, nothing happens here, and the
                            // spinner stays visible until the adapter binds its first card.
                            progressBar.setVisibility(View.INVISIBLE);
                            userNearbyText.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);

                        }
                    }
                });}


    @Override
    public void onStart() {
        super.onStart();
        // onStart can run before the first AsyncTasks completes, while the adapter is still null.
        // In that case onPostExecute starts listening itself.
        if ( firestoreRecyclerAdapter != null) {
            firestoreRecyclerAdapter.startListening();
        }


    }

    @Override
    public void onStop() {
        super.onStop();


        // Stops Firestore updates while the fragment is not visible; onStart resumes them for the
        // same adapter.
        if ( firestoreRecyclerAdapter != null) {
            firestoreRecyclerAdapter.stopListening();
        }
    }

    /**
     * Fades a view from fully transparent to opaque over 500 ms. It is called on every bind, so
     * recycled cards fade in again as they scroll into view.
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

    /**
     * An inner class, so binding can reach the fragment's spinner, empty text, refresh layout,
     * userId and interest. Each User is mapped from one Nearby document.
     */
    class FirestoreRecyclerAdapter extends FirestorePagingAdapter<User, FragmentViewHolder> {

        public FirestoreRecyclerAdapter(@NonNull FirestorePagingOptions<User> options) {
            super(options);
        }

        @Override
        protected void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull User model) {



                // A bound card proves the list is not empty, so the loading, empty and refresh
                // indicators are cleared. This happens on every bind, not only the first.
                progressBar.setVisibility(View.INVISIBLE);
                userNearbyText.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setRefreshing(false);

                setFadeAnimation(holder.container);

                // Rounds all four corners of the photo by the same radius of 10.
                holder.imageView.setShapeAppearanceModel(holder.imageView.getShapeAppearanceModel().toBuilder()
                        .setTopLeftCorner(CornerFamily.ROUNDED, 10f)
                        .setTopRightCorner(CornerFamily.ROUNDED, 10f)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, 10f)
                        .setBottomRightCorner(CornerFamily.ROUNDED, 10f)
                        .build());


                NumberFormat format = NumberFormat.getNumberInstance();
                format.setMaximumFractionDigits(0);
                // The raw distance in metres is rounded to a whole-number string, without grouping
                // separators so that Integer.parseInt below reads it in any locale.
                format.setGroupingUsed(false);
                // getDistance() is a string, and parseDouble throws if it is not numeric. For
                // example, 742.6 formats to "743".
                String roundedMeters = format.format(Double.parseDouble(model.getDistance()));

                // 1000 metres or more are shown in kilometres. For example, 2500 gives 2.5 and the
                // text "2.5km away".
                if (Integer.parseInt(roundedMeters) >= 1000) {
                    // The test reads the rounded string, so 999.6 m becomes "1000", takes this
                    // branch and is shown as "1.0km away".
                    Double formatedValueKm = Double.parseDouble(model.getDistance()) / 1000;
                    // Multiplying by 10, rounding and dividing by 10 keeps one decimal: 2346 m
                    // gives 23.46, which rounds to 23, giving 2.3.
                    Double kilometer = (double) Math.round(formatedValueKm * 10) / 10;
                    holder.distanceText.setText("" + kilometer + "km away");
                }

                // Shorter distances are shown in metres.
                if (Integer.parseInt(roundedMeters) < 1000) {
                    holder.distanceText.setText(roundedMeters + "m away");
                }

                Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.imageView);
                holder.ageText.setText(model.getAge());
                holder.usernameText.setText(model.getUsername());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping your own card does nothing. Any other card opens the dialog and
                        // records a visit, in that order.
                        if (!model.getUser().equals(userId)) {

                            // The activity's fragment manager hosts the OppUser dialog.
                            new OppUser(_context, model.getUser(), interest, userId, model.getCountry(), getActivity().getSupportFragmentManager()).ShowDialog();
                            RegisterVisit(model.getUser());
                        }

                    }
                });
        }

        @NonNull
        @Override
        public FragmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each grid card is inflated from custom_layout and is not attached to the parent at
            // this point.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_layout, parent, false);
            return new FragmentViewHolder( view);
        }
    }

    /**
     * Writes a visit document under the visited user's Visits subcollection, keyed by the viewer's
     * id. Repeat visits by the same viewer therefore overwrite one document instead of adding new
     * ones.
     */
    private void RegisterVisit(String visiteduser) {

        // No visit is recorded when no photo is saved in Paper.
        if (photo != null) {

            // The pattern is parsed in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Random random = new Random();
            int n = random.nextInt(9);
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(0);

            Date referenceDate = null;
            try {
                // The literal matches the pattern, so parsing succeeds and referenceDate is
                // non-null before getTime() is called below.
                referenceDate = simpleDateFormat.parse("2040-06-18 12:26:50");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //Get current date time
            Date currentDate = new Date();

            // Calculate difference in milliseconds
            long diff = referenceDate.getTime() - currentDate.getTime();

            // Calculate difference in minutes
            long diffMinutes = diff / 1000 / 60;


                        // The time field holds the whole minutes remaining until the fixed
                        // reference date, stored as a string. A visit made one hour later stores a
                        // number 60 smaller.
                        Map<String, Object> noteVisit = new HashMap<>();
                        noteVisit.put("user", userId);
                        noteVisit.put("photo", photo);
                        noteVisit.put("country", country);
                        // Every write sets seen back to false, including a repeat visit that
                        // overwrites an earlier record.
                        noteVisit.put("seen", false);
                        noteVisit.put("time", String.valueOf(diffMinutes) );

                        // set() replaces the whole Visits document for this viewer. The returned
                        // Task is not observed, so a failed write goes unreported.
                        db.collection("Users").document(visiteduser)
                                .collection("Visits").document(userId).set(noteVisit);

        }
    }

    private class AsyncTasks extends AsyncTask<String, String, FirestorePagingOptions<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirestorePagingOptions<User> doInBackground(String... strings) {

            CollectionReference personReference =  FirebaseFirestore.getInstance().collection("Users").document(userId).collection("Nearby");
             // Pages hold 20 documents, and the next page loads when scrolling comes within 10
             // items of the end. Without placeholders, the item count covers only pages already
             // loaded.
             PagedList.Config config = new PagedList.Config.Builder()
        .setEnablePlaceholders(false)
        .setPrefetchDistance(10)
        .setPageSize(20)
        .build();

            return new FirestorePagingOptions.Builder<User>().setQuery(personReference,  config, User.class).build();
        }

        @Override
        protected void onPostExecute(FirestorePagingOptions<User> userFirestorePagingOptions) {

            recyclerVieww.setVisibility(View.VISIBLE);
            // Each run creates a new adapter. On refresh, the previous one was already stopped
            // before this task started.
            firestoreRecyclerAdapter = new FirestoreRecyclerAdapter(userFirestorePagingOptions);
            recyclerVieww.setAdapter(firestoreRecyclerAdapter);
            // Listening starts here because onStart may already have run while the adapter was
            // still null.
            firestoreRecyclerAdapter.startListening();

        }
    }
}
