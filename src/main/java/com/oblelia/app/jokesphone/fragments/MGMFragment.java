/*
 * Shows an invite screen whose share link comes from a membership lookup keyed by Utils.getDID. A
 * successful lookup fills the identifier view, saves serial and recommender in the
 * jokesphone_prefs preferences, and sets deeplink. The share button reads deeplink, so it only
 * builds a share intent after a successful lookup and otherwise shows the same error dialog. One
 * progress dialog covers the lookup, and every dialog goes through showAlertDialog on the UI
 * thread.
 */
package com.oblelia.app.jokesphone.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.MembershipDAO;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.ArrayList;

/**
 * Fragment to invite friends
 */
public class MGMFragment extends  Fragment {

	Activity activity;
	ProgressDialog loading;
	Context context;
	Button buttonRecommend;
	TextView textViewIdentifier;
	TextView textview_mgm_method,mgmtext1;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	/**
	 * Share link from the membership lookup; stays null until GetIdentifierTask has found one.
	 */
	String deeplink;

	/**
	 * Label passed to Utils.track on every share tap.
	 */
	private static String TRACK_URL = "Compartir";

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer,Bundle savedInstanceState) {
		View rootView = mInflater.inflate(R.layout.fragment_mgm, mContainer,false);
		context = getActivity();
		activity = getActivity();

		settings = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
		editor = settings.edit();

		loading = new ProgressDialog(context);
		// Not cancelable, so the screen stays blocked until onPostExecute or onDestroy dismisses
		// it.
		loading.setCancelable(false);
		loading.setMessage(getResources().getString(R.string.sending));

		textview_mgm_method = (TextView)rootView.findViewById(R.id.textview_mgm_method);
		

		mgmtext1 = (TextView)rootView.findViewById(R.id.mgmtext1);
		// Each capital X in the template is replaced by the number from Utils.getMgmUser(); with
		// 5, the text shows 5 where X was.
		mgmtext1.setText(context.getResources()
				.getString(R.string.mgmtext1)
				.replace("X",Integer.toString(Utils.getMgmUser())));

		textViewIdentifier = (TextView)rootView.findViewById(R.id.textViewIdentifier);

		buttonRecommend = (Button)rootView.findViewById(R.id.buttonRecommend);
		buttonRecommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Without a link from the lookup there is nothing to share; the lookup's error is
				// shown again instead.
				if (deeplink == null) {
					showAlertDialog(context, context.getResources().getString(R.string.failToGetIdentifier), false);
					return;
				}

				try {
					// A tracking failure is caught and printed so it does not stop the share.
					Utils.track(context, true, TRACK_URL);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				String recommenderCode = deeplink;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, Utils.fromHtml("<p>" + context.getResources().getString(R.string.recommendationCode) + ": " + Utils.getIdentifier(context) + "</p> <a href=\"" + recommenderCode + "\">" + context.getResources().getString(R.string.downloadJokesPhone) + "</a>"));
				intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.downloadJokesPhone));		
				// Extras are keyed by name, so this replaces the EXTRA_TEXT set above; the shared
				// text is the template with each Y replaced by Utils.getMgmFriend(), e.g. 2,
				// followed by the link between blank lines.
				intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_deeplinkmgm)
						.replace("Y",Integer.toString(Utils.getMgmFriend()))
						+ "\n\n" + recommenderCode + "\n\n");
				// Request code 1 comes back in onActivityResult, which only logs it.
				startActivityForResult(Intent.createChooser(intent,context.getResources().getString(R.string.shareMGMJokesPhone2)), 1);

			}
		});

		// Started on every onCreateView, so each new view repeats the lookup and the progress
		// dialog.
		new GetIdentifierTask().execute();
		
		String storedRecomender = settings.getString("recommender", "");
		if(!storedRecomender.equalsIgnoreCase("")) {
		}

		return rootView;
	}

	/**
	 * Runs the membership lookup off the UI thread and hands its list back through the serialInfo
	 * field rather than the return value, which is always null.
	 */
	class GetIdentifierTask extends AsyncTask<Void, Void, String[]> {

		ArrayList<String> serialInfo;

		public GetIdentifierTask() {}

		@Override
		protected void onPreExecute(){
			// No dialog is shown once the activity is finishing, to avoid attaching a window to an
			// activity that is going away.
			if(!activity.isFinishing()) {
				loading.show();
			}        	
		}

		@Override
		protected String[] doInBackground(Void... params) {
			
			serialInfo = MembershipDAO.GetMembershipInfoTask(Utils.getDID(context));
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {        	
			if (loading!= null && loading.isShowing())
				loading.dismiss();

			// A null or empty list counts as failure; otherwise entries 0, 1 and 2 are read as
			// serial, recommender and share link.
			if(serialInfo != null && serialInfo.size() > 0) {

				String serial = serialInfo.get(0);
				String recommender = serialInfo.get(1);
				deeplink = serialInfo.get(2);

				textViewIdentifier.setText(deeplink);

				editor.putString("identifier", serial);
				// An empty recommender leaves any earlier stored value untouched.
				if(!recommender.equalsIgnoreCase("")) {
					editor.putString("recommender", recommender);
				}

				editor.commit();

			} else {
				showAlertDialog(context, context.getResources().getString(R.string.failToGetIdentifier), false);
			}
		}
	}

	@Override
	public void onDestroy() {

		// Dismissed here so the dialog window does not outlive the fragment while the lookup is
		// still running.
		if (loading != null && loading.isShowing()) { 
			loading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		Log.v("onActivityResult", requestCode + " " + resultCode);
	}

	/**
	 * Posts dialog creation to the UI thread so callers on any thread can use it; on API 14 and up
	 * it uses the light device-default theme, and it skips showing when the activity is finishing.
	 */
	public void showAlertDialog(final Context context, final String message, boolean cancelable) {

		activity.runOnUiThread(new Runnable() {
			public void run() {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                }
                else
                {
                    builder = new AlertDialog.Builder(context);
                }

                builder.setMessage(message).setCancelable(cancelable);
				builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();

				if(!activity.isFinishing())
					alert.show();
			}
		});
	} 
}
