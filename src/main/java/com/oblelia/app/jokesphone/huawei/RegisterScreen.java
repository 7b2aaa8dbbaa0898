/*
 * Drives phone-number registration inside one activity, which swaps between several layouts rather
 * than starting new screens. onCreate reads a stored status whose register field sets mode_login.
 * In mode 0 a Firebase SMS code is checked. In mode 1 the server starts a check and later verifies
 * a three-digit code. In mode 2 the server starts a check and is asked again when the activity
 * resumes. layout_register collects the number, a confirmation dialog starts the chosen check, and
 * each path ends in userRegister, which stores tags and the number and opens ConfirmActivity. The
 * fields user, CC, chosen_cli and codeSent are shared by UI callbacks and worker threads.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.UserDAO;
import com.oblelia.app.jokesphone.huawei.fragments.LoadingFragment;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.user.MyUserEntity;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.NetworkUtil;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;

import io.michaelrocks.paranoid.Deobfuscator$jokesphone$JokesphoneandroidRelease;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterScreen extends AppCompatActivity {
    /**
     * Request code passed to Utils.hasPermissions for the single contacts permission, and matched
     * again in onRequestPermissionsResult before contacts are read.
     */
    private static final int permsRequestCode = 1111;
    /**
     * Request code checked by the int-based onActivityResult override. The hint picker started by
     * requestHint reports through hintLauncher instead.
     */
    private static final int RESOLVE_HINT = 1000;
    /**
     * Static handle to the live activity, set in onCreate. onDestroy clears it only if it still
     * points at the instance being destroyed.
     */
    public static RegisterScreen instance;
    Context myContext;
    private int layoutId;
    /**
     * Set by onCodeSent when Firebase sends an SMS. authenticateRegister pairs it with the typed
     * code to build a PhoneAuthCredential in mode 0.
     */
    String mVerificationId = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98607791009010L);
    PhoneAuthProvider.ForceResendingToken mResendToken = null;
    /**
     * Phone number as typed until the next button is pressed. From then on it holds the country
     * code followed by the typed digits, and every later step and analytics event reads that
     * combined value.
     */
    String user = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98612085976306L);
    /**
     * Numeric calling code from the country picker, refreshed on each press of the next button and
     * attached to most analytics events.
     */
    String CC = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98616380943602L);
    String countryNameCode = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98620675910898L);
    /**
     * Set by onCodeSent, and by onVerificationCompleted when an SMS code is present. userRegister
     * reads it to decide whether to send the extra device-id request.
     */
    boolean codeSent = false;
    /**
     * Starts true and nothing in this class changes it, so userRegister always updates server tags
     * and sends the mode-specific analytics event.
     */
    boolean updatetags = true;
    LoadingFragment loadingFragment;
    /**
     * Value returned by the server in modes 1 and 2. It is put into the advice text of the code
     * and call layouts, and saved across activity recreation by onSaveInstanceState.
     */
    String chosen_cli = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98624970878194L);
    private EditText username;
    /**
     * Selects the verification path. 0 is Firebase SMS, 1 is the server check followed by a
     * three-digit code, 2 is the server check finished on resume. It is set once from the stored
     * status in onCreate, and every branch in the class reads it.
     */
    private int mode_login = 0;
    /**
     * Set at the end of onCreate and cleared by the first onResume, so the resume-time server
     * check in mode 2 runs only on later resumes.
     */
    private boolean from_oncreate = false;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. Results go to the private onActivityResult(ActivityResult) at
     * the bottom of the class.
     */
    private ActivityResultLauncher<IntentSenderRequest> hintLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), this::onActivityResult);
    CountryCodePicker countryCodePicker;

    /**
     * Only warns when the device is offline. The dialog has no action, and registration continues
     * whatever the network state.
     */
    private void Alertas() {
        Context context = this;
        if (!NetworkUtil.isOnline(context)) {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.not_connectivity)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loading dialog is created once and reused by every step. Each step checks isAdded
        // before showing or dismissing it, so repeated show or dismiss calls do nothing.
        super.onCreate(savedInstanceState);

        myContext = this;
        instance = this;

        loadingFragment = new LoadingFragment();
        loadingFragment.setCancelable(false);
        Alertas();

        // The layout is not set until the stored status arrives. mode_login is assigned inside
        // this callback, before layout_register runs, so every screen built later sees the final
        // mode.
        DataStore.get_status(RegisterScreen.this, entity -> {
            String register = entity.getRegister();

            // Register values are compared case-insensitively against two fixed strings. Any other
            // value, including an unexpected one, falls through to mode 0, the Firebase SMS path.
            if (register.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104796838882546L))) {
                mode_login = 1;
                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104835493588210L));
            } else if (register.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104955752672498L))) {
                mode_login = 2;
                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104981522476274L));
            } else {
                mode_login = 0;
                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-105076011756786L));
            }

            // Posting to the UI thread means the layout is built there whichever thread delivers
            // the status callback.
            runOnUiThread(() -> layout_register());
        });

        // Set after get_status returns, so the first onResume after creation skips the mode-2
        // server check even if the status callback has not fired yet.
        from_oncreate = true;
    }

    public void requestHint() {

        // Asks the credentials API for a picker of the phone numbers known on the device. The
        // chosen number comes back as the Credential id.
        HintRequest hintRequest =
                new HintRequest.Builder()
                        .setPhoneNumberIdentifierSupported(true)
                        .build();
        PendingIntent intent =
                Credentials.getClient(this).getHintPickerIntent(hintRequest);

        IntentSenderRequest.Builder builder = new IntentSenderRequest.Builder(intent.getIntentSender());
        // The launcher is assigned at construction, so this check only matters if the field is
        // ever cleared. Any exception from building the picker intent is caught by the caller in
        // layout_register.
        if (hintLauncher != null) {
            hintLauncher.launch(builder.build());
        }
    }

    /**
     * Builds the number-entry screen. It is called from onCreate, from back navigation, and from
     * every error path that restarts registration, so each call re-inflates the layout and
     * re-attaches every listener from scratch.
     */
    private void layout_register() {
        setContentView(R.layout.register_activity);
        countryCodePicker = findViewById(R.id.countrycodepicker);
        initCountryPicker();
        // Contacts are read at once if the permission is already granted. Otherwise
        // Utils.hasPermissions is given permsRequestCode, and the grant arrives later in
        // onRequestPermissionsResult.
        String[] permissions = new String[]{Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98629265845490L)};
        if (Utils.hasPermissions(RegisterScreen.this, permissions, permsRequestCode)) {
            Utils.readContacts(myContext);
        }
        Button siguiente_button = findViewById(R.id.siguienteBtn);
        TextView saltar_button = findViewById(R.id.saltarBtn);
        // The whole label is underlined so the skip text looks like a link. The click listener,
        // not a URL span, handles the tap.
        SpannableString content = new SpannableString(myContext.getString(R.string.avisoSaltarRegistroTitle));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        saltar_button.setText(content);
        saltar_button.setMovementMethod(LinkMovementMethod.getInstance());
        saltar_button.setLinkTextColor(Color.BLUE);
        saltar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the skip confirmation. Accepting it registers with a fixed value instead
                // of a verified number.
                showOKCancelPopupMessage2(myContext, myContext.getString(R.string.avisoSaltarRegistro));
            }
        });
        try {
            // Failure to open the hint picker is only logged and reported to Crashlytics. The user
            // can still type the number by hand.
            requestHint();
        } catch (Exception e) {
            Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98770999766258L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98792474602738L) + e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
        }
        username = findViewById(R.id.usernameET);
        TextView helpButton = findViewById(R.id.helpButton);
        SpannableString content2 = new SpannableString(myContext.getString(R.string.helpAndSuggestions));
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        helpButton.setText(content2);
        helpButton.setMovementMethod(LinkMovementMethod.getInstance());
        helpButton.setLinkTextColor(Color.BLUE);
        helpButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104702349602034L));
                Intent intent = new Intent().setClass(myContext, HelpActivity.class);
                myContext.startActivity(intent);
            }
        });
        siguiente_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the username field and reads the same view. The typed text
                // overwrites user each time the button is pressed.
                EditText username = findViewById(R.id.usernameET);
                user = username.getText().toString();

                Utils.cerrarTeclado(myContext, username);

                // Country values are taken at press time, so a country changed after a hint was
                // applied is still honoured.
                CC = countryCodePicker.getSelectedCountryCode();
                countryNameCode = countryCodePicker.getSelectedCountryNameCode();

                // On an empty number the popup is shown and an analytics event specific to the
                // mode records the country. The handler then returns without starting any check.
                if (user == null || user.isEmpty()) {
                    showPopupMessage2(myContext, myContext.getString(R.string.no_phone_register));
                    if (mode_login == 0) {
                        try {
                            JSONObject params_addtags = new JSONObject();
                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103495463791858L), CC);
                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103568478235890L), params_addtags);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                        }
                    } else if (mode_login == 1) {
                        try {
                            JSONObject params_addtags = new JSONObject();
                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103654377581810L), CC);
                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103727392025842L), params_addtags);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                        }
                    } else {
                        try {
                            JSONObject params_addtags = new JSONObject();
                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103843356142834L), CC);
                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103916370586866L), params_addtags);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                        }
                    }
                    return;
                }
                // Prefixes the calling code with no separator. For example CC 34 and typed
                // 600111222 give 34600111222, the value sent to the server, shown on the next
                // screens and stored by userRegister.
                user = CC + user;
                // This default is replaced in each of the three mode branches below. It only
                // survives if mode_login holds some other value.
                String message_info = myContext.getString(R.string.avisoSolicitudPin_call);
                if (mode_login == 0) {
                    message_info = myContext.getString(R.string.avisoSolicitudPin1);
                    try {
                        JSONObject params_addtags = new JSONObject();
                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104006564900082L), user);
                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104066694442226L), CC);
                        Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104139708886258L), params_addtags);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (mode_login == 1) {
                    message_info = myContext.getString(R.string.avisoSolicitudPin_call);

                    try {
                        JSONObject params_addtags = new JSONObject();
                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104238493134066L), user);
                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104298622676210L), CC);
                        Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104371637120242L), params_addtags);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (mode_login == 2) {
                    message_info = myContext.getString(R.string.avisoSolicitudPin_call);

                    try {
                        JSONObject params_addtags = new JSONObject();
                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104483306269938L), user);
                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104543435812082L), CC);
                        Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-104616450256114L), params_addtags);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The chosen string resource is used as a format pattern, with the combined number
                // as its single argument, to build the confirmation text.
                String message = String.format(message_info, user);
                showOKCancelPopupMessage(myContext, message, user);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESOLVE_HINT) {
            if (resultCode == RESULT_OK) {
                Credential credential = data.getParcelableExtra(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-98818244406514L));
                EditText username = findViewById(R.id.usernameET);
                username.setText(credential.getId());
            }
        }
    }

    /**
     * Matches the device language code against the picker's language list, for example a device
     * language equal to one enum code picks that entry. If nothing matches, the picker falls back
     * to English.
     */
    private void initCountryPicker() {
        countryCodePicker = findViewById(R.id.countrycodepicker);
        String languageToLoad = Locale.getDefault().getLanguage();
        boolean language_found = false;
        for (CountryCodePicker.Language language : CountryCodePicker.Language.values()) {
            // The loop stops at the first match, so if two languages share a code the earlier one
            // in values() is used.
            if (language != null && language.getCode().equals(languageToLoad)) {
                countryCodePicker.changeDefaultLanguage(language);
                language_found = true;
                break;
            }
        }
        if (!language_found)
            countryCodePicker.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
    }

    /**
     * Skip-registration dialog. Accepting shows the loading dialog, logs the country, and calls
     * userRegister with a fixed value, so the tags and stored number record a skip rather than a
     * phone number.
     */
    private void showOKCancelPopupMessage2(final Context context, final String message_text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    QustomDialogBuilderOKCancel qdb = new QustomDialogBuilderOKCancel(context)
                            .setTitle(context.getString(R.string.avisoSaltarRegistroTitle))
                            .setMessage(message_text)
                            .setCustomView(R.layout.qustom_dialog_layout, context);

                    qdb.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cast assumes myContext is this activity, which onCreate
                            // guarantees. A failure to show the dialog is only reported, and
                            // registration still proceeds.
                            if (!loadingFragment.isAdded()) {
                                try {
                                    loadingFragment.show(((AppCompatActivity) myContext).getSupportFragmentManager(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                                }
                            }
                            try {
                                JSONObject params_addtags = new JSONObject();
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103319370132722L), CC);
                                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103392384576754L), params_addtags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                            }
                            userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103443924184306L));
                        }
                    });
                    qdb.setNegativeButton(context.getString(R.string.cancelarRegistro), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    // Showing a dialog on a finishing activity would fail, so the dialog is only
                    // shown while the activity is alive.
                    if (!isFinishing()) qdb.show();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                    e.printStackTrace();
                    // Any failure while building the dialog also hides the loading dialog, so the
                    // screen is not left blocked.
                    if (loadingFragment.isAdded()) {
                        loadingFragment.dismissAllowingStateLoss();
                    }
                }

            }
        });
    }
    /**
     * Confirmation dialog for the entered number. On accept it starts the verification for the
     * current mode. Modes 1 and 2 post to the server on a new thread. Mode 0 hands the number to
     * Firebase, which reports back through callbacks bound to this activity.
     */
    private void showOKCancelPopupMessage(final Context context, final String message_text, final String user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    QustomDialogBuilderOKCancel qdb = new QustomDialogBuilderOKCancel(context)
                            .setTitle(context.getString(R.string.compruebatunumero))
                            .setMessage(message_text)
                            .setCustomView(R.layout.qustom_dialog_layout, context);

                    qdb.setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!loadingFragment.isAdded()) {
                                try {
                                    loadingFragment.show(((AppCompatActivity) myContext).getSupportFragmentManager(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Mode 1 posts the device id and the number. The response decides
                            // between the code-entry screen, a direct registration with a fixed
                            // value, and a return to the number screen.
                            if (mode_login == 1) {
                                Thread threadCall = new Thread() {
                                    public void run() {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157818210151666L), Utils.getDID(RegisterScreen.this));
                                            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157835390020850L), user);
                                        } catch (Exception e) {
                                        }
                                        // A blocking network call, which is why this branch runs
                                        // on its own thread. A null response, treated as failure,
                                        // sends the flow to the else branch further down.
                                        JSONObject response = (JSONObject) Request.postRequestCrypt(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162684408098034L), data, RegisterScreen.this);

                                        if (response != null) {
                                            // result starts as a fixed default. If reading result
                                            // or chosen_cli throws, result keeps the default and
                                            // so fails the first check below. A missing chosen_cli
                                            // alone keeps its previous value while result still
                                            // holds what the server sent.
                                            String result = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162856206789874L);
                                            try {
                                                result = response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162860501757170L));
                                                chosen_cli = response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162877681626354L));
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                                            }
                                            if (loadingFragment.isAdded()) {
                                                loadingFragment.dismissAllowingStateLoss();
                                            }
                                            // A matching result opens the three-digit code screen,
                                            // which must be built on the UI thread.
                                            if (result.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162899156462834L))) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        layout_missed_call();
                                                    }
                                                });
                                            } else {
                                                try {
                                                    // Otherwise a second field is compared with a fixed
                                                    // value. A match registers straight away with a
                                                    // fixed value, and any other value shows
                                                    // server_problem and returns to the number screen.
                                                    if (
                                                            response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162912041364722L)).equals(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162937811168498L))
                                                    ) {
                                                        try {
                                                            JSONObject params_addtags = new JSONObject();
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-162993645743346L), CC);
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163066660187378L), user);
                                                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163126789729522L), params_addtags);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163221279010034L));
                                                    } else {
                                                        try {
                                                            JSONObject params_addtags = new JSONObject();
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163272818617586L), CC);
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163345833061618L), user);
                                                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163405962603762L), params_addtags);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        showPopupMessage2(myContext, myContext.getString(R.string.server_problem));
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                layout_register();
                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e1) {
                                                    try {
                                                        JSONObject params_addtags = new JSONObject();
                                                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163526221688050L), CC);
                                                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163599236132082L), user);
                                                        Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163659365674226L), params_addtags);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    showPopupMessage2(myContext, myContext.getString(R.string.server_problem));
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            layout_register();
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            try {
                                                JSONObject params_addtags = new JSONObject();
                                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163779624758514L), CC);
                                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163852639202546L), user);
                                                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-163912768744690L), params_addtags);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            showPopupMessage2(myContext, myContext.getString(R.string.server_problem));
                                            if (loadingFragment.isAdded()) {
                                                loadingFragment.dismissAllowingStateLoss();
                                            }
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    layout_register();
                                                }
                                            });
                                        }

                                    }
                                };
                                threadCall.start();
                            } else if (mode_login == 2) {
                                // Mode 2 mirrors mode 1 with a different endpoint and success
                                // screen. A matching result opens layout_call, whose outcome is
                                // checked again in onResume.
                                Thread threadCall = new Thread() {
                                    public void run() {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157865454791922L), Utils.getDID(RegisterScreen.this));
                                            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157882634661106L), user);
                                        } catch (Exception e) {
                                        }
                                        JSONObject response = (JSONObject) Request.postRequestCrypt(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167194123758834L), data, RegisterScreen.this);

                                        if (response != null) {
                                            // Same default-result rule as mode 1. If the result
                                            // field is missing, the default fails the success
                                            // check below.
                                            String result = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167361627483378L);
                                            try {
                                                result = response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167365922450674L));
                                                chosen_cli = response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167383102319858L));
                                            } catch (Exception e) {
                                            }
                                            if (loadingFragment.isAdded()) {
                                                loadingFragment.dismissAllowingStateLoss();
                                            }
                                            if (result.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167400282189042L))) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        layout_call();
                                                    }
                                                });
                                            } else {
                                                try {
                                                    if (
                                                            response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167413167090930L)).equals(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167438936894706L))
                                                    ) {
                                                        try {
                                                            JSONObject params_addtags = new JSONObject();
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167494771469554L), CC);
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167567785913586L), user);
                                                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167627915455730L), params_addtags);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167696634932466L));
                                                    } else {
                                                        try {
                                                            JSONObject params_addtags = new JSONObject();
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167748174540018L), CC);
                                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167821188984050L), user);
                                                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167881318526194L), params_addtags);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        showPopupMessage2(myContext, myContext.getString(R.string.server_problem));
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                layout_register();
                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e1) {
                                                    try {
                                                        JSONObject params_addtags = new JSONObject();
                                                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-167975807806706L), CC);
                                                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-168048822250738L), user);
                                                        // Unlike mode 1, this failure event also carries the
                                                        // message of the JSON error.
                                                        params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-168108951792882L), e1.getLocalizedMessage());
                                                        Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-168169081335026L), params_addtags);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    showPopupMessage2(myContext, myContext.getString(R.string.server_problem));
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            layout_register();
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            try {
                                                JSONObject params_addtags = new JSONObject();
                                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-168263570615538L), CC);
                                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-168336585059570L), user);
                                                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-168396714601714L), params_addtags);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            showPopupMessage2(myContext, myContext.getString(R.string.server_problem));
                                            if (loadingFragment.isAdded()) {
                                                loadingFragment.dismissAllowingStateLoss();
                                            }
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    layout_register();
                                                }
                                            });
                                        }

                                    }
                                };
                                threadCall.start();
                            } else if (mode_login == 0) {
                                // Callbacks
                                PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                                    @Override
                                    public void onCodeAutoRetrievalTimeOut(String s) {
                                        super.onCodeAutoRetrievalTimeOut(s);
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164041617763570L)));
                                    }

                                    @Override
                                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164157581880562L) + user));
                                        Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164264956062962L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164320790637810L));
                                        // codeSent is set only when an SMS code came with the
                                        // credential and differs from one fixed value. Instant
                                        // verification without an SMS leaves it unchanged.
                                        if (credential.getSmsCode() != null) {
                                            if (!credential.getSmsCode().equals(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164428164820210L))) {
                                                codeSent = true;
                                            }
                                        }
                                        Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164432459787506L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164488294362354L));
                                        signInWithPhoneAuthCredential(credential);
                                    }

                                    @Override
                                    public void onVerificationFailed(FirebaseException e) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164595668544754L) + e.getLocalizedMessage()));
                                        if (e instanceof FirebaseAuthInvalidCredentialsException) {

                                            Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164685862857970L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164741697432818L) + e.getLocalizedMessage(), e);
                                        } else if (e instanceof FirebaseTooManyRequestsException) {

                                            Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164840481680626L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164896316255474L) + e.getLocalizedMessage(), e);
                                        }
                                        Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-164995100503282L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165050935078130L), e);
                                        try {
                                            JSONObject params_addtags = new JSONObject();
                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165141129391346L), CC);
                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165214143835378L), user);
                                            params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165274273377522L), e.getLocalizedMessage());
                                            Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165334402919666L), params_addtags);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(new Exception(e1.getLocalizedMessage()));
                                        }
                                        showPopupMessage2(myContext, myContext.getString(R.string.nohasidoposibleobtenerelcodigo));
                                        if (loadingFragment.isAdded()) {
                                            loadingFragment.dismissAllowingStateLoss();
                                        }
                                    }

                                    @Override
                                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                                        Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165416007298290L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165471841873138L) + verificationId);
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-165523381480690L) + user));
                                        mVerificationId = verificationId;
                                        mResendToken = token;
                                        codeSent = true;
                                        layout_code();
                                        if (loadingFragment.isAdded()) {
                                            try {
                                                loadingFragment.dismissAllowingStateLoss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };
                                // FirebaseAuth uses this language code for the messages it sends,
                                // so the SMS follows the device language.
                                if (Locale.getDefault() != null && Locale.getDefault().getLanguage() != null && FirebaseAuth.getInstance() != null) {
                                    FirebaseAuth.getInstance().setLanguageCode(Locale.getDefault().getLanguage());
                                }


                                // A fixed prefix is placed before the combined number. The
                                // 90-second timeout matches the CountDownTimer shown in
                                // layout_code. Passing the activity ties the callbacks to its
                                // lifecycle.
                                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                                        Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157912699432178L) + user,        // Phone number to verify
                                        90l,                 // Timeout duration
                                        TimeUnit.SECONDS,   // Unit of timeout
                                        RegisterScreen.this,               // Activity (for callback binding)
                                        mCallbacks);        // OnVerificationStateChangedCallbacks

                                Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157921289366770L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-157977123941618L) + user);
                                FirebaseCrashlytics.getInstance().recordException(new Exception(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158058728320242L) + user));
                            }
                        }
                    });
                    qdb.setNegativeButton(context.getString(R.string.cancelarRegistro), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    // The same finishing-activity guard as the other dialogs.
                    if (!isFinishing()) qdb.show();

                } catch (
                        Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                    e.printStackTrace();
                    if (loadingFragment.isAdded()) {
                        loadingFragment.dismissAllowingStateLoss();
                    }
                }

            }
        });
    }

    /**
     * Three-digit code screen for mode 1. Entering the code calls authenticateRegister, and
     * leaving it empty registers with a fixed value.
     */
    private void layout_missed_call() {

        setContentView(R.layout.register_activity_missed_call);

        TextView userphone = findViewById(R.id.textview_phone);
        userphone.setText(user);

        TextView help_text = findViewById(R.id.helpButton);
        SpannableString content = new SpannableString(myContext.getString(R.string.helpAndSuggestions));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        help_text.setText(content);
        help_text.setMovementMethod(LinkMovementMethod.getInstance());
        help_text.setLinkTextColor(Color.BLUE);
        help_text.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103199111048434L));
                Intent intent = new Intent().setClass(myContext, HelpActivity.class);
                myContext.startActivity(intent);
            }
        });

        EditText codigoET1 = findViewById(R.id.codigoET1);
        EditText codigoET2 = findViewById(R.id.codigoET2);
        EditText codigoET3 = findViewById(R.id.codigoET3);

        Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99015812902130L));

        // The advice text only gets the server value when chosen_cli is set and differs from a
        // fixed placeholder. Otherwise the layout's own text stays.
        if (chosen_cli != null && !chosen_cli.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99131777019122L))) {
            TextView chosen_cli_Tv = findViewById(R.id.missed_call_sms_text);
            String chosen_cli_text = getResources().getString(R.string.missed_call_advice);
            chosen_cli_text = String.format(chosen_cli_text, chosen_cli);
            chosen_cli_Tv.setText(chosen_cli_text);
        }

        Utils.abrirTeclado(myContext, codigoET1);


        // Tapping a digit box sets its text to a fixed value, so the user can retype it without
        // selecting text.
        codigoET1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET1.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103194816081138L));
            }
        });

        codigoET1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After one character the focus helper moves to the next box. The last box closes
                // the keyboard instead, so the three boxes fill in order.
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET2);
                }

            }
        });

        codigoET2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET2.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103190521113842L));
            }
        });

        codigoET2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET3);
                }
            }
        });


        codigoET3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET3.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103186226146546L));
            }
        });

        codigoET3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.cerrarTeclado(myContext, codigoET3);
                }
            }
        });

        Button finalizarButton = findViewById(R.id.button_continue);
        finalizarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boxes are joined in order, for example 4, 7 and 1 give 471. The boxes are
                // reset before the check starts, so a failed attempt needs a fresh entry.
                String codigo = codigoET1.getText().toString() + codigoET2.getText().toString() + codigoET3.getText().toString();
                codigoET1.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102765319351538L));
                codigoET2.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102769614318834L));
                codigoET3.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102773909286130L));
                try {
                    JSONObject params_addtags = new JSONObject();
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102778204253426L), CC);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102851218697458L), user);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102911348239602L), chosen_cli);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102967182814450L), codigo);
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103027312356594L), params_addtags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Utils.cerrarTeclado(myContext, codigoET1);
                Utils.cerrarTeclado(myContext, codigoET2);
                Utils.cerrarTeclado(myContext, codigoET3);
                // An empty code skips verification and registers with a fixed value. Any non-empty
                // code, even a single digit, goes to the server through authenticateRegister.
                if (codigo == null || codigo.isEmpty()) {
                    userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-103134686538994L));
                } else {
                    authenticateRegister(codigo);
                }

            }
        });
    }

    /**
     * Waiting screen for mode 2. The continue button registers with a fixed value, while the
     * server check of the number runs from onResume when the activity returns to the foreground.
     */
    private void layout_call() {

        setContentView(R.layout.register_activity_call);

        TextView help_text = findViewById(R.id.helpButton);
        SpannableString content = new SpannableString(myContext.getString(R.string.helpAndSuggestions));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        help_text.setText(content);
        help_text.setMovementMethod(LinkMovementMethod.getInstance());
        help_text.setLinkTextColor(Color.BLUE);
        help_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102653650201842L));
                Intent intent = new Intent().setClass(myContext, HelpActivity.class);
                myContext.startActivity(intent);

            }
        });

        TextView userphone = findViewById(R.id.textview_phone);
        userphone.setText(user);

        Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99136071986418L));

        // Same placeholder rule as the missed-call screen, using the call advice string.
        if (chosen_cli != null && !chosen_cli.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99226266299634L))) {
            TextView chosen_cli_Tv = findViewById(R.id.call_sms_text);
            String chosen_cli_text = getResources().getString(R.string.call_advice);
            chosen_cli_text = String.format(chosen_cli_text, chosen_cli);
            chosen_cli_Tv.setText(chosen_cli_text);
        }

        Button finalizarButton = findViewById(R.id.button_continue);
        finalizarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    JSONObject params_addtags = new JSONObject();
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102331527654642L), CC);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102404542098674L), user);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102464671640818L), chosen_cli);
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102520506215666L), params_addtags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Uses a fixed value rather than user, so this button never stores the number.
                // Only a successful resume-time check does.
                userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102602110594290L));
            }
        });
    }

    /**
     * Six-digit SMS code screen for mode 0, opened from onCodeSent. It chains focus across six
     * boxes and runs a 90-second countdown that matches the Firebase timeout.
     */
    private void layout_code() {

        setContentView(R.layout.register_activity2);
        TextView help_text = findViewById(R.id.helpButton);
        SpannableString content = new SpannableString(myContext.getString(R.string.helpAndSuggestions));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        help_text.setText(content);
        help_text.setMovementMethod(LinkMovementMethod.getInstance());
        help_text.setLinkTextColor(Color.BLUE);
        help_text.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102224153472242L));
                Intent intent = new Intent().setClass(myContext, HelpActivity.class);
                myContext.startActivity(intent);
            }
        });

        TextView userphone = findViewById(R.id.textview_phone);
        userphone.setText(user);

        Utils.sendEventAnalytics(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99230561266930L));

        EditText codigoET1 = findViewById(R.id.codigoET1);
        EditText codigoET2 = findViewById(R.id.codigoET2);
        EditText codigoET3 = findViewById(R.id.codigoET3);
        EditText codigoET4 = findViewById(R.id.codigoET4);
        EditText codigoET5 = findViewById(R.id.codigoET5);
        EditText codigoET6 = findViewById(R.id.codigoET6);

        Utils.abrirTeclado(myContext, codigoET1);


        codigoET1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET1.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102219858504946L));
            }
        });

        codigoET1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET2);
                }

            }
        });


        codigoET2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET2.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102215563537650L));
            }
        });

        codigoET2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET3);
                }
            }
        });

        codigoET3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET3.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102211268570354L));
            }
        });

        codigoET3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET4);
                }
            }
        });

        codigoET4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET4.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102206973603058L));
            }
        });

        codigoET4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET5);
                }
            }
        });

        codigoET5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET5.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102202678635762L));
            }
        });

        codigoET5.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    Utils.abrirTeclado(myContext, codigoET6);
                }
            }
        });

        codigoET6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codigoET6.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102198383668466L));
            }
        });

        codigoET6.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last box closes the keyboard instead of moving focus. The user still has to
                // press continue, because nothing submits on its own.
                if (s.length() == 1) {
                    Utils.cerrarTeclado(myContext, codigoET6);
                }
            }
        });

        Button button_continue = findViewById(R.id.button_continue);
        button_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The six boxes are joined in order, for example 1,2,3,4,5,6 give 123456, which is
                // passed as the SMS code to PhoneAuthProvider.getCredential through
                // authenticateRegister.
                String codigo = codigoET1.getText().toString() + codigoET2.getText().toString() + codigoET3.getText().toString() +
                        codigoET4.getText().toString() + codigoET5.getText().toString() + codigoET6.getText().toString();
                codigoET1.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101850491317490L));
                codigoET2.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101854786284786L));
                codigoET3.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101859081252082L));
                codigoET4.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101863376219378L));
                codigoET5.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101867671186674L));
                codigoET6.setText(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101871966153970L));
                try {
                    JSONObject params_addtags = new JSONObject();
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101876261121266L), CC);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101949275565298L), user);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102009405107442L), codigo);
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102069534649586L), params_addtags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Utils.cerrarTeclado(myContext, codigoET1);
                Utils.cerrarTeclado(myContext, codigoET2);
                Utils.cerrarTeclado(myContext, codigoET3);
                Utils.cerrarTeclado(myContext, codigoET4);
                Utils.cerrarTeclado(myContext, codigoET5);
                Utils.cerrarTeclado(myContext, codigoET6);
                // Same empty-code rule as the missed-call screen: an empty entry registers with a
                // fixed value, skipping Firebase sign-in.
                if (codigo.isEmpty()) {
                    userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-102146844060914L));
                } else {
                    authenticateRegister(codigo);
                }

            }
        });

        final TextView countDown = findViewById(R.id.countdown);

        // Ticks every 1000 ms for 90000 ms. Each tick shows whole seconds left by integer
        // division, for example 45300 ms left shows 45.
        new CountDownTimer(90000, 1000) {

            public void onTick(long millisUntilFinished) {
                String secondsText = String.format(Locale.getDefault(), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-95103097695474L), millisUntilFinished / 1000);
                String fullText = getString(R.string.expiration) + secondsText;
                countDown.setText(fullText);
            }

            // On expiry the continue button is relabelled and re-bound to the number screen, so
            // any later press restarts from scratch instead of submitting a code.
            public void onFinish() {
                try {
                    JSONObject params_addtags = new JSONObject();
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-95141752401138L), CC);
                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-95214766845170L), user);
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-95274896387314L), params_addtags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                button_continue.setText(R.string.solicitar_pin);
                button_continue.setOnClickListener(v -> layout_register());
            }

        }.start();
    }


    /**
     * Runs the code check for the current mode on a worker thread. Modes 0 and 1 reject a null or
     * empty code with a popup. Mode 2 ignores the code, because its check uses a fixed value.
     */
    public void authenticateRegister(final String code) {
        Thread threadSignIn = new Thread() {
            public void run() {

                if (mode_login == 0 || mode_login == 1) {
                    if (code == null || code.isEmpty()) {
                        if (mode_login == 0) {
                            showPopupMessage2(myContext, myContext.getString(R.string.no_pin_register));
                        } else {
                            showPopupMessage2(myContext, myContext.getString(R.string.no_pin_register2));
                        }
                        return;
                    }
                }

                // The loading dialog can only be shown on the UI thread. The check below then
                // continues on the worker thread without waiting for it to appear.
                runOnUiThread(() -> {
                    if (!loadingFragment.isAdded()) {
                        try {
                            loadingFragment.show(((AppCompatActivity) myContext).getSupportFragmentManager(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (mode_login == 1) {
                    RegisterScreen.this.signInWithMissedCall(code);
                } else if (mode_login == 2) {
                    RegisterScreen.this.signInWithCall();
                } else if (mode_login == 0) {
                    // Needs mVerificationId from onCodeSent. Sign-in completes later in its own
                    // listener, so the loading dialog is hidden right after the request is made,
                    // before the result is known.
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
                    signInWithPhoneAuthCredential(credential);

                    if (loadingFragment.isAdded()) {
                        try {
                            loadingFragment.dismissAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        threadSignIn.start();
    }

    /**
     * No-argument form used by authenticateRegister. It passes false, so a failed check still
     * registers with a fixed value.
     */
    private void signInWithCall() {
        this.signInWithCall(false);
    }

    /**
     * Uses a fixed code, because this path has no user-entered digits. The server check and result
     * handling are shared with the missed-call path.
     */
    private void signInWithCall(boolean recover_number) {
        String code = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99316460612850L);
        this.signInWithMissedCall(code, recover_number);
    }

    /**
     * Default form for the missed-call path. recover_number is false, so failure falls back to
     * registering with a fixed value.
     */
    private void signInWithMissedCall(String code) {
        this.signInWithMissedCall(code, false);
    }

    /**
     * Blocking server check for the missed-call and call flows, so it must run off the UI thread.
     * Both callers already do: authenticateRegister and onResume each start a worker thread. The
     * endpoint is chosen from mode_login. With any mode other than 1 or 2, the response stays null
     * and the attempt counts as a failure. Success needs a response whose result field matches one
     * fixed value. A missing field leaves the default result, which counts as failure.
     */
    private void signInWithMissedCall(String code, boolean recover_number) {
        String deviceID = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99320755580146L);
        boolean success = false;
        JSONObject data = new JSONObject();
        try {
            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99325050547442L), Utils.getDID(RegisterScreen.this));
            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99342230416626L), user);
            data.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99372295187698L), code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject response = null;
        if (mode_login == 1)
            response = (JSONObject) Request.postRequestCrypt(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99393770024178L), data, RegisterScreen.this);
        else if (mode_login == 2)
            response = (JSONObject) Request.postRequestCrypt(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99574158650610L), data, RegisterScreen.this);

        if (response != null) {
            String result = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99750252309746L);
            try {
                result = response.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99754547277042L));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a case-insensitive match of the fixed success value counts. For example, a
            // response whose result is absent keeps the default and fails.
            if (result.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99771727146226L))) {
                success = true;
            }
        }
        if (success) {
            Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99784612048114L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99823266753778L));
            // userRegister starts its own thread as well, so this extra thread only frees the
            // caller sooner.
            Thread userRegister = new Thread() {
                public void run() {
                    userRegister(user);
                }
            };
            userRegister.start();

        } else {
            Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99947820805362L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-99986475511026L));

            if (loadingFragment.isAdded()) {
                try {
                    loadingFragment.dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // From onResume recover_number is true, so a failed resume check only hides the
            // loading dialog. Other callers fall back to registering with a fixed value.
            if (!recover_number)
                userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100085259758834L));

        }
    }

    /**
     * The listener is tied to the activity, so Firebase drops it when the activity stops. Success
     * registers the combined number. Failure hides the loading dialog and offers to request a new
     * code.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in succeeded, register the user
                        Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101244900928754L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101283555634418L));
                        Thread userRegister = new Thread() {
                            public void run() {
                                userRegister(user);
                            }
                        };
                        userRegister.start();

                    } else {
                        // task.getException() is read on the failure branch, where the task holds
                        // the exception.
                        FirebaseCrashlytics.getInstance().recordException(new Exception(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101408109686002L) + task.getException().getLocalizedMessage()));
                        // Sign in failed, display a message and update the UI
                        Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101524073802994L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101562728508658L), task.getException());
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            Log.w(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101687282560242L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101725937265906L), task.getException());
                        }
                        if (loadingFragment.isAdded()) {
                            try {
                                loadingFragment.dismissAllowingStateLoss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Shows a retry dialog whose accept button returns to the number screen.
                        showRegisterErrorMessage();

                    }

                });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // chosen_cli is saved only when it is set and differs from a fixed placeholder. mode_login
        // is not saved, because onCreate reads it again from stored status.
        if (chosen_cli != null && !chosen_cli.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100136799366386L)))
            outState.putString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100141094333682L), chosen_cli);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key falls back to a fixed default, the same placeholder the layouts test
        // before showing the advice text.
        chosen_cli = savedInstanceState.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100188338973938L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100235583614194L));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate is skipped, and later resumes in mode 2 re-run the
        // server check. In other modes a resume does nothing here.
        if (from_oncreate) {
            from_oncreate = false;
        } else {
            if (mode_login == 2) {
                if (!loadingFragment.isAdded()) {
                    try {
                        loadingFragment.show(((AppCompatActivity) myContext).getSupportFragmentManager(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // signInWithCall blocks on the network, so it runs on a worker thread. The loading
                // dialog is hidden afterwards on the UI thread, on success or failure.
                Thread threadCall = new Thread() {
                    public void run() {
                        // recover_number is true, so a failed check leaves the user on the waiting
                        // screen instead of registering with a fixed value.
                        signInWithCall(true);
                        runOnUiThread(() -> {
                            if (loadingFragment.isAdded()) {
                                loadingFragment.dismissAllowingStateLoss();
                            }
                        });
                    }
                };
                threadCall.start();
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Compares with this so that destroying an older instance after a newer one has started
        // leaves the newer reference in place.
        if (instance == this) instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Records which layout is showing so onBackPressed can tell the number screen from the
        // later screens.
        layoutId = layoutResID;
        super.setContentView(layoutResID);
    }

    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the number screen, back opens an exit, cancel or skip dialog. On any later
                // screen it only returns to the number screen, discarding any partly typed code.
                if (R.layout.register_activity == layoutId) {
                    try {
                        QustomDialogBuilderOKCancel qdb =
                                new QustomDialogBuilderOKCancel(RegisterScreen.this)
                                        .setTitle(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100720914918642L))
                                        .setMessage(getResources().getString(R.string.deseassalirregistro))
                                        .setCustomView(R.layout.qustom_dialog_layout, RegisterScreen.this);

                        qdb.setPositiveButton(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100772454526194L), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Starts an activity with a fixed action and category, then
                                    // finishAffinity closes every activity in this task.
                                    Intent intent = new Intent();
                                    intent.setAction(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101004382760178L));
                                    intent.addCategory(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-101120346877170L));
                                    startActivity(intent);
                                    finishAffinity();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        qdb.setNegativeButton(getString(R.string.cancelarRegistro), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        qdb.setNeutralButton(getString(R.string.avisoSaltarRegistroTitle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    JSONObject params_addtags = new JSONObject();
                                    params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100806814264562L), CC);
                                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100879828708594L), params_addtags);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Skipping from the back dialog registers with a fixed value, just
                                // like the skip link on the number screen.
                                userRegister(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100952843152626L));

                            }
                        });
                        if (!isFinishing()) qdb.show();

                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e1.getLocalizedMessage()));
                        }
                    }
                } else {
                    // Rebuilding the number screen re-runs the permission check and the hint
                    // picker as well.
                    layout_register();
                }
            }
        });

    }

    /**
     * Final registration step. Once its steps succeed, it ends by opening ConfirmActivity and
     * finishing this screen. userregister is either the verified number or a fixed value used when
     * verification was skipped or failed. It is stored as a tag on the server and in local
     * preferences. Everything runs on its own thread, because UserDAO and Request make blocking
     * calls.
     */
    public void userRegister(final String userregister) {
        Thread registerThread = new Thread() {
            public void run() {


                // When uv is missing or empty it is set to a fixed default before the entity is
                // serialized, so the server payload always carries a value.
                MyUserEntity userEntity = new MyUserEntity(myContext);
                if (userEntity.uv == null || userEntity.uv.isEmpty()) {
                    userEntity.uv = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106050969332978L);
                }
                // The device-link step is wrapped separately, so a failure there is only printed
                // and the tag update below still runs.
                try {
                    JSONObject userJson = userEntity.jsonize();
                    String did = Utils.getDID(RegisterScreen.this);
                    if (did != null) {
                        UserDAO.addUserDeviceByDID(userEntity.did, did, userJson, RegisterScreen.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String did = Utils.getDID(RegisterScreen.this);
                    JSONObject userJson = userEntity.jsonize();

                    // Any failure from here on, such as a missing tags object or a null server
                    // response, jumps to the catch below, and ConfirmActivity is not opened.
                    JSONObject serverresponse = UserDAO.getUser(userJson, RegisterScreen.this);
                    JSONObject tags_server = userJson.getJSONObject(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106098213973234L));
                    // The stored country is compared with a fixed value. On a match it is replaced
                    // by the ISO code from Utils.getCountryIsoCode before being written into the
                    // tags.
                    if (Utils.getCountry().equals(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106119688809714L))) {
                        Utils.setCountry(Utils.getCountryIsoCode(getBaseContext()));
                        tags_server.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106123983777010L), Utils.getCountry());
                    } else {
                        tags_server.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106141163646194L), Utils.getCountry());
                    }
                    // The argument, either the combined number or a fixed skip value, is written
                    // as a tag, so the server sees which path ended registration.
                    tags_server.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106158343515378L), userregister);
                    if (updatetags) {
                        // The target object comes from a fixed key in the getUser response. If
                        // that key is absent, getJSONObject throws and registration stops in the
                        // catch.
                        UserDAO.updateUserTags(serverresponse.getJSONObject(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106188408286450L)), tags_server, false, RegisterScreen.this);
                    }
                    // codeSent is set only by the Firebase SMS callbacks. Only registrations
                    // that went through a code request send this extra device-id request.
                    if (codeSent) {
                        JSONObject uaid = new JSONObject();
                        uaid.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106205588155634L), did);
                        Request.postRequestCrypt(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106222768024818L), uaid, RegisterScreen.this);
                    }

                    // Saved in a private preferences file under a fixed key. apply writes in the
                    // background, so a following read in this process already sees the value.
                    SharedPreferences myPrefs = RegisterScreen.this.getSharedPreferences(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106416041553138L), Context.MODE_PRIVATE);
                    String msisdn = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106489055997170L);
                    myPrefs.edit().putString(msisdn, userregister).apply();
                    // The analytics event name depends on mode_login. Any mode other than 0 or 1
                    // uses the last branch.
                    if (updatetags) {
                        if (mode_login == 0) {
                            try {
                                JSONObject params_addtags = new JSONObject();
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106527710702834L), CC);
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106600725146866L), userregister);
                                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106660854689010L), params_addtags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (mode_login == 1) {
                            try {
                                JSONObject params_addtags = new JSONObject();
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106712394296562L), CC);
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106785408740594L), userregister);
                                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106845538282738L), params_addtags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject params_addtags = new JSONObject();
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-106927142661362L), CC);
                                params_addtags.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-107000157105394L), userregister);
                                Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-107060286647538L), params_addtags);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached only if every step above succeeded. Any exception in this block
                    // skips navigation and leaves the current screen as it is, without the
                    // loading dialog.
                    Intent intent = new Intent().setClass(RegisterScreen.this, ConfirmActivity.class);
                    startActivity(intent);
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                    runOnUiThread(() -> {
                        if (loadingFragment.isAdded()) {
                            loadingFragment.dismissAllowingStateLoss();
                        }
                    });
                }

            }
        };
        registerThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, because the request asked for a single
        // permission.
        if (requestCode == permsRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utils.readContacts(myContext);
        }
    }

    /**
     * Error popup that can be called from any thread, because building and showing it happen on
     * the UI thread. The single button only closes it.
     */
    private void showPopupMessage2(final Context context, final String message_text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    QustomDialogBuilder qdb = new QustomDialogBuilder(context)
                            .setTitle(context.getString(R.string.cancelled))
                            .setMessage(message_text)
                            .setCustomView(R.layout.qustom_dialog_layout, context);
                    qdb.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    if (!isFinishing()) qdb.show();

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));

                }

            }
        });
    }

    /**
     * Retry dialog after a failed Firebase sign-in. Modes 0 and 1 ask for a new code, mode 2 asks
     * for a new call, and any other mode keeps a fixed default message.
     */
    private void showRegisterErrorMessage() {
        runOnUiThread(() -> {
            try {
                String message = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100471806815474L);
                try {
                    JSONObject params_register = new JSONObject();
                    params_register.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100476101782770L), CC);
                    params_register.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100549116226802L), user);
                    // The mode is sent as a decimal string, for example mode 2 becomes "2".
                    params_register.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100609245768946L), Integer.toString(mode_login));
                    Utils.sendEventAnalyticsWithParams(RegisterScreen.this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100669375311090L), params_register);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mode_login == 0 || mode_login == 1) {
                    message = getString(R.string.solicitar_codigo_otra_vez);
                } else if (mode_login == 2) {
                    message = getString(R.string.solicitar_llamada_otra_vez);
                }

                QustomDialogBuilder qdb = new QustomDialogBuilder(myContext)
                        .setTitle(myContext.getString(R.string.cancelled))
                        .setMessage(message)
                        .setCustomView(R.layout.qustom_dialog_layout, myContext);
                qdb.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accept returns to the number screen, which starts a fresh request.
                        // Cancel leaves the current screen as it is.
                        layout_register();
                    }
                });
                qdb.setNegativeButton(getString(R.string.cancelarRegistro), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                if (!isFinishing()) qdb.show();

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
            }

        });
    }

    /**
     * Result of the hint picker. A null result or data means the picker returned nothing, and the
     * method leaves the field untouched.
     */
    private void onActivityResult(ActivityResult result) {
        if (result == null || result.getData() == null)
            return;
        Credential credential = result.getData().getParcelableExtra(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100252763483378L));
        if (credential != null) {
            String phone = credential.getId();
            if (countryCodePicker != null) {
                // Passing the full number lets the picker select the matching country. Its
                // selected code is read back afterwards, so the field and the picker are filled
                // from the one hint.
                countryCodePicker.setFullNumber(phone);
                String countryCode = countryCodePicker.getSelectedCountryCode();
                phone = phone.replaceAll(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100450331978994L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100463216880882L));
                if (username != null) {
                    // countryCode is digits, so as a regular expression it matches itself
                    // literally. Only its first occurrence is replaced, for example with code 44
                    // in a number holding 44 twice only the earlier one changes.
                    username.setText(phone.replaceFirst(countryCode, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-100467511848178L)));
                }
            }
        }
    }
}
