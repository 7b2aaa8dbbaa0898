/*
 * Shows the joke list in a swipe-to-refresh RecyclerView together with the user's credit. When the
 * page becomes visible it loads the list once, refreshes the credit text and logs an analytics
 * event; a swipe reloads the list. GetExampleJokesTask fetches the jokes off the main thread. Back
 * on the main thread it may insert an ad placeholder, then either swaps the data into the existing
 * adapter or builds a new one. RefreshCreditTask shows the cached credit at once, fetches the
 * current value when a network is available, and stores it for next time.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.adapter.ExamplesRecyclerAdapter;
import com.oblelia.app.jokesphone.huawei.dao.CreditDao;
import com.oblelia.app.jokesphone.huawei.dao.GetTopTenDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.List;

public class ExamplesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set to the instance whose view was created most recently; instance() returns it, or null
     * before any view exists.
     */
    static ExamplesFragment fragment;
    MainActivity activity;
    ExamplesRecyclerAdapter adapter;
    RecyclerView list;
    /**
     * Static, and set by newInstance, so the last call's TextView and ad flag apply to every
     * instance.
     */
    static TextView creditText;
    static boolean isAdmob;
    List<Bromas> listjokes;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeLayout;
    Context context;

    /**
     * The arguments go into static fields rather than onto the new instance.
     */
    public static ExamplesFragment newInstance(TextView textCredit, boolean isadmob) {
        ExamplesFragment f = new ExamplesFragment();

        creditText = textCredit;
        isAdmob = isadmob;

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("ExamplesFragment", "onCreateView");
        fragment = this;
        // The hosting activity must be a MainActivity or this cast throws.
        activity = ((MainActivity)getActivity());

        View v = inflater.inflate(R.layout.examples_screen, container, false);
        list = v.findViewById(R.id.exampleJokes);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = v.findViewById(R.id.progressBar);
        context = getActivity();

        swipeLayout = v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The pager marks its first page visible before this view exists: that page loads now.
        if (getUserVisibleHint()) setUserVisibleHint(true);
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Before onCreateView there is no context yet; onCreateView comes back here.
            if (context == null) return;
            // Loads only while no list is held. A failed load leaves listjokes null, so the next
            // visit retries.
            if(listjokes == null) {
                // When the swipe layout exists, its spinner shows progress and the task runs in
                // update mode; otherwise the task shows the progress bar.
                if(swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                    new GetExampleJokesTask(true).execute();
                } else
                    new GetExampleJokesTask(false).execute();
            }

            // The credit refreshes on every visit, unlike the list, which loads only while none is
            // held.
            if (creditText != null)
                new RefreshCreditTask().execute();

            // Track the number of loads of this section
            Utils.sendEventAnalytics(context, "MKT_Ejemplos");

        } else if (adapter != null){
            ExamplesRecyclerAdapter.stopAudio();
        }
    }


    @Override
    public void onRefresh() {
        // The swipe layout already shows its spinner here; onPostExecute turns it off because
        // update is true.
        new GetExampleJokesTask(true).execute();
    }

    public static ExamplesFragment instance()
    {
        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            ExamplesRecyclerAdapter.stopAudio();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("ListFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class GetExampleJokesTask extends AsyncTask<Void, Void, String[]>
    {
        boolean update;
        List<Bromas> jokes;
        public GetExampleJokesTask(boolean update)
        {
            this.update = update;
        }

        @Override
        protected void onPreExecute()
        {
            // The progress bar is only used for loads that are not in update mode.
            if(!update) {
                if(progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }

            if(adapter != null) {
                ExamplesRecyclerAdapter.stopAudio();
            }
        }

        @Override
        protected String[] doInBackground(Void... noargs)
        {
            // The task's field is written on the background thread and read in onPostExecute. A
            // null result leaves the held list and the adapter as they were.
            jokes = GetTopTenDao.getTopTenList(Utils.getDID(context),context);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result)
        {
            // A failed fetch keeps the previous list and adapter untouched.
            if(jokes != null)
            {
                listjokes = jokes;
                if(isAdmob) {
                    Bromas adItem = new Bromas();
                    adItem.setIsAd(true);
                    // The ad placeholder goes at index 3, the fourth row. With 10 jokes it becomes
                    // row 4 of 11; with 2 jokes it is appended at index 2. This modifies the list
                    // the DAO returned, so that list must allow adds.
                    if (listjokes.size() > 3)
                        listjokes.add(3, adItem);
                    else
                        listjokes.add(adItem);
                }

                Log.v("ListFragment", "List Jokes size:"+listjokes.size());
                // A fresh adapter is built on the first load and on any load not in update mode.
                // Its constructor replaces the shared media player and dialog.
                if(update && adapter != null) {
                    adapter.swap(listjokes);
                }
                else {
                    adapter = new ExamplesRecyclerAdapter(getActivity(), listjokes, context, list);
                    list.setAdapter(adapter);
                }
            }
            else
                Log.v("ListFragment", "List Jokes null");

            if(progressBar != null)
                progressBar.setVisibility(View.GONE);

            // Update-mode tasks are only started while the swipe layout exists, so it is non-null
            // here.
            if(update)
                swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Updates the user's credit in the background
     */
    class RefreshCreditTask extends AsyncTask<Void, Void, String[]>
    {
        /**
         * -99 means no value was fetched, either because there was no network or because the DAO
         * returned that value. In both cases onPostExecute leaves the text and the cache as they
         * are.
         */
        int credit = -99;

        public RefreshCreditTask() {
        }

        @Override
        protected void onPreExecute()
        {
            try {
                // The cached value is shown before the network call, so the text is never blank
                // while the fetch runs. Any failure here is ignored.
                int lastCredit = DataStore.lastCredit;
                String info = String.format(context.getResources().getString(R.string.creditos), lastCredit);
                creditText.setText(info);
            }catch(Exception e)
            {}
        }

        @Override
        protected String[] doInBackground(Void... noargs)
        {
            if(Utils.isNetworkAvailable(context))
            {
                credit = CreditDao.getUserCredit(Utils.getDID(context), context);
                Log.v("ExamplesFragment", "RefreshCredit returns: "+credit);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] result)
        {
            if(credit != -99) {
                String info = String.format(context.getResources().getString(R.string.creditos), credit);
                creditText.setText(info);
                // The value is cached so that the next onPreExecute in any instance shows it
                // straight away.
                DataStore.lastCredit = credit;
            }
        }
    }
}
