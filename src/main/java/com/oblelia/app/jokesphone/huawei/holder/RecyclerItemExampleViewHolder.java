/*
 * Binds one example recording to its row and turns the row's speaker into a play/stop toggle. All
 * playback state lives in static fields of ExamplesRecyclerAdapter: the one MediaPlayer, the id of
 * the playing item, the speaker showing the stop icon and a loading dialog. Every holder reads and
 * writes these fields, so only one row plays at a time. newInstance looks up the views once, and
 * setCard must run on each bind to refresh them.
 */
package com.oblelia.app.jokesphone.huawei.holder;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.ExamplesRecyclerAdapter;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * View holder for one row of the top-ten examples: title, date, picture and a speaker that plays
 * the recording through the player shared by ExamplesRecyclerAdapter.
 */
public class RecyclerItemExampleViewHolder extends RecyclerView.ViewHolder {

    private final TextView mTextTitle;
    private final TextView mTextDate;
    private final ImageView mImageView;
    private final ImageButton mButtonSpeaker;
    private final RecyclerView mRecyclerView;

    public RecyclerItemExampleViewHolder(View itemView, TextView mTextTitle, TextView mTextDate, ImageView mImageView, ImageButton mButtonSpeaker, RecyclerView mRecyclerView) {
        super(itemView);
        this.mTextTitle = mTextTitle;
        this.mTextDate = mTextDate;
        this.mImageView = mImageView;
        this.mButtonSpeaker = mButtonSpeaker;
        this.mRecyclerView = mRecyclerView;
    }

    /**
     * The row's views are looked up once here, so later binds don't search the view tree again.
     */
    public static RecyclerItemExampleViewHolder newInstance(View itemView, RecyclerView mRecyclerView) {
        TextView mTextTitle = itemView.findViewById(R.id.textTitle);
        TextView mTextDate = itemView.findViewById(R.id.textDate);
        ImageView mImageView = itemView.findViewById(R.id.image);
        ImageButton mButtonSpeaker = itemView.findViewById(R.id.buttonSpeaker);
        return new RecyclerItemExampleViewHolder(itemView, mTextTitle, mTextDate, mImageView, mButtonSpeaker, mRecyclerView);
    }

    /**
     * Binds one row. A tap on the speaker of the playing row stops it; a tap on another row starts
     * that recording instead.
     */
    public void setCard(final Bromas broma, ImageLoader imageLoader, DisplayImageOptions options, ImageLoadingListener animateFirstListener, Activity activity, int position) {
        mTextTitle.setText(broma.titulo);
        // A null date shows as empty text; otherwise each '-' is shown as '/'.
        mTextDate.setText(broma.fecha == null ? "" : broma.fecha.replace("-", "/"));
        imageLoader.displayImage(broma.pic, mImageView, options, animateFirstListener);
        // A recycled holder may have shown another row, so the icon is set from the shared playing
        // id on every bind; a null itemId never counts as playing.
        boolean playing = broma.itemId != null && broma.itemId.equals(ExamplesRecyclerAdapter.idJokeActive);
        mButtonSpeaker.setImageResource(playing ? R.drawable.speaker_off : R.drawable.speaker);
        // A row whose recording URL is null or empty has no speaker at all.
        mButtonSpeaker.setVisibility(broma.url == null || broma.url.isEmpty() ? View.GONE : View.VISIBLE);

        mButtonSpeaker.setOnClickListener(v -> {
            // The previously playing row gets its normal icon back first, even when it is this
            // row.
            if (ExamplesRecyclerAdapter.speakerActive != null) {
                ExamplesRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
                ExamplesRecyclerAdapter.speakerActive = null;
            }
            // Stops any playback and returns the player to its idle state, which setDataSource on
            // the worker thread needs.
            ExamplesRecyclerAdapter.mediaPlayer.reset();
            if (broma.itemId.equals(ExamplesRecyclerAdapter.idJokeActive)) {
                // A second tap on the playing row only stops it: the id is cleared and the screen
                // may sleep again.
                ExamplesRecyclerAdapter.idJokeActive = "";
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
            ExamplesRecyclerAdapter.idJokeActive = broma.itemId;
            ExamplesRecyclerAdapter.speakerActive = mButtonSpeaker;
            mButtonSpeaker.setImageResource(R.drawable.speaker_off);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ExamplesRecyclerAdapter.loading.show();
            // Preparing streams the audio, so it runs off the UI thread; the adapter's prepared
            // listener hides the loading dialog.
            new Thread(() -> {
                try {
                    ExamplesRecyclerAdapter.mediaPlayer.setDataSource(broma.url);
                    ExamplesRecyclerAdapter.mediaPlayer.prepare();
                    ExamplesRecyclerAdapter.mediaPlayer.start();
                } catch (Exception e) {
                    // A failed load or play is only recorded to Crashlytics; nothing is shown to
                    // the user here.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }).start();
        });
    }
}
