/*
 * Binds one row of a list of the user's jokes or recordings. It fills in the title, date and
 * picture from a Bromas, then picks the status stamp to show: dated, removed, answering machine,
 * queued, failed, speaker, generator button or nothing. The choice uses the joke's own flags,
 * SharedPreferences keys, whether a local mp3 exists and the flags passed by the caller.
 * newInstance looks up the row's views once, and setCard is then called on every bind. Some
 * branches start background work: DeleteTaskDao or GenerateTaskDao threads, a confirmation dialog
 * before generating, or a DownloadLocalTask that queues a DownloadManager download, polls it and
 * then sets the "descargado" key that later binds read.
 */
package com.oblelia.app.jokesphone.huawei.holder;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MyJokePlayerActivity;
import com.oblelia.app.jokesphone.huawei.dao.DeleteTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.GenerateTaskDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.DialogUtils;
import com.oblelia.app.jokesphone.huawei.utils.MyJokeViewUtils;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerItemMyJokeViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set from itemView in the constructor. Inside setCard a parameter with the same name shadows
     * it, but DownloadLocalTask is an inner class and reads this field.
     */
    Context context;
    private TextView mTextTitle;
    private TextView mTextDate;
    private ImageView mImageView;
    private ConstraintLayout mLyt_general;
    private LinearLayout mStamp_layout;
    private FrameLayout mFrameLayout;
    private ImageView mImageView1;
    private ImageButton mButtonSpeaker;
    private ImageButton mImageGenerator;
    /**
     * The list that hosts this row. It is not part of the item layout, so the caller supplies it,
     * and it is used only to scroll toward a deep-linked joke.
     */
    private RecyclerView mRecyclerView;

    /**
     * Takes views that have already been looked up, so binding does no findViewById calls. Every
     * view except mRecyclerView comes from itemView through newInstance.
     */
    public RecyclerItemMyJokeViewHolder(View itemView,TextView mTextTitle, TextView mTextDate, ImageView mImageView, ConstraintLayout mLyt_general, LinearLayout mStamp_layout, FrameLayout mFrameLayout, ImageView mImageView1, ImageButton mButtonSpeaker , RecyclerView mRecyclerView , ImageButton mImageGenerator) {
        super(itemView);
        this.context = itemView.getContext();
        this.mTextTitle = mTextTitle;
        this.mTextDate = mTextDate;
        this.mImageView = mImageView;
        this.mStamp_layout = mStamp_layout;
        this.mFrameLayout = mFrameLayout;
        this.mImageView1 = mImageView1;
        this.mButtonSpeaker = mButtonSpeaker;
        this.mImageGenerator = mImageGenerator;
        this.mLyt_general = mLyt_general;
        this.mRecyclerView = mRecyclerView;
    }


    /**
     * Each id must exist in the row layout: setCard's reset calls methods on these views before
     * any try block, so a missing view would throw out of the bind.
     */
    public static RecyclerItemMyJokeViewHolder newInstance(View itemView , RecyclerView mRecyclerView) {
        TextView mTextTitle = itemView.findViewById(R.id.textTitle);
        TextView mTextDate = itemView.findViewById(R.id.textDate);
        ImageView mImageView = itemView.findViewById(R.id.image);
        ConstraintLayout mLyt_general = itemView.findViewById(R.id.lyt_general);
        ImageButton mImageGenerator = itemView.findViewById(R.id.imageGenerator);
        LinearLayout mStamp_layout = itemView.findViewById(R.id.stamp_layout);
        FrameLayout mFrameLayout = itemView.findViewById(R.id.nocontestada);
        ImageView mImageView1 = itemView.findViewById(R.id.imageView1);
        ImageButton mButtonSpeaker = itemView.findViewById(R.id.buttonSpeaker);

        return new RecyclerItemMyJokeViewHolder(itemView, mTextTitle, mTextDate, mImageView,
                mLyt_general,mStamp_layout, mFrameLayout, mImageView1, mButtonSpeaker ,mRecyclerView , mImageGenerator);
    }

    /**
     * Must run on the UI thread because it changes views. broma.isAd decides whether this is an ad
     * row, while the isAd parameter only picks the dialog text in showGenerateDialog. rec_local
     * selects the recordings list (true) or the jokes list (false). A null rec_local throws
     * NullPointerException when unboxed at the first status check, which the catch at the bottom
     * reports as Error_Rec_Null.
     */
    public void setCard (final Bromas broma, final int position, ImageLoader imageLoader, DisplayImageOptions options, ImageLoadingListener animateFirstListener, Context context, Boolean rec_local, Boolean isAd, Boolean isGrabAvailable, Boolean isGenerator){

        // Logs the title, id and URL on every bind, including rebinds of recycled holders.
        Log.d("CHECK_URL", "Broma: " + broma.titulo + " | itemId: " + broma.itemId + " | URL: " + broma.url);

        // Holders are recycled, so every stamp view is reset before the branches below run.
        // Without this, a stamp from the row previously bound here would stay on this item, and
        // its speaker would open that row's joke. The branches then only turn on what they need.
        mButtonSpeaker.setVisibility(View.GONE);
        mButtonSpeaker.setOnClickListener(null);
        mImageGenerator.setVisibility(View.GONE);
        mStamp_layout.setVisibility(View.GONE);
        mFrameLayout.setVisibility(View.GONE);
        mImageView1.setVisibility(View.GONE);
        mImageView1.setImageResource(0);

        // Ad rows skip all status logic: they hide the stamp layout and drop the long press.
        if(!broma.isAd){

            mStamp_layout.setVisibility(View.VISIBLE);
            mLyt_general.setOnLongClickListener(v -> {
                MyJokeViewUtils.showDeleteDialog(context, broma, position);
                return true;
            });

            // Loads broma.pic into the picture view with the caller's options and first-display
            // listener.
            imageLoader.displayImage(broma.pic, mImageView, options, animateFirstListener);
            // DataStore.hideNumbers is a static flag shared by every row; when set, question marks
            // take the place of broma.nombre in the title.
            if(DataStore.hideNumbers){
                mTextTitle.setText("?????? - " + broma.titulo);
            }else {
                mTextTitle.setText(broma.nombre + " - " + broma.titulo);
            }
            // Only dashes are replaced, so a fecha stored as d-M-yyyy HH:mm:ss is shown as
            // d/M/yyyy HH:mm:ss. The fallback branch parses the same converted text.
            mTextDate.setText(broma.fecha.replace("-", "/"));

            boolean descargado;
            // The "descargado"+itemId key read here is written by DownloadLocalTask when a
            // download succeeds.
            SharedPreferences mPrefs = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
            descargado = mPrefs.getBoolean("descargado" + broma.itemId, false);

            // The local copy is expected at
            // Android/media/com.oblelia.app.jokesphone/jokes/<itemId>.mp3 under external storage.
            File musicFile = new File(new File(Environment.getExternalStorageDirectory(), "Android/media/com.oblelia.app.jokesphone/jokes"), broma.itemId + ".mp3");
            boolean fileExist = musicFile.exists();

            try {
                // An existing file counts as downloaded even when the preference is still false.
                // The preference alone can say true when the file is gone, which the playable
                // branch checks again.
                if(fileExist){
                    descargado = true;
                }
                // Decides whether the row is unavailable. In the jokes list (rec_local false) that
                // means an empty URL or a removed joke that is not downloaded. In the recordings
                // list it means any empty URL, downloaded or not. Example: rec_local false, url
                // empty, descargado true skips this block and goes to the else chain.
                if((!rec_local && (broma.url.isEmpty() || broma.removed) && !descargado) || (rec_local && broma.url.isEmpty())) {
                    try {
                        mStamp_layout.setVisibility(View.VISIBLE);
                        mFrameLayout.setVisibility(View.VISIBLE);
                        mImageView1.setVisibility(View.VISIBLE);
                        mButtonSpeaker.setVisibility(View.GONE);
                        // The dated icon is the default for unavailable rows; the checks below
                        // only swap the image. Visibility is already set here, so each sub-branch
                        // needs only setImageResource.
                        mImageView1.setImageResource(R.drawable.dated);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Checked in order, with the first match winning: removed, then an
                    // answering-machine recording that is downloaded with recording available,
                    // then queued and not returned, then returned. If none matches, the dated icon
                    // stays.
                    if (broma.removed) {
                        try {
                            mStamp_layout.setVisibility(View.VISIBLE);
                            mFrameLayout.setVisibility(View.VISIBLE);
                            mImageView1.setImageResource(R.drawable.removed);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else if (broma.contestador && descargado && isGrabAvailable) {
                        //ENTRA SÓLO SI ES GRABACIÓN
                        mStamp_layout.setVisibility(View.VISIBLE);
                        // An answering-machine recording that is downloaded and allowed by
                        // isGrabAvailable gets the contestador icon over the dated default.
                        mFrameLayout.setVisibility(View.VISIBLE);
                        mImageView1.setVisibility(View.VISIBLE);
                        mImageView1.setImageResource(R.drawable.contestador);
                    } else if (broma.queued && !broma.returned) {
                        try {

                            // A queued joke that has not come back yet shows the exec icon.
                            mStamp_layout.setVisibility(View.VISIBLE);
                            mFrameLayout.setVisibility(View.VISIBLE);
                            mImageView1.setImageResource(R.drawable.exec);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else if (broma.returned) {
                        try {
                            // A returned joke shows the failed icon, whether or not it is also
                            // queued.
                            mStamp_layout.setVisibility(View.VISIBLE);
                            mFrameLayout.setVisibility(View.VISIBLE);
                            mImageView1.setImageResource(R.drawable.failed);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                }else {
                    // A per-item switch stored under the bare itemId, which defaults to true when
                    // the key is absent. When false, the row goes to the disabled branch unless
                    // the answering-machine check above matches first.
                    boolean enabled = mPrefs.getBoolean(broma.itemId, true);

                    // Only the first matching branch of this chain runs: answering machine,
                    // disabled, not yet generated, playable, pending recording, and finally the
                    // date-based fallback.
                    if (broma.contestador && enabled && isGrabAvailable) {
                        //ENTRA SÓLO SI ES GRABACIÓN
                        if (rec_local) {
                            //GRABACIONES REALIZADAS
                            if (descargado || !broma.url.contains("dev/null") && !broma.url.contains("phone_banned")) {
                                mStamp_layout.setVisibility(View.VISIBLE);
                                mFrameLayout.setVisibility(View.VISIBLE);
                                mImageView1.setVisibility(View.VISIBLE);
                                mImageView1.setImageResource(R.drawable.contestador);
                            } else if (broma.url.contains("dev/null") || broma.url.contains("phone_banned")) {
                                mStamp_layout.setVisibility(View.GONE);
                                mFrameLayout.setVisibility(View.GONE);
                                mImageView1.setVisibility(View.GONE);
                            }

                            // Starts a download only for a recording that is not yet downloaded
                            // and whose URL has neither marker.
                            if (!descargado && !broma.url.contains("dev/null") && !broma.url.contains("phone_banned")) {
                                Log.d("Download", "Entra por carga historial y se procede con la descarga");
                                Log.d("Download", "Context: " + context);
                                Log.d("Download", "Context instanceof Activity: " + (context instanceof Activity));

                                // execute() runs doInBackground off the UI thread. The task keeps
                                // its own copies of url, itemId and rec_local, so rebinding this
                                // holder does not change them.
                                new DownloadLocalTask(broma.url, broma.itemId, rec_local).execute();
                            }
                        } else {
                            mStamp_layout.setVisibility(View.VISIBLE);
                            mFrameLayout.setVisibility(View.VISIBLE);
                            mImageView1.setVisibility(View.VISIBLE);
                            mImageView1.setImageResource(R.drawable.contestador);
                        }
                    } else if (!enabled) {
                        // A disabled item shows the frame with an INVISIBLE dated icon, which
                        // keeps its space in the layout but draws nothing.
                        mStamp_layout.setVisibility(View.VISIBLE);
                        mFrameLayout.setVisibility(View.VISIBLE);
                        mImageView1.setVisibility(View.INVISIBLE);
                        mImageView1.setImageResource(R.drawable.dated);

                        // Removed jokes skip DeleteTask2.
                        if (!broma.removed) {
                            try {
                                // The catch only sees a failure to create or start the thread. An
                                // exception inside DeleteTask2 is thrown on the new thread.
                                new Thread(() -> {
                                    DeleteTaskDao.DeleteTask2(broma.itemId, context);
                                    Log.d("Background", "Descargado");
                                }).start();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("DeletePrankFail: " + broma.itemId));
                            }
                        }
                    } else if (!rec_local && !broma.generated && !broma.returned && !broma.url.isEmpty()) {

                        // Jokes-list item with a URL that is neither generated nor returned. With
                        // the generator on, the row only offers the generate button and waits for
                        // the user. Otherwise it shows the speaker and calls GenerateTask at once
                        // on a background thread.
                        if (isGenerator) {
                            //ENTRA SI EL GENERADOR ESTÁ ACTIVADO
                            mStamp_layout.setVisibility(View.VISIBLE);
                            mFrameLayout.setVisibility(View.VISIBLE);
                            mImageGenerator.setVisibility(View.VISIBLE);
                        } else {
                            try {
                                mStamp_layout.setVisibility(View.VISIBLE);
                                mFrameLayout.setVisibility(View.VISIBLE);
                                mButtonSpeaker.setVisibility(View.VISIBLE);
                                mImageView1.setVisibility(View.GONE);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        GenerateTaskDao.GenerateTask(broma.itemId, context);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }.start();
                        }
                        try {
                            // The listener is set in both cases, but the generator button is
                            // visible only when isGenerator is true; otherwise the reset left it
                            // GONE.
                            mImageGenerator.setOnClickListener(view -> showGenerateDialog(context, broma, isAd, rec_local));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else if ((broma.url != null && !broma.url.contains("phone_banned") && !broma.url.contains("dev/null")) || descargado) {
                        // Playable row: the URL has neither marker, or the joke is downloaded.
                        mStamp_layout.setVisibility(View.VISIBLE);
                        mFrameLayout.setVisibility(View.VISIBLE);
                        mButtonSpeaker.setVisibility(View.VISIBLE);
                        mImageView1.setVisibility(View.GONE);
                        // In the recordings list, a preference that says downloaded while the file
                        // is missing hides the speaker. The listener below is still set.
                        if (rec_local && descargado && !musicFile.exists()) {
                            mButtonSpeaker.setVisibility(View.GONE);
                        } else {
                            mButtonSpeaker.setImageResource(R.drawable.speaker);
                        }
                        // The player gets the whole Bromas as an extra, which Intent only accepts
                        // for Serializable or Parcelable objects, plus the list mode.
                        mButtonSpeaker.setOnClickListener(view -> {
                            Intent intent = new Intent(context, MyJokePlayerActivity.class);
                            intent.putExtra("broma", broma);
                            intent.putExtra("isRecLocal", rec_local);
                            context.startActivity(intent);
                        });
                        if (rec_local) {
                            // A recording that is playable but not yet downloaded starts its
                            // download from here as well.
                            if (!descargado && !broma.url.contains("dev/null")) {
                                Log.d("Download", "Entra por carga historial y se procede con la descarga");
                                Log.d("Download", "Context: " + context);
                                Log.d("Download", "Context instanceof Activity: " + (context instanceof Activity));

                                new DownloadLocalTask(broma.url, broma.itemId, rec_local).execute();
                            }

                            // Each bind of a downloaded recording that is not removed calls
                            // DeleteTask2 for it on a new thread. As above, the catch only covers
                            // starting the thread.
                            if (descargado && !broma.removed) {
                                try {
                                    new Thread(() -> {
                                        DeleteTaskDao.DeleteTask2(broma.itemId, context);
                                        Log.d("Background", "Descargado");
                                        Log.d("Download", "Llamo al delete task en la carga");
                                    }).start();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("DeletePrankFailCarga: " + broma.itemId));
                                    Log.d("Download", "Error al llamar a delete task en la carga: " + e.getLocalizedMessage());
                                }
                            }
                        }

                    } else if (rec_local && !broma.url.isEmpty() && !broma.removed && !descargado && enabled) {

                        try {
                            // Recordings-list item with a URL that is neither removed nor
                            // downloaded shows the exec icon with no speaker.
                            mStamp_layout.setVisibility(View.VISIBLE);
                            mFrameLayout.setVisibility(View.VISIBLE);
                            mButtonSpeaker.setVisibility(View.GONE);
                            mImageView1.setImageResource(R.drawable.exec);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    } else {
                        // Fallback branch: the stamp depends on the item's age. Strict parsing
                        // (setLenient(false)) rejects out-of-range fields instead of rolling them
                        // over. fecha is parsed with its dashes made slashes, as mTextDate shows it.
                        // A fecha that doesn't match the pattern throws ParseException, which is
                        // only logged, and the row keeps the stamps from the reset at the top.
                        String MY_DATE_FORMAT = "d/M/yyyy HH:mm:ss";
                        // Cutoff in milliseconds since the epoch, compared with date.getTime().
                        // Items parsed as earlier than it count as old.
                        Long check_date = 1599493227651L;
                        String dateInString = broma.fecha.replace("-", "/");
                        SimpleDateFormat sdf = new SimpleDateFormat(MY_DATE_FORMAT, Locale.getDefault());
                        sdf.setLenient(false);

                        try {
                            // Uses the pattern d/M/yyyy HH:mm:ss, so a date without the time part
                            // fails to parse.
                            Date date = sdf.parse(dateInString);
                            System.out.println(date);

                            if (date.getTime() < check_date) {
                                // Sets the flag on the shared Bromas object itself, so any other
                                // code holding the same instance sees it.
                                broma.isOld = true;

                                // The views are first set INVISIBLE and then VISIBLE, so the
                                // result is a visible stamp with the generator button and its
                                // click listener.
                                if (isGenerator && !broma.generated && !broma.returned && !broma.url.isEmpty()) {
                                    //ENTRA SI EL GENERADOR ESTÁ ACTIVADO
                                    mImageGenerator.setVisibility(View.VISIBLE);
                                    try {
                                        mStamp_layout.setVisibility(View.INVISIBLE);
                                        mFrameLayout.setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                    mStamp_layout.setVisibility(View.VISIBLE);
                                    mFrameLayout.setVisibility(View.VISIBLE);
                                    mImageGenerator.setVisibility(View.VISIBLE);
                                    mImageGenerator.setOnClickListener(view -> showGenerateDialog(context, broma, isAd, rec_local));
                                } else {
                                    try {
                                        // Old items without a generator offer keep the stamp
                                        // area's space but show nothing in it.
                                        mStamp_layout.setVisibility(View.INVISIBLE);
                                        mFrameLayout.setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            } else {
                                // Items from the cutoff on: recordings show the frame with an
                                // invisible dated icon, and jokes show the exec icon.
                                if (rec_local) {
                                    mStamp_layout.setVisibility(View.VISIBLE);
                                    mFrameLayout.setVisibility(View.VISIBLE);
                                    mImageView1.setVisibility(View.INVISIBLE);
                                    mImageView1.setImageResource(R.drawable.dated);
                                } else {
                                    try {
                                        mStamp_layout.setVisibility(View.VISIBLE);
                                        mFrameLayout.setVisibility(View.VISIBLE);
                                        mImageView1.setImageResource(R.drawable.exec);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                        } catch (ParseException e) {
                            // The rejected text goes into the crash log before the exception, so
                            // the report shows which value failed.
                            FirebaseCrashlytics.getInstance().log("Fecha inválida: " + dateInString);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                }


            }catch (Exception e){
                // Catches any runtime failure in the status logic, for example a null rec_local or
                // a null url reaching isEmpty. The row keeps whatever stamps were set before the
                // throw. An analytics event with the item id and message is also sent.
                FirebaseCrashlytics.getInstance().log("rec local null " + Utils.getDID(context));
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Rec_Null" + Utils.getDID(context) + e.getLocalizedMessage()));
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("MKT_idBroma", broma.itemId);
                    properties.put("Error_Message", e.getLocalizedMessage());
                    Utils.sendEventAnalyticsWithParams(context, "Error_Rec_Null_Jokes_Holder", properties);
                } catch (JSONException ex) {
                    // Records the original exception e, not the JSON failure ex.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params0.weight = 2.36f;

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params1.weight = 1.0f;

            // DataStore.joke_to_play holds a pending deep-link item id, and an empty string means
            // none. The matching row clears it before acting, so the action runs once. Other rows
            // scroll toward position + 5, which brings more rows into binding until the target is
            // bound.
            if(!DataStore.joke_to_play.equalsIgnoreCase("")){

                if(DataStore.joke_to_play.equalsIgnoreCase(broma.itemId)){
                    Log.d("Deeplink", "gojokemb");
                    DataStore.joke_to_play = "";
                    if(rec_local) {

                        ((Activity) context).runOnUiThread(() -> {
                            // performClick runs whatever speaker listener this bind set. In
                            // branches that set none, the reset left it null and the click does
                            // nothing. The cast above requires the context to be an Activity.
                            mButtonSpeaker.performClick();
                            mButtonSpeaker.setImageResource(R.drawable.speaker_off);
                        });
                    }else{
                        // In the jokes list, the deep link opens the generate confirmation instead
                        // of playing.
                        showGenerateDialog(context, broma, isAd, rec_local);
                    }

                }else{
                    mRecyclerView.smoothScrollToPosition(position + 5);
                }

            }

        }else{
            mStamp_layout.setVisibility(View.GONE);
            // A holder recycled from a joke row would keep that joke's delete on a long press.
            mLyt_general.setOnLongClickListener(null);
        }

    }

    /**
     * Posts the dialog with runOnUiThread, so the context must be an Activity. The message is the
     * confirmGenerateTask text, with the ad clause and a newline in front when isAd is true.
     * Confirming starts generation, switches this row from the generator button to the speaker,
     * reports analytics and opens the player. Cancelling only closes the dialog.
     */
    private void showGenerateDialog(Context context, Bromas broma, Boolean isAd, boolean rec_local) {
        ((Activity)context).runOnUiThread(() -> {
            try {
                DialogUtils.showCustomDialog(context, R.layout.dialog_ok_cancel, null,
                        isAd ? TextUtils.concat(Html.fromHtml(context.getString(R.string.ad_clause), Html.FROM_HTML_MODE_LEGACY), "\n", Html.fromHtml(context.getString(R.string.confirmGenerateTask), Html.FROM_HTML_MODE_LEGACY)) : Html.fromHtml(context.getString(R.string.confirmGenerateTask), Html.FROM_HTML_MODE_LEGACY),
                        context.getString(R.string.continuar), context.getString(R.string.back), new DialogUtils.DialogCallback() {
                            @Override
                            public void onPositive(Dialog dialog) {
                                ProgressDialog progressDialog = new ProgressDialog(context);
                                progressDialog.setMessage(context.getString(R.string.buffering));
                                new Thread(() -> {
                                    try {
                                        // Runs on a new thread so the network or database work of
                                        // GenerateTask stays off the UI thread; its failures are
                                        // only recorded.
                                        GenerateTaskDao.GenerateTask(broma.itemId, context);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }).start();
                                // Changes this holder's views directly, without a rebind, so the
                                // row shows the speaker right away.
                                mImageGenerator.setVisibility(View.GONE);
                                mButtonSpeaker.setVisibility(View.VISIBLE);
                                mStamp_layout.setVisibility(View.VISIBLE);
                                mFrameLayout.setVisibility(View.VISIBLE);
                                mImageView1.setVisibility(View.GONE);

                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("MKT_idBroma", broma.itemId);
                                    Utils.sendEventAnalyticsWithParams(context, "MKT_Legales_Generar_Grabacion", properties);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                // The player opens as soon as the generation thread starts; it
                                // does not wait for GenerateTask to finish.
                                Intent intent = new Intent(context, MyJokePlayerActivity.class);
                                intent.putExtra("broma", broma);
                                intent.putExtra("isRecLocal", rec_local);
                                context.startActivity(intent);

                                // dismiss can throw IllegalArgumentException when the dialog's
                                // window is no longer attached; here that is only recorded.
                                try {
                                    dialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }

                            @Override
                            public void onNegative(Dialog dialog) {
                                dialog.cancel();
                            }
                        });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }


    /**
     * Queues a DownloadManager download of the audio and watches it from a separate polling
     * thread. It uses the holder's context field for preferences, the download service and
     * analytics.
     */
    private class DownloadLocalTask extends AsyncTask<Void, Void, Void> {
        private final String url;
        private final String itemId;
        private final Boolean rec_local;

        public DownloadLocalTask(String url, String itemId, Boolean rec_local) {
            this.url = url;
            this.itemId = itemId;
            this.rec_local = rec_local;
        }

        /**
         * Returns as soon as the download is queued and the poller has started, so the AsyncTask
         * finishes long before the file arrives.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("Background", "Iniciando DownloadLocalTask");

            // Uri.parse accepts any string, so a bad URL fails in enqueue and ends up in the outer
            // catch. The request is kept out of the system Downloads UI and is open to media
            // scanning.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Downloading audio");
            request.setTitle("Jokesphone");
            request.setVisibleInDownloadsUi(false);
            request.allowScanningByMediaScanner();

            try {
                // The download lands in the app's external Pictures directory as <itemId>.mp3.
                // After success, MyJokeViewUtils.copy receives it together with the path from
                // MyJokeViewUtils.getFilePath.
                File destinationFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + itemId + ".mp3");
                File sourceLocation = new File(MyJokeViewUtils.getFilePath(context, itemId));
                Uri destinationUri = Uri.fromFile(destinationFile);
                request.setDestinationUri(destinationUri);

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                try {
                    JSONObject properties = new JSONObject();
                    properties.put("MKT_idBroma", itemId);
                    // Sent before enqueue, so it counts attempts, including ones that then fail.
                    Utils.sendEventAnalyticsWithParams(context, "MKT_Mis_Bromas_Descarga", properties);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // The returned id is the only handle the poller uses to find this download.
                final long downloadId = downloadManager.enqueue(request);
                SharedPreferences mPrefs = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = mPrefs.edit();
                // Marks the item as downloading as soon as the request is queued.
                preferencesEditor.putBoolean("descargando" + itemId, true);
                preferencesEditor.apply();

                // Polls the download status every 10 seconds until it succeeds, fails or is gone
                new Thread(() -> {
                    // Cleared only on success, failure, or an empty or null cursor, and checked
                    // after each pass.
                    boolean running = true;
                    while (running) {
                        try {
                            // Sleeps before each query, so results arrive in 10-second steps. A
                            // download done in 3 s is seen at 10 s, and one done in 25 s at the
                            // third poll, 30 s.
                            Thread.sleep(10000);
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadId);
                            Cursor c = downloadManager.query(q);
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                                        // Success and failure end the loop, as does a download
                                        // that is gone (an empty or null cursor). Pending, running
                                        // and paused downloads keep it polling.
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            // From here on, setCard treats the item as downloaded
                                            // and starts no new download for it.
                                            SharedPreferences prefs = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor edit = prefs.edit();
                                            edit.putBoolean("descargado" + itemId, true);

                                            // The same editor is applied again after the string
                                            // set change below, so both writes go through it.
                                            edit.apply();

                                            try {
                                                // A failed copy is only recorded; the downloaded
                                                // flag stays true.
                                                MyJokeViewUtils.copy(context, destinationFile, sourceLocation, itemId);
                                            } catch (IOException e) {
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_CopyFileCache_Catch: " + e.getLocalizedMessage()));
                                            }

                                            // Eliminar el ID de broma de la lista de jokes
                                            Set<String> arrayJokes = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).getStringSet("arrayGrabaciones", new HashSet<>());
                                            // getStringSet's returned set must not be modified, so
                                            // the id is removed from a new HashSet that is then
                                            // stored. If the id is absent, the set is stored
                                            // unchanged.
                                            Set<String> nArrayJokes = new HashSet<>(arrayJokes);
                                            nArrayJokes.remove(itemId);
                                            edit.putStringSet("arrayGrabaciones", nArrayJokes);

                                            edit.apply();

                                            // Ends the loop after this pass, so the work below
                                            // still runs once.
                                            running = false;
                                            Log.d("Download", "Fichero descargado DownloadLocalTask");

                                            // In the recordings list, DeleteTask2 runs on this
                                            // polling thread, followed by a MKT_Fichero_Descargado
                                            // analytics event.
                                            if (rec_local) {
                                                try {
                                                    DeleteTaskDao.DeleteTask2(itemId, context);
                                                    Log.d("Background", "Descargado");
                                                    Log.d("Download", "Descargado");
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DeletePrankFail2: " + itemId));
                                                    Log.d("Download", "Error al borrar el fichero DownloadLocalTask2: " + e.getLocalizedMessage());
                                                }

                                                try {
                                                    JSONObject properties = new JSONObject();
                                                    properties.put("MKT_idBroma", itemId);
                                                    Utils.sendEventAnalyticsWithParams(context, "MKT_Fichero_Descargado", properties);
                                                } catch (JSONException e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            } else {
                                                Log.d("Download", "Fichero descargado DownloadLocalTask2 no rec local");
                                            }
                                            break;
                                        case DownloadManager.STATUS_FAILED:
                                            // The download preference stays false, so a later bind
                                            // that meets the download conditions starts a new
                                            // task.
                                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Download_Failed:" + itemId));
                                            running = false;
                                            break;
                                    }
                                } else {
                                    // The download id is no longer known to DownloadManager, so
                                    // polling stops.
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadLocalTask2CursorEmpty: " + Utils.getDID(context)));
                                    running = false;
                                }
                                // Reached only for a non-null cursor, whether it had a row or not.
                                c.close();
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadLocalTask2CursorNull: " + Utils.getDID(context)));
                                running = false;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is reported, but running stays true, so the loop goes
                            // on polling.
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Fichero_Descargado" + Utils.getDID(context) + e.getLocalizedMessage()));
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("MKT_idBroma", itemId);
                                properties.put("Error_Message", e.getLocalizedMessage());
                                Utils.sendEventAnalyticsWithParams(context, "Error_Fichero_Descargado", properties);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                // Failures while building or queuing the request land here. No polling thread is
                // started and nothing is written to preferences.
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("MKT_idBroma", itemId);
                    properties.put("Error_Message", e.getLocalizedMessage());
                    Utils.sendEventAnalyticsWithParams(context, "Error_Fichero_Descargado_2", properties);
                } catch (JSONException ex) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                FirebaseCrashlytics.getInstance().recordException(new Exception("DownloadPrankFail3: " + itemId));
            }

            // AsyncTask<Void, Void, Void> has no result, so null is returned.
            return null;
        }

        /**
         * Nothing runs on the UI thread afterwards; a row shows the new download state only when
         * it is bound again.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
}
