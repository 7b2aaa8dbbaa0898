/*
 * Static helpers for joke audio files and the dialogs around them. copy duplicates a file through
 * file channels and then logs an analytics event. The two path builders turn a name into an .mp3
 * path under a "jokes" or "downloads" folder, creating the folder when needed. The dialog methods
 * cast their Context to Activity and post the dialog work to its UI thread. The delete flow runs
 * the DAO call on a new thread, prunes the adapter's static lists and posts a refresh back to the
 * UI thread.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.MyJokeRecyclerAdapter;
import com.oblelia.app.jokesphone.huawei.dao.DeleteTaskDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJokeViewUtils {

    private static Context context;
    /**
     * Read and then cleared by showAlertDialog: while it is true, the next alert is suppressed,
     * and that call resets it to false whether or not the alert was shown.
     */
    private static Boolean showingProgress = false;

    /**
     * Copies src to dst in one channel transfer from offset 0 to src's size, overwriting dst. Both
     * streams close when the block exits, even on error. An IOException propagates before the
     * analytics step, so the event is sent only for copies that finished without throwing.
     */
    public static void copy(Context context, File src, File dst, String idBroma) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        // The event carries idBroma under MKT_idBroma; a JSON failure is only printed, and the
        // copied file stays in place.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MKT_idBroma", idBroma);
            Utils.sendEventAnalyticsWithParams(context, "MKT_Fichero_Copiado", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first external media directory when the platform reports any, otherwise the
     * internal files directory. For "abc" the result ends in jokes/abc.mp3.
     */
    public static String getFilePath(Context application, String filenameorigin) {
        File mediaStorageDir;
        if (application.getExternalMediaDirs().length > 0)
            mediaStorageDir = new File(application.getExternalMediaDirs()[0], "jokes");
        else
            mediaStorageDir = new File(application.getFilesDir(), "jokes");

        // mkdir creates only this last folder level, so the method returns null when the folder is
        // missing and cannot be made; callers must handle null.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdir()) {
            return null;
        }
        String filename = filenameorigin + ".mp3";

        return mediaStorageDir + File.separator + filename;
    }

    /**
     * Same layout as getFilePath, but under "downloads".
     */
    public static String getFilePathManual(Context context, String filenameorigin) {
        File mediaStorageDir;
        if (context.getExternalMediaDirs().length > 0)
            mediaStorageDir = new File(context.getExternalMediaDirs()[0], "downloads");
        else
            mediaStorageDir = new File(context.getFilesDir(), "downloads");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdir()) {
            return null;
        }
        String filename = filenameorigin + ".mp3";

        return mediaStorageDir + File.separator + filename;
    }

    /**
     * Asks for confirmation, then deletes the joke with bromas.itemId off the UI thread and
     * removes that joke from both adapter lists. context must be an Activity.
     */
    public static void showDeleteDialog(final Context context, final Bromas bromas, final int position) {
        ((Activity) context).runOnUiThread(() -> DialogUtils.showCustomDialog(context,
                R.layout.dialog_cancel_ok,
                null,
                context.getString(R.string.confirmDeleteTask),
                context.getString(R.string.delete),
                context.getString(R.string.back),
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        try {
                            // A failing dismiss is recorded to Crashlytics instead of thrown, so
                            // the deletion below still runs.
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        final String idTask = bromas.itemId;
                        new Thread() {
                            @Override
                            public void run() {

                                try {
                                    // Runs on the new thread; any exception is only printed, and
                                    // the lists below are still pruned by id.
                                    DeleteTaskDao.DeleteTask(idTask, context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Both lists lose the joke with this id: position is the row's
                                // place in the filtered list, not in the full one.
                                if (MyJokeRecyclerAdapter.jokes.removeIf(b -> idTask.equals(b.itemId))) {
                                    // Reached only when the full list held the id. The filtered
                                    // list is pruned by the same id, and the refresh is posted to
                                    // the UI thread, where adapter notifications belong.
                                    MyJokeRecyclerAdapter.adapter.jokesFiltradas.removeIf(b -> idTask.equals(b.itemId));
                                    Runnable runnable = () -> MyJokeRecyclerAdapter.adapter.notifyDataSetChanged();
                                    ((Activity) context).runOnUiThread(runnable);
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        try {
                            // Declining only cancels the dialog and deletes nothing; errors are
                            // printed.
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Shows message in a light-themed alert that cannot be cancelled by back or an outside touch,
     * only by its close button. context must be an Activity, because it is cast to post the work
     * to the UI thread.
     */
    public static void showAlertDialog(final Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(message)
                        .setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                final AlertDialog dialog = builder.create();
                // The alert is built but skipped while the activity is finishing or
                // showingProgress is set.
                if (!((Activity) context).isFinishing() && !showingProgress) {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                // Cleared after every call, so a set flag suppresses exactly one alert.
                showingProgress = false;
            }
        });
    }
}
