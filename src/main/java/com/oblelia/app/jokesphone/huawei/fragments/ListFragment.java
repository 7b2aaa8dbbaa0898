/*
 * Shows the phone-joke dialplan as a swipe-to-refresh list, with search filtering, scroll-depth
 * analytics and a jump to a requested audio. GetListJokesTask fetches the items off the main
 * thread for the selected language, falling back to the saved country. It then optionally inserts
 * an ad row, publishes the list to DataStore.mDialplanItems and either binds a new
 * ListRecyclerAdapter or swaps the existing one; any active search text is reapplied through
 * filtrarPorTexto. Loads start from onActivityCreated, from setUserVisibleHint when nothing is
 * loaded yet, from a swipe and from reloadDialplanWithChc. The scroll listener records the events
 * it has sent in sentPositions, which is cleared on resume and after each reload so the events can
 * fire again.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.adapter.ListRecyclerAdapter;
import com.oblelia.app.jokesphone.huawei.dao.DialplanDao;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.data.MediaPlayerManager;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    Context context;
    /**
     * Shared by every instance; set by newInstance and only checked for null before credits are
     * refreshed.
     */
    static TextView creditText;
    /**
     * The fragment whose view was created most recently, exposed through instance(); null until
     * onCreateView runs.
     */
    static ListFragment fragment;

    MainActivity activity;
    /**
     * Read from the arguments Bundle in onCreateView; when true, each load inserts an ad row.
     */
    private boolean isAdmob;
    ListRecyclerAdapter adapter;
    /**
     * The full loaded list, including any ad row; null until the first successful load, which is
     * how setUserVisibleHint and filtrarPorTexto tell whether data exists.
     */
    List<DialplanItem> listjokes;

    /**
     * Scroll thresholds already reported (10, 20, ...) plus -1 as the marker for the end-of-list
     * event, so each event fires at most once per list.
     */
    private final Set<Integer> sentPositions = new HashSet<>();
    private int lastScrolledPosition = -1;
    /**
     * The current search text, reapplied after every reload so that a refresh keeps the filter.
     */
    private String textoBuscadoActual = "";
    /**
     * Performance trace that runs while the page is visible; started and stopped in
     * setUserVisibleHint.
     */
    private Trace dialplanTrace;

    RecyclerView list;
    SwipeRefreshLayout swipeLayout;

    /**
     * Stores the credit view statically, not on the instance. The caller must also set an
     * arguments Bundle carrying the isAdmob flag before the view is created, because onCreateView
     * reads it.
     */
    public static ListFragment newInstance(TextView credit_text) {
        ListFragment fragment = new ListFragment();
        creditText = credit_text;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context must be set before any load, because the task and the visibility handler both
        // depend on it.
        context = this.getActivity();
        //Analytics
        Utils.sendEventAnalytics(context, "MKT_Listado");

        activity = (MainActivity) getActivity();
        // Initial load with update false, so onPreExecute turns the spinner on itself and
        // onPostExecute builds a new adapter.
        new GetListJokesTask(false).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Detectar si admob está activo en este canal o no
        isAdmob = getArguments().getBoolean("isAdmob");

        Log.v("ListFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // Published for instance(); overwritten by whichever fragment created its view last.
        fragment = this;

        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        list = rootView.findViewById(R.id.recyclerView);
        // set a LinearLayoutManager to handle Android
        // RecyclerView behavior
        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int totalItems = layoutManager.getItemCount();

                // Language for the event payload, falling back to the saved country when no
                // language is chosen; the load task uses the same rule.
                String lang = Utils.getSelectedLanguage(context);
                if (lang == null || lang.trim().isEmpty()) {
                    lang = Utils.getCountrySaved(context);
                }

                // Umbral en múltiplos de 10 de los elementos vistos
                int nextThreshold = ((lastVisible + 1) / 10) * 10;
                // The threshold is the number of rows seen, rounded down to a multiple of 10:
                // lastVisible 23 gives (24/10)*10 = 20, so DEV_Scroll_20 is sent once. Only the
                // current multiple is checked, so a fling from row 5 to row 35 reports 30 but not
                // 10 or 20. Below 10 rows nothing is sent.
                if (nextThreshold >= 10
                        && !sentPositions.contains(nextThreshold)
                        && lastVisible >= nextThreshold - 1) {
                    sendScrollEvent("DEV_Scroll_" + nextThreshold, lang, totalItems);
                    sentPositions.add(nextThreshold);
                }

                // Fin del scroll (usuario está en el último audio)
                if (!sentPositions.contains(-1)
                        && lastVisible >= totalItems - 1) {
                    // Sent when the last row is visible. With an empty list, lastVisible is
                    // RecyclerView.NO_POSITION (-1) and totalItems is 0, so this fires as well.
                    // The -1 marker cannot collide with a threshold, since a threshold is always
                    // at least 10.
                    sendScrollEvent("DEV_Scroll_Fin", lang, totalItems);
                    sentPositions.add(-1);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("ListFragment", "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("ListFragment", "onResume");
        sentPositions.clear(); // Permite volver a enviar los eventos de scroll
        lastScrolledPosition = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playing audio when the fragment leaves the foreground.
        MediaPlayerManager.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Performance Monitoring
            if (dialplanTrace == null) {
                // Only one trace runs at a time: a new one is created when the page becomes
                // visible with none active, and the else branch stops and discards it when the
                // page is hidden.
                dialplanTrace = FirebasePerformance.getInstance().newTrace("Screen_Dialplan");
                dialplanTrace.start();
            }

            // Recargar el dialplan si aún no se ha cargado
            if (context != null) {
                // context stays null until onActivityCreated, so a visibility change before that
                // loads nothing here; onActivityCreated then starts the load itself.
                if (listjokes == null) {
                    // When the view exists, the spinner is switched on here and the task runs in
                    // update mode; without a view, the task is left to handle the spinner in
                    // onPreExecute.
                    if (swipeLayout != null) {
                        swipeLayout.setRefreshing(true);
                        new GetListJokesTask(true).execute();
                    } else {
                        new GetListJokesTask(false).execute();
                    }
                }

                if (creditText != null) {
                    // Refreshes MainActivity's static credit view; creditText only decides whether
                    // the call is made.
                    Utils.refreshCredits(context, MainActivity.userCreditText);
                }
            }
        } else {
            if (dialplanTrace != null) {
                dialplanTrace.stop();
                dialplanTrace = null;
            }

            MediaPlayerManager.stop();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe already shows the spinner, so the task runs in update mode and reuses the
        // adapter.
        new GetListJokesTask(true).execute();

        // Also reloads the languages behind the activity's language button, if that button exists.
        ImageButton imageButton = activity.findViewById(R.id.buttonLanguage);
        if (imageButton != null) {
            Utils.loadAndInitLanguages(activity, imageButton);
        }
    }

    /**
     * Case-insensitive substring match of the text against description, titulo and example; an
     * item matches if any of those non-null fields contains it, e.g. "gato" matches a titulo "El
     * Gato". Blank text restores a copy of the full list. Does nothing before the first load, and
     * when no adapter exists yet the view must already be created. The result replaces
     * DataStore.mDialplanItems, so other readers see only the matches.
     */
    public void filtrarPorTexto(String textoBuscado) {
        if (listjokes == null) return;

        // Saved before filtering so the load task can reapply it, including a blank value that
        // clears the filter.
        this.textoBuscadoActual = textoBuscado; // Guardamos la búsqueda
        List<DialplanItem> filtrados = new ArrayList<>();
        if (!textoBuscado.trim().isEmpty()) {
            String textoLower = textoBuscado.toLowerCase();

            for (DialplanItem item : listjokes) {
                if ((item.description != null && item.description.toLowerCase().contains(textoLower)) ||
                        (item.titulo != null && item.titulo.toLowerCase().contains(textoLower)) ||
                        (item.example != null && item.example.toLowerCase().contains(textoLower))) {
                    filtrados.add(item);
                }
            }

            // Enviar búsqueda
            try {
                // Only non-blank searches are reported to analytics.
                JSONObject params = new JSONObject();
                params.put("MKT_Contenido", textoBuscado);
                Utils.sendEventAnalyticsWithParams(context, "MKT_Buscador", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A copy, so the adapter never holds the same list object as listjokes.
            filtrados = new ArrayList<>(listjokes);
        }

        // Actualizar el DataStore con los resultados filtrados
        DataStore.mDialplanItems = filtrados;

        if (adapter == null) {
            adapter = new ListRecyclerAdapter(activity, filtrados);
            list.setAdapter(adapter);
        } else {
            adapter.swap(filtrados);
        }
    }


    public void reloadDialplanWithChc(String chcCode) {
        Log.d("Idioma", "Llamando reloadDialplan con chc: " + chcCode);
        // Saved first because doInBackground reads the selected language when it runs.
        Utils.saveLanguage(context, chcCode);  // Guarda el nuevo idioma
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
            new GetListJokesTask(true).execute();
        } else {
            new GetListJokesTask(false).execute();
        }
    }


    /**
     * Builds the payload from the language and the list size; on a JSON error the stack trace is
     * printed and the event is not sent.
     */
    private void sendScrollEvent(String eventName, String lang, int totalItems) {
        try {
            JSONObject params = new JSONObject();
            params.put("idioma", lang);
            params.put("total_items", totalItems);
            Utils.sendEventAnalyticsWithParams(context, eventName, params);
            Log.d("SCROLL_TRACK", "Evento enviado: " + eventName + " idioma: " + lang + " total: " + totalItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the first adapter row whose itemId equals audioToPlay, so while a search is active
     * only the filtered rows are searched. It scrolls that row to 25 pixels from the top, then
     * after 500 ms presses its speaker button. The delay gives the RecyclerView time to lay out
     * the row; if its holder is still not attached, nothing plays. If no row matches, nothing
     * happens.
     */
    public void scrollAndPlay(String audioToPlay) {
        if (adapter == null || list == null || listjokes == null) return;

        for (int i = 0; i < adapter.getItemCount(); i++) {
            DialplanItem item = adapter.getItem(i);
            if (item != null && audioToPlay.equals(item.itemId)) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(i, 25);

                int finalI = i;
                list.postDelayed(() -> {
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(finalI);
                    if (holder != null && holder.itemView != null) {
                        ImageButton playBtn = holder.itemView.findViewById(R.id.imageButtonSpeaker);
                        if (playBtn != null) {
                            playBtn.performClick();
                        }
                    }
                }, 500);
                break;
            }
        }
    }

    public static ListFragment instance() {
        return fragment;
    }

    /**
     * Loads the dialplan in the background. When update is true, the spinner is already on (from a
     * swipe or an explicit reload) and an existing adapter is swapped. When false, onPreExecute
     * starts the spinner and a new adapter is built. The result array is always null; the items
     * travel through the items field.
     */
    class GetListJokesTask extends AsyncTask<Void, Void, String[]> {
        boolean update;
        List<DialplanItem> items;

        public GetListJokesTask(boolean update) {
            this.update = update;
        }

        @Override
        protected void onPreExecute() {
            Log.v("ListFragment", "GetListJokesTask");

            //Activate Loading
            if (!update)
                if (swipeLayout != null && !((Activity) context).isFinishing())
                    swipeLayout.setRefreshing(true);

        }

        @Override
        protected String[] doInBackground(Void... params) {
            String did = Utils.getDID(context);
            String chc = Utils.getSelectedLanguage(context);
            // Same language fallback as the scroll listener: the saved country is used when no
            // language is selected.
            String selectedLanguage = (chc == null || chc.trim().isEmpty()) ? Utils.getCountrySaved(context) : chc;
            // On failure this may be null, and onPostExecute then leaves the current list and
            // adapter as they are.
            items = DialplanDao.getDialplanList(did, selectedLanguage, context);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // A new list restarts scroll reporting from scratch.
            sentPositions.clear();
            lastScrolledPosition = -1;

            if (items != null) {
                listjokes = items;
                //ADMOB
                if (isAdmob) {
                    DialplanItem adItem = new DialplanItem();
                    adItem.setIsAd(true);

                    // The ad row goes at index 3 for lists longer than 3 and at the end otherwise:
                    // with 10 items the ad is at position 3 of 11, with 2 items at position 2.
                    // This mutates the list returned by the DAO.
                    if (listjokes.size() > 3)
                        listjokes.add(3, adItem);
                    else
                        listjokes.add(adItem);
                }

                //Asignar la lista y refrescar
                DataStore.mDialplanItems = listjokes;

                // Aplica el filtro actual si existe
                if (!textoBuscadoActual.trim().isEmpty()) {
                    // filtrarPorTexto rebuilds DataStore and the adapter from the new listjokes,
                    // so the search survives the reload.
                    filtrarPorTexto(textoBuscadoActual);
                } else {
                    // Adapters always get a copy, so later filtering or ad insertion never changes
                    // the list they display.
                    if (update && adapter != null) {
                        // Actualizar adapter existente sin crear uno nuevo
                        adapter.swap(new ArrayList<>(listjokes));
                    } else {
                        adapter = new ListRecyclerAdapter(activity, new ArrayList<>(listjokes));
                        list.setAdapter(adapter);
                    }
                }
            } else {
                Log.v("ListFragment", "List Jokes null");
            }

            //Desactivar el swipeLayout
            if (swipeLayout != null && !((Activity) context).isFinishing())
                swipeLayout.setRefreshing(false);

            if (update)
                swipeLayout.setRefreshing(false);

            //Ir a reproducir un audio directamente
            if (DataStore.audio_to_play != null && !DataStore.audio_to_play.isEmpty()) {
                // A pending audio request is handled once, after the list is bound: the event is
                // sent, the row is scrolled to and played, and the request is cleared.
                String lang = Utils.getSelectedLanguage(context);
                if (lang == null || lang.trim().isEmpty()) {
                    lang = Utils.getCountrySaved(context);
                }
                sendScrollEvent("GoAudio_Scroll", lang, listjokes != null ? listjokes.size() : 0);
                scrollAndPlay(DataStore.audio_to_play);
                DataStore.audio_to_play = ""; // Limpiamos para evitar repeticiones
            }
        }
    }
}
