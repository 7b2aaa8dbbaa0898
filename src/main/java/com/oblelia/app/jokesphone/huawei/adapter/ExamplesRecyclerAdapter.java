/*
 * Feeds a RecyclerView with one card per joke and sets up the audio that those cards share. The
 * constructor builds the image-loading options and fade listener once. It then creates the
 * buffering dialog and a fresh MediaPlayer, whose completion listener restores the playing row's
 * speaker icon and whose prepared listener hides the dialog. Each new row is inflated, sized to a
 * fraction of the screen height and wrapped in a holder. Binding hands that holder the joke plus
 * the loader, options and listener, so the holder does the drawing. swap refills the data and
 * redraws every row.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.holder.RecyclerItemExampleViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows one card per Bromas. The player, dialog and active-row fields are static, so every
 * instance shares them and each new adapter replaces what the previous one created (releasing its
 * player).
 */
public class ExamplesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Button of the row whose audio is playing. The completion listener only acts while this is
     * non-null, and it sets it back to null once it has restored the icon.
     */
    public static ImageButton speakerActive;
    public static MediaPlayer mediaPlayer;
    public static ProgressDialog loading;
    /**
     * Id of the joke whose audio is playing; the completion listener blanks it when playback ends.
     */
    public static String idJokeActive;
    List<Bromas> jokes;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    Activity activity;
    RecyclerView recycler;

    public ExamplesRecyclerAdapter(Activity activity, List<Bromas> jokes, final Context context, RecyclerView recyclerView)
    {
        this.jokes = jokes;
        this.activity = activity;
        recycler = recyclerView;

        imageLoader = ImageLoader.getInstance();
        // Placeholders are shown while loading, for an empty URI and on failure. Images are cached
        // in memory and on disk, and are drawn with corners rounded by 20 pixels.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.ic_error) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        animateFirstListener = new AnimateFirstDisplayListener();

        // The user cannot cancel this dialog. The only dismissal shown here is in the prepared
        // listener below.
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        String info = context.getResources().getString(R.string.buffering);
        loading.setMessage(info);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This switches speakerphone on for the device's audio routing every time an adapter is
        // built, not just while a card plays.
        audioManager.setSpeakerphoneOn(true);

        // The player of the adapter before is released, not left holding its decoder.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        // The stream type is set on the new player before any data source is given to it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> Log.v("MediaPlayer", "Percent: " + percent));

        // The context must be an Activity. reset returns the player to its idle state so that a
        // later row can load a new source, and the keep-screen-on flag is cleared along with the
        // active-row state.
        mediaPlayer.setOnCompletionListener(mp -> {
            if(speakerActive != null) {
                idJokeActive = "";
                speakerActive.setImageResource(R.drawable.speaker);
                speakerActive = null;
                mediaPlayer.reset();
                ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        mediaPlayer.setOnPreparedListener(mp -> {
            // The context must be a MainActivity. Once it is destroyed the dialog is left alone;
            // the try block also absorbs any failure from dismissing it.
            if(((MainActivity)context).isDestroyed())
            {
                return;
            }
            try
            {
                if(loading!=null && loading.isShowing())
                    loading.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_example_item, parent, false);
        // The height is fixed at creation, so recycled rows keep it without being measured again.
        setRowHeight(view);
        return RecyclerItemExampleViewHolder.newInstance(view,recycler);

    }

    /**
     * Gives the card a height of 13% of the display height, truncated to int, with width matching
     * the parent. Example: on a 1920-pixel-tall display, 1920 * .13 = 249.6, so the height is 249.
     */
    public void setRowHeight(View view) {
        CardView cv = view.findViewById(R.id.jokeBox);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        height = (int) (height * .13);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, height);

        cv.setLayoutParams(lp);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecyclerItemExampleViewHolder)holder).setCard(jokes.get(position),imageLoader,options,animateFirstListener,activity,position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows rather than throwing.
        return (jokes == null)? 0: jokes.size();
    }

    /**
     * Swapping Adapter's data
     *
     * @param newList dataSet
     */
    public void swap(List newList) {
        // When both lists exist, the held list object is refilled in place, so any other reference
        // to it sees the new contents. Otherwise the reference itself is replaced, and a null list
        // leaves the adapter with zero rows.
        if (jokes != null && newList != null) {
            jokes.clear();
            jokes.addAll(newList);
        } else {
            jokes = newList;
        }
        this.notifyDataSetChanged();
    }

    public static void stopAudio() {

    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of images already shown is shared by every listener and adapter,
         * and a later adapter does not fade in the same URI again. It is synchronized because the
         * loader can call back from other threads.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the image in over 500 ms, but only the first time its URI finishes
                    // loading.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
