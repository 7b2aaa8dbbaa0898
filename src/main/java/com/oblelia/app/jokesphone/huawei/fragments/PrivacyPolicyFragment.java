/*
 * Inflates the policy layout and puts the policy string into its policyText view each time the
 * view is created.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblelia.app.jokesphone.R;

/**
 * Shows the privacy policy text. PrivacyPolicyActivity hosts it.
 */
public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        TextView policyText = v.findViewById(R.id.policyText);
        policyText.setText(R.string.privacy_policy_text);

        return v;
    }
}
