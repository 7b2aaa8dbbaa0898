/*
 * Shows the offer list, the user's microcredit balance and a button that converts microcredits.
 * GetListOffersTask loads offers through GetOffersDao and RefreshMicrocreditTask loads the balance
 * through CreditDao; both start when the view is created and again on a swipe. The conversion flow
 * runs in order: the button checks the cached DataStore.lastMicrocredit, a confirm dialog starts
 * ConvertMicrocreditTask, a result alert follows, and then the balance is refreshed.
 * DataStore.lastMicrocredit is a shared cache that is written after each successful balance fetch
 * and read both by the button and by the label shown before a fetch finishes.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.ListOfferAdapter;
import com.oblelia.app.jokesphone.huawei.dao.CreditDao;
import com.oblelia.app.jokesphone.huawei.dao.GetOffersDao;
import com.oblelia.app.jokesphone.huawei.data.Offer;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.List;

/**
 * Pantalla de ofertas 
 */

public class OffersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	ListOfferAdapter adapter;
	ListView list;
	ProgressBar progressBar;
	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute. Overlapping loads,
	 * such as a swipe during the first load, share this field.
	 */
	List<Offer> listoffers;
    LinearLayout buttonConversion;

	/**
	 * Shows the microcredit balance; RefreshMicrocreditTask writes it both before and after its
	 * fetch.
	 */
	TextView creditText;

	SwipeRefreshLayout swipeLayout;

	/**
	 * Holds the host activity and is used by every task for resources, the device id and network
	 * checks.
	 */
	Context context;

	Activity activity;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_offers, container, false);
		context = getActivity();
		activity = getActivity();

		// Looked up before the tasks start, since RefreshMicrocreditTask writes to it in
		// onPreExecute.
		creditText = view.findViewById(R.id.textCreditsAvailable);

		swipeLayout = view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		list = view.findViewById(R.id.listOffers);
		progressBar = view.findViewById(R.id.progressBar);
		buttonConversion = view.findViewById(R.id.buttonConversion);
		buttonConversion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If not enough Microcredits, show alert, else show conversion alert
				int microcredit = DataStore.lastMicrocredit;
				// The check uses the cached balance from the last refresh, not a live server
				// value. With a cached 10 the confirm dialog opens; with 9 the not-enough alert is
				// shown.
				if(microcredit>= 10)
				{
					showConversionDialog(context);
				}
				else
				{
					showAlertDialog(context,context.getResources().getString(R.string.notEnoughMicrocredits),true);
				}

			}
		});
		// false makes the first load show the progress bar and always attach a new adapter.
		new GetListOffersTask(false).execute();
		new RefreshMicrocreditTask().execute();

		return view;
	}

	@Override
	public void onRefresh()
	{
		// true refills the existing adapter and clears the swipe spinner when done; the balance is
		// refetched alongside.
		new GetListOffersTask(true).execute();
		new RefreshMicrocreditTask().execute();
	}


    public void showConversionDialog(final Context context)
    {
        // Posted to the UI thread so the method can be called from any thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setMessage(context.getResources().getString(R.string.confirmJokesConversion)).setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.convert),
                        new DialogInterface.OnClickListener() {
                            // The conversion itself and its result alert are left to
                            // ConvertMicrocreditTask.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // CONVERT Microcredits TO JOKES
                                new ConvertMicrocreditTask().execute();

                            }
                        });
                builder.setNegativeButton(context.getString(R.string.back),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                if(!activity.isFinishing())
                	alert.show();
            }
        });
    }


	class ConvertMicrocreditTask extends AsyncTask<Void, Void, String[]>
	{
		/**
		 * Stays false when there is no network, so the user then sees the error alert.
		 */
		boolean success = false;

		@Override
		protected void onPreExecute()
		{
			if (progressBar!=null)
				progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String[] doInBackground(Void... arg0)
		{
			if(Utils.isNetworkAvailable(context))
			{
				String idPhone = Utils.getDID(context);
				// The device id from Utils.getDID identifies the user to the server, as it does in
				// the other tasks.
				success = CreditDao.convertMicrocredit(idPhone,context);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String[] data)
		{
			if (progressBar!=null)
				progressBar.setVisibility(ProgressBar.GONE);


			// Both outcomes use a cancelable alert, and each is followed by a balance refresh.
			if(success)
				showAlertDialog(context,context.getResources().getString(R.string.successConvertingMicrocredits),true);
			else
				showAlertDialog(context,context.getResources().getString(R.string.errorConvertingMicrocredits),true);

			// Runs after success or failure so the label and the DataStore cache follow the server
			// balance.
			new RefreshMicrocreditTask().execute();

		}
	}



	
	class GetListOffersTask extends AsyncTask<Void, Void, String[]>
	{  
		boolean update=false;
		
		public GetListOffersTask(boolean update)
		{
			this.update = update;
		}
		
		@Override
		protected void onPreExecute()
		{
			Log.v("OffersFragment", "GetListOffersTask");

			// The null check covers a task that finishes its pre-step without a progress bar.
			if(!update && progressBar!=null) progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String[] doInBackground(Void... arg0) 
		{
			String uid = Utils.getDID(context);
			// null on error, which leaves the current adapter and rows unchanged; an empty list
			// empties them.
			listoffers=GetOffersDao.getOfferList(uid,context);
			return null;
		}
		@Override
		protected void onPostExecute(String[] data)
		{
			if(listoffers!=null)
			{
				Log.v("ListFragment", "List Offers size:"+listoffers.size());
				// The same rule as the inbox applies: a refresh with an adapter reuses it, and
				// anything else builds a new ListOfferAdapter.
				if(update && adapter != null) {
					adapter.clear();
					adapter.addAll(listoffers);
					adapter.notifyDataSetChanged();
				}
				else
				{
					adapter =new ListOfferAdapter(context, listoffers, getActivity());
					list.setAdapter(adapter);
				}
			}
			else
			{
				Log.v("ListFragment", "List Jokes null");
			}
			if(progressBar!=null) progressBar.setVisibility(ProgressBar.GONE);
			// Only refresh loads clear the spinner; a first load ends by hiding the progress bar
			// instead.
			if(update) swipeLayout.setRefreshing(false);
		}
	}


	class RefreshMicrocreditTask extends AsyncTask<Void, Void, String[]>
	{
		/**
		 * -99 means no balance was fetched, for example without network; a real -99 from the
		 * server is ignored the same way.
		 */
		int credit = -99;
		boolean success = false;
		@Override
		protected void onPreExecute()
		{
			try
			{
				// The cached balance appears at once while the request runs; failures here are
				// ignored.
				int creditLast = DataStore.lastMicrocredit;
				String txtcredits = String.format(context.getResources().getString(R.string.haveMicrocredits), creditLast);
				creditText.setText(txtcredits);
			}
			catch (Exception e)
			{

			}
		}

		@Override
		protected String[] doInBackground(Void... arg0)
		{
			// Without network, credit stays -99 and the cached text remains.
			if(Utils.isNetworkAvailable(context))
			{
				String uid = Utils.getDID(context);
				credit = CreditDao.getUserMicrocredit(uid, context);

				Log.v("ExamplesFragment", "RefreshMocrocredit returns: "+credit);
			}

			return null;
		}
		@Override
		protected void onPostExecute(String[] data)
		{
			if(credit!=-99)
			{
				String txtcredits = String.format(context.getResources().getString(R.string.haveMicrocredits), credit);
				creditText.setText(txtcredits);
				// This updates the cache that the conversion button reads, so a successful refresh
				// decides whether conversion is offered.
				DataStore.lastMicrocredit = credit;
			}

		}
	}
	
	
	/**
	 * cancelable only decides whether the dialog can be dismissed with back or an
	 * outside touch; every caller passes true.
	 */
	public void showAlertDialog(final Context context, final String message, final boolean cancelable)
	{  
        // runOnUiThread lets callers on any thread show the alert; from onPostExecute it runs
        // right away, since that is already the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	AlertDialog.Builder builder ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                } else {
                    builder = new AlertDialog.Builder(context);
                }

                builder.setMessage(message).setCancelable(cancelable);
                builder.setPositiveButton(context.getString(R.string.close),
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                // No dialog is shown for a finishing activity, because it would have no window to
                // attach to.
                if(!activity.isFinishing())
                	alert.show();
            }
        });
	}

}
