/*
 * Binds a list of Mensajes rows, each a text or voice message, and handles their actions: playing
 * voice clips, showing message text, sharing a voice link and deleting. One MediaPlayer, one
 * loading dialog, the hosting Activity and the speaker button now playing are static, so every
 * adapter instance shares them and each constructor call replaces them. A speaker tap starts a
 * Player task that prepares the clip off the UI thread and starts it afterwards. Completion, a
 * second tap, a tap on another row, a failure or stopAudio resets the player and restores the
 * speaker icon. Marking a message read and deleting it call the DAO classes on plain threads, then
 * post list refreshes back through runOnUiThread.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.dao.DeleteTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.GetMisMensajesDao;
import com.oblelia.app.jokesphone.huawei.data.Mensajes;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * ArrayAdapter over the same List object that the mensajes field holds, so super.add and
 * mensajes.remove change one shared list.
 */
public class MyMensajeAdapter extends ArrayAdapter<Mensajes> {

    Context context;
    /**
     * Static, so the Activity from the most recent constructor call is the one whose window flags
     * and UI thread every instance uses, including the static stopAudio.
     */
    static Activity activity;
    List<Mensajes> mensajes;

    /**
     * Id of the message whose clip is loading or playing. getView compares it with each bound row
     * to choose the speaker icon. It is null or empty when nothing plays.
     */
    static String idMessageActive;
    /**
     * The single player for all rows, so only one clip can play at a time. Starting another clip
     * first stops and resets this one.
     */
    static MediaPlayer mediaPlayer;
    static ProgressDialog loading;

    /**
     * Reassigned on every getView call, so it holds whichever row was bound last. Click handlers
     * re-read mensajes.get(position) rather than relying on it.
     */
    Mensajes mensaje;
    /**
     * The speaker button drawn in its playing state, or null when idle. The click handler uses
     * null, the same button or a different button to choose between start, stop and switch.
     */
    static ImageButton speakerActive;
    ListView list;
    /**
     * Lets the anonymous listeners below reach the adapter, where a bare this would mean the
     * listener object itself.
     */
    final MyMensajeAdapter adapter = this;

