/*
 * Opens the member-get-member page: onCreate passes host the toolbar layout, the recommend title
 * and a new MGMFragment, which is built on every create but added only on a fresh start.
 */
package com.oblelia.app.jokesphone.huawei;

import android.os.Bundle;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.fragments.MGMFragment;

/**
 * Screen that hosts MGMFragment: the member-get-member page, chosen when the status mgm_method is "a".
 */
public class MGMActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host(savedInstanceState, R.layout.activity_privacy_policy, R.string.recomendar, new MGMFragment());
    }
}
