/*
 * Base for screens that show one page under a toolbar. Each subclass calls host from onCreate with
 * its layout, title and page, and host installs the toolbar as the action bar and adds the page to
 * the container view. The layout must hold the view toolbar, and also container when a fragment is
 * given.
 */
package com.oblelia.app.jokesphone.huawei;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.oblelia.app.jokesphone.R;

/**
 * Thin screen that shows one page of the app under a toolbar with a back arrow, like
 * PrivacyPolicyActivity does for the privacy policy.
 */
abstract class FragmentHostActivity extends AppCompatActivity {

    /**
     * Sets the layout and the toolbar. The fragment is added only on a fresh start: after
     * recreation the fragment manager restores it.
     */
    protected void host(Bundle savedInstanceState, int layout, int title, Fragment fragment) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(title);
        // Must come before getSupportActionBar below, which reads the action bar this call
        // installs.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null && fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }
}
