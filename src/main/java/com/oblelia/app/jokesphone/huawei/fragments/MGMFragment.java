/*
 * Shows a referral screen with a pulsing image, a text holding the user's referral count, a share
 * button and the user's share link. Two asynchronous sources fill it. DataStore.get_status
 * delivers the mgm_user and mgm_friend counts, which set the text and wire the share button.
 * GetIdentifierTask fetches membership info through MembershipDAO behind a non-cancelable progress
 * dialog, stores the deeplink field and saves identifier and recommender to the jokesphone_prefs
 * preferences. The share button reads deeplink when tapped, so it shares whatever the task has
 * stored by then.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.MembershipDAO;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MGMFragment extends Fragment {
    /**
     * The preferences and their editor are opened in onCreateView; GetIdentifierTask writes
     * through the editor.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Share link taken from the membership info; null until GetIdentifierTask succeeds. The share
     * button and its analytics event use whatever value it holds at tap time.
     */
    String deeplink;
    ProgressDialog loading;
    Activity activity;
    Context context;
    Button buttonRecommend;
    TextView mgmtext1;
    TextView textview_mgm_method, textViewIdentifier;
    ImageView imageMGM;
    /**
     * Registered as a field initializer, so it exists before the fragment starts, as
     * registerForActivityResult requires; the callback ignores the result of the share chooser.
     */
    private final ActivityResultLauncher<Intent> shareLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> result.getResultCode());
    public MGMFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mgm, container, false);
        context = getActivity();
        activity = getActivity();
        imageMGM = rootView.findViewById(R.id.imagemgm);

        //Loading
        final ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(imageMGM, "scaleX", 1f, 1.2f);
        // Scales from 1 to 1.2 and back over one second each way, repeating forever; X and Y use
        // the same settings and start together, so the image pulses evenly.
        scaleAnimationX.setDuration(1000);
        scaleAnimationX.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimationX.setRepeatMode(ValueAnimator.REVERSE);
        final ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(imageMGM, "scaleY", 1f, 1.2f);
        scaleAnimationY.setDuration(1000);
        scaleAnimationY.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimationY.setRepeatMode(ValueAnimator.REVERSE);

        scaleAnimationX.start();
        scaleAnimationY.start();

        //Preferences
        settings = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();

        //ProgressDialog
        loading = new ProgressDialog(context);
        // Not cancelable, so the user waits until GetIdentifierTask dismisses it.
        loading.setCancelable(false);
        loading.setMessage(getResources().getString(R.string.sending));

        //TextViews
        textview_mgm_method = rootView.findViewById(R.id.textview_mgm_method);
        mgmtext1 = rootView.findViewById(R.id.mgmtext1);

        //Button
        buttonRecommend = rootView.findViewById(R.id.buttonRecommend);

        // The counts arrive through a callback, and the view work is posted to the UI thread. The
        // share button has no click listener until this callback runs.
        DataStore.get_status(context, result -> {
            Integer mgm_user = result.getMgm_user();
            Integer mgm_friend = result.getMgm_friend();

            if (activity != null) {
                // The mgmtext1 string carries an X placeholder for the count: a count of 0 removes
                // it, and a count of 5 replaces it with 5.
                activity.runOnUiThread(() -> {
                    //Configurar el texto de recomendación
                    if (mgm_user == 0) {
                        mgmtext1.setText(context.getResources().getString(R.string.mgmtext1).replace(" X ", ""));
                        mgmtext1.setText(context.getResources().getString(R.string.mgmtext1).replace("X", ""));
                    } else {
                        mgmtext1.setText(context.getResources().getString(R.string.mgmtext1).replace("X", Integer.toString(mgm_user)));
                    }

                    // Reports the share with the current link, then opens a chooser for a
                    // plain-text share.
                    buttonRecommend.setOnClickListener(view -> {
                        //Analytics
                        try {
                            JSONObject params = new JSONObject();
                            params.put("MKT_URL", deeplink);

                            // Enviar evento a Analytics
                            Utils.sendEventAnalyticsWithParams(context, "MKT_Compartir", params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Acciones
                        String shareText = deeplink;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, Utils.fromHtml("<p>" + context.getResources().getString(R.string.recommendationCode) +
                                ": " + Utils.getIdentifier(context) + "</p> <a href=\"" + shareText + "\">" + context.getResources().getString(R.string.downloadJokesPhone) + "</a>"));
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                context.getResources().getString(R.string.downloadJokesPhone));
                        //Texto distinto si mgm_friend es 0
                        if (mgm_friend == 0) {
                            // mgm_friend selects the message: 0 uses share_deeplink, otherwise the
                            // Y placeholder in share_deeplinkmgm becomes the count; the link
                            // follows in either case.
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_deeplink) + "\n\n" + shareText + "\n\n");
                        } else {
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_deeplinkmgm).replace("Y", Integer.toString(mgm_friend)) + "\n\n" + shareText + "\n\n");
                        }
                        shareLauncher.launch(Intent.createChooser(shareIntent, context.getResources().getString(R.string.shareMGMJokesPhone2)));
                    });
                });
            }
        });

        //TextViews
        textViewIdentifier = rootView.findViewById(R.id.textViewIdentifier);

        // Started after all views are bound, because onPostExecute writes into textViewIdentifier.
        new GetIdentifierTask().execute();


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing a still-visible dialog here keeps it from outliving the fragment's window.
        if (loading != null && loading.isShowing())
            loading.dismiss();

        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. checkCancel decides whether
     * back can dismiss the dialog, and the dialog is not shown while the activity is finishing.
     */
    public void showAlertDialog(final Context context, String text, final boolean checkCancel) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(text)
                    .setCancelable(checkCancel);
            // Add the buttons
            builder.setPositiveButton(context.getString(R.string.close),
                    (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = builder.create();

            if (!activity.isFinishing())
                alertDialog.show();
        });
    }

    class GetIdentifierTask extends AsyncTask<Void, Void, String[]> {
        ArrayList<String> serialInfo;

        public GetIdentifierTask() {
        }

        @Override
        protected void onPreExecute() {
            // The dialog is only shown while the activity is alive; the task runs either way.
            if (!activity.isFinishing())
                loading.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            String did = Utils.getDID(context);
            // Runs off the main thread; onPostExecute reads the returned list by position.
            serialInfo = MembershipDAO.GetMembershipInfoTask(did, context);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (loading != null && loading.isShowing())
                loading.dismiss();

            // Expects identifier, recommender and deeplink at positions 0, 1 and 2; a null or
            // empty result shows a non-cancelable error instead.
            if (serialInfo != null && serialInfo.size() > 0) {
                String identifier = serialInfo.get(0);
                String recommender = serialInfo.get(1);
                deeplink = serialInfo.get(2);
                textViewIdentifier.setText(deeplink);

                // Save the user settings
                editor.putString("identifier", identifier);
                // An empty recommender is not written, so any value saved earlier is kept.
                if (!recommender.equalsIgnoreCase("")) {
                    editor.putString("recommender", recommender);
                }
                // commit writes synchronously on the UI thread, unlike apply.
                editor.commit();

            } else {
                showAlertDialog(context, context.getResources().getString(R.string.failToGetIdentifier), false);
            }

        }
    }
}
