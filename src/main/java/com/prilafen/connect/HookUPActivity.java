/*
 * Shows a two-tab pager by passing the layout's tab bar and pager to TabPages, with two titles and
 * two fragment classes in matching order.
 */
package com.prilafen.connect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prilafen.connect.Util.TabPages;

/**
 * Hook-ups: people to hook up with and the requests received, in two tabs.
 */
public class HookUPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hook_up);

        TabPages.show(getSupportFragmentManager(), (TabLayout) findViewById(R.id.tabLayout), (ViewPager) findViewById(R.id.pager),
                new String[]{"Hook ups", "Requests"},
                hookupTab.class, RequestTab.class);
    }
}
