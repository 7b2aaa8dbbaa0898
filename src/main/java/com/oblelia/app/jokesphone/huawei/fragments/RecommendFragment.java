/*
 * Shows the user's recommendation link and lets them share it. On view creation it asks DataStore
 * for the status to choose the explanatory text, and starts GetIdentifierTask, which shows a
 * blocking progress dialog while MembershipDAO is queried with the device id. On success the
 * identifier and recommender are saved in the "jokesphone_prefs" preferences and the deep link is
 * kept for the share button; on failure a non-cancelable alert is shown. Sharing sends a
 * plain-text intent through a system chooser started by the registered result launcher.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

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
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.MembershipDAO;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.ArrayList;

public class RecommendFragment extends Fragment {

    Button buttonRecommend;
    TextView textViewIdentifier;
    TextView textview_mgm_method;
    Context context;
    ProgressDialog loading;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    String deeplink;
    Activity activity;

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; the callback reads the result code and discards it.
     */
    private final ActivityResultLauncher<Intent> shareLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                result.getResultCode();
            });


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_recommend, container, false);

        context = getActivity();
        activity = getActivity();
        settings = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        // The task writes the fetched values through this editor.
        editor = settings.edit();

        loading = new ProgressDialog(context);
        // Not cancelable, so the user cannot dismiss it while loading; it is closed in
        // onPostExecute or onDestroy.
        loading.setCancelable(false);
        loading.setMessage(getResources().getString(R.string.sending));

        textview_mgm_method = v.findViewById(R.id.textview_mgm_method);
        DataStore.get_status(context, status -> {
            String mgm_method = status.getMgm_method();
            // The text is set on the UI thread whichever thread delivers the callback, also after
            // the user has left the screen. Only "a", in any case, selects the alternative text.
            activity.runOnUiThread(() -> {
                if (mgm_method.equalsIgnoreCase("a")) {
                    textview_mgm_method.setText(R.string.recommend_a);
                } else {
                    textview_mgm_method.setText(R.string.recommend);
                }
            });
        });


        textViewIdentifier = v.findViewById(R.id.textViewIdentifier);

        buttonRecommend = v.findViewById(R.id.buttonRecommend);
        buttonRecommend.setOnClickListener(view -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, Utils.fromHtml("<p>" + context.getResources().getString(R.string.recommendationCode) + ": " + Utils.getIdentifier(context) + "</p> <a href=\"" + deeplink + "\">" + context.getResources().getString(R.string.downloadJokesPhone) + "</a>"));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.downloadJokesPhone));
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_deeplink) + "\n\n" + deeplink + "\n\n");
            Intent chooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.shareJokesPhone2));
            // Started through the launcher, so the chooser's result returns to the callback
            // registered above.
            shareLauncher.launch(chooser);

        });
        // Runs each time the view is created, so returning to the screen fetches the data again.
        new GetIdentifierTask().execute();
        return v;

    }

    @Override
    public void onDestroy() {
        // Closes the dialog if the fragment is destroyed while the task is still running.
        if(loading != null && loading.isShowing()){
            loading.dismiss();
        }
        super.onDestroy();
    }

    /**
     * cancelable controls whether the dialog can be dismissed outside its button.
     */
    public void showAlertDialog(Context context, String message, boolean cancelable)
    {
        // Posted to the UI thread so it can be called from any thread; the isFinishing check
        // avoids showing a dialog on a closing activity.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(message)
                    .setCancelable(cancelable);
            builder.setPositiveButton(context.getString(R.string.close), (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            if (!activity.isFinishing()) {
                alert.show();
            }
        });

    }

    class GetIdentifierTask extends AsyncTask<Void, Void,String[]> {

        /**
         * Read by position: index 0 is the identifier, 1 the recommender, 2 the deep link.
         */
        ArrayList<String> serialInfo;

        public GetIdentifierTask() {
        }

        @Override
        protected void onPreExecute() {
            if(!activity.isFinishing()) {
                loading.show();
            }
        }

        @Override
        protected String[] doInBackground(Void... unused) {

            // Runs off the main thread; the result reaches onPostExecute through the serialInfo
            // field.
            serialInfo =  MembershipDAO.GetMembershipInfoTask(Utils.getDID(context), context);
            return null;
        }

        @Override
        protected void onPostExecute(String[] unused) {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            // A null or empty list both count as failure and lead to the non-cancelable alert.
            if(serialInfo!=null && serialInfo.size()>0) {
                String identifier = serialInfo.get(0);
                String recommender = serialInfo.get(1);
                deeplink = serialInfo.get(2);
                // The view named for the identifier displays the deep link.
                textViewIdentifier.setText(deeplink);
                editor.putString("identifier", identifier);
                // An empty recommender keeps whatever value was stored before, so a saved
                // recommender is not erased.
                if (!recommender.equalsIgnoreCase("")) {
                    editor.putString("recommender", recommender);
                }
                // commit writes synchronously on the main thread before returning.
                editor.commit();
            }else{
                showAlertDialog(context,context.getResources().getString(R.string.failToGetIdentifier),false);
            }
        }

    }

}
