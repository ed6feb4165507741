/*
 * Builds a two-tab pager inside this fragment's own view. The nested tab pages are managed through
 * the child fragment manager, so they belong to this fragment and not to the host activity.
 */
package com.prilafen.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prilafen.connect.Util.TabVisits;
import com.google.android.material.tabs.TabLayout;
import com.prilafen.connect.Util.TabPages;

/**
 * Likes tab of HomeGround: who liked the user and who visited, in two tabs.
 */
public class LikesFragment extends Fragment {

    /**
     * Sets no arguments, so this is the same as calling the constructor.
     */
    public static LikesFragment newInstance() {
        return new LikesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_likes, container, false);

        TabPages.show(getChildFragmentManager(), (TabLayout) view.findViewById(R.id.tabLayout_likes), (ViewPager) view.findViewById(R.id.pager_likes),
                new String[]{"Likes", "Visits"},
                TabLikes.class, TabVisits.class);
        return view;
    }
}
