package com.oblelia.app.jokesphone.huawei.pageradapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.oblelia.app.jokesphone.huawei.fragments.ComprasAndroidFragment;
import com.oblelia.app.jokesphone.huawei.fragments.ConfigFragment;
import com.oblelia.app.jokesphone.huawei.fragments.ListFragment;
import com.oblelia.app.jokesphone.huawei.fragments.MyJokesFragment;

/**
 * Pages are built lazily by getItem; the tab count comes from the constructor, not from Titles.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final boolean showContestador;
    private final boolean showLegal;
    CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
    Context context;
    TextView creditText;
    private final boolean isAdmob;
    private final boolean rec_local;

    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs, Context cntxt, TextView mCreditText, boolean isadmob, boolean rec_local, boolean showContestador, boolean showLegal) {
        super(fm);
        Titles = mTitles;
        NumbOfTabs = mNumbOfTabs;
        context = cntxt;
        creditText = mCreditText;
        isAdmob = isadmob;
        this.rec_local = rec_local;
        this.showContestador = showContestador;
        this.showLegal = showLegal;
    }

    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {

        // Position 0 is the list, 1 is my jokes and 2 is purchases. Every other position gets a
        // ConfigFragment, including any past 3 when NumbOfTabs is larger.
        if (position == 0) { // if the position is 0 we are returning the First tab
            Bundle b = new Bundle();
            b.putBoolean("isAdmob", isAdmob);
            ListFragment frag = ListFragment.newInstance(creditText);
            // setArguments replaces whatever arguments newInstance attached, so this fragment
            // receives only the isAdmob flag.
            frag.setArguments(b);
            return frag;
        } else if (position == 1) {
            return MyJokesFragment.newInstance(creditText, isAdmob, rec_local, showContestador, showLegal);
        } else if (position == 2) {
            return ComprasAndroidFragment.newInstance();
        } else {
            return ConfigFragment.newInstance(true);
        }

    }

    // This method return the titles for the Tabs in the Tab Strip


    @Override
    public CharSequence getPageTitle(int position) {
        // Always null; Titles is stored but not read here.
        return null;
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        return NumbOfTabs;
    }

    /**
     * Without super, saved fragment states are not restored, so after recreation getItem builds a
     * fresh fragment for each page.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        //NO SE LLAMA A SUPER

    }
}
