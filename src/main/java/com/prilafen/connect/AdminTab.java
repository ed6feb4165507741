/*
 * Feeds a fragment pager with two tab pages: position 0 creates a new maleTab, position 1 a new
 * femaleTab, and the page count is the tab count given to the constructor.
 */
package com.prilafen.connect;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class AdminTab extends FragmentStatePagerAdapter {
    int counttab;
    public AdminTab(FragmentManager fm, int tabCount){
        super(fm);
        this.counttab=tabCount;
    }
    @Override
    public Fragment getItem(int postion){
        switch (postion){
            case 0:
                return new maleTab();
            case 1:
                return new femaleTab();

            default:
                return null;

        }

    }
    @Override
    public int getCount(){
        return counttab;
    }

}
