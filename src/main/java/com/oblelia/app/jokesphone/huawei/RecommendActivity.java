/*
 * Opens the refer-a-friend page through host with the toolbar layout and the recommend title, the
 * same title MGMActivity uses; the RecommendFragment is added only on a fresh start.
 */
package com.oblelia.app.jokesphone.huawei;

import android.os.Bundle;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.fragments.RecommendFragment;

/**
 * Screen that hosts RecommendFragment: the refer-a-friend page.
 */
public class RecommendActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host(savedInstanceState, R.layout.activity_privacy_policy, R.string.recomendar, new RecommendFragment());
    }
}
