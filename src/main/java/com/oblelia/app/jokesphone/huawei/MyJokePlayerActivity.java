/*
 * Plays one recorded joke's audio and lets the user seek, share or save it. onCreate takes the
 * joke from the launching intent, or loads it by id on a worker thread when it carries no URL. It
 * then runs initViews, setupListeners and iniciarReproduccion in that order, because the listeners
 * use the views and playback posts the progress runnable that setupListeners creates. A single
 * MediaPlayer and the isPrepared and isPlaying flags are shared by the button listeners, the 500
 * ms progress loop on the main-thread handler and the lifecycle methods, which pause, resume and
 * release it. Sharing sends either a link or the local MP3, and downloading writes the MP3 under
 * the app's media folder after a storage permission check.
 */
package com.oblelia.app.jokesphone.huawei;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.GetMisBromasDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.DialogUtils;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad para reproducir una broma de audio y permitir compartirla.
 */
public class MyJokePlayerActivity extends AppCompatActivity {

    /**
     * Joke being played. Its itemId names the local file jokes/<itemId>.mp3, and its url is the
     * fallback source for playback, sharing and download.
     */
    private Bromas broma;
    private TextView titleMyJoke, toolbarTitle;
    private ImageView image;
    private ImageButton buttonPlay, button10replay, button10forward, buttonShareAudio, buttonDownload;

    private SeekBar progressBar;
    private TextView timePlayed, timeLeft;
    private ConstraintLayout shareVideo;

    private androidx.appcompat.widget.Toolbar toolbar;

    private MediaPlayer mediaPlayer;
    /**
     * Set only by the prepared listener. Every control checks it before touching mediaPlayer,
     * because seeking or querying an unprepared MediaPlayer raises IllegalStateException. It stays
     * false when setDataSource fails, so the controls then do nothing.
     */
    private boolean isPrepared = false;
    /**
     * Tells whether playback is meant to be running. A user pause or completion clears it, but
     * onPause does not, which is how onResume knows what to restart.
     */
    private boolean isPlaying = false;
    /**
     * Created in setupListeners. It reposts itself every 500 ms until onDestroy removes it.
     */
    private Runnable updateProgress;
    /**
     * Created on the thread that constructs the activity, so the progress runnable runs on the
     * main thread and may touch the views.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Comes from the isRecLocal extra. When false, sharing sends a link instead of the audio file.
     */
    private boolean isRec = false;

