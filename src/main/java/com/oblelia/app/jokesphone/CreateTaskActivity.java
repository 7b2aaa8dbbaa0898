/*
 * Lets the user schedule a prank call for the joke chosen by the "position" extra. The screen
 * shows the joke's title, description, image and audio preview, and collects a phone number
 * (typed, or picked from contacts after a READ_CONTACTS check) plus a start date and time. The
 * create button sends these to the server on a background thread, then opens a result screen.
 * Credit comes from AppConfig.credit and CreditsTask refreshes it on every resume; with no credit
 * the create button offers the purchase screen instead. At creation the billing helper queries the
 * listed products, and purchases it finds are reported by PurchaseTask and consumed once the
 * server accepts them; the date button text written by setCurrentDateTime or the date-time dialog
 * is the string later parsed and sent.
 */
package com.oblelia.app.jokesphone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.oblelia.app.jokesphone.b.ApiClient;
import com.oblelia.app.jokesphone.b.ApiRequests;
import com.oblelia.app.jokesphone.b.CreditApi;
import com.oblelia.app.jokesphone.h.UserRequest;
import com.oblelia.app.jokesphone.i.AppConfig;
import com.oblelia.app.jokesphone.i.AppUtils;
import com.oblelia.app.jokesphone.i.BillingHelper;
import com.oblelia.app.jokesphone.i.BillingInventory;
import com.oblelia.app.jokesphone.i.BillingPurchase;
import com.oblelia.app.jokesphone.i.BillingResult;
import com.oblelia.app.jokesphone.i.ProductDetails;
import com.oblelia.app.jokesphone.widgets.DateTimePicker;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.e;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so the contacts permission request made in
 * pickContactWithPermission reports back to this activity.
 */
