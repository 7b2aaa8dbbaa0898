/*
 * Binds a ListView of the user's jokes (Bromas), each row either an ad banner or a joke card whose
 * photo, texts, stamps and buttons follow the joke's url, removed, generated, queued and returned
 * flags. Playback goes through one static MediaPlayer: a speaker tap records the active button,
 * row and joke id in static fields, may show an interstitial first, then the Player task prepares
 * the local file or the stream, and completion resets that state and offers a share dialog.
 * Generating and deleting ask for confirmation, run the DAO call on a plain thread and then update
 * the list on the UI thread. Downloads write the audio under JokesPhone/bromas/ on external
 * storage, after a storage permission the hosting activity must route back through
 * onRequestPermissionsResult.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.BromaUILApplication;
import com.oblelia.app.jokesphone.huawei.dao.DeleteTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.GenerateTaskDao;
import com.oblelia.app.jokesphone.huawei.data.Bromas;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.huawei.hms.analytics.HiAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*********
 * 
 * Custom adapter to handle the jokes list
 * 
 * Adaptador personalizado para manejar la lista de bromas
 * 
 * 
 */
public class MyJokeAdapter extends ArrayAdapter<Bromas> {

	/**
	 * The Context passed in must be an Activity: the download button and showShareDialog cast it
	 * to one.
	 */
	Context context;
	LayoutInflater inflater;
	List<Bromas> jokes;
	/**
	 * Overwritten on each getView call with the row being bound; the click listeners read
	 * jokes.get(position) instead of this field.
	 */
	Bromas joke;

	/**
	 * Self reference so the anonymous long-click listener can hand this adapter to
	 * showDeleteDialog.
	 */
	MyJokeAdapter adapter;
	/**
	 * Used by the generate thread to refresh the rows once a recording has been generated.
	 */
	ListView list;

	ImageLoader imageLoader;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener;

	static MediaPlayer mediaPlayer;
	/**
	 * State shared with the static stopAudio: speakerActive is the button showing the stop icon,
	 * positionActive is its row (-1 when nothing plays), and idJokeActive is the playing joke's
	 * itemId ("" or null when none). getView compares idJokeActive so that a recycled row keeps
	 * the right icon.
	 */
	static ImageButton speakerActive;
	static int positionActive = -1;
	static String idJokeActive;

	/**
	 * Horizontal download dialog, fed 0 to 100 by DownloadFileAsync.onProgressUpdate.
	 */
	ProgressDialog mProgressDialog;
	static Activity activity;
	/**
	 * Shown when a speaker is tapped and dismissed on prepare, on playback failure or in
	 * stopAudio.
	 */
	static ProgressDialog loading;

	/**
	 * Playback and download build the same path, filepath + "bromas/" + itemId + ".wav", so a
	 * downloaded joke is played from disk instead of being streamed.
	 */
	String filepath;

	/**
	 * Shown before playback when loaded and DataStore.admob is on; reloaded after it closes, after
	 * a stop and before the share dialog.
	 */
	InterstitialAd mInterstitialAd;

	/**
	 * Request code matched in onRequestPermissionsResult to resume a pending download.
	 */
	final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1111;
	
	/**
	 * The joke whose download waits on the permission answer; null until the first request.
	 */
	public Bromas last_selected_to_download = null;

