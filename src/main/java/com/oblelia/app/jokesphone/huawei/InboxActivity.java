/*
 * Opens the message inbox: onCreate hands host the shared toolbar layout, the inbox title and a
 * new InboxFragment, which is added only on a fresh start.
 */
package com.oblelia.app.jokesphone.huawei;

import android.os.Bundle;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.fragments.InboxFragment;

/**
 * Screen that hosts InboxFragment: the inbox of messages.
 */
public class InboxActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host(savedInstanceState, R.layout.activity_privacy_policy, R.string.buzon, new InboxFragment());
    }
}
