/*
 * Sets up the tabbed home screen and, on creation, starts three separate background jobs. One is a
 * single Realtime Database read of the phone number, one is a live Firestore listener that copies
 * the coin balance into Paper, and one is a Daraja auth request whose callback sets the static
 * token flag. The uid field is shared by these jobs and by setOnlineStatus, which onStart and
 * onStop call to write presence. The Firestore listener is kept so that onDestroy can remove it.
 */
package com.prilafen.connect;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.prilafen.connect.Common.Common;
import com.prilafen.connect.Util.DarajaListener;
import com.prilafen.connect.Util.Settings;
import com.prilafen.connect.model.AccesToken2;
import com.google.android.material.tabs.TabLayout;
import com.prilafen.connect.Util.TabPages;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;

import io.paperdb.Paper;

/**
 * Home screen of the newer screens: swipe, people, nearby, likes, messages and profile tabs. It
 * also caches the user id, phone and coin balance with Paper and fetches the Daraja token that
 * PaymentOptionDialog needs, and marks the user online while it shows.
 */
public class HomeGround extends AppCompatActivity {
    /**
     * Becomes true once daraja has its access token.
     */
    public static boolean isTokenAvailable = false;
    /**
     * Static, so other classes reach the client as HomeGround.daraja. Each onCreate replaces it
     * with a new client.
     */
    public static Daraja daraja;
    /**
     * Kept only so that onDestroy can detach the listener. Without that, the listener would go on
     * writing to Paper after the screen is gone.
     */
    private ListenerRegistration coinsListener;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_ground);
        Paper.init(this);

        // A signed-in user is required here. The uid is also cached in Paper under Common.USERID
        // for code that reads the book.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Paper.book().write(Common.USERID, userId);

        // A single read rather than a listener, so the phone is fetched once each time the screen
        // is created.
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("phone")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String phone = snapshot.getValue(String.class);
                        // Paper does not store null values.
                        if (phone != null) {
                            Paper.book().write(Common.phone, phone);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

        // The balance is spent and bought elsewhere, so it is followed live.
        coinsListener = FirebaseFirestore.getInstance().collection("Users").document(userId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException error) {
                        // The snapshot is null when the listener reports an error, and the field
                        // is null before the document has any coins. In either case the cached
                        // balance is left as it was. The balance is stored as a string.
                        if (snapshot != null && snapshot.getString("coins") != null) {
                            Paper.book().write(Common.COINS, snapshot.getString("coins"));
                        }
                    }
                });

        // A new instance has no token until its auth call answers.
        isTokenAvailable = false;
        // The credentials come from Settings. On success only the flag changes; this screen does
        // not keep the token object.
        daraja = Daraja.with(Settings.CONSUMER_KEY, Settings.CONSUMER_SECRET, new DarajaListener<AccesToken2>() {
            @Override
            public void onResult(@NonNull AccesToken2 accesToken2) {
                isTokenAvailable = true;
            }

            @Override
            public void onError(String err) {
                // Errors are only logged, and isTokenAvailable stays false.
                Log.d("Daraja", err);
            }
        });

        // The six titles and the six fragment classes are given in matching order, so a new tab
        // needs an entry in both.
        TabPages.show(getSupportFragmentManager(), (TabLayout) findViewById(R.id.tabLayout), (ViewPager) findViewById(R.id.pager),
                new String[]{"Swipe", "People", "Nearby", "Likes", "Chats", "Profile"},
                SwipeFragment.class, Tabone.class, Tabtwo.class, LikesFragment.class, MessageFragment.class, ProfileFragment.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With onStop this forms a pair: the user is marked online while the screen is visible and
        // offline once it is hidden, including when another activity covers it.
        setOnlineStatus(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setOnlineStatus(false);
    }

    /** The presence the other screens read: Tokens and Users in the Realtime Database, and the Users document. */
    private void setOnlineStatus(boolean online) {
        // Five writes go out and none of them is waited on. ServerValue.TIMESTAMP and
        // FieldValue.serverTimestamp take the time from the server, not from the device clock.
        DatabaseReference UserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId);
        FirebaseDatabase.getInstance().getReference().child("Tokens").child(userId).child("online").setValue(online);
        UserRef.child("online").setValue(online);
        UserRef.child("lastseen").setValue(ServerValue.TIMESTAMP);

        Map<String, Object> map = new HashMap<>();
        map.put("online", online);
        map.put("lastseen", FieldValue.serverTimestamp());
        // Firestore update fails when the Users document does not exist, and that failure is not
        // observed here.
        FirebaseFirestore.getInstance().collection("Users").document(userId).update(map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the coin listener that was registered in onCreate.
        coinsListener.remove();
    }
}