	/**
	 * The constructor wires the image options, both dialogs and the player listeners; the jokes
	 * list is handed to the ArrayAdapter as well, so both read the same entries.
	 */
	public MyJokeAdapter(Context c, List<Bromas> jokes, Activity activity,
			ListView list, InterstitialAd mInterstitialAd) {
		super(c, R.layout.myjokeitem, jokes);
		adapter = this;
		context = c;
		MyJokeAdapter.activity = activity;
		this.mInterstitialAd = mInterstitialAd;
		this.jokes = jokes;
		this.list = list;

		imageLoader = ImageLoader.getInstance();
		// Stub, empty and error drawables, memory and disk caching, EXIF orientation, and corners
		// rounded with a radius of 20.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				// resource or drawable
				.showImageForEmptyUri(R.drawable.ic_empty)
				// resource or drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		animateFirstListener = new AnimateFirstDisplayListener();
		inflater = LayoutInflater.from(c);

		filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
        	 		 + "/JokesPhone/";
		
		mProgressDialog = new ProgressDialog(this.context);
		mProgressDialog.setMessage(this.context.getResources().getString(
				R.string.downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);

		loading = new ProgressDialog(this.context);
		loading.setCancelable(false);
		loading.setMessage(this.context.getResources().getString(
				R.string.downloading));

		// The player and the "active" fields are static, so one playback is shared by every
		// adapter instance; building a new adapter releases the player, which stops its playback,
		// and replaces it.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer
				.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mediaPlayer,
							int percent) {
						Log.v("MediaPlayer", "Percent: " + percent);
					}
				});
		// Runs only when a speaker is active. reset() returns the player to idle so the next
		// setDataSource is accepted, the keep-screen-on flag set by Player is cleared, and
		// positionActive is passed to the share dialog before it drops to -1.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (speakerActive != null) {
					speakerActive.setImageResource(R.drawable.speaker);
					speakerActive = null;
					idJokeActive = "";
					mediaPlayer.reset();
					activity.getWindow()
							.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					showShareDialog(context, positionActive);
					positionActive = -1;
				}
			}
		});
		// Dismisses the loading dialog once the player reports it is prepared; errors are only
		// printed so that a dialog whose window has gone does not crash the callback.
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				try {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Follows the ViewHolder pattern: views are looked up once per inflated row, and every
	 * visibility, icon and listener is set again on each bind because rows are recycled across
	 * positions.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder holder;
		if (view == null) {
			Log.v("getView", "new view on position: " + position);
			view = inflater.inflate(R.layout.myjokeitem, null);
			holder = new ViewHolder();
			holder.textName = view.findViewById(R.id.textName);
			holder.textName.setTypeface(Utils.getLatoFontRegular(context));
			holder.textTitle = view.findViewById(R.id.textTitle);
			holder.textTitle.setTypeface(Utils.getLatoFontRegular(context));
			holder.textDate = view.findViewById(R.id.textDate);
			holder.textDate.setTypeface(Utils.getLatoFontRegular(context));
			holder.image = view.findViewById(R.id.image);
			holder.layoutCaja = view.findViewById(R.id.jokeBox);

			holder.lyt_general = view
					.findViewById(R.id.lyt_general);
			holder.layoutControls = view
					.findViewById(R.id.layoutRecordControls);
			holder.imageButtonGenerator = view
					.findViewById(R.id.imageButtonGenerator);
			holder.LocalbtnSpeaker = view
					.findViewById(R.id.imageButtonSpeaker);
			holder.imageButtonShare = view
					.findViewById(R.id.imageButtonShare);
			holder.imageButtonDownload = view
					.findViewById(R.id.imageButtonDownload);
			//estampilla
			holder.stamp_layout = view
					.findViewById(R.id.stamp_layout);
			holder.fl = view.findViewById(R.id.nocontestada);
			holder.imageView1 = view.findViewById(R.id.imageView1);
			
			
			holder.layoutContentControls = view
					.findViewById(R.id.layoutContentControls);

			
			holder.imageGenerator = view
					.findViewById(R.id.imageGenerator);
			
			
			holder.lyt_central=view.findViewById(R.id.lyt_central);
			holder.mAdView = view.findViewById(R.id.ad_view_joke);
			
			
			// al View le ponemos el Holder
			view.setTag(holder);

		} else {
			Log.v("getView", "recycle view on position: " + position);
			holder = (ViewHolder) view.getTag();
		}

		joke = jokes.get(position);

		// obtenmos el tamaño del dispositivo
		// get the size of the device
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Row height is 13% of the screen height, cut to an int: on a 1920-pixel screen, 1920 *
		// 0.13 = 249.6 gives 249.
		int height = 0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else {
			height = display.getHeight(); // deprecated
		}

		// asignamos las medidas al layout de la caja del item de contacto para
		// determinar el tamaño de la caja
		// assign the measurements to the layout box contact item to determine
		// the size of the box
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				(int) (height * 0.13));
		holder.layoutCaja.setLayoutParams(params);

		// A joke row shows the central block and stamp and hides the banner; ad rows take the
		// final else.
		if (!joke.isAd){
				
				holder.lyt_central.setVisibility(View.VISIBLE);
				holder.stamp_layout.setVisibility(View.VISIBLE);
				holder.mAdView.setVisibility(View.GONE);
			    // A long press anywhere on the card opens the delete confirmation for this
			    // position.
			    holder.lyt_general.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showDeleteDialog(context, position, adapter);
						return true;
					}
				});
				imageLoader.displayImage(joke.pic, holder.image, options,
				animateFirstListener);
				
				holder.textName.setText(joke.nombre);
                holder.textTitle.setText(joke.titulo);
                holder.textDate.setText(joke.fecha);
			    // Only a joke with an audio url that is not removed gets the playback controls;
			    // otherwise the row shows a stamp explaining why.
			    if (!joke.url.isEmpty() && !joke.removed) {
					
					// An ungenerated joke shows only the generator button, and tapping it opens
					// the generate dialog with this row's views so they can be switched once
					// generation succeeds.
					if (!joke.generated) {
						holder.layoutControls.setVisibility(View.INVISIBLE);
						holder.imageButtonGenerator
								.setVisibility(LinearLayout.VISIBLE);
						holder.imageGenerator
								.setVisibility(ImageButton.VISIBLE);
						//ocultando estampilla
						try{
							holder.stamp_layout.setVisibility(View.INVISIBLE);
							holder.fl.setVisibility(View.INVISIBLE);
						}catch(Exception e){
									e.printStackTrace();
						}
						// el botón generar muestra el diálogo para generar
						// la grabación
						holder.imageGenerator
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {

										showGenerateDialog(context, position,
												holder.imageButtonGenerator,
												holder.layoutContentControls,
												holder.layoutControls,false,
												holder.LocalbtnSpeaker);

									}
								});
						
					} else {
						// A generated joke shows the controls with all three buttons enabled and
						// their normal icons, undoing the disabled icons a recycled row may carry.
						holder.layoutControls.setVisibility(View.VISIBLE);
						holder.imageGenerator.setVisibility(ImageButton.GONE);
						holder.imageButtonGenerator
								.setVisibility(LinearLayout.GONE);

						holder.LocalbtnSpeaker.setEnabled(true);
						holder.LocalbtnSpeaker.setImageResource(R.drawable.speaker);
						
						holder.imageButtonShare.setEnabled(true);
						holder.imageButtonShare.setImageResource(R.drawable.fb_sharing_button_ic);

						holder.imageButtonDownload.setEnabled(true);
						holder.imageButtonDownload.setImageResource(R.drawable.descarga);
						
						//ocultar estampilla
						try{
							holder.stamp_layout.setVisibility(View.INVISIBLE);
							holder.fl.setVisibility(View.INVISIBLE);
							}catch(Exception e){e.printStackTrace();}
					}

					// se verifica que no contenga URL para inhabilitar y
					// ocultar los botones
					if (joke.url.equalsIgnoreCase("")) {
						// el objeto joke correspondiente al
						// id_remoto_contacto no tiene un url para reproducir la
						// broma
						
						holder.imageButtonShare.setEnabled(false);
						holder.imageButtonShare.setVisibility(ImageButton.INVISIBLE);
						holder.imageButtonDownload.setEnabled(false);
						holder.imageButtonDownload.setVisibility(ImageButton.INVISIBLE);
						holder.LocalbtnSpeaker.setEnabled(false);
						holder.LocalbtnSpeaker.setVisibility(ImageButton.INVISIBLE);
					} else {

						holder.imageButtonShare.setEnabled(true);
						holder.imageButtonShare.setVisibility(ImageButton.VISIBLE);

						holder.imageButtonDownload.setEnabled(true);
						holder.imageButtonDownload.setVisibility(ImageButton.VISIBLE);

						holder.LocalbtnSpeaker.setEnabled(true);
						holder.LocalbtnSpeaker.setVisibility(ImageButton.VISIBLE);
					}
					
					// Sharing records an analytics event and then opens the system chooser for
					// this row's joke.
					holder.imageButtonShare.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Utils.track(context, true, "Mis_Bromas_Comparticion");
							
							if ("jokesphoneandroid".equals("jokesphonehuawei")) {
								HiAnalytics.getInstance(context).onEvent("Mis_Bromas_Comparticion", null);
							}	
							shareJoke(position);
						}
					});

					// On Android 6 and later without storage permission, the joke is remembered
					// and the permission requested; the download then resumes in
					// onRequestPermissionsResult. Earlier versions, or when permission is already
					// granted, download at once.
					holder.imageButtonDownload.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Bromas current_joke = jokes.get(position);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
								if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									last_selected_to_download = current_joke;
									ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
								}
								else{
									downloadAudio(current_joke);
								}
							}
							else{
								downloadAudio(current_joke);
							}
						}
					});

					// Picks one of three cases by comparing the tapped button with speakerActive
					// by reference: nothing playing, the same button tapped again, or another
					// row's button.
					holder.LocalbtnSpeaker.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ImageButton localSpeaker = (ImageButton) v;

							// CASO 1: NO hay nada reproduciendo, se reproduce
							// una broma
							// y se actualiza las referencias
							// **Activando el btn_speaker_pushed**
							if (speakerActive == null) {
								// State is set before playback starts, so a second tap on this
								// button during buffering falls into case 2.
								speakerActive = localSpeaker;
								positionActive = position;
								localSpeaker.setImageResource(R.drawable.speaker_off);
								// obtenemos el objeto broma correspondiente a la
								// posición seleccionada
								Bromas joke = jokes.get(position);
								idJokeActive = joke.itemId;

								// Si la broma no tiene URL, no tiene que
								// habilitar
								// el boton speaker y el usuario no podrá
								// reproducir
								// broma hasta que el asistente complete el
								// procesamiento
								if (!joke.url.equalsIgnoreCase("")) {
									// Player plays this file if a download left it on disk,
									// otherwise it streams joke.url.
									File f = new File(filepath + "bromas/"
											+ joke.itemId + ".wav");

									if (!activity.isFinishing()) {
										loading.show();
									}

									Utils.track(context, true,
											"Mis_Bromas_Reproduccion");
									if ("jokesphoneandroid".equals("jokesphonehuawei")) {
										HiAnalytics.getInstance(context).onEvent("Mis_Bromas_Reproduccion", null);
									}
									
									showInterstitial(localSpeaker, f, joke.url);
								}

							}
							// CASO 2: El usuario presiona el speaker en el
							// mismo contacto
							// **Se detiene la reproducción y se deja el
							// referencia en null actualziando el estado del
							// icono del speaker
							// **Se desactiva el btn_speaker_pushed**
							else if (speakerActive == localSpeaker) {

								// Stopping starts an interstitial load when none is loading or
								// loaded, so an ad can be ready for the next play.
								if (!mInterstitialAd.isLoading()	&& !mInterstitialAd.isLoaded()) {
									AdRequest adRequest = new AdRequest.Builder().build();
									mInterstitialAd.loadAd(adRequest);
								}
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
								}
								// reset() is needed whether or not it was playing, because Player
								// calls setDataSource, which only works on an idle player.
								mediaPlayer.reset();
								activity.getWindow()
										.clearFlags(
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

								localSpeaker.setImageResource(R.drawable.speaker);
								speakerActive = null;
								positionActive = -1;
								idJokeActive = "";
							}
							// CASO 3: Ya hay una reproduciendo y el usuario
							// presiona
							// el speaker en otro contacto.
							// **Se desactiva el estado del anterior speaker, se
							// detiene la reproducción de la broma anterior
							// **Se reproduce la nueva broma y se actualiza las
							// referencias
							// **Se activa el btn_speaker_pushed**
							else {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
								}
								mediaPlayer.reset();
								activity.getWindow().clearFlags(
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

								// The previous button gets its speaker icon back before this
								// button is marked active.
								speakerActive.setImageResource(R.drawable.speaker);
								Bromas joke = jokes.get(position);
								if (!joke.url.equalsIgnoreCase("")) {
									if (!activity.isFinishing()) {
										loading.show();
									}

									File f = new File(filepath + "bromas/"
											+ joke.itemId + ".wav");

									speakerActive = localSpeaker;
									positionActive = position;
									idJokeActive = joke.itemId;
									localSpeaker
											.setImageResource(R.drawable.speaker_off);

									Utils.track(context, true,"Mis_Bromas_Reproduccion");
									if ("jokesphoneandroid".equals("jokesphonehuawei")) {
										HiAnalytics.getInstance(context).onEvent("Mis_Bromas_Reproduccion", null);
									}
									
									showInterstitial(localSpeaker, f, joke.url);
								}
							}
						}
					});

					// A recycled row gets the stop icon only if its joke is the one playing right
					// now.
					if (idJokeActive != null
							&& idJokeActive.equalsIgnoreCase(joke.itemId)) {
						holder.LocalbtnSpeaker.setImageResource(R.drawable.speaker_off);
					} else {
						holder.LocalbtnSpeaker.setImageResource(R.drawable.speaker);
					}
				}
				else{
					
					    // Rows without a playable url have every control disabled and show the
					    // "dated" stamp by default; the checks below replace it: removed first,
					    // then queued and not returned, then returned.
					    holder.layoutControls.setVisibility(View.INVISIBLE);
						holder.imageGenerator.setVisibility(ImageButton.GONE);
						holder.imageButtonGenerator.setVisibility(LinearLayout.GONE);
						holder.LocalbtnSpeaker.setEnabled(false);
						holder.LocalbtnSpeaker.setImageResource(R.drawable.speaker_disabled);
						holder.imageButtonDownload.setEnabled(false);
						holder.imageButtonDownload.setImageResource(R.drawable.descarga_disabled);
						holder.imageButtonShare.setEnabled(false);
						holder.imageButtonShare.setImageResource(R.drawable.fb_sharing_button_ic_disabled);
						
						
						try{
								holder.stamp_layout.setVisibility(View.VISIBLE);
								holder.fl.setVisibility(View.VISIBLE);
								holder.imageView1.setImageResource(R.drawable.dated);
							}
				
						catch(Exception e){
									e.printStackTrace();
						}
								
					if (joke.removed){
						//Estampillas Eliminado
						try{
							holder.stamp_layout.setVisibility(View.VISIBLE);
							holder.fl.setVisibility(View.VISIBLE);
						    holder.imageView1.setImageResource(R.drawable.removed);
							}catch(Exception e){e.printStackTrace();}
					}
					else if (joke.queued && !joke.returned){
						//Tarea en Ejecución
						try{
							holder.stamp_layout.setVisibility(View.VISIBLE);
							holder.fl.setVisibility(View.VISIBLE);
						    holder.imageView1.setImageResource(R.drawable.exec);
							}catch(Exception e){e.printStackTrace();}
					}else if (joke.returned){
						
						
						//Tarea no agendada
						try{
							holder.stamp_layout.setVisibility(View.VISIBLE);
							holder.fl.setVisibility(View.VISIBLE);
						    holder.imageView1.setImageResource(R.drawable.failed);
							}catch(Exception e){e.printStackTrace();}
					}

				}

				// si esta broma está marcada para reproducirse y aún no se ha
				// generado, se muestra el diálogo para generarla
				if (!DataStore.joke_to_play.equalsIgnoreCase("") && DataStore.joke_to_play.equalsIgnoreCase(joke.itemId)) {
					if (!joke.generated) {
						DataStore.joke_to_play = "";
						showGenerateDialog(context, position,
								holder.imageButtonGenerator,
								holder.layoutContentControls,
								holder.layoutControls, true,
								holder.LocalbtnSpeaker);
					}
				}

			}
		else{
			// Ad rows hide the joke content and load a fresh banner request on each bind.
			holder.lyt_central.setVisibility(View.GONE);
			holder.stamp_layout.setVisibility(View.GONE);
			holder.mAdView.setVisibility(View.VISIBLE);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			holder.mAdView.loadAd(adRequest);	
		}
		return view;
	}

	/**
	 * Adds entries one by one through add; ArrayAdapter keeps the list given to its constructor,
	 * so these entries also land in jokes.
	 */
	@Override
	public void addAll(Collection<? extends Bromas> collection) {
		for (Bromas object : collection) {
			add(object);
		}
	}

	@Override
	public void add(Bromas object) {
		super.add(object);
	}

	/**
	 * Builds the confirmation on the UI thread, prefixing the ad clause when DataStore.admob is
	 * on. On confirm, a thread calls GenerateTask; on success it marks the joke generated, swaps
	 * the generator for the controls, refreshes the list and clicks the speaker so playback starts
	 * at once. If GenerateTask throws, the error is printed and the joke and row stay as they
	 * were.
	 */
	@SuppressLint("NewApi")
	public void showGenerateDialog(final Context context, final int position,
			final LinearLayout generateButton,
			final RelativeLayout contentLayout,
			final LinearLayout layoutControls,
			final boolean automatic_generation, final ImageButton buttonSpeaker) {
		final Bromas joke = jokes.get(position);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				AlertDialog.Builder builder;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}
				
				String shareText = "";
				if (DataStore.admob) {
					shareText += context.getString(R.string.ad_clause) + "\n" + Utils.fromHtml(context.getString(R.string.confirmGenerateTask));
				} else {
					shareText += "" + Utils.fromHtml(context.getString(R.string.confirmGenerateTask));
				}
				
				builder.setMessage(shareText)
						.setCancelable(false).setTitle(R.string.generateRecord);
				builder.setPositiveButton(context.getString(R.string.continuar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Get the Tracker.
								Tracker tracker = ((BromaUILApplication) activity.getApplication()).getTracker(BromaUILApplication.TrackerName.APP_TRACKER);

								// Build and send the event.
								tracker.send(new HitBuilders.EventBuilder()
										.setCategory("Legales generar grabacion")
										.setAction("Aceptaci\u00f3n de Legales generar grabacion confirmada")
										.setLabel("Legales generar grabacion")
										.build());
								
								// se crea un thread para esperar la generación
								// de la tarea
								final String idTask = joke.itemId;
								Thread t = new Thread() {
									public void run() {
										try {
											GenerateTaskDao.GenerateTask(idTask);
											// The flag is set before the refresh so the rebind
											// takes the generated branch of getView.
											joke.generated = true;
											activity.runOnUiThread(new Runnable() {
																public void run() {
																	generateButton.setVisibility(LinearLayout.INVISIBLE);
																	layoutControls.setVisibility(LinearLayout.VISIBLE);
																}
															});
											// para refrescar la lista
											 
											final Runnable updateUI = new Runnable() {
														public void run() {
															((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
															list.invalidateViews();
															list.refreshDrawableState();
														}
													};
											activity.runOnUiThread(updateUI);
	
											// Posted after the refresh; performClick runs the
											// speaker listener, which starts playback as case 1
											// when nothing is playing.
											activity.runOnUiThread(new Runnable() {
															public void run() {
																buttonSpeaker.performClick();
															}
														});

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								t.start();

							}
						});
				builder.setNegativeButton(context.getString(R.string.back),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								dialog.cancel();
							}
						});

				final AlertDialog alert = builder.create();
				if (!activity.isFinishing()) {
					alert.show();
				}

				// A second event records that the legal screen was shown, separate from the one
				// sent on acceptance.
				Tracker tracker = ((BromaUILApplication) activity.getApplication()).getTracker(BromaUILApplication.TrackerName.APP_TRACKER);
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Legales generar grabacion")
						.setAction("Pantalla legales generar grabaci\u00f3n")
						.setLabel("Pantalla legales generar grabaci\u00f3n")
						.build());

				// Formated link to URl
				TextView textView = alert.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}

		});

	}

	/**
	 * The entry is removed from the local list, on the UI thread, whether or not DeleteTask
	 * throws.
	 */
	@SuppressLint("NewApi")
	public void showDeleteDialog(Context context, final int position,final MyJokeAdapter adapter) {
		// The joke is captured when the dialog opens, so the deletion targets that entry even if
		// rows shift before the user confirms.
		final Bromas broma = jokes.get(position);
		Log.v("showDeleteDialog", "on position: " + position);
		activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}

				builder.setMessage(
						context.getResources().getString(
								R.string.confirmDeleteTask)).setCancelable(
						false);
				builder.setPositiveButton(context.getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// se crea un thread para esperar la eliminación
								// de la tarea
								final String idTask = broma.itemId;
								Thread t = new Thread() {
									public void run() {
										try {
											DeleteTaskDao.DeleteTask(idTask);

										} catch (Exception e) {
											e.printStackTrace();
										}
										// The joke itself goes, not the row now at its old index:
										// another delete may have removed a row since the dialog
										// opened.
										if (jokes.contains(broma)) {
											final Runnable updateUI = new Runnable() {
												public void run() {
													// The list changes on the UI thread, where
													// getView reads it.
													jokes.remove(broma);
													adapter.notifyDataSetChanged();
												}
											};
											activity.runOnUiThread(updateUI);
										}
									}
								};
								t.start();

							}
						});
				builder.setNegativeButton(context.getString(R.string.back),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				if (!activity.isFinishing()) {
					alert.show();
				}
			}
		});

	}

	/**
	 * Posted to the UI thread so it can be called from task callbacks or background threads;
	 * nothing is shown once the activity is finishing.
	 */
	public void showAlertDialog(final Context context, final String message) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}

				builder.setMessage(message).setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				if (!activity.isFinishing()) {
					alert.show();
				}

			}
		});
	}

	/**
	 * En caso de querer compartir la broma, se activa la opción de compartir
	 * del celular
	 */
	private void shareJoke(final int position) {
		try {
			String shareUrl = "http://share.example:8080/lua/app/share_to_joke"
					+ "?id=" + jokes.get(position).itemId;
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(
					Intent.EXTRA_TEXT,
					Utils.fromHtml("<p>"
							+ context
									.getResources()
									.getString(R.string.shareText)
							+ "+"
							+ "</p> "
							+ "<a href=\""
							+ shareUrl
							+ "\">"
							+ context.getResources().getString(
									R.string.listenMyJoke) + "</a>"));
			sharingIntent
					.putExtra(
							Intent.EXTRA_SUBJECT,
							context.getResources().getString(
									R.string.shareText));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
			context.startActivity(Intent.createChooser(sharingIntent, context
					.getResources().getString(R.string.confirmShare)));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Static so it can be called without an adapter instance. Each step sits in its own try, so a
	 * failure stopping the player does not prevent restoring the icon, dismissing the loading
	 * dialog or clearing idJokeActive.
	 */
	public static void stopAudio() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (speakerActive != null) {
				speakerActive.setImageResource(R.drawable.speaker);
				speakerActive = null;
				positionActive = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		idJokeActive = "";
	}

	/**
	 * Called from the completion listener once a joke finishes; it starts an interstitial load and
	 * offers to share the joke at the given position.
	 */
	public void showShareDialog(final Context context, final int position) {
		if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context,
							AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}

				builder.setMessage(
						context.getResources()
								.getString(R.string.confirmShare))
						.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.share),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								shareJoke(position);
							}
						});
				builder.setNegativeButton(context.getString(R.string.back),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {

								dialog.cancel();
							}
						});
				// Unlike the other dialogs, this one is shown without checking whether the
				// activity is finishing.
				builder.create().show();
			}
		});

	}

	/**
	 * Holds each row's looked-up views; stored as the view's tag and read back when the row is
	 * recycled.
	 */
	private class ViewHolder {
		public ImageView image;
		public LinearLayout layoutCaja;
		public TextView textName, textTitle, textDate;

		public RelativeLayout lyt_general;
		public LinearLayout layoutControls;
		public LinearLayout imageButtonGenerator;
		public ImageButton LocalbtnSpeaker;
		public ImageButton imageButtonDownload;
		public ImageButton imageButtonShare;
		
		
		public FrameLayout fl;
		public ImageView imageView1;
		public LinearLayout stamp_layout;
		
		public RelativeLayout layoutContentControls;
		public ImageButton imageGenerator;
		public LinearLayout lyt_central;
		
		public AdView mAdView;
		
		
	}

	/**
	 * Starts playback either directly or after the interstitial closes. The ad listener is
	 * replaced on each call so that closing the ad plays this button's joke, and the next ad load
	 * is started right after closing.
	 */
	private void showInterstitial(final ImageButton button, final File file,
			final String url) {

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				if (!mInterstitialAd.isLoading()
						&& !mInterstitialAd.isLoaded()) {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
				}
				new Player(button, file, url).execute();
			}
		});

		// With no loaded ad, or ads turned off in DataStore.admob, the Player starts at once.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded() && DataStore.admob) {
			mInterstitialAd.show();
		} else {
			new Player(button, file, url).execute();
		}

	}

	/**
	 * GET AUDIO
	 */

	class Player extends AsyncTask<String, Void, Boolean> {

		/**
		 * Shows its own buffering dialog on top of loading; prepare() is synchronous, so it runs
		 * in doInBackground, off the UI thread.
		 */
		private ProgressDialog progress = new ProgressDialog(context);
		ImageButton button;
		File file;
		String url;
		/**
		 * Carries the outcome to onPostExecute, since doInBackground returns null in every case.
		 */
		boolean mPrepared = false;

		public Player(ImageButton button, File file, String url) {
			this.button = button;
			this.file = file;
			this.url = url;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			this.progress
					.setMessage(context.getResources().getString(
							R.string.buffering));
			this.progress.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			try {

				// A file saved by DownloadFileAsync is preferred over the stream.
				if (file.exists()) {
					mediaPlayer.setDataSource(file.getAbsolutePath());
				} else {
					mediaPlayer.setDataSource(url);
				}

				mediaPlayer.prepare();
				mPrepared = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread. On success it starts playback and keeps the screen on until
		 * completion or a stop; on failure it shows an error and clears the active state so the
		 * next tap takes case 1.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {

			if (progress.isShowing()) {
				progress.cancel();
			}

			if (mPrepared) {
				mediaPlayer.start();
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				showAlertDialog(context, "Error al reproducir");
				button.setImageResource(R.drawable.speaker);
				speakerActive = null;
				positionActive = -1;
				idJokeActive = "";
				// Resets the player, which may have a data source set before prepare failed, so
				// the next setDataSource is accepted.
				mediaPlayer.reset();
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/** FUNCIONES DE DESCARGAS */

	public void downloadAudio(Bromas joke){

		if (joke != null) {
			if (Utils.isNetworkAvailable(context)) {
				Utils.track(context, true,"Mis_Bromas_Descarga");
				
				if ("jokesphoneandroid".equals("jokesphonehuawei")) {
					HiAnalytics.getInstance(context).onEvent("Mis_Bromas_Descarga", null);
				}
				
				new DownloadFileAsync(joke).execute();
			} else
				showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
		}
	}
	
	/**
	 * Not an Activity override: the host activity must forward its permission callback here. Only
	 * the first result is checked because only one permission is requested.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadAudio(last_selected_to_download);
            }
        }
    }
	
	/**
	 * Streams the joke's url into filepath/bromas/<itemId>.wav. success starts true and only a
	 * caught exception turns it false.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		String surl;
		String dir;
		boolean success;

		public DownloadFileAsync(Bromas joke) {
			surl = joke.url;
			dir = filepath+ "bromas/"+ joke.itemId+ ".wav";
			// The bromas folder is created up front so that opening the output file does not fail
			// on a missing directory.
			File folder = new File(filepath+ "bromas");
	    	if(!folder.isDirectory()){
	    		folder.mkdirs();
	    	}
			success = true;
		}

		@Override
		protected void onPreExecute() {
			// comprobamos que esta Activity se mantenga viva
			if (!activity.isFinishing()) {
				mProgressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... file_url) {
			
			int count;
			try {
				Log.v("Billing", "URL content: " + surl);
				URL url = new URL(surl);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conexion.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(dir);
				
				byte data[] = new byte[1024];
				
				long total = 0;
				
				try {
					while ((count = input.read(data)) != -1) {
						total += count;
						
						// publishing the progress....
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						
						output.write(data, 0, count);
					}
					
					output.flush();
				} catch (Exception e) {
					// A download cut short leaves no part of the file, which Player would play
					// in place of the stream.
					new File(dir).delete();
					throw e;
				} finally {
					// Both streams are closed on every path, after the partial file has been
					// deleted on failure.
					output.close();
					input.close();
				}

			}
			catch (Exception e) {
				success = false;
			}
			return null;

		}

		/**
		 * Runs on the UI thread and turns each published string back into the dialog's progress
		 * value.
		 */
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));

		}

		/**
		 * The progress dialog is dismissed before the result alert so the two never overlap.
		 */
		@Override
		protected void onPostExecute(String unused) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			if (success) {
				showAlertDialog(context, context.getString(R.string.downloadingSuccess));
			} else {
				showAlertDialog(context, context.getString(R.string.downloadingError));
			}
		}
	}
	
	
	/**
	 * Fades an image in over 500 ms only the first time its URI loads; the static synchronized
	 * list remembers shown URIs for all adapters, so later binds of the same image skip the
	 * animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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
	
	
}
