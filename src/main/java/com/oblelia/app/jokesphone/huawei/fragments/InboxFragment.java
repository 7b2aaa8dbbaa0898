/*
 * Shows the user's messages in a swipe-to-refresh list and keeps an optional credit label up to
 * date. GetInboxTask fetches the list through GetMisMensajesDao on a worker thread and, back on
 * the UI thread, either refills the existing MyMensajeAdapter or builds a new one. A load starts
 * when the view is created, on a swipe, when the page becomes visible, and from other screens
 * through the static refreshMessages(), which reaches the instance stored in onCreateView. Adapter
 * audio is stopped before each load, when the page is hidden and in onStop. RefreshCreditTask
 * shows DataStore.lastCredit first, then the server value, and caches it back there.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.MyMensajeAdapter;
import com.oblelia.app.jokesphone.huawei.dao.CreditDao;
import com.oblelia.app.jokesphone.huawei.dao.DeleteTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.GetMisMensajesDao;
import com.oblelia.app.jokesphone.huawei.data.Mensajes;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import java.util.List;

/**
 * Pantalla usada para mostrar la lista de mensajes del usuario
 */

public class InboxFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{

	/**
	 * Static, so it is shared by every instance; setUserVisibleHint starts a credit refresh only
	 * while it is non-null.
	 */
	static TextView creditText;

	MyMensajeAdapter adapter;
	ProgressBar progressBar;
	ListView list;

	/**
	 * Last non-null list returned by the server, null until the first successful load;
	 * showDeleteDialog indexes into it by row position.
	 */
	List<Mensajes> listmensajes;
	Context context;
	Activity activity;

	SwipeRefreshLayout swipeLayout;
	/**
	 * Last instance whose view was created; refreshMessages() needs onCreateView to have run at
	 * least once.
	 */
	static InboxFragment fragment;


	/**
	 * Se ejecuta al crear esta vista
	 * Recibe la informacion de la lista de mensajes del web server
	 */


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("InboxFragment", "onCreateView");
		// Stored before the load starts so refreshMessages() and instance() can reach this
		// fragment.
		fragment = this;
		View view = inflater.inflate(R.layout.mymessage_screen, container, false);
		list = view.findViewById(R.id.mymessages);
		progressBar = view.findViewById(R.id.progressBar);
		// Both fields hold the host activity and stay null until this runs; setUserVisibleHint
		// uses a null context to detect that no view exists yet.
		context = getActivity();
		activity = getActivity();

		swipeLayout = view.findViewById(R.id.swipe_container);

		// Set up the colors. We have fancy colors!
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// The first load passes true, so the progress bar stays hidden and onPostExecute turns the
		// swipe spinner off even though it was never switched on.
		new GetInboxTask(true).execute();