    public MyMensajeAdapter(Context context, List<Mensajes> mensajes, Activity activity, ListView list) {
        super(context, R.layout.mymensajeitem, mensajes);
        this.context = context;
        this.list = list;
        MyMensajeAdapter.activity = activity;
        this.mensajes = mensajes;
        // The loading dialog cannot be cancelled by the user. It is dismissed either by the
        // prepared listener or by Player when preparation fails.
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(this.context.getResources().getString(R.string.downloading));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.v("MediaPlayer", "Percent: "+ percent);
            }
        });
        // On natural end, the player returns to idle and the button goes back to the speaker icon.
        // Clearing idMessageActive makes later rebinds draw that row as idle. The check on
        // speakerActive skips all of this when a stop path has already cleared it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (speakerActive != null) {
                    idMessageActive = "";
                    speakerActive.setImageResource(R.drawable.speaker);
                    speakerActive = null;
                    mediaPlayer.reset();
                    // Screen-on was set by Player when playback started, so it is cleared here
                    // once the clip finishes.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        // Dismisses the loading dialog that the speaker tap showed before the Player task ran. The
        // try keeps a dismiss failure, for example on a detached window, from reaching the player
        // callback.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {

                try {
                    if (loading!=null && loading.isShowing())
                        loading.dismiss();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.mymensajeitem, null);
        }
        // The view tag holds the bound message, so code that has only the row view can recover it.
        mensaje = mensajes.get(position);
        view.setTag(mensaje);
        LinearLayout messageBox = view.findViewById(R.id.jokeBox);
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int height;
        // Display.getSize exists from API 13. Older devices fall back to getHeight.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }
        // Row height is 13% of the screen height, truncated by the int cast. For example, 1920 px
        // gives 1920 * 0.13 = 249.6, so 249 px.
        messageBox.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) (height * 0.13)));

        final ImageView image = view.findViewById(R.id.image);
        final TextView titleText = view.findViewById(R.id.textTitle);
        final TextView dateText = view.findViewById(R.id.textDate);
        titleText.setText(mensaje.nombre);
        // Text messages show a read or unread label and voice messages a listened or not-listened
        // label. Unread rows get bold title and date.
        if ("text".equals(mensaje.tipo)) {
            if (mensaje.read) {
                dateText.setTypeface(null, Typeface.NORMAL);
                dateText.setText(mensaje.fecha+"   Leído");
                titleText.setTypeface(null, Typeface.NORMAL);
            } else if (!mensaje.read) {
                dateText.setTypeface(null, Typeface.BOLD);
                dateText.setText(mensaje.fecha+"   No leído");
                titleText.setTypeface(null, Typeface.BOLD);
            }
        }
        else if ("voice".equals(mensaje.tipo)) {
            if (mensaje.read) {
                dateText.setTypeface(null, Typeface.NORMAL);
                dateText.setText(mensaje.fecha+"   Escuchado");
                titleText.setTypeface(null, Typeface.NORMAL);
            } else if (!mensaje.read) {
                dateText.setTypeface(null, Typeface.BOLD);
                dateText.setText(mensaje.fecha+"   No escuchado");
                titleText.setTypeface(null, Typeface.BOLD);
            }

        }
        // The Lato face keeps the weight set above, so unread messages stay bold.
        titleText.setTypeface(Utils.getLatoFontRegular(context), titleText.getTypeface() == null ? Typeface.NORMAL : titleText.getTypeface().getStyle());
        dateText.setTypeface(Utils.getLatoFontRegular(context), dateText.getTypeface() == null ? Typeface.NORMAL : dateText.getTypeface().getStyle());
        // Copied into finals so the click listeners can capture them. Listeners that need the
        // message's current read state fetch it again by position.
        final String tipo = mensaje.tipo;
        final String texto = mensaje.texto;
        final ImageButton speaker = view.findViewById(R.id.imageButtonSpeaker);
        final ImageButton share = view.findViewById(R.id.imageButtonShare);
        final RelativeLayout container = view.findViewById(R.id.lyt_general);
        // Only text and voice rows get a long-press delete and speaker and share behaviour. Rows
        // with another tipo get no listeners bound here.
        if ("voice".equals(tipo) || "text".equals(tipo)) {

            container.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showDeleteDialog(context, position, adapter);
                    return true;
                }
            });
            // Voice rows show the share button and use the speaker button to play the clip.
            if ("voice".equals(tipo)) {
                share.setEnabled(true);
                share.setVisibility(View.VISIBLE);
                share.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        // Sharing needs a connection; without one, the no-connectivity dialog
                        // below is shown instead.
                        if (Utils.isNetworkAvailable(context)) {
                            try {
                                Mensajes sharedMessage = mensajes.get(position);
                                Log.v("", "url= "+sharedMessage.url);
                                // Link built from the message id, its tipo and the saved country
                                // code.
                                String servletUrl = "https://server.example/lua/jokesphone/share_to_message?id="
                                        + sharedMessage.id + "&t=" + sharedMessage.tipo + "&c=" + Utils.getCountrySaved(context);
                                final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Utils.fromHtml("<p>"+ context.getResources().getString(R.string.shareText)+"+</p> <a href=\""+servletUrl+"\">"+context.getResources().getString(R.string.listenMyJoke)+"</a>"));
                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.shareText));
                                // Intent extras are keyed, so this second EXTRA_TEXT replaces the
                                // HTML text set above, and the chooser receives the plain link.
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, servletUrl);

                                AlertDialog.Builder builder = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                    builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                else
                                    builder = new AlertDialog.Builder(context);

                                // A confirmation dialog comes before the chooser opens. Only the
                                // accept button launches the share. The reject button and an
                                // unreachable cancel (setCancelable(false)) leave things as they
                                // are.
                                builder.setMessage(R.string.conversacionPrivada)
                                        .setTitle(R.string.recuerdeque)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.aceptar,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.confirmShare)));

                                                    }
                                                })
                                        .setNegativeButton(R.string.rechazar,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        else {
                            AlertDialog.Builder builder = null;
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            else
                                builder = new AlertDialog.Builder(context);

                            builder.setTitle(R.string.aviso);
                            builder.setMessage(R.string.no_connectivity);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,	int which) {
                                }
                            });
                            builder.show();

                        }
                    }
                });
                speaker.setImageResource(R.drawable.speaker);
                speaker.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Playing a clip and marking it listened both need a connection.
                        if (Utils.isNetworkAvailable(context)) {
                            final Mensajes localMensaje = mensajes.get(position);
                            Log.v("", "Hola onClick read= " + localMensaje.read + " " + localMensaje.id);
                            // Unread voice messages are reported as listened on a background
                            // thread, since the DAO call runs outside the UI thread. The read flag
                            // and badge update there, and then the row restyles on the UI thread.
                            // Playback below starts whether or not this runs.
                            if (!localMensaje.read) {
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        final GetMisMensajesDao mensaDao = new GetMisMensajesDao();
                                        Log.v("", "Hola mensajes texto PREV ");
                                        mensaDao.ListenMessageVoice(Utils.getDID(context), localMensaje.id, context);
                                        localMensaje.read = true;
                                        MainActivity.updateBadge();
                                        Runnable updateUI = new Runnable() {
                                            @Override
                                            public void run() {
                                                titleText.setTypeface(null, Typeface.NORMAL);
                                                dateText.setText(localMensaje.fecha+"   Escuchado");
                                                dateText.setTypeface(null, Typeface.NORMAL);
                                                // notifyDataSetChanged plus invalidateViews make
                                                // getView run again, so the row shows its new
                                                // listened label with normal weight.
                                                adapter.notifyDataSetChanged();
                                                list.invalidateViews();
                                                list.refreshDrawableState();
                                            }
                                        };
                                        activity.runOnUiThread(updateUI);
                                    }
                                };
                                thread.start();
                            }
                                ImageButton btn = (ImageButton) v;
                                // Nothing plays, so this button becomes active and its clip starts
                                // loading. The loading dialog is skipped when the Activity is
                                // finishing, so it is not shown on a closing window.
                                if (speakerActive == null) {
                                    speakerActive = btn;
                                    speakerActive.setImageResource(R.drawable.speaker_off);

                                    Mensajes mensaje = mensajes.get(position);
                                    idMessageActive = mensaje.id;

                                    if (!mensaje.url.equalsIgnoreCase("")) {
                                        if (!activity.isFinishing())
                                            loading.show();
                                        Log.v("", "Hola speaker null");
                                        new Player(btn, mensaje.url).execute();
                                    }
                                    Log.v("", "Hola url= " + mensaje.url);
                                } else if (speakerActive == btn) {
                                    Log.v("", "url= button");
                                    if (mediaPlayer.isPlaying())
                                        mediaPlayer.stop();
                                    mediaPlayer.reset();
                                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    btn.setImageResource(R.drawable.speaker);
                                    speakerActive = null;
                                    idMessageActive = null;
                                } else {
                                    Log.v("", "url= else");
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();

                                    }
                                    // setDataSource is valid only when the player is idle, so
                                    // reset must come before the next Player starts.
                                    mediaPlayer.reset();
                                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    speakerActive.setImageResource(R.drawable.speaker);
                                    Mensajes mensaje = mensajes.get(position);
                                    if (!mensaje.url.equalsIgnoreCase("")) {
                                        if (!activity.isFinishing())
                                            loading.show();
                                        speakerActive = btn;
                                        idMessageActive = mensaje.id;
                                        speakerActive.setImageResource(R.drawable.speaker_off);
                                        new Player(btn, mensaje.url).execute();
                                    }
                                }


                        }
                        else {
                            AlertDialog.Builder builder = null;
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            else
                                builder = new AlertDialog.Builder(context);

                            builder.setTitle(R.string.aviso);
                            builder.setMessage(R.string.no_connectivity);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,	int which) {
                                }
                            });
                            builder.show();

                        }
                    }
                });
                Log.v("", "url= "+mensaje.url+" show");
                // Recycled views may carry another row's icon, so the playing icon is chosen from
                // idMessageActive each time the row is bound. Example: playing id "7" scrolls back
                // into view and shows speaker_off again.
                if(idMessageActive!=null && idMessageActive.equalsIgnoreCase(mensaje.id)) {
                    speaker.setImageResource(R.drawable.speaker_off);
                }
                else
                    speaker.setImageResource(R.drawable.speaker);

                // A message id queued in DataStore.audio_to_play autoplays once when its row is
                // bound. Clearing it first stops later rebinds of the same row from starting
                // playback again.
                if(!DataStore.audio_to_play.equalsIgnoreCase("") && DataStore.audio_to_play.equalsIgnoreCase(mensaje.id)){
                    DataStore.audio_to_play="";
                    speakerActive=speaker;
                    idMessageActive=mensaje.id;
                    speaker.setImageResource(R.drawable.speaker_off);
                    if (!mensaje.url.equalsIgnoreCase("")) {
                        if (!activity.isFinishing())
                            loading.show();
                        new Player(speaker, mensaje.url).execute();
                    }
                }

            } else if ("text".equals(tipo)) {
                share.setEnabled(false);
                share.setVisibility(View.INVISIBLE);
                speaker.setImageResource(R.drawable.bt_ayuda);
                speaker.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = null;
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        else
                            alertDialogBuilder = new AlertDialog.Builder(context);

                        alertDialogBuilder.setTitle(R.string.mensajeTexto).setMessage(texto)
                                .setIcon(R.drawable.bt_ayuda)
                                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Pressing OK on the text dialog marks an unread message
                                        // read on a background thread, the same way the voice path
                                        // does, but through ReadMessageText.
                                        if (Utils.isNetworkAvailable(context)) {
                                            final Mensajes localMensaje = mensajes.get(position);
                                            Log.v("", "onClick read= " + localMensaje.read + " " + localMensaje.id);
                                            if (!localMensaje.read) {
                                                Thread thread = new Thread() {
                                                    @Override
                                                    public void run() {

                                                        Log.v("", "Hola hay Red= "+ Utils.isNetworkAvailable(context));
                                                        final GetMisMensajesDao mensaDao = new GetMisMensajesDao();
                                                        Log.v("", "mensajes texto PREV ");
                                                        mensaDao.ReadMessageText(Utils.getDID(context), localMensaje.id, context);
                                                        localMensaje.read = true;
                                                        MainActivity.updateBadge();
                                                        Runnable updateUI = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                titleText.setTypeface(null, Typeface.NORMAL);
                                                                dateText.setText(localMensaje.fecha+"   Leído");
                                                                dateText.setTypeface(null, Typeface.NORMAL);
                                                                adapter.notifyDataSetChanged();
                                                                list.invalidateViews();
                                                                list.refreshDrawableState();
                                                            }
                                                        };
                                                        activity.runOnUiThread(updateUI);
                                                    }
                                                };
                                                thread.start();
                                            }

                                        }
                                        else {
                                            AlertDialog.Builder builder = null;
                                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                                builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                            else
                                                builder = new AlertDialog.Builder(context);

                                            builder.setTitle(R.string.aviso);
                                            builder.setMessage(R.string.no_connectivity);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,	int which) {
                                                }
                                            });
                                            builder.show();

                                        }
                                    }
                                }).show();
                        Log.v("", "mensaje onClick"+mensaje.read);
                    }
                });
            }

        }
        return view;
    }

    @Override
    public void add(Mensajes object) {
        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends Mensajes> collection) {
        // Goes through add for each row, so every element triggers its own notification instead of
        // one for the whole batch.
        for (Mensajes row : collection) {
            add(row);
        }

    }

    /**
     * Posts to the Activity's UI thread, so it can be called from any thread. The dialog is shown
     * only while the Activity is not finishing.
     */
    public void showAlertDialog(final Context context, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = null;

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                else
                    builder = new AlertDialog.Builder(context);

                builder.setMessage(message).setCancelable(
                        false);
                builder.setPositiveButton(context
                                .getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                if(!activity.isFinishing())
                    alert.show();
            }
        });
    }

    /**
     * Prepares and starts one clip. onPreExecute and onPostExecute run on the UI thread,
     * doInBackground on a worker. The result comes through the prepared flag, not the returned
     * value, which is always null.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        ImageButton button;
        String url;
        boolean prepared = false;
        /**
         * A second, per-task dialog with the buffering message, shown from onPreExecute until
         * onPostExecute. It is separate from the static loading dialog.
         */
        private ProgressDialog progress = new ProgressDialog(context);

        public Player(ImageButton button, String url) {
            this.button = button;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage(context.getResources().getString(R.string.buffering));
            progress.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                mediaPlayer.setDataSource(url);
                // Synchronous prepare blocks while the source loads, which is why it runs in
                // doInBackground. Any exception leaves prepared false.
                mediaPlayer.prepare();
                prepared = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progress.isShowing()) {
                progress.cancel();
            }
            // On success, playback starts and the screen is kept on until completion or a stop
            // path clears the flag.
            if (prepared) {
                mediaPlayer.start();
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } else {
                if(loading!=null && loading.isShowing())
                    loading.dismiss();
                showAlertDialog(context,"Error al reproducir");
                button.setImageResource(R.drawable.speaker);
                speakerActive = null;
                idMessageActive = "";
                mediaPlayer.reset();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Static so other screens can stop playback without an adapter reference. Each step has its
     * own try so a failure in one still lets the rest run; for example, a null player before any
     * adapter exists does not stop the dialog or state cleanup.
     */
    public static void stopAudio(){
        try {
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            if(speakerActive!=null) {
                speakerActive.setImageResource(R.drawable.speaker);
                speakerActive=null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            if(loading!=null && loading.isShowing())
                loading.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // An empty id means no row matches in getView, so every speaker redraws as idle.
        idMessageActive="";
    }

    /**
     * An image-loading listener that fades a loaded bitmap in over 500 ms, but only the first time
     * a given URI is displayed.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * A synchronized list, because loading callbacks may touch it from more than one thread.
         * It is shared by every listener instance and only grows, so each URI fades at most once
         * per process.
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

    /**
     * Captures the message at `position` when asked. After confirmation, the server delete and
     * store removal run on a background thread, and the message leaves the list on the UI thread.
     */
    public void showDeleteDialog(final Context context, final int position, final MyMensajeAdapter adapter) {
        // Captured before the dialog opens, so the confirmed delete acts on this exact object even
        // if indices shift.
        final Mensajes messageToDelete = mensajes.get(position);
        Log.v("showDeleteDialog","on position: "+position);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = null;

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                else
                    builder = new AlertDialog.Builder(context);

                builder.setMessage(context.getResources().getString(R.string.confirmDeleteTask)).setCancelable(
                        false);
                builder.setPositiveButton(context
                                .getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The server delete runs off the UI thread. A failure there is
                                // only printed, and the local removal still follows.
                                final String idTask = messageToDelete.id;
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            DeleteTaskDao.DeleteTask(idTask, context);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The message itself goes, not the row now at its old
                                        // index: another delete may have removed a row since the
                                        // dialog opened.
                                        if(mensajes.contains(messageToDelete)) {
                                            // An unread message being removed changes the unread
                                            // count, so the badge is refreshed.
                                            if(!messageToDelete.read)
                                                MainActivity.updateBadge();
                                            // The local store entry is removed by tipo, using uid
                                            // and id. Other tipo values skip store removal but
                                            // still leave the list.
                                            if("text".equals(messageToDelete.tipo))
                                                GetMisMensajesDao.RemoveMessageText(messageToDelete.uid,messageToDelete.id,context);
                                            else if("voice".equals(messageToDelete.tipo))
                                                GetMisMensajesDao.RemoveMessageVoice(messageToDelete.uid,messageToDelete.id,context);
                                            Runnable updateUI = new Runnable() {
                                                @Override
                                                public void run() {
                                                    mensajes.remove(messageToDelete);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            };

                                            // The list changes and notifyDataSetChanged run on the
                                            // UI thread, where getView reads the list.
                                            activity.runOnUiThread(updateUI);
                                        }
                                    }
                                };
                                thread.start();
                            }
                        });
                builder.setNegativeButton(context
                                .getString(R.string.back),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // As in showAlertDialog, the dialog is not shown on a finishing Activity.
                if(!activity.isFinishing())
                    alert.show();
            }
        });
    }

}
