/*
 * Shows the terms through host with its own layout and no fragment, so the page text comes from
 * activity_terms itself and nothing is added to a container.
 */
package com.oblelia.app.jokesphone.huawei;

import android.os.Bundle;

import com.oblelia.app.jokesphone.R;

/**
 * Screen with the terms and conditions. Non-activity callers start it with FLAG_ACTIVITY_NEW_TASK.
 */
public class TermsActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host(savedInstanceState, R.layout.activity_terms, R.string.terminos, null);
    }
}