		return view;
	}


	/**
	 * position must be a valid index into listmensajes, the list from the last load; an
	 * out-of-range index throws before any dialog is built.
	 */
	public void showDeleteDialog(final Context context, int position) {

		final Mensajes mensaje = listmensajes.get(position);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder ;
				// API 14 and later get the light device theme, while older releases fall back to
				// the default builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(context.getResources().getString(R.string.confirmDeleteTask))
						.setCancelable(false);

				builder.setPositiveButton(context.getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {

								final String idTask = mensaje.id;
								// The delete call runs on its own thread so the dialog callback
								// does not block the UI. Exceptions are printed and dropped, and
								// no reload follows, so the row stays visible until the next
								// refresh.
								Thread th= new Thread()
								{
									@Override
									public void run() {
										try {

											DeleteTaskDao.DeleteTask(idTask, context);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								th.start();

							}
						});
				builder.setNegativeButton(context.getString(R.string.back),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				// No dialog is shown once the activity is finishing, because it could no longer be
				// attached to a window.
				if(!activity.isFinishing())
					alert.show();

			}
		});

	}

	/**
	 * This can run before onCreateView; it then does nothing, and onCreateView loads the list.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if(isVisibleToUser )
		{
			// A null context means onCreateView has not run; the load it starts covers this case.
			if(context == null) return;
			if(listmensajes == null) {
				// Once views exist, both branches start a refreshing load with the swipe spinner
				// shown. Only without a swipe layout does a first load use the progress bar
				// instead.
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(true);
					new GetInboxTask(true).execute();
				}else
					new GetInboxTask(false).execute();
			}
			else {
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(true);
					new GetInboxTask(true).execute();
				}
			}
			if(creditText != null)
			{
				new RefreshCreditTask().execute();
			}
		}
		else
		{
			// When the page is hidden, any playing message audio is stopped.
			if(adapter != null)
				MyMensajeAdapter.stopAudio();
		}
	}

	@Override
	public void onRefresh() {
		new GetInboxTask(true).execute();
	}

	public static void refreshMessages()
	{
		// Throws if no instance has created its view yet, because fragment is still null.
		fragment.new GetInboxTask(true).execute();
	}

	public static InboxFragment instance()
	{
		return fragment;
	}
	@Override
	public void onStop()
	{
		super.onStop();
		if(adapter !=null)
			adapter.stopAudio();
	}

	/**
	 * update=true keeps the progress bar hidden and clears the swipe spinner when done. The result
	 * is handed back through the mensajes field, not the return value.
	 */
	class GetInboxTask extends AsyncTask<Void, Void, String[]>
	{
		boolean update=false;
		/**
		 * Filled in doInBackground and read in onPostExecute. This is how the result reaches the
		 * UI thread.
		 */
		List<Mensajes> mensajes;

		public GetInboxTask(boolean update)
		{
			this.update = update;
		}

		@Override
		protected void onPreExecute()
		{
			// A refresh relies on the swipe spinner, so the progress bar is shown only for a
			// non-update load.
			if(!update) progressBar.setVisibility(ProgressBar.VISIBLE);
			if(adapter != null)
				adapter.stopAudio();
		}

		@Override
		protected String[] doInBackground(Void... arg0)
		{
			mensajes=GetMisMensajesDao.getMensajesList(context);
			return null;
		}
		@Override
		protected void onPostExecute(String[] data)
		{
			// A null list leaves the held list, the adapter and rows unchanged; an empty list
			// empties them.
			if(mensajes!=null)
			{
				listmensajes = mensajes;
				Log.v("ListFragment", "List Messages size:"+listmensajes.size());
				// A refresh with an adapter reuses it. In every other case, including the first
				// load from onCreateView where update is true but adapter is null, a new adapter
				// is attached.
				if(update && adapter != null) {
					adapter.clear();
					adapter.addAll(listmensajes);
					adapter.notifyDataSetChanged();
				}
				else {
					adapter=new MyMensajeAdapter(context, listmensajes, activity, list);
					list.setAdapter(adapter);
				}
			}
			else
			{
				Log.v("ListFragment", "List Messages null");
			}
			progressBar.setVisibility(ProgressBar.GONE);
			if(update) swipeLayout.setRefreshing(false);

		}
	}

	class RefreshCreditTask extends AsyncTask<Void, Void, String[]>
	{
		/**
		 * -99 marks "no value fetched", for example without network; a server value of -99 would
		 * be treated the same way and ignored.
		 */
		int credit = -99;
		boolean success = false;
		@Override
		protected void onPreExecute()
		{
			try
			{
				// The cached credit is shown at once so the label is not empty while the request
				// runs; any failure here is ignored.
				int creditLast = DataStore.lastCredit;
				String txtcredits = String.format(context.getResources().getString(R.string.creditos), creditLast);
				creditText.setText(txtcredits);
			}
			catch (Exception e)
			{

			}
		}

		@Override
		protected String[] doInBackground(Void... arg0)
		{
			if(Utils.isNetworkAvailable(context))
			{
				String uid = Utils.getDID(context);
				credit = CreditDao.getUserCredit(uid, context);


				Log.v("MyInboxFragment", "RefreshCredit returns: "+credit);
			}

			return null;
		}
		@Override
		protected void onPostExecute(String[] data)
		{
			// Only a fetched value updates the label and the DataStore.lastCredit cache; otherwise
			// the cached text stays.
			if(credit!=-99)
			{
				String txtcredits = String.format(context.getResources().getString(R.string.creditos), credit);
				creditText.setText(txtcredits);
				DataStore.lastCredit = credit;
			}

		}
	}


}