public class CreateTaskActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Static reference set in onCreate; worker threads and listeners use it to reach the
	 * application object, and it is passed as the activity to ApiClient.createTask.
	 */
	public static CreateTaskActivity instance;
	private EditText phoneInput;
	private TextView dateText;
	private Button timeButton, dateButton;
	/**
	 * Once set by setCurrentDateTime, the date listener or the dialog, month holds 1 to 12 (the
	 * Calendar month plus one); hour and minute are only written by the time listener.
	 */
	private int hour, minute, year, month, day;
	/** Set once the user picks a date and time in the dialog; onResume then keeps them. */
	private boolean dateTimePicked = false;
	/**
	 * contactPickCode is the request code handled in onActivityResult; createTaskCode is passed
	 * when the purchase screen is started for a result, and the switch in onActivityResult has no
	 * case for it.
	 */
	private final int contactPickCode = 1, createTaskCode = 200;
	/**
	 * Index into AppConfig.jokes, read from the "position" extra in setupViews and onResume; being
	 * static, it is shared by every instance of this activity and keeps its value when an intent
	 * lacks the extra.
	 */
	private static int selectedIndex;
	ImageLoader imageLoader;
	DisplayImageOptions imageOptions;

	ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate; the inventory query starts from its setup callback, and PurchaseTask
	 * uses it to consume purchases the server accepted.
	 */
	BillingHelper billingHelper;
	Button buyButton;
	/**
	 * Shows the credit count through the creditos format string; onResume writes the cached value
	 * and CreditsTask overwrites it with the server value.
	 */
	TextView creditText;
	TextView linkText;
    LinearLayout checkboxLayout;
    /**
     * Its checked state is sent as "landline" in every task request, even when its layout is
     * hidden for countries other than Mexico.
     */
    CheckBox landlineCheck;
	/**
	 * True while the player has no prepared source; the speaker button then runs AudioPrepareTask
	 * instead of calling start() directly.
	 */
	private boolean needsPrepare = true;
	private MediaPlayer mediaPlayer;
	/**
	 * Tracks the speaker button's toggle state rather than actual playback; a failed prepare and
	 * playback completion both set it back to false.
	 */
	private boolean isSpeaking;
	private ImageButton speakerButton;
	/**
	 * Key handed to BillingHelper when it is created in onCreate.
	 */
	private final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApnr4iMuHIM1T0YzU2jaDqyquJ6ejZUV65eXyfN1ydk3PcsnDIvCI6W9H/E+m++3+L7741U9+dvfT1xac0wfo1lt9/DDC9RSl/aMXV6hAJnfl9dY+ubNmPS1JI85x9ksRVP0uxCMuVcr1oOdMtYiRG6w1RZod5oSRt+dO7MPR9IWRVnu5LtdCqs6TBpyfp7mC/FA85iStGHM3oE4EUk6xlSV3ri2DKASOox7oFA+vuKSM5/uznjiy+OmJtaOogfVr917R+Ie28b2RsxSlTv3hReL3kWD3VysIhtgDlnjs+J41XmJBKSJeLVGLW4SRKnob1t9jvHheKhffxfT2v21t1wIDAQAB";
	/**
	 * Product ids whose details are queried once billing setup succeeds; the answer fills
	 * priceMap.
	 */
	String[] productIds = { "bromas1", "bromas3", "bromas7", "bromas15", "bromas30", "bromas60" };
	/**
	 * Maps each sku returned by the inventory query to its display price; PurchaseTask looks the
	 * price up here by skuId when reporting a purchase.
	 */
	Map<String, String> priceMap = new HashMap<String, String>();
	Context appContext = null;

	/**
	 * Runs when the inventory query started in onCreate finishes; a failed query leaves priceMap
	 * empty and reports nothing.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
			if (!result.isFailure()) {
				Log.d("Billing", "QueryInventoryFinishedListener " + result);
				// For each sku it records the price first and then, when online, reports the
				// stored purchase, so priceMap already holds that sku's price when PurchaseTask
				// reads it later.
				for (int i = 0; i < inventory.getSkus().size(); i++) {
					BillingPurchase p = inventory
							.getPurchase(inventory.getSkus().get(i));
					ProductDetails productDetails = inventory
							.getProductDetails(inventory.getSkus().get(i));
					priceMap.put(inventory.getSkus().get(i),
							productDetails.getPrice());

					// Report the purchase to the server when online
					if(AppUtils.isOnline(appContext)){
					JSONObject jsonPurchase = ApiRequests.buildPurchaseJson(
							p.getOriginalJson(),
							p.getSignature());
					// PurchaseTask does not keep the 0f amount argument; the sku is passed twice,
					// once to send and once as skuId for the priceMap lookup.
					PurchaseTask purchaseTask = new PurchaseTask(p.getSku(), jsonPurchase, p,
							0f, p.getSku(), p.getToken());
					purchaseTask.execute();
				}

				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_task_activity);

		// The toolbar is optional in the layout; without it the white title and
		// setSupportActionBar are skipped.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar!=null){
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);	
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		// appContext is the activity itself, so the later cast to Activity holds; it is set before
		// trackScreen and the listeners below use it.
		appContext = this;
		instance = this;

		// A tracking failure is logged and does not stop the screen from loading.
		try {
			AppUtils.trackScreen(appContext, false, "Generar_Broma");
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		imageLoader = ImageLoader.getInstance();
		
		// Holds the landline checkbox; hidden below when the stored country is not "mx".
		checkboxLayout = (LinearLayout) findViewById(R.id.checkboxLayout);
		landlineCheck = (CheckBox) findViewById(R.id.chkFijo);
		
		creditText = (TextView) findViewById(R.id.txtCredito);
		creditText.setTypeface(AppUtils.getTypeface(appContext));
		
		// The link text opens TermsActivity; it shares the custom typeface with the credit text.
		linkText = (TextView) findViewById(R.id.tv_link);
		linkText.setTypeface(AppUtils.getTypeface(appContext));
		linkText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent().setClass(appContext, TermsActivity.class);
				startActivity(i);
				
			}
		});
		
		Log.v("Country saved", "Country saved is: " + AppUtils.getCountry(appContext));
		// The landline option is only offered in Mexico
		if(!AppUtils.getCountry(appContext).equalsIgnoreCase("mx")){
			checkboxLayout.setVisibility(View.GONE);			
		}
			// Create the billing helper with the app's public key
			billingHelper = new BillingHelper(this, publicKey);
			// Setup is asynchronous and the inventory query is only issued from this callback, so
			// priceMap stays empty if setup fails.
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						Log.d("Billing", "Problem setting up In-app Billing: " + result);
					} else {
						// Query the details of the products on sale
						List<String> productIdList = new ArrayList<String>();
						for (int i = 0; i < productIds.length; i++) {
							productIdList.add(productIds[i]);
						}

						billingHelper.queryInventoryAsync(true, productIdList,
								inventoryListener);
					}
				}
			});

		InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
		          .getSystemService(Context.INPUT_METHOD_SERVICE);

		// Hide the soft keyboard
		View view = this.getWindow().getDecorView();
		inputManager.hideSoftInputFromWindow(view.getWindowToken(),
		        InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Options for the joke image loaded in setupViews: fallback drawables for an empty URI or
		// a failure, disk caching, exact scaling to RGB_565 with EXIF orientation, and a 300 ms
		// fade-in.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		buyButton  = (Button) findViewById(R.id.buttonBuy);
		// The click work runs on a new thread; with a user in AppConfig it logs the checkout event
		// and opens the purchase screen, which is reordered to the front if it is already in the
		// task.
		buyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				new Thread() {
					public void run() {
						if(AppConfig.user != null){
							
							AppEventsLogger.newLogger(appContext).logEvent("Initiated_Checkout_Play_joke");
							BromaUILApplication application = (BromaUILApplication) instance.getApplication();
							application.getTracker(BromaUILApplication.TrackerId.APP_TRACKER).a("Initiated_Checkout_Play_joke");
							
							Intent i = new Intent().setClass(appContext, ComprasActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							appContext.startActivity(i);
						}else{
							
							try {
								
								Runnable runnable = new Runnable() {
						            public void run() {
						            }
						        };
								((Activity) appContext).runOnUiThread(runnable);

							} catch (Exception e) {

							}
						
						}
					}
				}.start();
			}
		});
        
		// Runs after imageLoader and imageOptions are assigned above, because setupViews loads the
		// joke image with them.
		setupViews();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A global exit flag finishes this screen before any other state is touched.
		if(AppConfig.exitRequested){
			finish();
			return;
		}
		Log.v("CreateTaskActivity", "onResume");
		AppConfig.currentScreen = 4;
		// onPause releases the player, so a new one is made here and must be prepared again.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			needsPrepare = true;
		}
		try {
			// The date and time are reset to now on every resume until the user picks them in the
			// dialog, so a time picked before leaving the screen (e.g. for a contact) is kept.
			if (!dateTimePicked)
				setCurrentDateTime();

			// Re-reads the position from the launching intent; without extras selectedIndex keeps
			// its last value.
			Bundle b = getIntent().getExtras();
	   	 	if (b != null)
	   	 	{
	   	 		selectedIndex = b.getInt("position");
	   	 	}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Backgrounds are applied on every resume as well as at the end of setupViews.
		applyButtonBackgrounds();
		
		// Shows the cached credit at once; the CreditsTask started below replaces it when the
		// server answers.
		try {
			int currentCredit = AppConfig.credit;
			Log.v("CreateTaskActivity", "Credit: "+ currentCredit);
			String creditString = String.format(
					getResources().getString(R.string.creditos),
					currentCredit);
			Log.v("CreateTaskActivity", creditString);
			creditText.setText(creditString);

		} catch (Exception e) {
			e.printStackTrace();

		}
		// A refresh starts each time the screen resumes, so credit spent elsewhere shows up on
		// return.
		if (creditText != null) {
			Log.v("", "Refresh credit on resume");
			new CreditsTask().execute();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is created in setupViews, which runs from onCreate; after a pause the field
		// is null until onResume creates it again.
		if (mediaPlayer != null) {
			// reset before release returns the player to idle; the field is set to null so
			// onResume knows to build a new player.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
		switch (requestCode) {
		// 125 is the request code handed to the settings dialog in onPermissionsDenied(). Coming back from settings
		// retries the permission check, then falls into the picked-contact handling, which acts
		// only on RESULT_OK.
		case (125):
			pickContactWithPermission();
			// falls through to handle a picked contact
		case (contactPickCode):
			// Only a successful pick is handled; a cancelled picker leaves the cleared fields as
			// they are.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();

				ContentResolver cr = getContentResolver();
				// This first query only checks that the picked URI returns a row; a second cursor
				// over the same URI is then walked to read the contact details.
				Cursor cur = cr.query(contactData, null, null, null, null);
				if (cur.moveToFirst()) {

					Cursor phones = null;
					
					Cursor c = getContentResolver().query(contactData, null, null, null, null);
					String number = null;
					while (c.moveToNext()) {
						String name = c.getString(c
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
						String contactId = c.getString(c
								.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						Log.d("HELLO : " ," " + contactId);

						// Defaults to "1" so that when the picked row has no HAS_PHONE_NUMBER
						// column the phone lookup still runs.
						String hasPhone = "1";
						try {
				             int phoneIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
				             hasPhone = c.getString(phoneIdx);

				        }catch(Exception ex){}
						Log.d("HELLO : " ," " + hasPhone);
						// Rows not flagged as having a number skip the lookup, and only the log
						// lines run for them.
						if (Integer.parseInt(hasPhone) == 1) {
							Log.d("HELLO : " ," IN if");

							// Fetches every phone row for the contact id; more than one row leads
							// to a chooser, otherwise the single number is used directly.
							phones = getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] {
											contactId }, null);
							Log.d("HELLO : ", "phones count: " + phones.getCount());
							if (phones.getCount() > 1) {
								List<String> numbers = new ArrayList<String>();
								while (phones.moveToNext()) {
									number = phones
											.getString(phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Spaces are removed from each number, so "600 11 22 33" is
									// stored as "600112233".
									number = number.replace(" ", "");
									numbers.add(number);

								}
								// Show dialog to select one of the numbers
								final CharSequence[] items = numbers
										.toArray(new CharSequence[numbers
												.size()]);
								// The device-default light theme only exists from Ice Cream
								// Sandwich on, so older releases use the plain builder.
								AlertDialog.Builder alertDialog;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									alertDialog = new AlertDialog.Builder(
											CreateTaskActivity.this,
											AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
								} else {
									alertDialog = new AlertDialog.Builder(
											CreateTaskActivity.this);
								}
								alertDialog.setTitle(getResources()
										.getString(R.string.choosePhone));
								// Copied into a final local so the chooser's click listener can
								// fill the name field with it.
								final String displayName = name;
								alertDialog.setItems(items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {

												// This runs later on the UI thread, after
												// onActivityResult has returned, so both fields are
												// filled only when the user chooses an entry.
												String selectedPhone = items[item]
														.toString();
												phoneInput.setText(selectedPhone);
												EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
												editTextPhoneName
														.setText(displayName);
											}
										});
								alertDialog.show();

							} else {
								Log.d("HELLO : ", "only one");
								// Reached when the count is zero or one; with zero rows nothing is
								// filled and number stays null.
								if (phones.moveToNext()) {
									number = phones
											.getString(
													phones.getColumnIndex(
															ContactsContract.CommonDataKinds.Phone.NUMBER));
									Log.d("HELLO : ", "name " + name);
									Log.d("HELLO : ", "number " + number);
									number = number.replace(" ", "");
									this.phoneInput.setText(number);
									EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
									editTextPhoneName.setText(name);
								}
							}

							// Closed inside the has-phone branch, the only place phones is opened.
							phones.close();
						}
						Log.d("HELLO : ", " " + name);
						Log.d("HELLO : ", " " + number);
					}

				}
			}

			break;
		}

		
		
	}

	/**
	 * Builds the joke-specific part of the screen and wires every button; it is called once from
	 * onCreate. All of this sits in one try, so an exception such as an out-of-range selectedIndex
	 * stops the wiring at that point and is only logged.
	 */
	private void setupViews() {
		
		Bundle extras = getIntent().getExtras();
   	 	if (extras != null)
   	 	{
   	 		selectedIndex = extras.getInt("position");
   	 	}
		try {
			getSupportActionBar().setTitle(AppConfig.jokes.get(selectedIndex).title);

			TextView description = (TextView) findViewById(R.id.description);
			description.setText(AppConfig.jokes.get(selectedIndex).description);

			ImageView image = (ImageView) findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
			// The spinner is shown while the image loads and hidden when loading completes or
			// fails, whatever the failure reason.
			imageLoader.displayImage(AppConfig.jokes.get(selectedIndex).imageUrl, image, imageOptions, new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					switch (failReason.getType()) {
					default:
						progressBar.setVisibility(View.GONE);
					}					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
					
				}
			});

			// Tapping the time button resets both the date and the time to now, not just the time.
			timeButton = (Button) findViewById(R.id.buttonTime);
			timeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setCurrentDateTime();

				}
			});

			dateButton = (Button) findViewById(R.id.buttonFecha);
			dateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDateTimeDialog();

				}
			});
			
			// Fills the date button and text with the current time so a task can be created
			// without opening the dialog; it needs dateButton, assigned just above.
			setCurrentDateTime();
			phoneInput = (EditText) findViewById(R.id.editTextPhoneNumber);
			phoneInput.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
			EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
			editTextPhoneName.setText("");

			Button createTaskButton = (Button) findViewById(R.id.buttonCreateTask);
			createTaskButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Credit is checked first: with less than one credit the number is not
					// examined and the dialog leads to the purchase screen; with credit, only an
					// empty number is rejected.
					try {
						final String phoneNumber = phoneInput.getText()
								.toString();
						final boolean isValidPhone;
						boolean hasCredit = true;
						String errorMessage = "";
						if (AppConfig.credit < 1) {
							isValidPhone = false;
							hasCredit = false;
							errorMessage = appContext
									.getResources().getString(R.string.noCredit);
						
						} else {

							// Any non-empty text passes here; formatting is left to the steps
							// before the request.
							if (!phoneNumber.equals("")) {
							
								isValidPhone = true;
							} else {
								errorMessage = appContext
										.getResources().getString(
												R.string.invalidPhone);
								isValidPhone = false;
							}

						}


						if (!isValidPhone) {

							AlertDialog.Builder dialog;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								dialog = new AlertDialog.Builder(
										CreateTaskActivity.this,
										AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
							} else {
								dialog = new AlertDialog.Builder(CreateTaskActivity.this);
							}
							dialog.setTitle("");
							// Only a missing credit leads to the purchase screen
							final boolean canDecreaseCredit = hasCredit;
							dialog.setMessage(errorMessage)
									.setCancelable(false)
									.setNegativeButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
													// canDecreaseCredit is false only in the no-credit
													// case, so an empty number just closes the dialog.
													if (!canDecreaseCredit) {
														AppEventsLogger.newLogger(appContext).logEvent("Initiated_Checkout_Play_joke");
														BromaUILApplication application = (BromaUILApplication) instance.getApplication();
														application.getTracker(BromaUILApplication.TrackerId.APP_TRACKER).a("Initiated_Checkout_Play_joke");

														// Started for a result with createTaskCode, carrying
														// the joke title and position and the success
														// strings.
														Intent i = new Intent().setClass(CreateTaskActivity.this, ComprasActivity.class);
														String textosup = getResources().getString(R.string.compra_realizada_con_exito);
														String textoinf = getResources().getString(R.string.accede_listado);
														i.putExtra("titulo", AppConfig.jokes.get(selectedIndex).title);
														i.putExtra("textosup", textosup);
														i.putExtra("textoinf", textoinf);
														i.putExtra("position", selectedIndex);
														CreateTaskActivity.this.startActivityForResult(i, createTaskCode);
													}

												}
											});
							AlertDialog alert = dialog.create();
							alert.show();
						} else {


							// The dialog is shown on the UI thread before the request thread
							// starts, and that thread dismisses it once the response is in.
							final ProgressDialog pd = ProgressDialog.show(
									CreateTaskActivity.this, "",
									"Loading...");
							


							new Thread() {
								public void run() {
									JSONObject res = null;
									try {
										
										String currentDateTimeString = dateButton
												.getText().toString();
										
										// The button holds day-month-year followed by HH:mm, as
										// written by setCurrentDateTime or the dialog, and this
										// string is what gets parsed below.
										String date = dateButton.getText().toString().trim();
										System.out.println("date is " + date);

										String serverPhoneNumber = phoneInput
												.getText().toString();

										EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
										String serverPhoneName = editTextPhoneName
												.getText().toString();

										if (serverPhoneName.isEmpty()) {
											// Fall back to the contact's name, then to the number itself
											serverPhoneName = findContactName(
													CreateTaskActivity.this, serverPhoneNumber);

											if (serverPhoneName == null) {
												serverPhoneName = serverPhoneNumber;
											}

										}
										
										// The text is parsed in the device time zone; the single
										// d, M and m letters also accept two-digit input, so
										// "09:07" parses as hour 9, minute 7.
										DateFormat formatter = new SimpleDateFormat("d-M-yyyy HH:m",
												Locale.ENGLISH);
										formatter.setTimeZone(TimeZone.getDefault());

										Date d = formatter.parse(date);
										// Convert the start time to Madrid time
										formatter.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

										// Formatting the same instant with the Madrid zone gives
										// the start time there; the space becomes T and ":00" is
										// appended. For example 14:30 in a zone one hour ahead of
										// Madrid becomes 13:30:00, and since m is unpadded on
										// output, minute 5 comes out as 13:5:00.
										String dateStartStr = formatter
												.format(d).replace(" ", "T");
										dateStartStr += ":00";
										// realDate re-formats the same text in the device zone
										// with two-digit minutes, so the server gets both the
										// local wall time (real_f) and the Madrid time (f).
										String date_format = "d-M-yyyy HH:mm";
										SimpleDateFormat sdf = new SimpleDateFormat(
												date_format, Locale.ENGLISH);
										String realDate = sdf
												.format(sdf.parse(currentDateTimeString));
										// A plus sign becomes 00 before spaces are removed, so
										// "+34 600" turns into "0034600", which
										// AppUtils.formatPhoneNumber then receives.
										try {
											serverPhoneNumber = serverPhoneNumber
													.replaceAll("\\+", "00");
											serverPhoneNumber = serverPhoneNumber
													.replaceAll(" ", "");
										} catch (Exception e) {
											e.printStackTrace();
										}

										// Request body for the new task; credit is the cached
										// AppConfig.credit and smscredit is always 0.
										JSONObject data = new JSONObject();
										data.put("real_f", realDate + ":00");
										data.put("uid", AppUtils.getDeviceId(CreateTaskActivity.this));
										data.put("dst",
												AppUtils.formatPhoneNumber(serverPhoneNumber));
										data.put("f", dateStartStr);
										data.put("dial", AppConfig.jokes.get(selectedIndex).dial);
										data.put("titulo", AppConfig.jokes.get(selectedIndex).title);
										data.put("nombre", serverPhoneName);
										data.put("credit", AppConfig.credit);
										data.put("smscredit", 0);
										data.put("tz", TimeZone.getDefault().getID());
										data.put("c", AppUtils.getCountry(appContext));
										data.put("sc", AppUtils.getSimCountry(appContext));
										data.put("landline", landlineCheck.isChecked());
										// Its response decides which message the result screen
										// shows; any exception in this block leaves res null.
										res = ApiClient.createTask(
												instance, data,
												appContext);

										// Refresh the user data
										JSONObject json = new JSONObject();
										// The refresh request identifies the device by its id with
										// dtype "adr" and the app tag "jokesphone".
										JSONObject idJson = new JSONObject();
										idJson.put("dtype", "adr");
										idJson.put("did", AppUtils.getDeviceId(CreateTaskActivity.this));
										json.put("id", idJson);
										json.put("uv", "jokesphone");

										json = b.a.a.b.b.c_2.a(json);
										// The "usr" object of the response replaces
										// AppConfig.user; if this step throws, the catch below
										// also clears res, even though the task request above has
										// already returned.
										AppConfig.user = json.getJSONObject("usr");

									} catch (Exception ex) {
										ex.printStackTrace();
										
										BromaUILApplication application = (BromaUILApplication) instance
												.getApplication();
										application.getTracker(BromaUILApplication.TrackerId.APP_TRACKER)
												.a(new e.a_2()
												.a("CreateTaskActivity Exception")
												.b(ex.getMessage())
												.c("CreateTaskActivity Exception")
												.a());
										res = null;

									}

									final JSONObject finalRes = res;

									try {

										// Both phone fields are cleared on the UI thread whatever
										// the outcome, so the next task starts from empty fields.
										CreateTaskActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {
														EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
														editTextPhoneName.setText("");

														phoneInput = (EditText) findViewById(R.id.editTextPhoneNumber);
														phoneInput.setText("");

													}
												});

										if (pd != null && pd.isShowing()) {
											pd.dismiss();
										}
										// Every outcome opens CreateTaskResultActivity: no
										// response gives the generic failure texts, a response
										// with res "KO" shows its content as the message, and
										// anything else shows the success texts.
										if (finalRes == null) {

											Log.v("Create Task Result", "res null");
											Intent i = new Intent().setClass(CreateTaskActivity.this, CreateTaskResultActivity.class);
											String textosup = getResources().getString(R.string.compra_realizada_sin_exito);
											String textoinf = getResources().getString(R.string.vuelve_a_intentarlo);
											i.putExtra("titulo", AppConfig.jokes.get(selectedIndex).title);
											i.putExtra("textosup", textosup);
											i.putExtra("textoinf", textoinf);
											CreateTaskActivity.this.startActivity(i);

										} else {
											if (finalRes != null) {
												Log.v("Create Task Result", "res not null");
												// optString gives an empty string when res is
												// missing, so such a response is treated as success.
												if (finalRes.optString("res").equalsIgnoreCase("KO")) {
													Log.v("Create Task Result", "ret KO");
													String errorString = finalRes.optString("content") ;
													
												
													Intent i = new Intent().setClass(CreateTaskActivity.this, CreateTaskResultActivity.class);
													String textosup = getResources().getString(R.string.compra_realizada_sin_exito);
													i.putExtra("titulo", AppConfig.jokes.get(selectedIndex).title);
													i.putExtra("textosup", textosup);
													i.putExtra("textoinf", errorString);
													CreateTaskActivity.this.startActivity(i);

												} else {
													Log.v("Create Task Result", "ret not KO");
													Intent i = new Intent().setClass(CreateTaskActivity.this, CreateTaskResultActivity.class);
													String textosup = getResources().getString(R.string.compra_realizada_con_exito);
													String textoinf = getResources().getString(R.string.accede_listado);
													i.putExtra("titulo", AppConfig.jokes.get(selectedIndex).title);
													i.putExtra("textosup", textosup);
													i.putExtra("textoinf", textoinf);
													CreateTaskActivity.this.startActivity(i);

												}

											}
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}.start();

							
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			ImageButton buttonContactos = (ImageButton) findViewById(R.id.buttonContactos);
			buttonContactos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pickContactWithPermission();

				}

			});

			// This player serves the first visit; onPause releases it and onResume builds a
			// replacement, each set to the music stream.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			speakerButton = (ImageButton) findViewById(R.id.imageButtonSpeaker);
			speakerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// An empty audioUrl makes the tap do nothing, leaving the icon and isSpeaking
					// unchanged.
					String utterance = AppConfig.jokes.get(
							selectedIndex).audioUrl;
					if (!isSpeaking) {

						if (utterance.isEmpty())
							return;
						speakerButton.setImageResource(R.drawable.speaker_off);
						// A prepared player resumes with start(); otherwise AudioPrepareTask loads
						// the URL and starts playback once prepared.
						if (!needsPrepare) {
							if (!mediaPlayer.isPlaying())
								mediaPlayer.start();
						} else {
							new AudioPrepareTask().execute(utterance);
						}

						// isSpeaking flips before the asynchronous prepare finishes, so a second
						// tap during buffering takes the else branch.
						isSpeaking = true;

					} else {
						speakerButton.setImageResource(R.drawable.speaker);
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							// A stopped player cannot start again without a new prepare.
							mediaPlayer.reset();
							needsPrepare = true;
						}
						isSpeaking = false;
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		applyButtonBackgrounds();

	}
	
	/**
	 * Refreshes the user record and credit from the server off the UI thread; credits stays at -99
	 * when offline, and onPostExecute only updates the view and AppConfig.credit when it holds
	 * another value.
	 */
	class CreditsTask extends AsyncTask<Void, Void, String[]> {

		int credits = -99;
		boolean error = false;

		@Override
		protected void onPreExecute() {
			Log.v("ViewPager", "Refresh credit");
			try {
				int currentCredit = AppConfig.credit;
				String creditString = String.format(
						appContext.getResources()
								.getString(R.string.creditos),
						currentCredit);
				creditText.setText(creditString);

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		@Override
		protected String[] doInBackground(Void... arg0) {
			// When offline nothing is fetched and the shown credit stays as it is.
			if (AppUtils.isOnline(appContext)) {

				try {

					UserRequest userRequest = new UserRequest(appContext);
					userRequest.deviceId = AppUtils.getDeviceId(appContext);

					JSONObject json = b.a.a.b.b.c_2.b(userRequest.toJson());

					if (json != null) {
						try {

							// A non-null response replaces AppConfig.user.
							AppConfig.user = json;

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();

				}

				// Credit is fetched even if the user refresh above failed, because that failure is
				// caught on its own.
				credits = CreditApi.getCredit(AppUtils.getDeviceId(appContext), appContext);

			}

			// The result travels in the credits field, not in the return value.
			return null;

		}

		@Override
		protected void onPostExecute(String[] result) {

			if (credits != -99) {

				final String creditString = String.format(appContext.getResources()
						.getString(R.string.creditos),
						credits);

				creditText.setText(creditString);

				AppConfig.credit = credits;

			}

		}

	}
	
	/**
	 * Reports one purchase to the server off the UI thread and, once the server accepts it,
	 * consumes it through billingHelper so that purchaseListener runs.
	 */
	private class PurchaseTask extends AsyncTask<Void, Void, Void> {
		private String sku;
		private JSONObject payload = null;
		private boolean success = false;
		private BillingPurchase purchase;
		private String skuId;
		private String purchaseToken;
		
		public PurchaseTask(String sku, JSONObject payload,
				BillingPurchase p, float amount, String skuId, String purchaseToken) {
			super();
			this.sku = sku;
			this.payload = payload;
			this.purchase = p;
			this.skuId = skuId;
			this.purchaseToken = purchaseToken;
			}

		@Override
		protected Void doInBackground(Void... params) {
			try
			{
			// The store tag is "gplay"; the price comes from priceMap, filled earlier in the same
			// inventory loop, and the currency from AppConfig.
			success = ApiRequests.sendPurchase(AppUtils.getDeviceId(appContext), "gplay", payload, sku, priceMap.get(skuId), AppConfig.currency);
		} catch (Exception e) {
			e.printStackTrace();
		}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(success)
			{
				try
				{
				// flagEndAsync runs before consumeAsync; purchasePending is cleared only if both
				// calls return without throwing.
				if(billingHelper != null)
					billingHelper.flagEndAsync();
				
				billingHelper.consumeAsync(purchase, purchaseListener);
				AppConfig.purchasePending = false;
			} catch (Exception e) {
				
			}
			}
		}
		
	}

	/**
	 * Called when a consume finishes; only a successful result is acted on, and a failed one does
	 * nothing.
	 */
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

		@Override
		public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
			if (result.isSuccess()) {
				BromaUILApplication application = (BromaUILApplication) instance
				.getApplication();
		application
				.getTracker(BromaUILApplication.TrackerId.APP_TRACKER)
				.a(new e.a_2()
				.a("Compras")
				.b("Reintento exitoso desde la pantalla CreateTask")
				.c("Reintento compra").a());
	}
		}
	};

	/**
	 * Prepares the shared mediaPlayer from a URL in the background behind a buffering dialog, then
	 * starts it on the UI thread.
	 */
	class AudioPrepareTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog progress = new ProgressDialog(
				CreateTaskActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage(getResources().getString(R.string.buffering));
			progress.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			Boolean prepared;
			try {

				// setDataSource needs an idle player; the stop branch, the completion listener and
				// a failed prepare each reset it, so a later tap can set the source again.
				mediaPlayer.setDataSource(urls[0]);

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								needsPrepare = true;
								isSpeaking = false;
								speakerButton.setImageResource(R.drawable.speaker);
								mediaPlayer.stop();
								mediaPlayer.reset();
							}

						});
				mediaPlayer.prepare();
				prepared = true;
			} catch (IllegalArgumentException e) {
				prepared = false;
				e.printStackTrace();
			} catch (SecurityException e) {
				prepared = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				prepared = false;
				e.printStackTrace();
			} catch (IOException e) {
				prepared = false;
				e.printStackTrace();
			}

			return prepared;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			if (progress.isShowing()) {
				progress.cancel();
			}
			Log.d("Prepared", "//" + result);
			// A failed prepare resets the player and the button, so the next tap prepares again.
			if (!result) {
				mediaPlayer.reset();
				isSpeaking = false;
				speakerButton.setImageResource(R.drawable.speaker);
				return;
			}
			mediaPlayer.start();

			// Later taps call start() directly until playback completes, is stopped or the player
			// is released.
			needsPrepare = false;
		}

	}

	/**
	 * Looks up the display name for a phone number through the contacts PhoneLookup filter; it
	 * returns null when nothing matches or the query throws, and the caller then uses the number
	 * itself as the name.
	 */
	public String findContactName(final Context context, final String phoneNumber) {
		Cursor cursor = null;
		String contactName = null;
		try {

			
			// The number is URI-encoded so characters such as + and spaces stay within one path
			// segment.
			Uri uri = Uri
					.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(phoneNumber));
			


			// Only DISPLAY_NAME is read from this projection, from the first matching row.
			String[] projection = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.HAS_PHONE_NUMBER };

			cursor = context.getContentResolver().query(
					uri,
					projection,
					null, null, null);


			if (cursor.moveToFirst()) {
				contactName = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return contactName;
	}

	/**
	 * Rounded drawables pair each input with its neighbour: phone field on the left with the
	 * contacts button on the right, and date button on the left with the time button on the right.
	 * They are applied only above Gingerbread MR1, and phoneInput must already be set by
	 * setupViews, otherwise the catch swallows the exception.
	 */
	private void applyButtonBackgrounds(){
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				
				ImageButton buttonContactos = (ImageButton) findViewById(R.id.buttonContactos);
				Button buttonFecha = (Button) findViewById(R.id.buttonFecha);
				
				Button buttonTime = (Button) findViewById(R.id.buttonTime);	
				
				phoneInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left));
				buttonContactos.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_right));
				 buttonFecha.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left));
				 buttonTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_right));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the time dialog for id 999 and the date dialog for id 100 from the current fields;
	 * any other id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 999:
			// false selects the 12-hour time picker.
			return new TimePickerDialog(this, timeSetListener, hour, minute,
					false);
		case 100:

			return new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		return null;
	}

	/**
	 * Pads 0 to 9 with a leading zero, so 7 gives "07" while 12 stays "12".
	 */
	private static String twoDigits(int n) {
		return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
	}

	/**
	 * Stores the picked hour and minute and shows them as HH:mm on the time button; the parameter
	 * named minute shadows the field, hence the qualified assignment.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			hour = hourOfDay;
			CreateTaskActivity.this.minute = minute;

			timeButton.setText(new StringBuilder().append(twoDigits(hour))
					.append(":").append(twoDigits(CreateTaskActivity.this.minute)));
		}
	};

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			CreateTaskActivity.this.year = year;
			// DatePicker months count from 0, so March arrives as 2 and is stored and shown as 03.
			month = monthOfYear + 1;
			day = dayOfMonth;

			dateText.setText(new StringBuilder().append(day).append("-")
					.append((month < 10) ? "0" + month : month).append("-")
					.append(CreateTaskActivity.this.year).append(" "));

			dateButton.setText(new StringBuilder().append(day).append("-")
					.append((month < 10) ? "0" + month : month).append("-")
					.append(CreateTaskActivity.this.year).append(" "));
		}
	};

	/**
	 * Sets year, month and day from the current time and writes two strings: the button gets
	 * day-MM-yyyy HH:mm with zero padding, and the text view gets day-MM-yyyyTH:m:00 without
	 * padding on hour or minute. At 9:05 the button ends in 09:05 while the text ends in T9:5:00.
	 */
	public void setCurrentDateTime() {
		final String time24 = Settings.System.getString(getContentResolver(),
				Settings.System.TIME_12_24);
		// A missing setting counts as 12-hour; any value other than "12" counts as 24-hour.
		boolean is24HourSetting = (time24 != null && !time24.equals("12"));

		// dateText is first looked up here, so the date listener and the dialog rely on this
		// having run from setupViews.
		dateText = (TextView) findViewById(R.id.txtFecha);
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		StringBuilder sb = new StringBuilder();
		sb.append(day).append("-")
				.append((month < 10) ? "0" + month : month).append("-")
				.append(year).append(" ");
		StringBuilder dateTextSb = new StringBuilder();
		dateTextSb.append(day).append("-")
				.append((month < 10) ? "0" + month : month).append("-")
				.append(year).append("T");
		if (is24HourSetting) {
			sb.append(
					String.format("%02d:%02d",
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
			dateTextSb.append(c.get(Calendar.HOUR_OF_DAY))
					.append(":")
					.append(c.get(Calendar.MINUTE))
					.append(":")
					.append("00");
		} else {
			sb.append(
					String.format("%02d:%02d",
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
			dateTextSb.append(c.get(Calendar.HOUR_OF_DAY))
					.append(":")
					.append(c.get(Calendar.MINUTE))
					.append(":")
					.append("00");
		}
		dateText.setText(dateTextSb);
		dateButton.setText(sb);
	}

	/**
	 * Clears both fields, then opens the picker; setting the type replaces the data URI given to
	 * the constructor, so the picker is selected by the phone item type. The chosen row returns in
	 * onActivityResult under contactPickCode.
	 */
	public void pickContact() {
		try {
			phoneInput.setText("");
			EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
			editTextPhoneName.setText("");
			Intent contactPickerIntent = new Intent(
					Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, contactPickCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a custom DateTimePicker dialog: OK copies the picked values into the fields and both
	 * views and sets dateTimePicked, Cancel closes without changes, and Reset calls the picker's
	 * reset.
	 */
	private void showDateTimeDialog() {

		final Dialog dateTimeDialog = new Dialog(this);

		// Inflate the root layout
		final LinearLayout dateTimeDialogView = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.date_time_dialog, null);
		// Grab widget instance
		final DateTimePicker dateTimePicker = (DateTimePicker) dateTimeDialogView
				.findViewById(R.id.DateTimePicker);

		final String time24 = Settings.System.getString(getContentResolver(),
				Settings.System.TIME_12_24);
		boolean is24HourSetting = (time24 != null && !time24.equals("12"));

		// Apply the picked date and time when the "OK" button is clicked
		((Button) dateTimeDialogView.findViewById(R.id.SetDateTime))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						dateTimePicker.clearFocus();

						dateTimePicker.setIs24HourView(true);

						// Month is stored 1-based, as in setCurrentDateTime, and both strings
						// below follow the same formats as there.
						year = dateTimePicker.get(Calendar.YEAR);
						month = dateTimePicker.get(Calendar.MONTH) + 1;
						day = dateTimePicker.get(Calendar.DAY_OF_MONTH);
						StringBuilder sb = new StringBuilder();
						sb.append(day)
								.append("-")
								.append((month < 10) ? "0" + month : month)
								.append("-").append(year).append(" ");
						StringBuilder dateTextSb = new StringBuilder();
						dateTextSb.append(day)
								.append("-")
								.append((month < 10) ? "0" + month : month)
								.append("-").append(year).append("T");

						if (dateTimePicker
								.is24HourView()) {
							sb.append(
									String.format(
											"%02d:%02d",
											dateTimePicker
													.get(Calendar.HOUR_OF_DAY),
											dateTimePicker
													.get(Calendar.MINUTE)));
							dateTextSb.append(
									dateTimePicker
											.get(Calendar.HOUR_OF_DAY))
									.append(":")
									.append(dateTimePicker
											.get(Calendar.MINUTE))
									.append(":")
									.append("00");
						} else {
							sb.append(
									String.format(
											"%02d:%02d",
											dateTimePicker
													.get(Calendar.HOUR_OF_DAY),
											dateTimePicker
													.get(Calendar.MINUTE)));
							dateTextSb.append(
									dateTimePicker
											.get(Calendar.HOUR_OF_DAY))
									.append(":")
									.append(dateTimePicker
											.get(Calendar.MINUTE))
									.append(":")
									.append("00");
						}

						dateButton.setText(sb);
						dateText.setText(dateTextSb);
						dateTimePicked = true;

						if (dateTimeDialog != null
								&& dateTimeDialog
								.isShowing()) {
							dateTimeDialog.dismiss();
						}
					}
				});

		// Cancel the dialog when the "Cancel" button is clicked
		((Button) dateTimeDialogView.findViewById(R.id.CancelDialog))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dateTimeDialog.cancel();
					}
				});

		// Reset Date and Time pickers when the "Reset" button is clicked
		((Button) dateTimeDialogView.findViewById(R.id.ResetDateTime))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dateTimePicker.reset();
					}
				});

		// The dialog opens in the system 12/24-hour mode, read the same way as in
		// setCurrentDateTime.
		dateTimePicker.setIs24HourView(is24HourSetting);

		// No title on the dialog
		dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dateTimeDialog.setContentView(dateTimeDialogView);

		dateTimeDialog.show();
	}
	
	/**
	 * The annotation ties this method to request code 2222, the code used below, so
	 * EasyPermissions calls it again once the permission is granted and the picker opens without
	 * another tap.
	 */
	@AfterPermissionGranted(2222)
	public void pickContactWithPermission()
	{
		if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
			pickContact();
		} else {
			// Ask for the contacts permission
			EasyPermissions.requestPermissions(this, getString(R.string.permissions_required),
					2222, Manifest.permission.READ_CONTACTS);
		}
		
	}
	
	/**
	 * Forwarding with this activity as receiver lets the library call onPermissionsGranted,
	 * onPermissionsDenied and the annotated method.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to the permissions library
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	/**
	 * Only logs; the picker is opened by the annotated pickContactWithPermission instead.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d("CreateTask", "onPermissionsGranted:" + requestCode + ":" + perms.size());

	}

	/**
	 * A denial that may still be asked for again only logs; the settings prompt below is built
	 * only when some permission was permanently denied.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("CreateTask", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Offer the settings dialog when the permission is denied for good
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new d.a.a.b_2.a_2(this, getString(R.string.permissions_required))
                    .a(getString(R.string.aviso))
                    .b(getString(android.R.string.ok))
                    .a(getString(R.string.rechazar), null)
                    .a(125)
                    .a()
                    .a();
        }	
	}
	
}
