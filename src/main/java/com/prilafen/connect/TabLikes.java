/*
 * Shows, in a two-column grid, the people who swiped right on the current user, read live from the
 * Realtime Database under Swipes/country/gender/combination/connections/right. Country, gender and
 * interest come from the local Paper store, but the combination must first be fetched from the
 * user's Firestore document; only then does CheckPayment set the paid state and start the
 * background task that builds the adapter. Photos are blurred behind a coin overlay unless the
 * viewer has a completed payment or the row itself is marked paid. Tapping an unlocked row opens
 * the profile dialog and marks it seen, while tapping a locked one offers to spend 20 coins or
 * opens payment options.
 */
package com.prilafen.connect;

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
import com.prilafen.connect.Util.OppUser;
import com.prilafen.connect.Util.PaymentOptionDialog;
import com.prilafen.connect.ViewHolder.LikesVisitsViewHolder;
import com.prilafen.connect.model.User;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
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

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class TabLikes extends Fragment implements Colours {
    ProgressBar MainProgressbar;
    RecyclerView.LayoutManager layoutManager;
    /**
     * combination stays null until loadCombination's Firestore read succeeds; every database path
     * in this class uses it as a segment, so no query may be built before then.
     */
    String country, gender, interest, userid, combination;
    RecyclerView recyclerView;
    /**
     * Set only by CheckPayment; when true every row is shown unblurred and opens without coins. It
     * is read at bind and click time, so a later change affects rows as they rebind.
     */
    boolean isPaid = false;
    TextView NoLikesText;
    /**
     * Captured in onAttach so Paper, the blur transformation, toasts and dialogs have a context;
     * it is null before attachment.
     */
    Context _context;
    public TabLikes() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.tab_like_fragment, container, false);


        // Paper must be initialised before the reads below, and it relies on _context, which
        // onAttach sets before onCreateView runs.
        Paper.init(_context);
        country = Paper.book().read("country");
        gender = Paper.book().read("gender");
        interest = Paper.book().read("interest");
        // Assumes a signed-in user; with none, getCurrentUser() returns null and this line throws.
        userid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        init(mView);

        DoubleBounce doubleBounce = new DoubleBounce();
        doubleBounce.setBounds(0, 0, 100, 100);
        doubleBounce.setColor(colors[7]);
        MainProgressbar.setIndeterminateDrawable(doubleBounce);

        // Starts the asynchronous chain that ends with the adapter attached; the view is returned
        // before any data arrives, with the progress bar still showing.
        loadCombination();

        return mView;
    }

    /**
     * Reads the user's Firestore document to get the combination, then checks whether any likes
     * exist and starts loading the list. Both depend on combination, so they run inside the
     * completion callback rather than after this call returns.
     */
    private void loadCombination() {
        FirebaseFirestore.getInstance().collection("Users")
                .document(userid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                try{
                // A missing document gives a null user, so the next line throws and the catch
                // below hides the spinner and shows a toast instead of loading the list.
                User user = task.getResult().toObject(User.class);
                combination = user.getCombination();

                // This one-off read only decides the empty state. It runs alongside the adapter
                // started by CheckPayment; when likes exist it changes nothing and leaves the
                // spinner for onBindViewHolder to hide.
                FirebaseDatabase.getInstance().getReference().child("Swipes")
                        .child(country).child(gender).child(combination).child("connections")
                        .child("right").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if(!snapshot.exists()){
                            NoLikesText.setVisibility(View.VISIBLE);
                            MainProgressbar.setVisibility(View.INVISIBLE);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // Called only after combination is assigned, because the query built in AsyncTasks
                // uses it as a path segment.
                CheckPayment();
                }catch (Exception e){
                    MainProgressbar.setVisibility(View.INVISIBLE);
                    Toast.makeText(_context, "something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the FirebaseUI options off the main thread and attaches the adapter on the main
     * thread. No data is fetched in doInBackground; reading starts only when the adapter listens
     * in onPostExecute.
     */
    private class AsyncTasks extends AsyncTask<String, String, FirebaseRecyclerOptions<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FirebaseRecyclerOptions<User> doInBackground(String... strings) {
            // Rows are ordered by their time child, and startAt with a string value skips rows
            // whose time is missing or numeric, since in Realtime Database ordering those sort
            // before strings.
            Query query = FirebaseDatabase.getInstance().getReference().child("Swipes")
                    .child(country).child(gender).child(combination).child("connections")
                    .child("right").orderByChild("time").startAt("0");
            // Binding the lifecycle owner lets FirebaseUI stop listening when this fragment is
            // stopped; the explicit startListening in onPostExecute begins the reads at once.
            return new FirebaseRecyclerOptions.Builder<User>()
                    .setQuery(query,User.class).setLifecycleOwner(TabLikes.this).build();
        }

        @Override
        protected void onPostExecute(FirebaseRecyclerOptions<User> userFirebaseRecyclerOptions) {
            FirebaseRecyclerAdapter<User, LikesVisitsViewHolder> adapter = new FirebaseRecyclerAdapter<User, LikesVisitsViewHolder>(userFirebaseRecyclerOptions) {
                @Override
                protected void onBindViewHolder(@NonNull LikesVisitsViewHolder holder, int position, @NonNull User model) {

                    // Hidden only when a row binds, so the spinner and empty text disappear once
                    // at least one like is on screen.
                    MainProgressbar.setVisibility(View.INVISIBLE);
                    NoLikesText.setVisibility(View.INVISIBLE);
                    ShapeAppearanceModel.Builder builder = holder.shapeableImageView.getShapeAppearanceModel().toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, 10)
                                .setTopRightCorner(CornerFamily.ROUNDED, 10)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 10)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 10);
                        holder.shapeableImageView.setShapeAppearanceModel(builder.build());

                    // The new badge shows until setIsseen writes seen for this row, after which
                    // the live adapter rebinds it without the badge.
                    if(model.isSeen()){
                        holder.newPersonText.setVisibility(View.INVISIBLE);
                    }else{
                        holder.newPersonText.setVisibility(View.VISIBLE);
                    }

                    // Unlock rule: a completed payment shows every photo plainly; otherwise each
                    // row's own paid flag decides, and any exception while reading that flag is
                    // treated as unpaid, giving a blurred photo with the coin overlay.
                    if(isPaid){
                        Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.shapeableImageView);
                        holder.coinLinear.setVisibility(View.INVISIBLE);
                    }else{
                        try{
                            if(model.isPaid()){
                                Picasso.get().load(model.getPhoto()).fit().centerCrop().into(holder.shapeableImageView);
                                holder.coinLinear.setVisibility(View.INVISIBLE);
                            }else{
                                holder.coinLinear.setVisibility(View.VISIBLE);
                                Picasso.get().load(model.getPhoto()).fit().transform(new BlurTransformation(_context, 40, 3))
                                        .centerCrop().into(holder.shapeableImageView);
                            }

                        }catch (Exception e){
                            holder.coinLinear.setVisibility(View.VISIBLE);
                            Picasso.get().load(model.getPhoto()).fit().transform(new BlurTransformation(_context, 40, 3))
                                    .centerCrop().into(holder.shapeableImageView);
                        }
                    }

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           // The outer catch ignores any failure, for example parseInt throwing on
                           // a non-numeric stored coin value, so the tap then does nothing.
                           try{
                               if(isPaid){
                                   new OppUser(_context,model.getUser(),interest,userid,model.getCountry(),
                                           getActivity().getSupportFragmentManager()).ShowDialog();
                                   setIsseen(model.getUser());
                               }else{
                                   try{
                                       if(model.isPaid()){
                                           new OppUser(_context,model.getUser(),interest,userid,model.getCountry(),
                                                   getActivity().getSupportFragmentManager()).ShowDialog();
                                           setIsseen(model.getUser());
                                       }else{
                                           // Coins come from the local Paper store under key "0",
                                           // defaulting to "0". A stored "35" passes the check and
                                           // opens the spend dialog; "15" opens the payment sheet
                                           // instead.
                                           String Coins = Paper.book().read("0", "0");
                                           if(Integer.parseInt(Coins) >= 20){
                                               //spend coins
                                               ShowDialog(Coins, model.getUser());

                                           }else{
                                               PaymentOptionDialog paymentOptionDialog = new PaymentOptionDialog(getActivity(),"likes",userid,
                                                       HomeGround.isTokenAvailable,model.getUser());
                                               paymentOptionDialog.showBottomSheet();

                                           }
                                       }
                                   }catch (Exception e){
                                       // Same coin check as above, reached when reading the row's
                                       // paid flag throws.
                                       String Coins = Paper.book().read("0", "0");
                                       if(Integer.parseInt(Coins) >= 20){
                                           //spend coins
                                           ShowDialog(Coins, model.getUser());

                                       }else{
                                           PaymentOptionDialog paymentOptionDialog = new PaymentOptionDialog(getActivity(),"likes",userid,
                                                   HomeGround.isTokenAvailable,model.getUser());
                                           paymentOptionDialog.showBottomSheet();

                                       }
                                   }

                               }
                           }catch (Exception e){}
                        }
                    });

                }

                @NonNull
                @Override
                public LikesVisitsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.likes_visits_layout, parent, false);
                    return new LikesVisitsViewHolder(view);
                }
            };
            // Each call sets a new adapter on the grid, replacing any previous one.
            recyclerView.setAdapter(adapter);
            adapter.startListening();

        }
    }

    /**
     * Asks for confirmation, then on approve marks the liker's row paid in the Realtime Database
     * and writes the reduced balance to the user's Firestore document. For example, Coins "35"
     * becomes 15 and is stored as the string "15". Neither write has a completion handler, and
     * decline only closes the dialog.
     */
    private void ShowDialog(String Coins, String User) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Swipes")
                .child(country).child(gender).child(combination).child("connections").child("right");
            new AlertDialog.Builder(_context)
                .setTitle("You are about to spend 20 coins")
                .setPositiveButton("approve", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting paid on the row makes the live adapter rebind it, so its next
                        // bind shows the photo unblurred.
                        databaseReference.child(User).child("paid").setValue(true);
                        int Coinss = Integer.parseInt(Coins) - 20;

                        Map<String, Object> updateCoins = new HashMap<>();
                        // Kept as a String to match the string form used for the coin count read
                        // from Paper.
                        updateCoins.put("coins", String.valueOf(Coinss));

                        FirebaseFirestore.getInstance().collection("Users")
                                .document(userid).update(updateCoins);

                        ProfileFragment.newInstance();
                        LikesFragment.newInstance();
                    }
                }).setNegativeButton("decline", null)
                .show();
    }

    /**
     * Marks the row seen so the new badge disappears on its next bind; like ShowDialog, it needs
     * combination to be set already.
     */
    private void setIsseen(String User) {
        FirebaseDatabase.getInstance().getReference().child("Swipes")
                .child(country).child(gender).child(combination)
                .child("connections").child("right")
                .child(User).child("seen").setValue(true);
    }

    /**
     * Only the exact stored value "complete" under the "notpaid" key turns isPaid on; null or any
     * other value leaves it false. isPaid is decided before AsyncTasks starts, so rows never bind
     * before it is set.
     */
    private void CheckPayment() {
        String pay = Paper.book().read("notpaid");
        if(pay != null){
            if(pay.equals("complete")){
                isPaid = true;
            }
        }

        new AsyncTasks().execute();
    }

    private void init(View mView) {
        recyclerView = mView.findViewById(R.id.recycler_likesvisits);
        // Two columns per row.
        layoutManager = new GridLayoutManager(_context, 2);
        MainProgressbar = mView.findViewById(R.id.progress_bar_likesvisits);
        NoLikesText = mView.findViewById(R.id.no_likes_text);

        recyclerView.setVisibility(View.VISIBLE);
        // Keeps up to 20 off-screen rows bound so scrolling back reuses them without rebinding.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(layoutManager);
    }
}
