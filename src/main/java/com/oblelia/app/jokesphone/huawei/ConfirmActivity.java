/*
 * Gates entry to MainActivity on a server status check and, when the server asks for it, a
 * first-run confirmation screen. onCreate binds the views, starts getInfoApplication on a
 * background thread and wires the confirm button. That thread calls getUVStatus and picks one
 * outcome in order: an error dialog, a maintenance dialog, an update dialog, a banned-account
 * dialog, showing the terms layout, or applying a locale and opening MainActivity. The shared
 * preferences hold firstConfirm, countryConfig and countrySelectedConfig, and the static theThis
 * lets the thread reach the latest instance. Dialogs and view changes are posted back with
 * runOnUiThread because the checks run off the main thread.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.CancelUserDAO;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.DialogUtils;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Locale;

import org.json.JSONObject;

public class ConfirmActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate to the most recent instance; getInfoApplication, its thread and
	 * goToMainActivity read the intent and finishing state through it.
	 */
	public static ConfirmActivity theThis;
	Button confirmButton;
	LinearLayout scrollLayout;
	TextView mainText;
	TextView secondText;
	TextView thirdText;
	TextView fourthText;
	Context mContext;
	ProgressBar progressBar;
	LinearLayout buttonLayout;
	RelativeLayout background;
	/**
	 * Taken once from settings in onCreate; each write below is followed by commit, which writes
	 * synchronously before the next step runs.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences settings;

	/**
	 * Created in onResume and stopped and cleared in onPause, so each trace covers one period on
	 * screen.
	 */
	private Trace initialTycTrace;
	
	/**
	 * Read from the "new_version" intent extra, false when the extra is absent.
	 */
	boolean new_version = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);

		// The same preferences file is read by the status thread for firstConfirm, so the button
		// and the thread share this state.
		settings = getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		// Must be set before getInfoApplication starts its thread, which dereferences theThis.
		theThis = this;

		mContext = this;

		background = findViewById(R.id.background);

        new_version = getIntent().getBooleanExtra("new_version", false);

        Utils.sendEventAnalytics(this, "MKT_Pantalla_Continuar");

		mainText = findViewById(R.id.mainText);
		secondText = findViewById(R.id.secondText);
		thirdText = findViewById(R.id.thirdText);
		fourthText = findViewById(R.id.fourthText);
								
	    // The string resource is rendered as HTML through Utils.fromHtml rather than shown as
	    // plain text.
	    thirdText.setText(Utils.fromHtml(mContext.getResources().getString(R.string.noticeThirdText)));

	    progressBar = findViewById(R.id.progressBar);

	    buttonLayout = findViewById(R.id.buttonLayout);
		scrollLayout = findViewById(R.id.scroll_text_tyc);

		// Returns at once; the status result arrives later on the worker thread and drives the
		// screen from there.
		getInfoApplication();
		
		confirmButton = findViewById(R.id.confirmButton);	
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
		
			Utils.sendEventAnalytics(ConfirmActivity.this, "MKT_Continuar");
	
			// Once committed, later status checks with showlegal set skip the terms layout and go
			// straight to the locale step.
			editor.putBoolean("firstConfirm", true);
			editor.commit();
			
			// An empty country means none is set yet: it is taken from the device ISO code, saved
			// as countryConfig, and MainActivity opens without any locale change.
			if (Utils.getCountry().equalsIgnoreCase("")) {
				Utils.setCountry(Utils.getCountryIsoCode(ConfirmActivity.this.getBaseContext()));

				if(editor != null) {
					editor.putString("countryConfig", Utils.getCountry());
					editor.commit();
				}

				goToMainActivity();
			}
			else {
				String countrySaved = Utils.getCountrySelectedSaved(mContext);
				// Example: country "us" with saved selection "" applies locale "us" and saves "us"
				// as countrySelectedConfig; saved "es" applies Spanish without touching the
				// preference; any other saved value changes nothing.
				if(Utils.getCountry().equalsIgnoreCase("us")) {
					if(countrySaved.equalsIgnoreCase("") || countrySaved.equalsIgnoreCase("us")) {
						Locale locale = new Locale("us");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
						editor.putString("countrySelectedConfig", "us");
						editor.commit();
					}
					else if (countrySaved.equalsIgnoreCase("es")) {
						Locale locale = new Locale("es");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
					}
				}
				else if(Utils.getCountry().equalsIgnoreCase("ca")) {
					// Same pattern as the "us" branch, with "fr" as the alternative selection.
					if(countrySaved.equalsIgnoreCase("") || countrySaved.equalsIgnoreCase("ca")) {
						Locale locale = new Locale("ca");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
						editor.putString("countrySelectedConfig", "ca");
						editor.commit();
					}
					else if (countrySaved.equalsIgnoreCase("fr")) {
						Locale locale = new Locale("fr");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
					}
				}

				// Same steps as goToMainActivity: incoming extras are forwarded and the activity
				// finishes so back does not return here.
				Intent intent = new Intent().setClass(ConfirmActivity.this, MainActivity.class);
				// retrieve any parameters passed to us from another activity
				Bundle extras = theThis.getIntent().getExtras();
	
				// pass along these same parameters to the activity we are calling
				if (extras != null) {
					intent.putExtras(extras);
				}
				// Added after putExtras, so it replaces any incoming extra with the same key.
				intent.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES", Constants.IMAGES);
				startActivity(intent);
	
				finish();
			}
		}
		});

			// Lets links in secondText respond to taps.
			secondText.setMovementMethod(LinkMovementMethod.getInstance());
	    
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The null check stops a second trace from starting if onResume runs again without
		// onPause; onPause clears the field so the next resume starts a fresh one.
		if (initialTycTrace == null) {
			initialTycTrace = FirebasePerformance.getInstance().newTrace("Screen_Initial_Tyc");
			initialTycTrace.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(initialTycTrace != null) {
			initialTycTrace.stop();
			initialTycTrace = null;
		}
	}

	/**
	 * Runs the whole status check on a new thread each call; the reactivation path calls it again
	 * to repeat the check from the top.
	 */
	private void getInfoApplication() {
        
		Thread t = new Thread() {
            public void run() {
                try {
                    // Without network the error dialog is shown, and closing it finishes the
                    // activity.
                    if(Utils.isNetworkAvailable(theThis)) {
						int version = -1;
						JSONObject data = null;
						boolean banned = false;
						String res = "";
						boolean showlegal = false;

                        try {
                        	data = getUVStatus();

                        	if(data != null) {
                        		res = data.getString("res");
                        		// optInt yields 0 when "version" is missing, so the update check
                        		// then passes; getString throws when "res" is missing, which the
                        		// catch turns into data = null.
                        		version = data.optInt("version");
                        		banned = data.optBoolean("banned");

                        		// showlegal stays false when the key is absent, so the terms
                        		// layout is not shown.
                        		if (data.has("showlegal")) {
                        			showlegal = data.optBoolean("showlegal");
                        		}
                        		// The progress bar is hidden only when a response arrived; on the
                        		// error paths it stays visible behind the dialog.
                        		runOnUiThread(new Runnable() {
                        			public void run() {
                        				if(!ConfirmActivity.this.isFinishing()) progressBar.setVisibility(View.INVISIBLE);
                        			}
                        		});
                        	}
                        }
						catch (Exception e) {
                        	e.printStackTrace();
                        	FirebaseCrashlytics.getInstance().recordException(e);
                        	data = null;
                        }

						// Null data covers both a failed request and a malformed response, and
						// both get the same message.
						if (data == null) {
							showAlertDialog(theThis, mContext.getResources().getString(R.string.cantGetMaintenacenData));
						} else if (!res.equalsIgnoreCase("OK")) {
                            //Mostrar msg de mantenimiento
                            if(!theThis.isFinishing()) showAlertDialog(theThis, mContext.getResources().getString(R.string.maintenaceNotice));
                        } else {
                        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        	int appCode = pInfo.versionCode;
                    	
							// Example: installed versionCode 317 and server version 318 shows the
							// update dialog; a server version of 317 or 0 falls through to the ban
							// check.
							if(appCode < version) {
								if (!theThis.isFinishing())
									showVersionDialog(theThis, mContext.getResources().getString(R.string.versionNotice));
							}
                        	else if(banned) {
                        		// Mostrar popup de cuenta cancelada
								if (!theThis.isFinishing()) {
									// The dialog is built on the UI thread because this code runs
									// on the worker thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DialogUtils.showCustomDialog(ConfirmActivity.this, R.layout.dialog_ok_cancel,
													getString(R.string.cancelled),
													getString(R.string.banned),
													getString(R.string.recoveraccount),
													getString(R.string.aceptar),
													new DialogUtils.DialogCallback() {
														@Override
														public void onPositive(Dialog dialog) {
															// On success the dialog is dismissed and
															// getInfoApplication repeats the full status check;
															// on failure the dialog stays open and the failure
															// is recorded with the device id.
															Thread t = new Thread() {
																public void run() {
																	boolean result = CancelUserDAO.ReactivateAccount(Utils.getDID(ConfirmActivity.this), ConfirmActivity.this);
																	if (result) {
																		dialog.dismiss();
																		Utils.sendEventAnalytics(ConfirmActivity.this, "ReactivateAccountOK");
																		getInfoApplication();
																	}
																	else {
																		Utils.sendEventAnalytics(ConfirmActivity.this, "ReactivateAccountKO");
																		FirebaseCrashlytics.getInstance().recordException(new Exception("ReactivateAccountKO_" + Utils.getDID(ConfirmActivity.this)));
																	}
																}
															};
															t.start();
														}

														@Override
														public void onNegative(Dialog dialog) {
															try {
																dialog.dismiss();
															} catch (IllegalArgumentException e) {
																// ignore
															}
															// Declining reactivation ends the whole process, not
															// only this activity.
															System.exit(0);
														}
													});
										}
									});
								}
							}
                        	else if (!settings.getBoolean("firstConfirm", false) && showlegal) {
                        		// The terms layout and confirm button appear only here; the user
                        		// must press confirm to reach MainActivity.
                        		runOnUiThread(() -> {
									buttonLayout.setVisibility(View.VISIBLE);
									scrollLayout.setVisibility(View.VISIBLE);
									background.setBackgroundResource(R.drawable.confirm_background);
								});
							}
                        	else {// Cambiar al idioma correspondiente y ejecutar la app

								// Mirrors the button handler, so the two must change together to
								// keep both paths alike.
								if (Utils.getCountry().equalsIgnoreCase("")) {
									Utils.setCountry(Utils.getCountryIsoCode(ConfirmActivity.this.getBaseContext()));

									if (editor != null) {
										editor.putString("countryConfig", Utils.getCountry());
										editor.commit();
									}

									goToMainActivity();
								}
								else {
									// Unlike the button handler, countryConfig is saved here even
									// when the country was already set.
									editor.putString("countryConfig", Utils.getCountry());
									editor.commit();

									String countrySaved = Utils.getCountrySelectedSaved(mContext);
									if (Utils.getCountry().equalsIgnoreCase("us")) {
										if (countrySaved.equalsIgnoreCase("") || countrySaved.equalsIgnoreCase("us")) {
											Locale locale = new Locale("us");
											Locale.setDefault(locale);
											Configuration config = new Configuration();
											config.locale = locale;
											getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
											editor.putString("countrySelectedConfig", "us");
											editor.commit();
										} else if (countrySaved.equalsIgnoreCase("es")) {
											Locale locale = new Locale("es");
											Locale.setDefault(locale);
											Configuration config = new Configuration();
											config.locale = locale;
											getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
										}
									} else if (Utils.getCountry().equalsIgnoreCase("ca")) {
										if (countrySaved.equalsIgnoreCase("") || countrySaved.equalsIgnoreCase("ca")) {
											Locale locale = new Locale("ca");
											Locale.setDefault(locale);
											Configuration config = new Configuration();
											config.locale = locale;
											getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
											editor.putString("countrySelectedConfig", "ca");
											editor.commit();
										} else if (countrySaved.equalsIgnoreCase("fr")) {
											Locale locale = new Locale("fr");
											Locale.setDefault(locale);
											Configuration config = new Configuration();
											config.locale = locale;
											getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
										}
									}

									Intent intent = new Intent().setClass(ConfirmActivity.this, MainActivity.class);
									// retrieve any parameters passed to us from another activity
									Bundle extras = theThis.getIntent().getExtras();

									// pass along these same parameters to the activity we are calling
									if (extras != null) {
										intent.putExtras(extras);
									}
									intent.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES", Constants.IMAGES);
									startActivity(intent);

									finish();
								}
							}
                        }
                    }
                    else {
                    	showAlertDialog(theThis, mContext.getResources().getString(R.string.cantGetMaintenacenData));
                    }
                }
                catch (Exception e) {
                    // Any failure in this block, including the package lookup, ends in the error
                    // dialog unless the activity is already finishing.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if(!theThis.isFinishing()) showAlertDialog(theThis, mContext.getResources().getString(R.string.cantGetMaintenacenData));
                }
            }
        };
        t.start();
        
	}
	
	/**
	 * Inflates the confirm menu into the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.confirm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// action_settings is consumed with no action; other items go to the default handling.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a non-cancelable dialog whose only button closes it and finishes the activity; show is
	 * guarded because the activity may be gone when the post runs.
	 */
	public void showAlertDialog(Context context, String msg) {
        
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setMessage(msg)
					.setCancelable(false);
			
			builder.setPositiveButton(context.getString(R.string.close), (dialog, id) -> {
				dialog.cancel();
				finish();
			});
			
			AlertDialog alert = builder.create();
			
			try { alert.show(); } catch(Exception e) {e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e);}
			
		});
	}
	
	/**
	 * Non-cancelable; its button opens the store page through the market scheme, falls back to the
	 * web store address when no app handles that scheme, then finishes.
	 */
	public void showVersionDialog(Context context, String msg) {
        
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setMessage(msg)
					.setCancelable(false);
			
			builder.setPositiveButton(context.getString(R.string.close), (dialog, id) -> {
				dialog.cancel();
				final String appPackageName = getPackageName(); // package name of the app
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}

				finish();
			});
			
			AlertDialog alert = builder.create();
			
			alert.show();
		});
	}

	/**
	 * Sends the country as "c" and the device id as "uid" through Request.postRequestCrypt and
	 * returns its reply; any exception, including a reply that is not a JSONObject, yields null.
	 */
	public JSONObject getUVStatus() {

		JSONObject data = null;

		try {
			JSONObject json = new JSONObject();
			// Fills in the country from the device ISO code when none is set, a side effect that
			// later checks of Utils.getCountry see.
			if (Utils.getCountry().equals("")) {
				Utils.setCountry(Utils.getCountryIsoCode(ConfirmActivity.this.getBaseContext()));
				json.put("c", Utils.getCountry());
			}
			else {
				json.put("c", Utils.getCountry());
			}
			json.put("uid", Utils.getDID(mContext));

			Log.v("Status json", json.toString());
			data = (JSONObject)Request.postRequestCrypt("/lua/jokesphone/get_status.lua", json, ConfirmActivity.this);
		}
		catch (Exception e) {
			e.printStackTrace();

			FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetStatus_ConfirmActivity"));
		}

		return data;
	}

	/**
	 * Forwards the incoming extras plus the IMAGES constant to MainActivity, then finishes so this
	 * screen leaves the back stack.
	 */
	public void goToMainActivity() {
		Intent intent = new Intent().setClass(ConfirmActivity.this, MainActivity.class);
		// retrieve any parameters passed to us from another activity
		Bundle extras = theThis.getIntent().getExtras();

		// pass along these same parameters to the activity we are calling
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES", Constants.IMAGES);
		startActivity(intent);
		finish();
	}
}
