/*
 * Supplies a spinner as the whole dialog content, built in onCreateView each time the view is
 * created, so no layout file is involved.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * Progress dialog: an indeterminate spinner, built in code, shown while a request runs. The caller
 * shows and dismisses it.
 */
public class LoadingFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity supplies the context, which is present here because the fragment is attached
        // whenever onCreateView runs.
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
