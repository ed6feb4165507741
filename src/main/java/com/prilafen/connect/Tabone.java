/*
 * Shows a paged two-column grid of Firestore users whose gender equals the stored interest and
 * whose country matches the stored country, ordered by their random field. The paging options are
 * built in an AsyncTask and given to a FirestorePagingAdapter, which is started on creation and on
 * pull-to-refresh and stopped before each refresh and in onDestroyView. Tapping a card opens the
 * profile dialog and records a visit under the tapped user's Visits subcollection.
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
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Tabone extends Fragment implements Colours {

    /**
     * The current paging adapter; null until the first AsyncTasks finishes, and replaced by a new
     * one on each refresh.
     */
    FirestoreRecyclerAdapter firestoreRecyclerAdapter;
    private FirebaseFirestore db;
    private TextView userNearbyText;
    private String userId,photo,min,max,interest, country;
    private Context _context;
    private ProgressBar progressBar;
    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
    private static final int RANDOM = 2;
    private static int LIMIT = 15;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerVieww;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragmentone, container, false);

        progressBar = mView.findViewById(R.id.progress_bar_fragmentone);
        recyclerVieww = mView.findViewById(R.id.recycler_view_fragmentone);
        userNearbyText = mView.findViewById(R.id.users_nearby_Text);
        swipeRefreshLayout = mView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old adapter stops fetching before a new one is built; the refresh spinner is
                // cleared only when the new adapter binds a row.
                if (firestoreRecyclerAdapter != null) {
                    firestoreRecyclerAdapter.stopListening();
                }
                new AsyncTasks().execute();
            }
        });

        // Paper reads depend on _context from onAttach. If photo is null here, RegisterVisit later
        // writes nothing.
        Paper.init(_context);
        photo = Paper.book().read("PHOTO");
        min = Paper.book().read(Common.MIN);
        max = Paper.book().read(Common.MAX);
        country = Paper.book().read("country");
        interest = Paper.book().read("interest");
        // Assumes a signed-in user; with none, getCurrentUser() returns null and this line throws.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db = FirebaseFirestore.getInstance();

        recyclerVieww.setLayoutManager(layoutManager);
        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0, 0, 100, 100);
        doubleBounce.setColor(colors[7]);
        progressBar.setIndeterminateDrawable(doubleBounce);

        new AsyncTasks().execute();


        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The paging options carry no lifecycle owner, so listening has to be stopped by hand here
        // and before each refresh.
        if (firestoreRecyclerAdapter != null) {
            firestoreRecyclerAdapter.stopListening();
        }
    }

    class FirestoreRecyclerAdapter extends FirestorePagingAdapter<User, FragmentViewHolder> {

        public FirestoreRecyclerAdapter(@NonNull FirestorePagingOptions<User> options) {
            super(options);
        }

        @Override
        protected void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull User user) {

            // Any bound row ends the loading state, hides the empty text and stops the
            // pull-to-refresh spinner.
            progressBar.setVisibility(View.INVISIBLE);
            userNearbyText.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(false);

            // Runs on every bind, so a recycled card fades in again over 500 ms.
            setFadeAnimation(holder.container);
        holder.usernameText.setText(user.getUsername());
        ShapeAppearanceModel.Builder builder = holder.imageView.getShapeAppearanceModel().toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, 10)
                .setTopRightCorner(CornerFamily.ROUNDED, 10)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 10)
                .setBottomRightCorner(CornerFamily.ROUNDED, 10);
        holder.imageView.setShapeAppearanceModel(builder.build());
        if(user.isOnline()){
            holder.onlineStatus.setVisibility(View.VISIBLE);
        }else{
            holder.onlineStatus.setVisibility(View.INVISIBLE);
        }
        holder.distanceText.setText(user.getLocation());
        Picasso.get().load(user.getPhoto()).fit().centerCrop().into(holder.imageView);
        // Any exception while setting the age is ignored, leaving the text view unchanged.
        try{
        holder.ageText.setText(user.getAge());
        }catch (Exception e){}

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new OppUser(_context,user.getUser(),interest,
                        userId, user.getCountry(), getActivity().getSupportFragmentManager()).ShowDialog();
                RegisterVisit(user.getUser());

            }
        });
        }

        @NonNull
        @Override
        public FragmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_layout, parent, false);
            return new FragmentViewHolder(view);
        }
    }

    /**
     * Writes a visit document at Users/receiver/Visits/viewerId, so repeat visits by the same
     * viewer overwrite that one document and reset seen to false. Nothing is written when no photo
     * is stored locally.
     */
    private void RegisterVisit(String receiver) {
        if(photo != null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Random rand = new Random();
            int ran = rand.nextInt(9);
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(0);
            Date referenceDate = null;
            try{
                referenceDate = dateFormat.parse("2040-06-18 12:26:50");

            }catch (ParseException e){
                e.printStackTrace();
            }


            // minutes remaining until a fixed future date, so newer visits get smaller values
            Date date = new Date();
            // If parsing failed, referenceDate is null and this line throws. Example: a difference
            // of 185,000 ms gives 185 seconds, then 3 minutes, because each division truncates.
            long diff = referenceDate.getTime() - date.getTime();
            long diffInSecs = diff/1000;
            long diffInMins = diffInSecs/60;

            Map<String,Object> register = new HashMap<>();
            register.put("user",userId);
            register.put("photo",photo);
            register.put("country",country);
            register.put("seen",false);
            // The minute count is stored as its decimal string.
            register.put("time",String.valueOf(diffInMins));

            db.collection("Users").document(receiver)
                    .collection("Visits").document(userId)
                    .set(register);
        }
    }

    private class AsyncTasks extends AsyncTask<String, String, FirestorePagingOptions<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirestorePagingOptions<User> doInBackground(String... strings) {
            // The random field only sets the order; each refresh runs the same query, so the same
            // order comes back unless those stored values change.
            Query baseQuery = db.collection("Users").whereEqualTo("gender",interest)
                    .whereEqualTo("country",country).orderBy("random");
            // Pages hold 20 users, and the next page is requested once scrolling comes within 10
            // items of the loaded end; with placeholders off, the list grows only as pages arrive.
            PagedList.Config config = new PagedList.Config.Builder().setEnablePlaceholders(false)
                    .setPrefetchDistance(10).setPageSize(20).build();
            return new FirestorePagingOptions.Builder<User>()
                    .setQuery(baseQuery, config, User.class)
                    .build();
        }

        @Override
        protected void onPostExecute(FirestorePagingOptions<User> firestorePagingOptions) {
            recyclerVieww.setVisibility(View.VISIBLE);

            // The field keeps this adapter so a later refresh or onDestroyView can stop it.
            firestoreRecyclerAdapter = new FirestoreRecyclerAdapter(firestorePagingOptions);
            recyclerVieww.setAdapter(firestoreRecyclerAdapter);
            firestoreRecyclerAdapter.startListening();
        }
    }

    /**
     * Fades the view from fully transparent to fully opaque over 500 ms.
     */
    private void setFadeAnimation(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(500);

        view.startAnimation(alphaAnimation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _context = context;
    }
}
