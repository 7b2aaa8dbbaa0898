/*
 * Plays a video file whose path arrives as the "videoPath" intent extra, keeps playback controls
 * on screen, and offers saving and sharing it. onCreate wires the player and both buttons only
 * when that extra is a non-empty string; otherwise the screen shows just the toolbar and an idle
 * VideoView, and the buttons get no listeners. The save button waits two seconds under a progress
 * dialog and then shows a message built from the path. The share button hands the file to other
 * apps through a FileProvider content URI. The path, the controller and the progress dialog are
 * fields shared by onCreate's listeners, onDestroy and showAlertDialog, and any exception during
 * setup is sent to Crashlytics instead of being thrown.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.EventDAO;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class VideoActivity extends AppCompatActivity {

    private String videoPath;
    private VideoView videoView;
    private MediaController mediaController;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
        }
        // This throws if there is no action bar, as when the layout has no toolbar and the theme
        // supplies none. It sits outside the try below, so the failure is not caught here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        Utils.sendEventAnalytics(this,"VideoPreview");

        videoView = findViewById(R.id.videoView);
        try {
            // The extras are read again after each check. A missing or empty path skips all player
            // and button setup.
            if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("videoPath")!=null && !getIntent().getExtras().getString("videoPath").isEmpty()){
                videoPath = getIntent().getExtras().getString("videoPath");
                videoView.setVideoPath(videoPath);
                videoView.setKeepScreenOn(true);
                // hide() is overridden to call show() again, so the controls stay on screen even
                // when the player or a touch asks to hide them, until the screen is destroyed.
                // Back, which the controls take while they have focus, leaves the screen.
                mediaController = new MediaController(this) {
                    @Override
                    public void hide() {
                        // Keep the controls always visible
                        if (isDestroyed()) super.hide(); else mediaController.show();
                    }

                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        // Only the key release finishes the screen. The event is still passed to
                        // the controller, so its own key handling runs too.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) finish();
                        return super.dispatchKeyEvent(event);
                    }
                };
                mediaController.show();
                videoView.setMediaController(mediaController);
                mediaController.requestFocus();

                // Playback starts only once the file is prepared. show(0) means no timeout, so the
                // controller schedules no hide of its own.
                videoView.setOnPreparedListener(mp -> {
                    videoView.start();
                    try {
                        // Make sure the media player is setup before showing
                        // the media controller.
                        mediaController.show(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                Button btnSave = findViewById(R.id.buttonSave);
                btnSave.setOnClickListener(v -> {
                    new Thread(){
                        @Override
                        public void run() {
                            // This runs on a separate thread that nothing waits for. Share sends
                            // the same event name.
                            EventDAO.SendEvent(VideoActivity.this,"grabar_reaccion");
                        }
                    }.start();

                    Utils.sendEventAnalytics(VideoActivity.this,"MKT_Guardar_Video");
                    // The fourth argument makes the dialog indeterminate. The reference is kept in
                    // pd so the delayed task can dismiss it.
                    pd = ProgressDialog.show(VideoActivity.this, "", getResources().getString(R.string.downloading) + "...", true);
                    new android.os.Handler().postDelayed(() -> {
                        // The dialog is closed only if it is still up and the screen is not
                        // finishing. The alert below is still requested, and showAlertDialog
                        // checks isFinishing itself.
                        if (pd != null && pd.isShowing() && !isFinishing()) {
                            pd.dismiss();
                        }
                        // The path must contain "Android", or index 1 is out of bounds. The
                        // message keeps the text between the first and any second "Android". For
                        // example, "/storage/emulated/0/Android/data/x/v.mp4" gives "
                        // Android/data/x/v.mp4".
                        showAlertDialog(VideoActivity.this, getString(R.string.downloadingSuccess) + " Android"+videoPath.split("Android")[1]);
                    }, 2000);
                });

                Button btnShare = findViewById(R.id.buttonShare);
                btnShare.setOnClickListener(v -> {
                    new Thread(){
                        @Override
                        public void run() {
                            EventDAO.SendEvent(VideoActivity.this,"grabar_reaccion");
                        }
                    }.start();
                    Utils.sendEventAnalytics(VideoActivity.this,"MKT_Compartir_Video");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    // The authority must match a FileProvider declared for the app, and the file
                    // must lie in a directory that provider exposes. Otherwise getUriForFile
                    // throws IllegalArgumentException.
                    Uri videoUri = FileProvider.getUriForFile(this,"com.oblelia.app.jokesphone.provider", new File(videoPath));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareText));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareText));

                    Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.compartir));

                    // Each package returned for the chooser intent gets explicit read and write
                    // grants on the URI. These add to the read flag already carried by the share
                    // intent.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooserIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, videoUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivity(chooserIntent);
                });
            }
        }catch(Exception e){
            // Only the localized message is kept, wrapped in a new Exception. The recorded stack
            // trace is therefore this line's, not the original one.
            FirebaseCrashlytics.getInstance().recordException(new Exception("VideoActivityException: "+e.getLocalizedMessage()));
        }

    }

    @Override
    protected void onDestroy() {
        // The controls' own window goes with the screen.
        if (mediaController != null) mediaController.hide();
        super.onDestroy();
    }

    /**
     * The context must be an Activity, or the cast throws. The dialog cannot be cancelled by Back
     * or an outside touch, only by its close button.
     */
    private void showAlertDialog(final Context context,String mensaje) {

        ((Activity) (context)).runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(mensaje)
                    .setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.close), (dialogInterface, i) -> {
                try {
                    dialogInterface.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            //Creating dialog box
            AlertDialog alert;
            alert = builder.create();
            // Showing is skipped while the activity finishes. show() can still throw if the window
            // is gone, and that is reported to Crashlytics.
            if (!((Activity) (context)).isFinishing()) {
                try {
                    alert.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * This returns true without inflating anything, so no options items come from this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            if(videoView.isPlaying()){
                videoView.stopPlayback();
            }
            // The caller gets 1235 only through the Up arrow. Finishing through the controller's
            // Back sets no result.
            setResult(1235);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