    /**
     * Screen trace for one visible period: started in onCreate or onResume, then stopped and
     * cleared in onPause.
     */
    private Trace myJokePlayerTrace;
    /**
     * Matched in onRequestPermissionsResult to resume a download that waited on the storage
     * permission.
     */
    private static final int REQUEST_CODE_PERMISSIONS_DOWNLOAD = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_joke_player);


        myJokePlayerTrace = FirebasePerformance.getInstance().newTrace("Screen_Player");
        myJokePlayerTrace.start();

        // EdgeToEdge draws content behind the system bars, so the root view is padded by their
        // insets to keep the controls out from under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            );
            return insets;
        });

        Window window = getWindow();

        window.setStatusBarColor(getResources().getColor(R.color.actionbar));

        // From Android 11, clearing the light-status-bar flag (value 0 under that mask) gives
        // light icons on the actionbar-coloured bar. Older versions hide the status bar with the
        // fullscreen flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        // The joke may arrive whole, as a serializable extra, or only as an id in joke_id.
        broma = (Bromas) getIntent().getSerializableExtra("broma");
        String jokeId = getIntent().getStringExtra("joke_id");
        isRec = getIntent().getBooleanExtra("isRecLocal", false);

        // Sin URL válida pero con id: se carga la broma completa en segundo plano
        if ((broma == null || broma.url == null || broma.url.isEmpty()) && jokeId != null) {
            // With no usable URL but an id, the full joke is loaded off the UI thread. Views,
            // listeners and playback are set up only after it returns, and not once the screen
            // is closing. If it returns no URL, the screen closes.
            new Thread(() -> {
                Bromas fullBroma = GetMisBromasDao.getBromaById(this, jokeId);
                if (fullBroma != null && fullBroma.url != null && !fullBroma.url.isEmpty()) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        broma = fullBroma;
                        initViews();
                        setupListeners();
                        iniciarReproduccion();
                    });
                } else {
                    runOnUiThread(() -> {
                        finish();
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Player_Joke_Null"));
                    });
                }
            }).start();

            return;
        }


        // Without a joke and without an id there is nothing to play, so the screen closes and the
        // case is reported.
        if (broma == null) {
            finish();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Player_Joke_Null"));
            return;
        }

        // Order matters: setupListeners needs the views found by initViews, and
        // iniciarReproduccion posts the updateProgress runnable that setupListeners builds.
        initViews();
        setupListeners();
        iniciarReproduccion();
    }

    /**
     * Inicializa las vistas de la interfaz.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        titleMyJoke = findViewById(R.id.titleMyJoke);
        image = findViewById(R.id.image);
        buttonPlay = findViewById(R.id.buttonPlay);
        button10replay = findViewById(R.id.button10replay);
        button10forward = findViewById(R.id.button10forward);
        progressBar = findViewById(R.id.progressbar);
        timePlayed = findViewById(R.id.myJokeTimePlayed);
        timeLeft = findViewById(R.id.myJokeTimeLeft);
        buttonShareAudio = findViewById(R.id.buttonShareAudio);
        buttonDownload = findViewById(R.id.buttonDownload);

        shareVideo = findViewById(R.id.shareVideo);

        // The navigation listener is set only when an action bar exists. The up arrow then just
        // finishes the activity.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    /**
     * Configura los listeners de los botones y el SeekBar.
     */
    private void setupListeners() {

        buttonDownload.setOnClickListener(v -> {

            // Android 13 and later ask for READ_MEDIA_AUDIO, and earlier versions ask for
            // READ_EXTERNAL_STORAGE. When the permission is already granted the download starts at
            // once; otherwise it waits for onRequestPermissionsResult.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    downloadJoke();
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                            REQUEST_CODE_PERMISSIONS_DOWNLOAD);
                }
            } else {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    downloadJoke();
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CODE_PERMISSIONS_DOWNLOAD);
                }
            }
        });

        buttonPlay.setOnClickListener(v -> {
            // Taps before preparation finishes are ignored, since mediaPlayer cannot be queried
            // until then.
            if (!isPrepared) return;

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                buttonPlay.setImageResource(R.drawable.speaker);
                isPlaying = false;
            } else {
                // Resuming reposts the progress loop so the bar and the times move again.
                mediaPlayer.start();
                handler.post(updateProgress);
                buttonPlay.setImageResource(R.drawable.round_pause_circle_24);
                isPlaying = true;
            }
        });

        button10replay.setOnClickListener(v -> {
            if (isPrepared) {
                // Jumps back 10 seconds, clamped at the start. At 7000 ms the target is max(-3000,
                // 0) = 0.
                mediaPlayer.seekTo(Math.max(mediaPlayer.getCurrentPosition() - 10000, 0));
            }
        });

        button10forward.setOnClickListener(v -> {
            if (isPrepared) {
                // Jumps ahead 10 seconds, clamped at the duration. At 55000 ms of a 60000 ms clip
                // the target is min(65000, 60000) = 60000.
                mediaPlayer.seekTo(Math.min(mediaPlayer.getCurrentPosition() + 10000, mediaPlayer.getDuration()));
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's max is the duration in ms, so progress is a position in ms. Only user
                // drags seek, because the progress loop's own setProgress calls arrive with
                // fromUser false.
                if (fromUser && isPrepared) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The loop runs every 500 ms even while paused or before preparation. It updates the
        // views, with elapsed time and time remaining, only once isPrepared is true.
        updateProgress = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPrepared) {
                    int current = mediaPlayer.getCurrentPosition();
                    int duration = mediaPlayer.getDuration();

                    progressBar.setProgress(current);
                    timePlayed.setText(formatTime(current));
                    timeLeft.setText(formatTime(duration - current));
                }
                handler.postDelayed(this, 500);
            }
        };
        buttonShareAudio.setOnClickListener(v -> shareJokeAudio(broma));
    }

    /**
     * Inicia la reproducción del audio desde URL o archivo local.
     */
    private void iniciarReproduccion() {
        // Cargar información de la broma
        toolbarTitle.setText(broma.titulo);
        // Each '-' in fecha becomes '/' for display.
        titleMyJoke.setText(broma.nombre + " - " + broma.fecha.replace("-", "/"));
        Glide.with(this).load(broma.pic).into(image);

        // The local copy lives in the first external media dir, or in the internal files dir if
        // there is none, as jokes/<itemId>.mp3. shareJokeAudio builds the same path.
        File audioFile = new File(getExternalMediaDirs().length > 0 ? getExternalMediaDirs()[0] : getFilesDir(),
                "jokes/" + broma.itemId + ".mp3");

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e("MyJokePlayer", "MediaPlayer error: " + what + ", " + extra);
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Player_MP_" + what));
            return true; // true = error gestionado
        });

        try {
            // A local copy, when present, is played instead of streaming the URL.
            String path = audioFile.exists() ? audioFile.getAbsolutePath() : broma.url;
            mediaPlayer.setDataSource(path); // Puede lanzar IllegalArgumentException
        } catch (IOException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error setDataSource: " + e.getMessage()));
            Log.e("AUDIO", "Error en setDataSource: " + e.getMessage());
            // On a bad source playback stops here. The player is never prepared, so the controls
            // stay inert, and no play event is logged.
            return;
        }

        // Runs when prepareAsync completes, on the main thread where the player was created. It
        // sets the bar's range to the duration in ms, then starts playback and the progress loop.
        mediaPlayer.setOnPreparedListener(mp -> {
            isPrepared = true;
            timePlayed.setText("00:00");
            timeLeft.setText(formatTime(mediaPlayer.getDuration()));
            progressBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();
            buttonPlay.setImageResource(R.drawable.round_pause_circle_24);
            handler.post(updateProgress);
            isPlaying = true;
        });

        // At the end the icon switches back and isPlaying clears, so onResume will not restart a
        // finished clip.
        mediaPlayer.setOnCompletionListener(mp -> {
            buttonPlay.setImageResource(R.drawable.speaker);
            isPlaying = false;
        });

        try {
            mediaPlayer.prepareAsync(); // Puede lanzar IllegalStateException
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error prepareAsync: " + e.getMessage()));
            Log.e("AUDIO", "IllegalStateException en prepareAsync: " + e.getMessage());
        }

        // Registro de analítica
        try {
            // The play event is sent as soon as preparation is requested, not when the audio
            // starts.
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("MKT_idBroma", broma.itemId);
            requestJSON.put("MKT_Dial", broma.dialplan);
            Utils.sendEventAnalyticsWithParams(this, "MKT_Mis_Bromas_Reproduccion", requestJSON);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Comparte el audio de la broma, local o desde la URL.
     *
     * @param broma Broma a compartir.
     */
    private void shareJokeAudio(Bromas broma) {
        // Same path as the one iniciarReproduccion plays from.
        File file = null;
        if (getExternalMediaDirs().length > 0) {
            file = new File(getExternalMediaDirs()[0], "jokes/" + broma.itemId + ".mp3");
        } else {
            file = new File(getFilesDir(), "jokes/" + broma.itemId + ".mp3");
        }

        // Non-recorded jokes are shared as a link. Recorded ones are shared as the MP3, which is
        // first fetched into the local path if it is missing.
        if (!isRec) {
            shareJokeCont(broma.itemId);
        } else {
            if (file.exists()) {
                shareLocalJokeFile(file, broma);
            } else {
                File finalFile = file;
                // The fetch runs off the main thread, and the chooser is opened back on it. Any
                // failure, including a missing jokes folder when the output file is opened,
                // deletes the partial file and falls back to sharing the link.
                new Thread(() -> {
                    try (InputStream in = FirebasePerfUrlConnection.openStream(new java.net.URL(broma.url));
                         FileOutputStream out = new FileOutputStream(finalFile)) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        runOnUiThread(() -> shareLocalJokeFile(finalFile, broma));
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        finalFile.delete();
                        shareJokeCont(broma.itemId);
                    }
                }).start();
            }
        }
    }

    /**
     * Comparte el archivo local de audio.
     *
     * @param file Archivo de audio local.
     * @param broma Broma asociada.
     */
    private void shareLocalJokeFile(File file, Bromas broma) {
        try {

            // getUriForFile throws IllegalArgumentException when the file is outside the
            // provider's configured paths. That lands in the catch below and shows the error
            // toast.
            Uri fileUri = FileProvider.getUriForFile(this, "com.oblelia.app.jokesphone.provider", file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/mp3");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareText));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(shareIntent, getString(R.string.confirmShare));
            // Each activity that resolves the chooser intent is granted read and write on the
            // content URI, besides the read grant carried by the intent flag.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The share event is logged before the chooser opens, so a cancelled share is counted
            // too.
            try {
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("MKT_idBroma", broma.itemId);
                requestJSON.put("MKT_Dial", broma.dialplan);
                Utils.sendEventAnalyticsWithParams(this, "MKT_Mis_Bromas_Comparticion", requestJSON);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.errorCompartir, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Comparte el enlace de la broma.
     *
     * @param contId ID del contenido.
     */
    private void shareJokeCont(String contId) {

        try {
            // The link is DataStore.shareURL with the content id appended.
            String cont = DataStore.shareURL + contId;
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    Utils.fromHtml("<p>" + getResources().getString(R.string.shareText) + "+</p> <a href=\"" + cont + "\">" + getResources().getString(R.string.listenMyJoke) + "</a>"));
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareText));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, cont);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.confirmShare)), 5678);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Formatea milisegundos como "mm:ss".
     *
     * @param millis Tiempo en milisegundos.
     * @return Tiempo formateado.
     */
    private String formatTime(int millis) {
        // Counts whole seconds, truncated: 125400 ms gives 125 s, so min 2 and sec 5, shown as
        // "02:05". Minutes are not wrapped into hours, so 3600000 ms gives "60:00".
        int sec = (millis / 1000) % 60;
        int min = (millis / 1000) / 60;
        return String.format("%02d:%02d", min, sec);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause clears the trace, so each return to the screen starts a new one. On the first
        // resume after onCreate the trace already exists.
        if (myJokePlayerTrace == null) {
            myJokePlayerTrace = FirebasePerformance.getInstance().newTrace("Screen_Player");
            myJokePlayerTrace.start();
        }
        // This starts again only what onPause paused: not after completion or a pause by the
        // user, which clear isPlaying.
        if (mediaPlayer != null && isPlaying && !mediaPlayer.isPlaying() && isPrepared) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPlaying is left true here so that onResume can restart the clip.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        if (myJokePlayerTrace != null) {
            myJokePlayerTrace.stop();
            myJokePlayerTrace = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop is called only while playing. release frees the player, and nulling it makes the
        // progress loop and onResume skip it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Ends the self-reposting progress loop, which would otherwise keep running after the
        // activity is gone.
        handler.removeCallbacks(updateProgress);
    }


    /**
     * Descarga el audio de la broma en la carpeta de medios externa.
     */
    private void downloadJoke() {
        File root = new File(Environment.getExternalStorageDirectory(),
                "Android/media/" + getPackageName());

        File folder = new File(root, "jokes");

        if (!folder.exists()) {
            boolean created = folder.mkdirs();
            Log.d("DESCARGA", "Carpeta jokes creada: " + created);
        }

        // A file already present counts as downloaded, so the success dialog shows without
        // fetching again.
        File file = new File(folder, broma.itemId + ".mp3");

        if (file.exists()) {
            runOnUiThread(() -> {
                DialogUtils.showOneButtonDialog(
                        this,
                        R.layout.dialog_one_button_green,
                        getString(R.string.downloadingSuccess),
                        "/Android/media/com.oblelia.app.jokesphone/jokes/" + broma.itemId + ".mp3",
                        getString(R.string.buttonOk),
                        dialog -> {
                            // dismiss can throw IllegalArgumentException when the dialog's window
                            // is no longer attached. The exception is recorded instead of crashing
                            // the app.
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                );
            });
        } else {
            // Without a URL nothing is fetched. The case is reported, and the user sees no
            // message.
            if (broma.url == null || broma.url.isEmpty()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Player_DJ_Null_" + broma.itemId));
                return;
            }

            Log.d("DESCARGA", "Descargando desde: " + broma.url);
            Log.d("DESCARGA", "Guardando en: " + file.getAbsolutePath());

            new Thread(() -> {
                // Copies the stream in 4096-byte chunks on a worker thread. A read of -1 marks the
                // end of the stream.
                try (InputStream in = FirebasePerfUrlConnection.openStream(new java.net.URL(broma.url));
                     FileOutputStream out = new FileOutputStream(file)) {

                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }

                    runOnUiThread(() -> {
                        // The dialog needs a live activity window, so it is skipped if the screen
                        // closed during the download.
                        if (!isFinishing() && !isDestroyed()) {
                            DialogUtils.showOneButtonDialog(
                                    this,
                                    R.layout.dialog_one_button_green,
                                    getString(R.string.downloadingSuccess),
                                    "/Android/media/com.oblelia.app.jokesphone/jokes/" + broma.itemId + ".mp3",
                                    getString(R.string.buttonOk),
                                    dialog -> {
                                        try {
                                            dialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                            );
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A download cut short leaves no partial file to be taken for the joke.
                    file.delete();
                    runOnUiThread(() -> Toast.makeText(this, R.string.not_connectivity, Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults means the request was cancelled. In that case, or on denial,
        // nothing is downloaded.
        if (requestCode == REQUEST_CODE_PERMISSIONS_DOWNLOAD
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            downloadJoke();
        }

    }

}
