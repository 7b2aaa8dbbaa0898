/*
 * Lets the user schedule a prank call for one dial plan item passed in the launching Intent: the
 * screen shows the item's title, image and description, and collects a destination number, a date
 * and time, a recording toggle and, for items with an AI mode, a person name. onCreate binds the
 * views and calls init, which wires every button. onResume restarts a performance trace, resets
 * the default time until the user has picked one, and refreshes the credit display. The create
 * button checks credit and number on the UI thread, then a background thread sends the request
 * through CreateTaskDao.createTask, refreshes the user through UserDAO.getUser, and posts result
 * dialogs and analytics back to the UI thread. Contact picking runs through contactsTask for the
 * permission, then checkContacts and contactPickerLauncher, which share the number and name fields
 * with the send path.
 */
package com.oblelia.app.jokesphone.huawei;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.CreateTaskDao;
import com.oblelia.app.jokesphone.huawei.dao.UserDAO;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.DialogUtils;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.oblelia.app.jokesphone.huawei.widgets.DateTimePicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that grant and denial of the contacts
 * permission requested in contactsTask reach onPermissionsGranted and onPermissionsDenied.
 * onRequestPermissionsResult forwards the raw result to EasyPermissions, which calls them.
 */
public class CreateTaskActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Id that onCreateDialog maps to a DatePickerDialog built from the current year, month and day
     * fields.
     */
    static final int DATE_DIALOG_ID = 100;
    /**
     * Id that onCreateDialog maps to a TimePickerDialog built from the hour and minute fields.
     */
    static final int TIME_DIALOG_ID = 999;
    /**
     * Static, so every instance of the screen shares one value. It is read from the "position"
     * extra in both init and onResume, and only reported in Crashlytics keys, analytics parameters
     * and the Intent sent to MainActivity.
     */
    private static int mPosition;
    public final static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2222;
    /**
     * Request code given to AppSettingsDialog. When the user comes back from the settings screen,
     * onActivityResult sees this code and calls contactsTask again to recheck the permission.
     */
    private static final int RC_SETTINGS_SCREEN = 125;
    /**
     * Holds the AI name input, its hint and tip. init hides it when the item's iaMode is empty.
     */
    private ConstraintLayout containerTTS;
    private TextView tipview_text;
    private EditText editTextName;
    private TextView textNameFriend;

    private Trace createTaskTrace;
    DisplayImageOptions options;
    /**
     * buttonFecha's text is the date source for the request: the send thread parses it as
     * "d-M-yyyy HH:m". Only setCurrentDate and the date dialogs may write it, and they must keep
     * that shape.
     */
    private Button buttonFecha, buttontime, unactiveCall;
    /**
     * Shows the date as day-month-yearThour:minute:00. Written alongside buttonFecha, but the send
     * path never reads it.
     */
    private TextView text_date;
    private EditText mEditTextPhoneNumber;
    TextView creditText;
    private Button checkGrabar;
    private TextView textGrabar;
    private ImageView image;
    ImageLoader imageLoader;
    /**
     * day, month and year are refreshed by setCurrentDate and the date dialogs, with month stored
     * 1-based after those writes. hour and minute are only set by timePickerListener.
     */
    private int day, month, year, hour, minute;
    private boolean playPause;
    /** Set once the user picks a date and time, which onResume then keeps. */
    private boolean datePicked;
    private TextView activityTitle;
    /**
     * Static handle to the live instance, set in onCreate. onDestroy clears it only if it still
     * points here, so a newer instance is not unpublished by an older one being destroyed.
     */
    public static CreateTaskActivity theThis;
    private ImageButton buttonCredit;
    private Handler creditAnimHandler;
    private Runnable creditAnimRunnable;
    private boolean isCreditAnimRunning = false;
    /**
     * Released and nulled in onPause, so any later playback has to create a fresh player.
     */
    private MediaPlayer mediaPlayer;
    private boolean intialStage = true;
    /**
     * Starts true, so recording is on by default. checkGrabar flips it, and the send thread puts
     * it into the request as "rec".
     */
    private boolean isRec = true;
  /**
   * Read from the "dialplan_item" parcelable extra. When it is null, onCreate backs out before
   * init, so every later use assumes it is set.
   */
  private DialplanItem dialplanItem;
    Map<String,String> pricesMap = new HashMap<>();
    LinearLayout checkboxLayout;
    Context mContext = null;

    /**
     * Call id read back from the request object after createTask returns. It stays empty until
     * then and is only used as MKT_idBroma in analytics events.
     */
    private String idLlamada = "";

    /**
     * Copied from dialplanItem.iaMode in init. An empty value means the item has no AI name
     * feature: the name container is hidden and no "IA" fields are sent.
     */
    private String iaMode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
          Intent intent = getIntent();
          dialplanItem = intent.getParcelableExtra("dialplan_item");

            mContext = this;
            setContentView(R.layout.create_task_activity_join);
          mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
            unactiveCall = findViewById(R.id.unactiveCall);
            tipview_text = findViewById(R.id.tipview_text);
            textNameFriend = findViewById(R.id.textNameFriend);
            editTextName = findViewById(R.id.editTextName);
            // Shows the unactiveCall view only while the number field is blank after trimming. For
            // example "  " counts as blank and shows it, while "6" hides it.
            mEditTextPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.toString().trim().isEmpty()) {
                        unactiveCall.setVisibility(View.VISIBLE);
                    } else {
                        unactiveCall.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
            // Published before the null check, so even an instance that is about to leave is
            // briefly reachable through theThis until onDestroy.
            theThis = this;

            // The return skips init, so no button listeners are installed on this path.
            if (dialplanItem == null) {
                FirebaseCrashlytics.getInstance().log("dialplanError: null");
                Utils.sendEventAnalytics(this,"Error_Dialplan");
              onBackPressed();
              return;
            }
        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (myToolbar != null) {
            myToolbar.setTitleTextColor(Color.WHITE);

            setSupportActionBar(myToolbar);
            // requireNonNull makes a missing action bar fail here rather than on the following
            // calls.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(getSupportActionBar()).setDisplayUseLogoEnabled(true);
        }

            imageLoader = ImageLoader.getInstance();
            creditText = findViewById(R.id.userCreditText);
        creditText.setTypeface(Utils.getLatoFontRegular(mContext));
            // "jokesphone_prefs" is the preference file that this screen also reads for
            // "showReview", "primeraLlamadaHecha" and "showPopupContacts".
            SharedPreferences prefs = getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
            boolean showReview = prefs.getBoolean("showReview",false);
            if(showReview) {
                Utils.showReview(this);
            }
            TextView infoTextGrabar = findViewById(R.id.textoInfoGrabar);
            infoTextGrabar.setText(R.string.textoInfoGrabar);
            TextView infoTextGrabarNota = findViewById(R.id.textoInfoGrabarNota);
            // The status arrives through a callback, so the text change is posted to the UI
            // thread. The recording note appears only when local recording is on and the device
            // language is Spanish; otherwise the note is cleared.
            DataStore.get_status(this, status -> {
                boolean recLocal = status.getRec_local();
                Locale currentLocale = Locale.getDefault();
                boolean esp = currentLocale.getLanguage().equals("es");
                runOnUiThread(() -> {
                    if (recLocal && esp) {
                        infoTextGrabarNota.setText(R.string.textoInfoGrabarNota);
                    } else {
                        infoTextGrabarNota.setText("");
                    }
                });
            });


            Log.v("Country saved","Country saved is: " + Utils.getCountrySaved(mContext));

            // Hides the soft keyboard as the screen opens, using the decor view's window token. It
            // is guarded in case there is no window or decor view yet.
            if (getWindow()!=null && getWindow().getDecorView()!= null) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().
                    getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // Image options shared by onResume and init: placeholder drawables for an empty URI
            // and for a failed load, disc caching, exact scaling, RGB_565 bitmaps (two bytes per
            // pixel instead of four) and a 300 ms fade-in.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();

            checkGrabar = findViewById(R.id.checkGrabar);
            // Each tap flips isRec and swaps the button background between the on and off
            // drawables, so the drawable always mirrors the value that will be sent.
            checkGrabar.setOnClickListener(v -> {
                if (isRec) {
                    isRec = false;
                    checkGrabar.setBackgroundResource(R.drawable.checkgrabaroff);
                }
                else {
                    isRec = true;
                    checkGrabar.setBackgroundResource(R.drawable.checkgrabaron);
                }
            });

            // Must run after textNameFriend, editTextName, tipview_text and imageLoader are
            // assigned above, because init uses all of them.
            init();

        buttonCredit = findViewById(R.id.buttonCredit);
        // Opens MainActivity with fragment_to_open 2, the same target the no-credit dialog uses.
        buttonCredit.setOnClickListener(view -> {
                    Intent intent1 = new Intent(this, MainActivity.class);
                    intent1.putExtra("fragment_to_open", 2);
                    startActivity(intent1);
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        createTaskTrace = FirebasePerformance.getInstance().newTrace("Screen_Detail_Dialplan");
        createTaskTrace.start();
        activityTitle = findViewById(R.id.activityTitle);
        activityTitle.setText(dialplanItem.titulo);
        image = findViewById(R.id.image);
        String imageUrl = dialplanItem.image_url;
        imageLoader.displayImage(imageUrl, image, options); // display image

        // The trace and image are set up before this check, so even a screen that finishes here
        // has started a trace, which onPause then stops.
        if(DataStore.fromCreateTask) {
            finish();
            return;
        }

        Log.v("CreateTaskActivity","onResume");
        DataStore.active = 4;

        try {
            // If the user leaves without opening the date dialog, coming back moves the default
            // time forward to now. Once showDateTimeDialog sets datePicked, the chosen time
            // survives later resumes.
            if (!datePicked) setCurrentDate();

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPosition = extras.getInt("position");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getPreICSButtonBackground();

        try{
            int credit = DataStore.lastCredit;
            Log.v("CreateTaskActivity","Credit: " + credit);
          // The formatted credit string is only logged; the view gets the bare number. For
          // example, a credit of 5 shows "5".
          String formattedString = String.format(getResources().getString(R.string.creditos), credit);
          Log.v("CreateTaskActivity",formattedString);
            creditText.setText(String.valueOf(credit));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (creditText != null) {
          Log.v("","Refresh credit on resume");
          Utils.refreshCredits(mContext, creditText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (createTaskTrace != null) {
            createTaskTrace.stop();
        }

        // reset before release returns the player to its idle state, and the null lets a later
        // check tell that no player exists.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance, already stored in theThis, from being
        // cleared.
        if (theThis == this) theThis = null;
    }

    /**
     * Used only by the no-credit dialog in init to open MainActivity. Its result callback is
     * empty, so nothing comes back to this screen.
     */
    private ActivityResultLauncher<Intent> mainActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
          @Override
          public void onActivityResult(ActivityResult result) {
          }
        });

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);

          switch (requestCode) {
              case 1:
                  break;
              case RC_SETTINGS_SCREEN:
                  // Returning from the app settings screen
                  contactsTask();
                  break;
              default:
                  return;
          }

          if (resultCode == Activity.RESULT_OK && data != null) {
              //the selected contact
              Uri contactData = data.getData();

              if (contactData == null) {
                  FirebaseCrashlytics.getInstance().log("onActivityResult contactData Null " + Utils.getDID(mContext));
                  return;
              }
              // This first query only checks that the URI yields at least one row; an empty result
              // ends the handling here.
              Cursor c = getContentResolver().query(contactData, null, null, null, null);
              if (c == null || !c.moveToFirst()) {
                  return;
              }

              Cursor cursor = null;

              Uri uri = data.getData();
              cursor = getContentResolver().query(uri, null, null, null, null);

              if (cursor != null) {
                  // Walks every row of the picked contact, reading its display name, contact id
                  // and has-phone-number flag.
                  while (cursor.moveToNext()) {

                      if(cursor.getColumnCount() > 0) {
                          String name = cursor.getString(cursor
                                  .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                          String cId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                          Log.d("HELLO : ", " " + cId);

                      // Defaults to "1", so when the has-phone-number column is missing the
                      // contact is still treated as having numbers and the phone query runs.
                      String hasPhoneNumber = "1";
                      try {
                        // Recuperar si tiene o no número de teléfono; puede lanzar excepción
                        hasPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                      } catch (Exception e) {
                      }
                      Log.d("HELLO : ", " " + hasPhoneNumber);

                      // "0" skips the phone lookup, so a contact without numbers leaves both
                      // fields as they were.
                      if (Integer.parseInt(hasPhoneNumber) == 1) {
                          Log.d("HELLO : ", " IN if");

                          // Looks up every phone row whose CONTACT_ID equals this contact's id.
                          Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{cId}, null);
                          Log.d("HELLO : ", "phones count: " + phones.getCount());

                          // With more than one number, the user chooses from a dialog. Spaces are
                          // stripped from each entry, so "600 123 456" is listed as "600123456".
                          if (phones.getCount() > 1) {

                              ArrayList<CharSequence> phoneNumbers = new ArrayList<>();
                              while (phones.moveToNext()) {
                                  String numero = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                  if(numero != null) {
                                      phoneNumbers.add(numero.replace(" ",""));
                                  }
                              }

                            final CharSequence[] phs = phoneNumbers.toArray(new CharSequence[phoneNumbers.size()]);

                            String title = this.getResources().getString(R.string.choosePhone);

                              AlertDialog.Builder builder = new AlertDialog.Builder(CreateTaskActivity.this);
                              builder.setTitle(title);
                              builder.setItems(phs, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // The chosen entry fills the number field and the contact
                                      // name fills the name field. A missing view or value is
                                      // logged to Crashlytics instead of being written.
                                      String numero = phs[which].toString();

                                      mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);

                                      if (mEditTextPhoneNumber != null && numero != null) {
                                          mEditTextPhoneNumber.setText(numero);
                                      } else {
                                        FirebaseCrashlytics.getInstance().log("mEditTextPhoneNumber createtask 1 " + Utils.getDID(mContext) + " is: " + (mEditTextPhoneNumber != null));
                                      }
                                        EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
                                        if(editTextPhoneName != null && name != null) {
                                           editTextPhoneName.setText(name);
                                    } else {
                                      FirebaseCrashlytics.getInstance().log("editTextPhoneName createtask 1 " + Utils.getDID(mContext) + " is: " + (name != null));
                                    }
                                  }
                              });
                              builder.show();

                          } else {
                              Log.d("HELLO : ", "only one");
                              // With zero phone rows, moveToNext is false and nothing is filled;
                              // with exactly one, that number is used after its spaces are
                              // stripped.
                              if (phones.moveToNext()) {
                                  String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                  Log.d("HELLO : ", "name " + name);
                                  Log.d("HELLO : ", "number " + number);

                                  number = number.replace(" ","");

                                  mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);

                                  if (mEditTextPhoneNumber != null && number != null) {
                                      mEditTextPhoneNumber.setText(number);
                                  } else {
                                    FirebaseCrashlytics.getInstance().log("mEditTextPhoneNumber createtask 2 " + Utils.getDID(mContext) + " is: " + (mEditTextPhoneNumber != null));
                                  }
                                  EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
                                  if(editTextPhoneName != null && name != null) {
                                      editTextPhoneName.setText(name);
                                  } else {
                                    FirebaseCrashlytics.getInstance().log("editTextPhoneName createtask 2 " + Utils.getDID(mContext) + " is: " + (name != null));
                                  }
                              }
                          }
                          // Closes the phone cursor after either branch, including the
                          // multi-number one whose dialog already holds its own copy of the
                          // numbers.
                          phones.close();
                      }
                      }
                  }

              } else {
                FirebaseCrashlytics.getInstance().log("Seleccionar contacto createtask cursor null " + Utils.getDID(mContext));
            }
          }
      }

    /**
     * Wires everything that depends on the dial plan item: it prefills the number from a "recall"
     * extra, logs the detail-view analytics event, and sets up the AI name section. It then loads
     * the title, description and image, installs the date, create and contacts buttons, and sets
     * the current time. Any exception inside the main try jumps to its catch, so listeners after
     * the failing line stay unset and an Error_Dialplan_Null event is sent.
     */
    private void init() {

      Bundle extras = getIntent().getExtras();
      if (extras != null) {
            mPosition = extras.getInt("position");
          // A "recall" extra carries a number to call again and is written straight into the
          // number field.
          if(extras.getString("recall") !=  null) {
            String phoneNumber_recall = extras.getString("recall");
              mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);

            if (mEditTextPhoneNumber != null) {
              mEditTextPhoneNumber.setText(phoneNumber_recall);
            }
          }
      }

      if(dialplanItem != null) {
        try {
          // Sends MKT_Detalle_Broma with the item id and dial plan. A JSON failure is recorded and
          // does not stop the setup.
          JSONObject params = new JSONObject();
          params.put("MKT_idBroma", dialplanItem.itemId);
          params.put("MKT_Dial", dialplanItem.dialplan);
          Utils.sendEventAnalyticsWithParams(this, "MKT_Detalle_Broma", params);

        } catch (JSONException e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }

        iaMode = dialplanItem.iaMode;

        // Lógica para ocultar/mostrar Jokes IA
        containerTTS = findViewById(R.id.containerTTS);
        // isEmpty is called directly, so the rest of the section assumes iaMode is non-null.
        if (iaMode.isEmpty()) {
          containerTTS.setVisibility(View.GONE);
        } else {
          final TextView characterCountTextView = findViewById(R.id.characterCountTextView);


          containerTTS.setVisibility(View.VISIBLE);
          // Each of the three labels replaces its default text only when it is non-null and
          // non-empty.
          String aux_label_name = dialplanItem.label_1;
          String aux_label_person = dialplanItem.label_2;
          String aux_label_personalice = dialplanItem.label_3;
          if(aux_label_name != null && !aux_label_name.isEmpty()) {
            textNameFriend.setText(aux_label_name);
          }

          if(aux_label_person != null&& !aux_label_person.isEmpty()) {
            editTextName.setHint(aux_label_person);
          }

          if(aux_label_personalice != null && !aux_label_personalice.isEmpty()) {
            tipview_text.setText(aux_label_personalice);
          }

          // Caps the AI name at 50 characters and updates the counter. Pasting 60 characters keeps
          // the first 50, moves the cursor to the end and shows "50/50". The setText call fires
          // this watcher again, but at length 50 no further cut happens, so it stops there.
          editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
              final int maxLength = 50; // Establece la longitud máxima permitida
              if (s != null && s.length() > maxLength) {
                editTextName.setText(s.subSequence(0, maxLength));
                editTextName.setSelection(editTextName.getText().length());
              }

              // Actualiza el contador de caracteres
              int currentLength = editTextName.getText().length();
              characterCountTextView.setText(currentLength + "/" + maxLength);
            }
          });

          final LinearLayout containerInfoTTS = findViewById(R.id.containerInfoTTS);
          final ImageView tipview_close_button = findViewById(R.id.tipview_close_button);
          // The close button records the tip as shown, so getTipShowed hides it on later visits. A
          // plain tap on the tip, or touching the name field, hides it for this visit only.
          tipview_close_button.setOnClickListener(v -> {
            containerInfoTTS.setVisibility(View.GONE);
            Utils.setTipShowed(this);
          });
          // Ocultar el aviso al pulsar sobre él
          containerInfoTTS.setOnClickListener(v -> containerInfoTTS.setVisibility(View.GONE));

          // Returning false lets the touch continue normally, so the field still takes focus and
          // opens the keyboard.
          editTextName.setOnTouchListener((v, event) -> {
            containerInfoTTS.setVisibility(View.GONE);
            return false;  // Asegurarse de continuar con el procesamiento normal del evento táctil
          });

          // Unboxed directly, so Utils.getTipShowed must not return null here.
          Boolean tipShowed = Utils.getTipShowed(this);
          if (tipShowed) {
            containerInfoTTS.setVisibility(View.GONE);
          } else {
            containerInfoTTS.setVisibility(View.VISIBLE);
          }
        }

        try {
          // Lies inside the same try as everything up to the contacts button, so an exception here
          // also leaves the create and contacts buttons without listeners.
          getSupportActionBar().setTitle(dialplanItem.titulo);
          TextView description = findViewById(R.id.description);
          description.setText(dialplanItem.description);
          ImageView iv = findViewById(R.id.image);
          final ProgressBar spinner = findViewById(R.id.loading);

          // The spinner is visible only between load start and completion or failure.
          imageLoader.displayImage(dialplanItem.image_url, iv, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
              spinner.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
              spinner.setVisibility(View.GONE);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              spinner.setVisibility(View.GONE);
            }
          });

          buttontime = findViewById(R.id.buttonTime);
          // The time button re-runs setCurrentDate, resetting both date views to now; it does not
          // clear datePicked.
          buttontime.setOnClickListener(view -> setCurrentDate());

          buttonFecha = findViewById(R.id.buttonFecha);

          buttonFecha.setOnClickListener(view -> showDateTimeDialog());


          // Called here, after buttonFecha is assigned, because setCurrentDate writes into it. The
          // name field is also cleared so the visible state starts empty.
          setCurrentDate();
          mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
          EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
          editTextPhoneName.setText("");

          // capture the createTask button
          final Button buttonCreateTask = findViewById(R.id.buttonCreateTask);
          // The click first checks credit and then the number. Credit is checked first, so with
          // zero credit and a blank number the user sees the no-credit message. The number check
          // strips every non-digit just for validation: "+34 600" passes, while "abc" becomes
          // empty and is rejected. The text sent later is the raw field, not this stripped copy.
          buttonCreateTask.setOnClickListener(view -> {
            final int res;
            final boolean okButton;
            String error = "";

            try {
              String ph_str = mEditTextPhoneNumber.getText().toString();
              int credit = DataStore.lastCredit;
              ph_str = ph_str.replaceAll("\\D+","");
              // okButton is false only on the no-credit path; the error dialog uses it to decide
              // whether to open MainActivity on fragment 2.
              if(credit < 1) {
                res = 0;
                okButton = false;
                error = mContext.getResources().getString(R.string.noCredit);
              } else {

                if(ph_str.equals(""))  {
                  res = 0;
                  okButton = true;
                  error = mContext.getResources().getString(R.string.invalidPhone);
                } else {
                  res = 1;
                  okButton = true;
                  error = "";
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
              return;
            }

            // res 0 shows a red dialog with the no-credit or invalid-number message; res 1 starts
            // the send.
            if(res==0) {
              DialogUtils.showOneButtonDialog(CreateTaskActivity.this,
                  R.layout.dialog_one_button_red,
                  getString(R.string.titleCreateTaskResultError),
                  error,
                  getString(R.string.buttonOk),
                  dialog -> {
                    try {
                      dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                      FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Only the no-credit path navigates away. The launcher result is ignored by
                    // mainActivityLauncher.
                    if (!okButton) {
                      Intent intent = new Intent(this, MainActivity.class);
                      intent.putExtra("fragment_to_open", 2);
                      String textosup = getResources().getString(R.string.compra_realizada_con_exito);
                      String textoinf = getResources().getString(R.string.accede_listado);
                      // Crashlytics keys record the position and whether the item is present
                      // before MainActivity opens.
                      FirebaseCrashlytics.getInstance().setCustomKey("position", mPosition);
                      FirebaseCrashlytics.getInstance().setCustomKey("dialplannull", dialplanItem != null );
                      if (dialplanItem != null) {
                        FirebaseCrashlytics.getInstance().setCustomKey("dialplan_set", dialplanItem != null);
                      }
                      if (dialplanItem != null) {
                        intent.putExtra("titulo", dialplanItem.titulo);
                      } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("diaplan null createtask"));
                      }
                      intent.putExtra("textosup", textosup);
                      intent.putExtra("textoinf", textoinf);
                      intent.putExtra("position", mPosition);
                      mainActivityLauncher.launch(intent);
                    }
                  });
            } else {
              // The progress dialog stays up until the background thread has finished both network
              // calls below.
              ProgressDialog progressDialog = ProgressDialog.show(CreateTaskActivity.this, "",
                  "Loading...");

              // Runs the network calls off the UI thread. Every view change from here on is posted
              // through runOnUiThread; the reads of field text happen on this thread.
              new Thread() {
                public void run() {

                  // null means failure. It is set from createTask, and reset to null by the catch
                  // when any step in the try throws.
                  JSONObject res = null;

                    try {
                      // The request time is read from buttonFecha's text and trimmed; text_date is
                      // not used.
                      String dateM = buttonFecha.getText().toString();
                      String finalDate = buttonFecha.getText().toString();
                      String trimDate = finalDate.trim();
                      System.out.println("date is "+trimDate);
                        String ph_str = mEditTextPhoneNumber.getText().toString();
                        final EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
                        String name = editTextPhoneName.getText().toString();
                        // An empty name is filled from the device contact that matches the number,
                        // or else from the number itself, so "nombre" is never empty when the
                        // number is not.
                        if(name.isEmpty()) {
                          String aux_name = contactExists(CreateTaskActivity.this, ph_str);
                          if(aux_name != null) {
                            name = aux_name;
                          } else {
                            name = ph_str; // si no hay nombre se usa el número
                          }
                        }
                        // Fecha introducida, en la zona horaria del dispositivo
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d-M-yyyy HH:m", Locale.ENGLISH);

                        dateFormat.setTimeZone(TimeZone.getDefault());
                        Date theDate = dateFormat.parse(trimDate);

                        // Misma fecha expresada en hora de Madrid
                        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));

                        String madridDate = dateFormat.format(theDate);

                        madridDate = madridDate.replace(" ", "T");
                        madridDate = madridDate + ":00";

                        // real_f keeps the local wall-clock time with a padded minute, for example
                        // "10:05", and gets ":00" appended when it is put into the request.
                        dateFormat = new SimpleDateFormat("d-M-yyyy HH:mm", Locale.ENGLISH);
                        String real_f = dateFormat.format(dateFormat.parse(dateM));

                        try {
                          // Replaces each "+" with "00" and strips spaces, so "+34 600" becomes
                          // "0034600". Other characters such as dashes are left for
                          // Utils.getISOString.
                          ph_str = ph_str.replaceAll("\\+","00");
                          ph_str = ph_str.replaceAll(" ", "");
                        } catch (Exception e) {
                          e.printStackTrace();
                        }

                          JSONObject data = new JSONObject();
                          // Sends the device zone id along with both the Madrid time and the local
                          // time.
                          String tz = java.util.TimeZone.getDefault().getID();
                          data.put("real_f", real_f + ":00");
                          data.put("uid", Utils.getDID(CreateTaskActivity.this));
                          data.put("dst", Utils.getISOString(ph_str));
                          data.put("f", madridDate);
                          data.put("dial", dialplanItem.itemId);
                          data.put("titulo", dialplanItem.titulo);
                          data.put("nombre", name);
                          data.put("credit", DataStore.lastCredit);
                          data.put("smscredit", 0);
                          data.put("tz", tz);
                          data.put("c", Utils.getCountrySaved(mContext));

                          data.put("sc", Utils.getCountrySelectedSaved(mContext));

                          data.put("rec", isRec);
                          data.put("landline", false);
                          // usaIA reflects only the item's mode and is always passed to
                          // createTask. The "IA" fields are added only when a name was typed.
                          // String.replace swaps every "@" in the hint, so hint "Hi @" with name
                          // "Alex" gives "Hi Alex".
                          final boolean usaIA = !iaMode.isEmpty();

                          editTextName = findViewById(R.id.editTextName);
                          final String iaName = editTextName.getText().toString();
                          boolean activarIA = usaIA && !iaName.isEmpty();
                          if(activarIA) {
                            data.put("IA", iaMode);
                            String textoIA = dialplanItem.hint;
                            data.put("IA_name", textoIA.replace("@", iaName));
                          }

                          res = CreateTaskDao.createTask(data,mContext, usaIA);

                          Log.d("Test", "CreateTaskActivity");
                        // JSONObject.get throws when "_id" is absent, and the catch then makes
                        // this a failed call. The success path therefore depends on createTask
                        // putting an "_id" into data.
                        idLlamada = (String) data.get("_id");

                        // Refreshes the user record with the device id and stores its "usr" object
                        // in DataStore.myUserData. Because this sits in the same try, an exception
                        // here also sets res to null and shows the connectivity error even though
                        // createTask returned.
                        JSONObject request = new JSONObject();
                        JSONObject id = new JSONObject();
                        id.put("dtype", "adr");
                        id.put("did", Utils.getDID(CreateTaskActivity.this));
                        request.put("id", id);
                        request.put("uv", "jokesphone");

                        JSONObject user = UserDAO.getUser(request, CreateTaskActivity.this);

                          DataStore.myUserData = user.getJSONObject("usr");

                      } catch (Exception e) {
                          e.printStackTrace();
                          FirebaseCrashlytics.getInstance().recordException(e);
                          res = null;
                      }
                  // The number is captured before the fields are cleared, for the Numero_Erroneo
                  // event.
                  String phErrorNumber = Objects.requireNonNull(mEditTextPhoneNumber.getText()).toString();
                  try {
                            // Both fields are cleared on every outcome, success or failure.
                            CreateTaskActivity.this.runOnUiThread(() -> {
                                EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
                                editTextPhoneName.setText("");
                                mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
                                mEditTextPhoneNumber.setText("");
                            });

                            // Not dismissed while the activity is finishing.
                            if (progressDialog != null && progressDialog.isShowing() && !CreateTaskActivity.this.isFinishing()) {
                                progressDialog.dismiss();
                            }

                            final JSONObject ret = res;

                            // A null result means no usable reply. It shows the connectivity error
                            // and sends three events: Numero_Erroneo, then MKT_Broma and
                            // MKT_Resultado_Generar_Broma, both marked NOK.
                            if (ret == null) {

                              Log.v("Create Task Result", "res null");

                              CreateTaskActivity.this.runOnUiThread(() -> {
                                DialogUtils.showOneButtonDialog(CreateTaskActivity.this,
                                    R.layout.dialog_one_button_red,
                                    getString(R.string.titleCreateTaskResultError),
                                    getString(R.string.not_connectivity),
                                    getString(R.string.buttonOk),
                                    dialog -> {
                                      try {
                                      dialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                      FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                  });
                              });

                              // A null selected language is sent as an empty string.
                              String idioma = Utils.getSelectedLanguage(CreateTaskActivity.this);
                              if(idioma == null) {
                                idioma = "";
                              }

                              // Evento MKT_Numero_Erroneo
                              JSONObject params = null;
                              try {
                                params = new JSONObject();
                                params.put("MKT_Num_Erroneo", phErrorNumber);
                                Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this,  "Numero_Erroneo", params);

                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                              try {
                                params = new JSONObject();
                                params.put("MKT_idBroma", idLlamada);
                                params.put("MKT_Resultado", "NOK");
                                params.put("MKT_Dial", dialplanItem.itemId);
                                if (!iaMode.isEmpty()) {
                                  params.put("MKT_NombreAbromado", editTextName.getText().toString());
                                }
                                params.put("MKT_Pais", Utils.getCountrySaved(mContext));
                                params.put("MKT_Destino", Objects.requireNonNull(mEditTextPhoneNumber.getText()).toString().trim());
                                params.put("MKT_Idioma", idioma);
                                // ret is null on this branch, so MKT_Contenido is always
                                // "errorComunicacion" here.
                                params.put("MKT_Contenido", ret != null ? ret.optString("content", "errorComunicacion"): "errorComunicacion");
                                Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Broma", params);

                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                              try {
                                params = new JSONObject();
                                params.put("MKT_idBroma", idLlamada);
                                params.put("MKT_Pais", Utils.getCountrySaved(mContext));
                                params.put("MKT_Destino", Objects.requireNonNull(mEditTextPhoneNumber.getText()).toString().trim());
                                params.put("MKT_Dial", dialplanItem.itemId);
                                if (!iaMode.isEmpty()) {
                                  params.put("MKT_NombreAbromado", editTextName.getText().toString());
                                }
                                params.put("MKT_Idioma", idioma);
                                params.put("MKT_Contenido", ret != null ? ret.optString("content", "errorComunicacion") : "errorComunicacion");
                                params.put("MKT_Resultado", "NOK");
                                Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Resultado_Generar_Broma", params);
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }

                            } else if (ret != null) {

                                Log.v("Create Task Result", "res not null");
                                // A "res" of "KO", in any letter case, is a rejection. The
                                // server's "content" text is shown, falling back to the
                                // jokeProgramed string.
                                String resultado = ret.optString("res");
                                if (resultado.equalsIgnoreCase("KO")) {

                                    // Evento MKT_Numero_Erroneo
                                    JSONObject params = null;
                                    try {
                                        params = new JSONObject();
                                        params.put("MKT_Num_Erroneo", phErrorNumber);
                                        Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "Numero_Erroneo", params);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    Log.v("Create Task Result", "ret KO");
                                    CreateTaskActivity.this.runOnUiThread(() -> {
                                      DialogUtils.showOneButtonDialog(CreateTaskActivity.this,
                                          R.layout.dialog_one_button_red,
                                          getString(R.string.titleCreateTaskResultError),
                                          ret.optString("content", getString(R.string.jokeProgramed)),
                                          getString(R.string.buttonOk),
                                          dialog -> dialog.cancel());
                                    });
                                    String idioma = Utils.getSelectedLanguage(CreateTaskActivity.this);

                                    try {
                                        if(idioma == null) {
                                            idioma = "";
                                        }
                                        String contenido = ret.optString("content", "errorComunicacion");
                                        params = new JSONObject();
                                        params.put("MKT_idBroma", idLlamada);
                                        params.put("MKT_Resultado", "NOK");
                                        params.put("MKT_Dial", dialplanItem.itemId);
                                        if (!iaMode.isEmpty()) {
                                          params.put("MKT_NombreAbromado", editTextName.getText().toString());
                                        }
                                        params.put("MKT_Pais", Utils.getCountrySaved(mContext));
                                        params.put("MKT_Destino", Objects.requireNonNull(mEditTextPhoneNumber.getText()).toString().trim());
                                        params.put("MKT_Idioma", idioma);
                                        // Analytics content is cut to 100 characters; a
                                        // 150-character message sends only its first 100.
                                        params.put("MKT_Contenido", contenido.length() > 100 ? contenido.substring(0, 100) : contenido);
                                        Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Broma", params);

                                        try {
                                            params = new JSONObject();
                                            params.put("MKT_idBroma", idLlamada);
                                            params.put("MKT_Resultado", "NOK");
                                            params.put("MKT_Dial", dialplanItem.itemId);
                                            params.put("MKT_Pais", Utils.getCountrySaved(mContext));
                                            params.put("MKT_Destino", Objects.requireNonNull(mEditTextPhoneNumber.getText()).toString().trim());
                                            params.put("MKT_Idioma", idioma);
                                            params.put("MKT_Contenido", contenido.length() > 100 ? contenido.substring(0, 100) : contenido);
                                            Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Resultado_Generar_Broma", params);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {

                                    // Any other "res", including a missing one, which optString
                                    // returns as "", counts as success.
                                    Log.v("Create Task Result", "ret not KO");

                                    // SE muestra un dialog de "Broma programada y en breve recibirás la llamada" con botón OK y X

                                    CreateTaskActivity.this.runOnUiThread(() -> {

                                        SharedPreferences prefs = getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);

                                        // "primeraLlamadaHecha" marks that the first-call
                                        // notification prompt has already run.
                                        boolean primeraLlamadaHecha = prefs.getBoolean("primeraLlamadaHecha", false);
                                        boolean primeraLlamada = !primeraLlamadaHecha;

                                        boolean postNotificationsGranted = true;
                                        // On Android 13 and newer, the POST_NOTIFICATIONS runtime
                                        // permission must also be granted. Older versions count as
                                        // granted, and areNotificationsEnabled covers the
                                        // app-level switch on all versions.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                                postNotificationsGranted = false;
                                            }
                                        }

                                        boolean notificationsEnabled = NotificationManagerCompat.from(mContext).areNotificationsEnabled();

                                        // Only the first successful call with notifications
                                        // blocked gets the settings prompt. The flag is written
                                        // right after the dialog is shown, so the prompt appears
                                        // at most once.
                                        if (primeraLlamada && (!postNotificationsGranted || !notificationsEnabled)) {
                                            // Deben darse cuenta de que tienen que habilitar notis

                                            String message = ret.optString("content", getString(R.string.jokeProgramed));
                                            message = message + "\n" + getString(R.string.notificationsRecived);

                                          DialogUtils.showCustomDialog(CreateTaskActivity.this,
                                              R.layout.dialog_ok_cancel,
                                              getString(R.string.titleCreateTaskResultOk),
                                              message,
                                              getString(R.string.buttonSettings),
                                              getString(R.string.buttonNotNow),
                                              new DialogUtils.DialogCallback() {
                                                @Override
                                                public void onPositive(Dialog dialog) {
                                                  FirebaseCrashlytics.getInstance().recordException(new Exception("Perm_Notifs_Denied_Settings_Pressed"));
                                                  Utils.sendEventAnalytics( CreateTaskActivity.this, "Perm_Notifs_Denied_Settings_Pressed");
                                                  Intent intent = new Intent();
                                                  // API 26 and newer open the app's notification
                                                  // settings; older versions open the app details page
                                                  // through a package URI.
                                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, CreateTaskActivity.this.getPackageName());
                                                  } else { // below API 26
                                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    intent.setData(Uri.fromParts("package", CreateTaskActivity.this.getPackageName(), null));
                                                  }

                                                  CreateTaskActivity.this.startActivity(intent);
                                                  // 500 ms after the settings screen opens, the prompt
                                                  // is dismissed and a green success dialog is queued.
                                                  // Its OK button returns to MainActivity on fragment
                                                  // 1 with CLEAR_TOP and SINGLE_TOP, then finishes
                                                  // this screen.
                                                  new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                    try {
                                                      dialog.dismiss();
                                                    } catch (IllegalArgumentException e) {
                                                      FirebaseCrashlytics.getInstance().recordException(e);
                                                    }

                                                    DialogUtils.showOneButtonDialog(CreateTaskActivity.this,
                                                        R.layout.dialog_one_button_green,
                                                        getString(R.string.titleCreateTaskResultOk),
                                                        getString(R.string.jokeProgramed),
                                                        getString(R.string.buttonOk),
                                                        resultDialog -> {

                                                          Intent intent2 = new Intent(CreateTaskActivity.this, MainActivity.class);
                                                          intent2.putExtra("fragment_to_open", 1);
                                                          intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                          startActivity(intent2);
                                                          finish();

                                                          resultDialog.dismiss();
                                                        });
                                                  }, 500);
                                                }

                                                @Override
                                                public void onNegative(Dialog dialog) {
                                                  FirebaseCrashlytics.getInstance().recordException(new Exception("Perm_Notifs_Denied_Settings_OK"));
                                                  Utils.sendEventAnalytics(CreateTaskActivity.this, "Perm_Notifs_Denied_Settings_OK");

                                                  Intent intent = new Intent(mContext, MainActivity.class);
                                                  intent.putExtra("fragment_to_open", 1);
                                                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                  startActivity(intent);
                                                  ((Activity) mContext).finish();

                                                  try {
                                                    dialog.dismiss();
                                                  } catch (IllegalArgumentException e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                  }
                                                }
                                              });

                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("primeraLlamadaHecha", true);
                                            editor.apply();

                                        } else {
                                          // The normal success dialog. Its OK button also returns
                                          // to MainActivity fragment 1 and finishes this screen.
                                          DialogUtils.showOneButtonDialog(CreateTaskActivity.this,
                                              R.layout.dialog_one_button_green,
                                              getString(R.string.titleCreateTaskResultOk),
                                              getString(R.string.jokeProgramed),
                                              getString(R.string.buttonOk),
                                              dialog -> {
                                                try {
                                                  dialog.dismiss();
                                                } catch (IllegalArgumentException e) {
                                                  FirebaseCrashlytics.getInstance().recordException(e);
                                                }

                                                Intent intent = new Intent(CreateTaskActivity.this, MainActivity.class);
                                                intent.putExtra("fragment_to_open", 1);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                startActivity(intent);
                                                finish();
                                              });

                                          // Logged whenever notifications remain blocked after the
                                          // first-call prompt has already been used.
                                          if (!postNotificationsGranted || !notificationsEnabled) {
                                            FirebaseCrashlytics.getInstance().recordException(new Exception("Perm_Notifs_Still_Denied"));
                                            Utils.sendEventAnalytics(CreateTaskActivity.this, "Perm_Notifs_Still_Denied");
                                          }
                                      }
                                    });

                                    // Uses the same "showReview" preference as onCreate, asking
                                    // again after each successful call.
                                    SharedPreferences prefs = getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
                                    boolean showReview = prefs.getBoolean("showReview",false);
                                    if(showReview) {
                                        Utils.showReview(CreateTaskActivity.this);
                                    }

                                    // Evento OK
                                    String idioma = Utils.getSelectedLanguage(CreateTaskActivity.this);
                                    if(idioma == null) {
                                        idioma = "";
                                    }

                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("MKT_idBroma", idLlamada);
                                        params.put("MKT_Resultado", "OK");
                                        params.put("MKT_Pais", Utils.getCountrySaved(mContext));
                                        params.put("MKT_Destino", Objects.requireNonNull(mEditTextPhoneNumber.getText()).toString().trim());
                                        if (!iaMode.isEmpty()) {
                                          params.put("MKT_NombreAbromado", editTextName.getText().toString());
                                        }
                                        params.put("MKT_Idioma", idioma);
                                        // ret is non-null on this branch, so the server's content,
                                        // cut to 100 characters, is what gets sent.
                                        String contenido = ret != null ? ret.optString("content", "errorComunicacion") : "errorComunicacion";
                                        params.put("MKT_Contenido", contenido.length() > 100 ? contenido.substring(0, 100) : contenido);
                                        Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Resultado_Generar_Broma", params);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }.start();
              }
            });

          ImageButton buttonContactos = findViewById(R.id.buttonContactos);
          // While "showPopupContacts" holds its default "", a privacy notice is shown before the
          // picker. Accepting always proceeds to contactsTask; with the switch on, the preference
          // becomes "false", so later taps go straight to contactsTask. Cancel only closes the
          // notice.
          buttonContactos.setOnClickListener(view -> {
            SharedPreferences prefs = mContext.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
            String showPopupContacts = prefs.getString("showPopupContacts", "");
            if (showPopupContacts != null && showPopupContacts.equals("")) {
              try {
                DialogUtils.showDialogWithSwitch(CreateTaskActivity.this,
                  R.layout.dialog_dont_show,
                  getString(R.string.cancelled),
                  mContext.getString(R.string.contact_privacy_announce)
                      + "<br><br><a href=\"https://legal.example/terms.html\">" + mContext.getString(R.string.link_legales) + "</a>",
                      false,
                    new DialogUtils.DialogSwitchCallback() {

                      @Override
                      public void onAccept(Dialog dialog, boolean switchOn) {
                        if (switchOn) {
                          SharedPreferences prefs = mContext.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
                          SharedPreferences.Editor editor = prefs.edit();
                          editor.putString("showPopupContacts", "false");
                          editor.apply();
                          FirebaseCrashlytics.getInstance().setCustomKey("showPopupContacts", "false");
                        }
                        try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        contactsTask();

                      }

                      @Override
                      public void onCancel(Dialog dialog) {
                        try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                      }
                    });
              } catch(Exception e) {
                // A failure while showing the notice is logged with the device id and message and
                // sent as an Error_Contacts event; the picker is not opened.
                FirebaseCrashlytics.getInstance().log("contactsError: " + Utils.getDID(mContext));
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Contacts" + Utils.getDID(mContext) + e.getLocalizedMessage()));

                try {
                                    JSONObject params = new JSONObject();
                                    params.put("Error_Message", e.getLocalizedMessage());
                                    Utils.sendEventAnalyticsWithParams(this, "Error_Contacts", params);
                                } catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                }
              }
            } else {
              contactsTask();
            }

          });
        } catch (Exception e) {
          // Catches any failure in the setup above. The message and position go to Crashlytics and
          // to an Error_Dialplan_Null event.
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(new Exception("Error_CreateTaskActivity: " + e.getLocalizedMessage()));

          try {
                            JSONObject params = new JSONObject();
                            params.put("Error_Message", e.getLocalizedMessage());
                            params.put("Position",String.valueOf(mPosition));
                            Utils.sendEventAnalyticsWithParams(this, "Error_Dialplan_Null", params);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
        }
      } else {
        // Send new error event dialplan item null
        FirebaseCrashlytics.getInstance().log("dialplanitems null: "  + Utils.getDID(mContext));
        try {
                    JSONObject params = new JSONObject();
                    params.put("Position",String.valueOf(mPosition));
                    Utils.sendEventAnalyticsWithParams(this, "Error_Dialplan_Null", params);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
      }

      getPreICSButtonBackground();
    }

    private void getPreICSButtonBackground() {
          try {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
              ImageButton buttonContactos = findViewById(R.id.buttonContactos);
              Button buttonFecha = findViewById(R.id.buttonFecha);
              Button buttonHora = findViewById(R.id.buttonTime);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
    }

    // display current date
    public void setCurrentDate() {

      String datetime = android.provider.Settings.System.getString(
              getContentResolver(), android.provider.Settings.System.TIME_12_24);
      boolean timeFormatDefaultIs24 = false;
      // A null setting or "12" leaves the flag false; any other value sets it.
      if(datetime != null && !datetime.equals("12"))
          timeFormatDefaultIs24 = true;

        text_date = findViewById(R.id.txtFecha);
      StringBuilder sb =  new StringBuilder();
        StringBuilder isoDate = new StringBuilder();

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
      month += 1;  // correct month is started with 0
        day = c.get(Calendar.DAY_OF_MONTH);

        sb.append(day).append("-")
            .append(month < 10 ? "0" + month : month).append("-")
            .append(year).append(" ");
      isoDate.append(day).append("-")
            .append(month < 10 ? "0" + month : month).append("-")
            .append(year).append("T");

        if(timeFormatDefaultIs24) {
          sb.append(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) );
          isoDate.append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":00");
        } else {
          sb.append(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) );
          isoDate.append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":00");
        }

      text_date.setText(isoDate);
      // buttonFecha must be assigned by init before this runs. onResume calls this too until the
      // user picks a time, so returning to the screen resets only the default time to now.
      buttonFecha.setText(sb);

    }

    // Hora y fecha
    private void showDateTimeDialog() {
        // Create the dialog
        final Dialog mDateTimeDialog = new Dialog(this);
        // Inflate the root layout
          LinearLayout mDateTimeDialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        // Grab widget instance
        final DateTimePicker mDateTimePicker = mDateTimeDialogView.findViewById(R.id.DateTimePicker);

        // Check if system is set to use 24h time
        final String timeS = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
        // A null setting or "12" means a 12-hour display; any other value means 24-hour.
        final boolean is24h = !(timeS == null || timeS.equals("12"));

        // Update the date fields when the "OK" button is clicked
        mDateTimeDialogView.findViewById(R.id.SetDateTime).setOnClickListener(v -> {
            mDateTimePicker.clearFocus();

            // Forcing 24-hour view makes the branch below always take its first arm.
            mDateTimePicker.setIs24HourView(true);	//force 24 hour

              StringBuilder sb = new StringBuilder();
              StringBuilder isoDate = new StringBuilder();

              // month arrives 0-based from the picker and is stored 1-based, as in setCurrentDate.
              year = mDateTimePicker.get(Calendar.YEAR);
              month = mDateTimePicker.get(Calendar.MONTH);
              month += 1;
              day = mDateTimePicker.get(Calendar.DATE);

              sb.append(day).append("-")
                  .append(month < 10 ? "0" + month : month).append("-")
                  .append(year).append(" ");

              isoDate.append(day).append("-")
                  .append(month < 10 ? "0" + month : month).append("-")
                  .append(year).append("T");

              if(mDateTimePicker.is24HourView()) {
                sb.append(String.format("%02d:%02d", mDateTimePicker.get(Calendar.HOUR_OF_DAY), mDateTimePicker.get(Calendar.MINUTE)) );
                isoDate.append(mDateTimePicker.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(mDateTimePicker.get(Calendar.MINUTE)).append(":00");

              } else {
                sb.append(String.format("%02d:%02d", mDateTimePicker.get(Calendar.HOUR_OF_DAY), mDateTimePicker.get(Calendar.MINUTE)) );
                isoDate.append(mDateTimePicker.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(mDateTimePicker.get(Calendar.MINUTE)).append(":00");
              }

            buttonFecha.setText(sb);
            text_date.setText(isoDate);
            datePicked = true;

            if (mDateTimeDialog != null && mDateTimeDialog.isShowing()) {
                mDateTimeDialog.dismiss();
            }
        });
        // Cancel the dialog when the "Cancel" button is clicked
        mDateTimeDialogView.findViewById(R.id.CancelDialog).setOnClickListener(v -> mDateTimeDialog.cancel());
        // Reset Date and Time pickers when the "Reset" button is clicked
        mDateTimeDialogView.findViewById(R.id.ResetDateTime).setOnClickListener(v -> mDateTimePicker.reset());
        // No title on the dialog window
        mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the dialog content view
        mDateTimeDialog.setContentView(mDateTimeDialogView);

        mDateTimePicker.setIs24HourView(is24h);
        // Display the dialog
        mDateTimeDialog.show();
    }

    /* creates a progress for setting the data and time */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, datePickerListener, year, month,
                        day);
            case TIME_DIALOG_ID:

                // set time picker as current time
                return new TimePickerDialog(this, timePickerListener, hour, minute,
                        false);

        }
        return null;
    }
    /**
     * Stores the chosen hour and minute and shows them zero-padded on buttontime, for example 7:05
     * as "07:05".
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour,
                              int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;

            // set current time into the time button
            buttontime.setText(new StringBuilder().append(padding_str(hour))
                    .append(":").append(padding_str(minute)));

        }
    };
    /**
     * Converts the 0-based month to 1-based and writes "d-MM-yyyy " with a trailing space and no
     * time into both date views.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the Date in the
        // DatePickerDialog
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth+1;
            day = selectedDay;

            text_date.setText("" + day + "-" + (month < 10? "0"+month:month) + "-" + year + " ");
            buttonFecha.setText("" + day + "-" + (month < 10? "0"+month:month) + "-" + year + " ");

        }
    };

    /*
     * Pads a single-digit hour or minute with a leading zero
     * Input: int hour | min
     * Output: String str
     */
    private static String padding_str(int c) {
        // Pads single digits only: 7 becomes "07", and 12 stays "12".
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    // check contacts
    public void checkContacts() {
      // Clears the number and name fields before launching the picker, so cancelling the picker
      // leaves them empty. Filtering by the phone content type limits the pick to entries with
      // numbers. A failed launch is swallowed.
      try {
        mEditTextPhoneNumber.setText("");

        EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
        editTextPhoneName.setText("");

        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        contactPickerLauncher.launch(contactPickerIntent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  /**
   * Handles the picked contact as onActivityResult does, but closes both cursors and skips rows
   * lacking the display name or contact id columns. A non-OK result or a missing URI changes
   * nothing.
   */
  private ActivityResultLauncher<Intent> contactPickerLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
          new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
              if (result.getResultCode() ==  Activity.RESULT_OK) {
                if(result.getData() != null) {
                  //the selected contact
                  Uri contactData = result.getData().getData();
                  if (contactData == null) {
                    FirebaseCrashlytics.getInstance().log("onActivityResult contactData Null " + Utils.getDID(mContext));
                    return;
                  }
                  // This first query only confirms the URI has a row; it is closed before the real
                  // read below.
                  Cursor c = getContentResolver().query(contactData, null, null, null, null);
                  if (c == null || !c.moveToFirst()) {
                    if (c != null) c.close();
                    return;
                  }
                  c.close();
                  Cursor cursor = null;
                  String number = null;

                  Uri uri = result.getData().getData();
                  cursor = getContentResolver().query(uri, null, null, null, null);

                  if (cursor != null) {
                    while (cursor.moveToNext()) {

                      if (cursor.getColumnCount() > 0) {
                        int idColIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        // getColumnIndex returns -1 for a missing column, and such rows are
                        // skipped instead of reading index -1.
                        if (idColIdx < 0) {
                          continue;
                        }

                        int idColIdx2 = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                        if (idColIdx2 < 0) {
                          continue;
                        }

                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String cId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                        // Defaults to "1", so a missing has-phone-number column still leads to the
                        // phone query.
                        String hasPhoneNumber = "1";
                        try {
                          // Recuperar si tiene o no número de teléfono; puede lanzar excepción
                          hasPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        } catch (Exception e) {
                        }

                        if (Integer.parseInt(hasPhoneNumber) == 1) {

                          Cursor phones = getContentResolver().query(
                              ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{cId}, null);

                          // More than one number goes to the chooser dialog; zero or one goes to
                          // the single-number branch below.
                          if (phones != null && phones.getCount() > 1) {
                            ArrayList<CharSequence> phoneNumbers = new ArrayList<>();
                            while (phones.moveToNext()) {
                              String numero = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                              if (numero != null) {
                                phoneNumbers.add(numero.replace(" ", ""));
                              }
                            }

                            final CharSequence[] phs = phoneNumbers.toArray(new CharSequence[phoneNumbers.size()]);

                            String title = CreateTaskActivity.this.getResources().getString(R.string.choosePhone);

                            AlertDialog.Builder builder = new AlertDialog.Builder(CreateTaskActivity.this);
                            builder.setTitle(title);
                            // The chosen entry fills the number field and the contact name fills
                            // the name field; a missing view or value is logged instead.
                            builder.setItems(phs, (dialog, which) -> {
                              String numero = phs[which].toString();
                              mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);

                              if (mEditTextPhoneNumber != null && numero != null) {
                                mEditTextPhoneNumber.setText(numero);
                              } else {
                                FirebaseCrashlytics.getInstance().log("mEditTextPhoneNumber createtask 1 " + Utils.getDID(mContext) + " is: " + (mEditTextPhoneNumber != null));
                              }
                              EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
                              if (editTextPhoneName != null && name != null) {
                                editTextPhoneName.setText(name);
                              } else {
                                FirebaseCrashlytics.getInstance().log("editTextPhoneName createtask 1 " + Utils.getDID(mContext) + " is: " + (name != null));
                              }
                            });
                            builder.show();

                          } else {

                            Log.d("HELLO : ", "only one");
                            // With no phone rows moveToNext is false, so nothing is filled; a
                            // single row is used after its spaces are stripped.
                            if (phones != null && phones.moveToNext()) {
                              number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                              Log.d("HELLO : ", "name " + name);
                              Log.d("HELLO : ", "number " + number);

                              number = number.replace(" ", "");

                              mEditTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);

                              if (mEditTextPhoneNumber != null && number != null) {
                                mEditTextPhoneNumber.setText(number);
                              } else {
                                FirebaseCrashlytics.getInstance().log("mEditTextPhoneNumber createtask 2 " + Utils.getDID(mContext) + " is: " + (mEditTextPhoneNumber != null));
                              }
                              EditText editTextPhoneName = findViewById(R.id.editTextPhoneName);
                              if (editTextPhoneName != null && name != null) {
                                editTextPhoneName.setText(name);
                              } else {
                                FirebaseCrashlytics.getInstance().log("editTextPhoneName createtask 2 " + Utils.getDID(mContext) + " is: " + (name != null));
                              }
                            }
                          }
                          if (phones != null) phones.close();
                        }
                      }
                    }
                    cursor.close();

                  } else {
                    FirebaseCrashlytics.getInstance().log("Seleccionar contacto createtask cursor null " + Utils.getDID(mContext));
                  }
                }
              }
            }
          });

  /**
   * EasyPermissions calls this again after the user grants request code
   * MY_PERMISSIONS_REQUEST_READ_CONTACTS.
   */
  @AfterPermissionGranted(MY_PERMISSIONS_REQUEST_READ_CONTACTS)
  public void contactsTask() {
    // With READ_CONTACTS already granted, it opens the picker at once. Otherwise the request is
    // posted to the main looper; a grant re-enters this method through the annotation, and a
    // denial goes to onPermissionsDenied. It is also re-entered after returning from app settings
    // and after the privacy notice is accepted.
    String[] perms = {Manifest.permission.READ_CONTACTS};
    if (!EasyPermissions.hasPermissions(this, perms[0])) {
      // Do not have permissions, request them now
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          EasyPermissions.requestPermissions(CreateTaskActivity.this,
              getString(R.string.permissions_required), MY_PERMISSIONS_REQUEST_READ_CONTACTS, perms);
        }
      });

    } else {
      // Have permissions, do the thing!
      checkContacts();
    }
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions needs the raw result to call the PermissionCallbacks methods and the
        // @AfterPermissionGranted method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs; the follow-up work runs in contactsTask through its annotation.
        Log.d("CreateTask", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Every denial sends a Denied_Perms event. A permanent denial also shows a dialog that
        // opens app settings under RC_SETTINGS_SCREEN, and onActivityResult then re-runs
        // contactsTask.
        Log.d("CreateTask", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
          new AppSettingsDialog.Builder(this).setRationale(getString(R.string.permissions_required))
                  .setTitle(getString(R.string.aviso))
                  .setPositiveButton(getString(android.R.string.ok))
                  .setNegativeButton(getString(R.string.rechazar))
                  .setRequestCode(RC_SETTINGS_SCREEN)
                  .build()
                  .show();
        }
        Utils.sendEventAnalytics(this, "Denied_Perms");
    }

    // Para poder cerrar el teclado al hacer clic fuera de los campos de texto
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch-down outside the on-screen bounds of the focused text field, it clears focus
        // and hides the keyboard. The event is always passed on, so the touched view still gets
        // it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

  /**
   * Looks up the number through the PhoneLookup filter URI, with the number encoded into the path,
   * and returns the first match's display name. It returns null when there is no match or any
   * exception occurs, for example a null cursor or missing contacts permission. The send thread
   * calls it to name the call when the name field is empty.
   */
  public String contactExists(Context context, String phoneNumber) {
    Cursor cursor = null;
    try {
      String contactName = null;
      Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
          Uri.encode(phoneNumber));
      String[] projection = { PhoneLookup._ID, PhoneLookup.NUMBER,
          PhoneLookup.DISPLAY_NAME, PhoneLookup.HAS_PHONE_NUMBER,
      };
      cursor = context.getContentResolver().query(lookupUri, projection,
          null, null, null);
      // A null cursor fails here; the catch turns that into a null result, and finally closes any
      // cursor that was opened.
      if (cursor.moveToFirst()) {
        contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
      }
      return contactName;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

}
