/*
 * Shows the user's own jokes in a pull-to-refresh list, loading them off the main thread through
 * GetMisBromasDao and showing them with MyJokeRecyclerAdapter. A load is started when the fragment
 * becomes visible, on every resume and on the swipe gesture. Each GetMyJokesTask run fetches the
 * list in the background, then on the main thread stores it in listjokes, inserts an ad
 * placeholder when ads are on, swaps or builds the adapter, reapplies the current search text and
 * toggles the empty-state view. Settings from newInstance live in static fields shared by every
 * instance, and audio playback is stopped whenever the screen is hidden, stopped or reloaded.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.MyJokeRecyclerAdapter;
import com.oblelia.app.jokesphone.huawei.dao.GetMisBromasDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class MyJokesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeLayout;
    RecyclerView list;
    MyJokeRecyclerAdapter adapter;
    List<Bromas> listjokes;
    static TextView creditText;
    static boolean isAdmob,rec_local,showContestador, showLegal;
    Context context;
    static MyJokesFragment fragment;
    LinearLayout textInfo;
    private String textoBuscadoActual = "";
    private Trace myJokesTrace;

    /**
     * The flags and credit view go into static fields, not the fragment's arguments, so each call
     * overwrites them for every existing instance too.
     */
    public static MyJokesFragment newInstance(TextView textCredit, boolean show_admob, boolean recording_local, boolean contest, boolean legalIssue){
        MyJokesFragment myjokes_fragment = new MyJokesFragment();
        creditText = textCredit;
        isAdmob = show_admob;
        rec_local = recording_local;
        showContestador = contest;
        showLegal = legalIssue;
        return  myjokes_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context stays null until this runs, and setUserVisibleHint uses that to skip loading
        // before attachment.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("MyJokesFragment","onCreateView");
        // Static reference returned by instance(); whichever instance inflates its view last wins.
        fragment = this;
        View rootView = inflater.inflate(R.layout.myjokes_screen, container, false);
        list = rootView.findViewById(R.id.myJokes);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        textInfo = rootView.findViewById(R.id.textInfo);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Firebase Performance Monitoring - Iniciar traza para pantalla Mis Bromas
            if (myJokesTrace == null) {
                // The null check keeps one trace per visible stretch, so a repeated true hint does
                // not start a second one; the trace is stopped and cleared when the fragment is
                // hidden.
                myJokesTrace = FirebasePerformance.getInstance().newTrace("Screen_User_Pranks");
                myJokesTrace.start();
            }
            // Before it is attached there is no context or view yet; onResume loads the list then.
            if (context == null) return;

            // Actualizar la lista de bromas cuando el fragment se hace visible
            if (listjokes == null) {
                // With a swipe layout the spinner is shown here and the task runs in update mode;
                // if no adapter exists yet, onPostExecute still builds one.
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                    new GetMyJokesTask(true).execute();
                } else {

                // With update false, onPostExecute builds a fresh adapter.
                new GetMyJokesTask(false).execute();
                }

                }
            else{
                if (swipeLayout != null) {
                swipeLayout.setRefreshing(true);
                new GetMyJokesTask(true).execute();
                }
            }

            if (creditText != null) {
                Utils.refreshCredits(context,creditText);
            }
            // Sent on each visible transition that has a context, not once per fragment.
            Utils.sendEventAnalytics(context, "MKT_Mis_Bromas");

        } else {
            // Firebase Performance Monitoring - Detener traza para pantalla Mis Bromas
            if (myJokesTrace != null) {
                myJokesTrace.stop();
                myJokesTrace = null;
            }
            
            // Cuando el fragment se oculta, detenemos cualquier reproductor que esté corriendo
            if(adapter != null) {
                adapter.stopAudio();
            }
        }
    }
    @Override
    public void onRefresh() {
        // The swipe gesture already shows the spinner, so only the load is started.
        new GetMyJokesTask(true).execute();
    }


    //Poner las bromas
    @Override
    public void onResume() {
        super.onResume();
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
        // Runs on every resume, independently of the visibility hint.
        new GetMyJokesTask(true).execute();

        }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void stopAudio() {
    }

    public void onStop() {
        super.onStop();
        if(adapter != null) adapter.stopAudio();
    }

    public void filtrarPorTexto(String text){
        // Kept so every later load reapplies it; if no adapter exists yet, the filter only takes
        // effect once the first load finishes.
        textoBuscadoActual = text;
        if (adapter != null){
            adapter.filtrarPorTexto(text);
        }

    }

    // Carga de mis bromas en segundo plano
    class GetMyJokesTask extends AsyncTask<Void, Void,String[]> {
        /**
         * true reuses an existing adapter through swap; false always builds a new adapter and
         * shows the spinner in onPreExecute.
         */
        boolean update;
        List<Bromas> jokes;
        public GetMyJokesTask(boolean update) {
            this.update = update;
        }

        @Override
        protected void onPreExecute() {
            if(!update) {
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(true);
                }

            }
            // Playback stops before the rows are replaced, so no audio keeps running for a row
            // that may disappear.
            if(adapter != null) adapter.stopAudio();
        }

        @Override
        protected String[] doInBackground(Void... unused) {
            // Obtenemos la lista de mis bromas
            jokes = GetMisBromasDao.getBromasList(context);
            // The result is unused; the fetched list reaches onPostExecute through the jokes
            // field.
            return null;
        }

        @Override
        protected void onPostExecute(String[] unused) {
            if (jokes != null) {
                listjokes = jokes;
                if(isAdmob){
                    Bromas adItem = new Bromas();
                    adItem.setIsAd(true);
                    // The placeholder becomes the fourth row when there are more than three jokes,
                    // else the last row: 5 jokes put it at index 3 in a list of 6, 2 jokes put it
                    // at index 2.
                    if (listjokes.size()>3) {
                        listjokes.add(3,adItem);
                    }else {
                        listjokes.add(adItem);
                    }
                }
                if(update && adapter != null){
                    // swap receives a copy, so later changes to listjokes do not reach the
                    // adapter's data.
                    adapter.swap(new ArrayList<>(listjokes));
                }else {
                    // A new adapter gets listjokes itself, the static flags and the RecyclerView.
                    adapter = new MyJokeRecyclerAdapter(getActivity(), listjokes, context, rec_local, isAdmob,showContestador,showLegal,list);
                    list.setAdapter(adapter);
                }
                
                // Aplicar filtro si hay texto de búsqueda activo
                if (!textoBuscadoActual.trim().isEmpty()) {
                    adapter.filtrarPorTexto(textoBuscadoActual);
                }
                
                // With ads on, the placeholder makes the size at least 1, so the empty-state view
                // stays hidden even with no jokes.
                if (listjokes.size() ==0) {
                    textInfo.setVisibility(View.VISIBLE);
                } else {
                    textInfo.setVisibility(View.GONE);
                }
            } else {
                // A null fetch leaves the previous list and adapter untouched; only the spinner is
                // stopped below.
                Log.v("ListFragment", "List Jokes null");
            }
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            if(update) swipeLayout.setRefreshing(false);

        }

    }

    // Devuelve la última instancia que creó su vista
    public static MyJokesFragment instance() {
        // Returns null until some instance has run onCreateView.
        return fragment;
    }
}
