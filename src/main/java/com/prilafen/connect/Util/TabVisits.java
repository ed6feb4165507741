/*
 * Shows the signed-in user's profile visitors in a two-column grid, fed live from their Visits
 * subcollection and ordered by time. onCreateView reads cached values, sets up the grid, and then
 * calls CheckPayment. CheckPayment decides from local storage whether the account is paid, then
 * starts an AsyncTask that builds the query options and attaches the adapter. A separate one-shot
 * read only handles failure and the empty case. Each card shows a photo, sharp when the account or
 * that visit is paid and blurred otherwise. A tap either opens the visitor's dialog and marks the
 * visit seen, offers to spend 20 coins, or opens payment options.
 */
package com.prilafen.connect.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilafen.connect.Common.Colours;
import com.prilafen.connect.HomeGround;
import com.prilafen.connect.LikesFragment;
import com.prilafen.connect.ProfileFragment;
import com.prilafen.connect.R;
import com.prilafen.connect.ViewHolder.LikesVisitsViewHolder;
import com.prilafen.connect.model.User;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.shape.CornerFamily;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class TabVisits extends Fragment implements Colours {
    /**
     * Set in onAttach, so it is available by the time onCreateView initialises Paper and later
     * code shows toasts, dialogs and blur transforms.
     */
    Context _context;
    private RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Created only in AsyncTasks.onPostExecute, so it stays null until that callback runs.
     */
    private FirestoreRecyclerAdapter adapter;
    private ProgressBar MainProgressbar;
    private TextView NoVisitsText;
    String country;
    String interest;
    String gender;
    /**
     * UID of the signed-in user; every Firestore path here is Users/<userid>/Visits, so
     * onCreateView must set it before any query or click handler runs.
     */
    private String userid;
    /**
     * Whole-account paid flag set by CheckPayment; when true every visit is shown unblurred and
     * opens directly, whatever the visit's own paid flag says.
     */
    private boolean isPaid = false;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.visit_fragment_layout, container, false);
        // Paper must be initialised with a Context before book() can be read; any of the three
        // values may come back null if it was never stored.
        Paper.init(_context);
        country = Paper.book().read("country");
        interest = Paper.book().read("interest");
        gender = Paper.book().read("gender");
        // getCurrentUser() is dereferenced directly, so this fragment expects a signed-in user
        // when its view is created.
        userid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // init must run first: it finds the progress bar, empty-state text and RecyclerView that
        // the code below and the async callbacks use.
        init(view);

        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0, 0, 100, 100);
        // The spinner's colour comes from the palette inherited through the Colours interface.
        doubleBounce.setColor(colors[7]);
        MainProgressbar.setIndeterminateDrawable(doubleBounce);
        //load the visits list
        CheckPayment();

        // One-shot read used only to detect failure or an empty collection; when documents exist
        // it does nothing, and the spinner stays until onBindViewHolder hides it.
        FirebaseFirestore.getInstance().collection("Users").document(userid)
                .collection("Visits")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            MainProgressbar.setVisibility(View.INVISIBLE);
                            Toast.makeText(_context, "something went wrong", Toast.LENGTH_SHORT).show();
                        } else if (task.getResult().isEmpty()) {
                            // An empty collection means nothing will ever bind, so the spinner is
                            // hidden here and the no-visits text is shown instead.
                            MainProgressbar.setVisibility(View.INVISIBLE);
                            NoVisitsText.setVisibility(View.VISIBLE);
                        }

                    }
                });

        return view;
    }


    /**
     * Marks as seen every visit document whose user field equals oppUser, by querying on that
     * field and setting seen to true on each match; a failed query is silently ignored and each
     * update is not awaited.
     */
    private void setIsseen(String oppUser) {
        CollectionReference VisitRef = FirebaseFirestore.getInstance().collection("Users").document(userid)
                .collection("Visits");

        VisitRef.whereEqualTo("user", oppUser)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // More than one document may match the same visitor, and each is updated
                        // separately.
                        for (QueryDocumentSnapshot q : task.getResult()) {
                            String id = q.getId();
                            Map<String,Object> map = new HashMap<>();
                            map.put("seen",true);
                            VisitRef.document(id).update(map);

                        }

                    }
                });
    }


    /**
     * Sets isPaid only when the stored notpaid value equals complete; a missing value or any other
     * string leaves it false. AsyncTasks starts afterwards, so isPaid is settled before any card
     * binds.
     */
    private void CheckPayment() {
        String payment = (String) Paper.book().read("notpaid");
        if (payment != null) {
            if (payment.equals("complete")) {
                isPaid = true;
            }
        }

        //build the query options and attach the adapter
        new AsyncTasks().execute();
    }

    /**
     * Looks up the three views and configures a two-column grid with a 20-item view cache; it runs
     * before CheckPayment so recyclerView exists when the adapter is attached.
     */
    private void init(View view) {
        recyclerView = view.findViewById(R.id.recycler_likesvisits);
        MainProgressbar = view.findViewById(R.id.progress_bar_likesvisits);
        NoVisitsText = view.findViewById(R.id.no_visits_text);

        layoutManager = new GridLayoutManager(_context, 2);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);


    }

    /**
     * Adapter over Visits documents deserialised as User; as an inner class it reads the
     * fragment's isPaid, interest, userid and views directly.
     */
    public class FirestoreRecyclerAdapter extends com.firebase.ui.firestore.FirestoreRecyclerAdapter<User, LikesVisitsViewHolder> {
        public FirestoreRecyclerAdapter(@NonNull FirestoreRecyclerOptions<User> options) {
            super(options);

        }

        @Override
        protected void onBindViewHolder(@NonNull LikesVisitsViewHolder holder, int position, @NonNull User model) {
            // Any bound item means the list is non-empty, so the loading spinner and empty-state
            // text are hidden.
            MainProgressbar.setVisibility(View.INVISIBLE);
            NoVisitsText.setVisibility(View.INVISIBLE);


            //round all four corners of the image
            holder.shapeableImageView.setShapeAppearanceModel
                    (holder.shapeableImageView.getShapeAppearanceModel()
                            .toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED,10)
                            .setTopRightCorner(CornerFamily.ROUNDED,10)
                            .setBottomLeftCorner(CornerFamily.ROUNDED,10)
                            .setBottomRightCorner(CornerFamily.ROUNDED,10)
                            .build());

            // The new label stays visible until setIsseen writes seen back to the visit, after
            // which the listening adapter rebinds the card.
            if (model.isSeen()) {
                holder.newPersonText.setVisibility(View.INVISIBLE);
            } else {
                holder.newPersonText.setVisibility(View.VISIBLE);
            }

            // There are three cases. A paid account shows the sharp photo with no coin badge.
            // Otherwise, a visit marked paid looks the same. Any other visit shows the coin badge
            // over a blurred photo.
            if (isPaid) {
                holder.coinLinear.setVisibility(View.INVISIBLE);
                Picasso.get().load(model.getPhoto())
                        .fit().centerCrop()
                        .into(holder.shapeableImageView);
            } else {
                // If reading the visit's paid flag throws, the catch falls back to the locked,
                // blurred view.
                try {
                    if (model.isPaid()) {
                        Picasso.get().load(model.getPhoto())
                                .fit().centerCrop()
                                .into(holder.shapeableImageView);
                        holder.coinLinear.setVisibility(View.INVISIBLE);
                    } else {
                        holder.coinLinear.setVisibility(View.VISIBLE);
                        Picasso.get().load(model.getPhoto())
                                .fit()
                                .transform(new BlurTransformation(_context, 40, 3))
                                .centerCrop()
                                .into(holder.shapeableImageView);
                    }
                }catch (Exception e){
                    holder.coinLinear.setVisibility(View.VISIBLE);
                    Picasso.get().load(model.getPhoto())
                            .fit()
                            .transform(new BlurTransformation(_context, 40, 3))
                            .centerCrop()
                            .into(holder.shapeableImageView);
                }

            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Mirrors the bind logic: a paid account or paid visit opens the visitor
                        // dialog and marks the visit seen, while a locked visit goes to the coin
                        // check.
                        if (isPaid) {
                            OppUser oppUser = new OppUser(_context, model.getUser(),
                                    interest, userid, model.getCountry(),
                                    getActivity().getSupportFragmentManager());
                            oppUser.ShowDialog();

                            setIsseen(model.getUser());
                        } else {
                            try {
                                if (model.isPaid()) {
                                    OppUser oppUser = new OppUser(_context, model.getUser(),
                                            interest, userid, model.getCountry(),
                                            getActivity().getSupportFragmentManager());
                                    oppUser.ShowDialog();

                                    setIsseen(model.getUser());
                                } else {
                                    // The balance is stored as a string and parsed here. For
                                    // example, "35" passes the 20-coin check and shows the confirm
                                    // dialog, while "12" opens the payment options sheet.
                                    String balance = (String) Paper.book().read("0", "0");
                                    if (Integer.parseInt(balance) >= 20) {
                                        ShowDialog(balance, model.getUser());
                                    } else {
                                        PaymentOptionDialog paymentOptionDialog = new PaymentOptionDialog(getActivity(),
                                                "visits", userid, HomeGround.isTokenAvailable, model.getUser());
                                        paymentOptionDialog.showBottomSheet();
                                    }
                                }
                            } catch (Exception e) {
                                // Same coin check as above, reached when reading the visit's paid
                                // flag throws.
                                String balance = (String) Paper.book().read("0", "0");
                                if (Integer.parseInt(balance) >= 20) {
                                    ShowDialog(balance, model.getUser());
                                } else {
                                    PaymentOptionDialog paymentOptionDialog = new PaymentOptionDialog(getActivity(),
                                            "visits", userid, HomeGround.isTokenAvailable, model.getUser());
                                    paymentOptionDialog.showBottomSheet();
                                }
                            }

                        }

                    } catch (Exception e) {

                    }
                }
            });

        }

        @NonNull
        @Override
        public LikesVisitsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.likes_visits_layout, parent, false);

            return new LikesVisitsViewHolder(view);
        }
    }

    /**
     * Builds the FirestoreRecyclerOptions in the background and attaches the adapter back on the
     * main thread; the options tie the adapter's listening to this fragment's lifecycle.
     */
    private class AsyncTasks extends AsyncTask<String, String, FirestoreRecyclerOptions<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirestoreRecyclerOptions<User> doInBackground(String... string) {

            // Orders visits by the time field, ascending by default.
            Query query = FirebaseFirestore.getInstance().collection("Users").document(userid)
                    .collection("Visits").orderBy("time");

            return new FirestoreRecyclerOptions.Builder<User>()
                    .setQuery(query, User.class)
                    .setLifecycleOwner(TabVisits.this)
                    .build();
        }

        @Override
        protected void onPostExecute(FirestoreRecyclerOptions<User> userFirestoreRecyclerOptions) {
            // recyclerView is touched here on the main thread, after init has set it.
            adapter = new FirestoreRecyclerAdapter(userFirestoreRecyclerOptions);
            recyclerView.setAdapter(adapter);
            // startListening begins the snapshot listener that fills the grid and delivers later
            // changes such as seen or paid updates.
            adapter.startListening();
        }
    }

    /**
     * Asks for confirmation before unlocking a visit. On approve it sets paid on the Visits
     * document whose ID is oppUser. It also writes the balance minus 20 back to the user's coins
     * field as a string, so "35" becomes "15". Neither write waits for the other, and decline does
     * nothing.
     */
    private void ShowDialog(String balance, String oppUser) {
        CollectionReference VisitRef = FirebaseFirestore.getInstance().collection("Users").document(userid)
                .collection("Visits");

        new AlertDialog.Builder(_context)
                .setTitle("You are about to spend 20 coins")
                .setPositiveButton("approve", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //mark this visit as paid
                        Map<String, Object> map = new HashMap<>();
                        map.put("paid", true);
                        VisitRef.document(oppUser)
                                .update(map)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });

                        int mybalance = Integer.parseInt(balance);
                        int newbalance = mybalance - 20;
                        HashMap<String, Object> coins = new HashMap<>();
                        coins.put("coins", String.valueOf(newbalance));
                        FirebaseFirestore.getInstance().collection("Users").document(userid).update(coins);

                        ProfileFragment.newInstance();
                        LikesFragment.newInstance();
                    }
                })
                .setNegativeButton("decline", null)
                .show();
    }


}
