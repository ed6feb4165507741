/*
 * Admin screen with two buttons that each give every profile under Profile/Kenya/Male or
 * Profile/Kenya/Female in the Realtime Database a new random ten-letter lastseen value. It also
 * has a Male and a Female tab, whose pages come from AdminTab inside a ViewPager. Each button
 * reads its node once and then issues one write per child. The tab bar and the pager are linked
 * both ways, so tapping a tab or swiping a page keeps them in step.
 */
package com.prilafen.connect;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.andremion.counterfab.CounterFab;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

public class ProfilesAdmin extends AppCompatActivity {
    private CounterFab femaleFab,maleFab;
    private int item;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles_admin);

        maleFab=findViewById(R.id.fab_views);
        maleFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single-value read runs once per tap, so the writes it triggers do not set off
                // the listener again.
                DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("Profile").child("Kenya").child("Male");
                itemreferences.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot ds:snapshot.getChildren()){
                            // Each child gets its own value. With 16 letters and ten positions
                            // there are 16^10 = 1,099,511,627,776 possible strings.
                            Random random=new Random();
                            String chara="abcdefghijklmnop";
                            String randlast="";
                            // Each pass appends one letter from a to p, giving a ten-letter value.
                            for (int i = 0; i < 10; i++) {
                                randlast+=chara.charAt(random.nextInt(chara.length()));
                            }
                            String itemkey = ds.getKey();
                            // The guard skips a child whose key is null, so child() is never
                            // called with null.
                            if (itemkey !=null) {
                                itemreferences.child(itemkey).child("lastseen").setValue(randlast);
                            }
                        }

                    }
                    // A failed read is ignored and nothing is written.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });



            }
        });
        femaleFab=findViewById(R.id.fab_likes);

femaleFab.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Same flow as the other button, applied to the Female node.
        DatabaseReference itemreferences = FirebaseDatabase.getInstance().getReference().child("Profile").child("Kenya").child("Female");
        itemreferences.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot ds:snapshot.getChildren()){
                    Random random=new Random();
                    String chara="abcdefghijklmnop";
                    String randlast="";
                    for (int i = 0; i < 10; i++) {
                        randlast+=chara.charAt(random.nextInt(chara.length()));
                    }
                    String itemkey = ds.getKey();
                    if (itemkey !=null) {
                        itemreferences.child(itemkey).child("lastseen").setValue(randlast);
                    }
                }

            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }
});
        // Tabs are added in the order Male then Female, giving positions 0 and 1. AdminTab is
        // passed that count of 2 to size its pages.
        final TabLayout tabLayout=findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Male"));
        tabLayout.addTab(tabLayout.newTab().setText("Female"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager=findViewById(R.id.pager);
        final AdminTab tabsadapter = new AdminTab(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(tabsadapter);
        // This listener moves the selected tab when the page is swiped, and the tab listener below
        // moves the pager when a tab is tapped. Both are needed for two-way sync.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // item is read once, right after the adapter is set, and is not updated when the page
        // changes.
        item = viewPager.getCurrentItem();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

}
