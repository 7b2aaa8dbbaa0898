package com.oblelia.app.jokesphone.huawei.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.holder.RecyclerItemMyJokeViewHolder;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Most state is static, so each new adapter overwrites the shared player (releasing the one
 * before), dialogs, file path and joke list. Only the latest instance's objects are reachable
 * through these fields.
 */
public class MyJokeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    public static MyJokeRecyclerAdapter adapter;
    public static String filepath;
    public static MediaPlayer mediaPlayer;
    public static ImageButton speakerActive;
    public static ImageView contestadorActive;
    public static int positionActive = -1;
    public static ProgressDialog loading;
    public static String idJokeActive;
    private final Boolean admob;
    private final Boolean rec_local;
    private final Boolean showContestador;
    private final Boolean showLegal;
    public static List<Bromas> jokes;

    public List<Bromas> jokesFiltradas;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    public static ProgressDialog mProgressDialog;
    private final RecyclerView recyclerView;

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1111;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyJokeRecyclerAdapter(Activity activity,List<Bromas> jokes, Context mContext, Boolean rec_local,Boolean admob,
    Boolean showContestador,Boolean showLegal,
    RecyclerView recyclerView) {
        adapter=this;
        // The static list is the caller's list, not a copy. swap() clears and refills it in place.
        // jokesFiltradas is the adapter's own copy.
        MyJokeRecyclerAdapter.jokes = jokes;
        this.jokesFiltradas = new ArrayList<>(jokes);
        this.activity=activity;
        this.admob=admob;
        this.rec_local=rec_local;
        this.showContestador=showContestador;
        this.showLegal=showLegal;
        imageLoader = ImageLoader.getInstance();
        this.recyclerView=recyclerView;
        try {
            if (mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!= null) {
                filepath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            } else {
                filepath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        animateFirstListener = new AnimateFirstDisplayListener();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.downloading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);

        // Crear el ProgressDialog una sola vez
        loading = new ProgressDialog(mContext);
        loading.setCancelable(false);
        loading.setMessage(mContext.getResources().getString(R.string.playing));

        // AudioManager solo para configurar el modo
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Audio is set to normal mode with the speakerphone on, so jokes play through the
        // loudspeaker.
        audioManager.setMode(AudioManager.MODE_NORMAL);  // Modo normal de audio
        audioManager.setSpeakerphoneOn(true);  // Activar altavoz

// Crear el MediaPlayer una sola vez y configurar
        // The player of the adapter before is released, not left holding its decoder.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  // Tipo de stream de audio

// Listener de finalización de audio
        mediaPlayer.setOnCompletionListener(mp -> {
            // Only audio longer than 20000 ms (20 s) counts toward the review prompt.
            if (mp.getDuration() > 20000) {
                Utils.setReview(mContext, "BromaPlay");
                Utils.showReview(mContext);
            }


            // Cleanup runs only while a speaker button is marked active. mContext must be a
            // MainActivity for the stopRecording cast. reset() returns the player to idle so the
            // next joke can be loaded.
            if (speakerActive != null) {
                idJokeActive ="";
                speakerActive.setImageResource(R.drawable.speaker);
                speakerActive = null;
                mediaPlayer.reset();
                ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                DataStore.finishTime=true;
                ((MainActivity)mContext).stopRecording();
            }
        });
        mediaPlayer.setOnPreparedListener(mp -> {
            // The loading dialog is not touched once the activity is destroyed.
            if (((MainActivity) mContext).isDestroyed()) {
                return;
            }
            try {
                if (loading != null && loading.isShowing()) {
                    loading.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_example_item, viewGroup, false /* attachToRoot */);
        return RecyclerItemMyJokeViewHolder.newInstance(v,recyclerView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        ((RecyclerItemMyJokeViewHolder) viewHolder).setCard(jokesFiltradas.get(position),position,imageLoader,options,animateFirstListener,activity,rec_local,admob,showContestador,showLegal);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null filtered list counts as empty.
        return jokesFiltradas == null ? 0 : jokesFiltradas.size();
    }

    public void swap(List<Bromas> lista) {
        // With no static list yet, the new list is taken as is, and a null list as an empty one.
        // Otherwise the existing list object is refilled, so anyone holding it sees the change.
        if (MyJokeRecyclerAdapter.jokes == null || lista == null) {
            MyJokeRecyclerAdapter.jokes = lista == null ? new ArrayList<>() : lista;
            this.jokesFiltradas = new ArrayList<>(MyJokeRecyclerAdapter.jokes);
        } else {
            MyJokeRecyclerAdapter.jokes.clear();
            MyJokeRecyclerAdapter.jokes.addAll(lista);
            // An empty filter keeps every joke with at least one non-null title, name, number or
            // date. Jokes with all four null are dropped.
            filtrarPorTexto(""); // aplica el filtro al nuevo contenido
        }
        notifyDataSetChanged();
    }

    /**
     * texto must be non-null. A joke matches when any of its four fields contains the text,
     * ignoring case.
     */
    public void filtrarPorTexto(String texto) {
        String criterio = texto.toLowerCase().trim();
        jokesFiltradas.clear();

        for (Bromas b : MyJokeRecyclerAdapter.jokes) {
            boolean coincideTitulo = b.getTitulo() != null && b.getTitulo().toLowerCase().contains(criterio);
            boolean coincideNombre = b.getNombre() != null && b.getNombre().toLowerCase().contains(criterio);
            boolean coincideNumero = b.getNumero() != null && b.getNumero().toLowerCase().contains(criterio);
            boolean coincideFecha = b.getFecha() != null && b.getFecha().toLowerCase().contains(criterio);

            if (coincideTitulo || coincideNombre || coincideNumero || coincideFecha) {
                jokesFiltradas.add(b);
            }
        }

        notifyDataSetChanged();
    }


    public static void stopAudio(){
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the fade plays only the first time a URI is shown in the
         * process, across all adapters and threads.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
