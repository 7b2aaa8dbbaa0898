/*
 * Runs the app's start screen. It sets up settings, locale and country, loads the user's server
 * status on a worker thread and, after a delay, either opens ConfirmActivity or sends the user
 * through a phone login first. loadUserStatus fills the shared flags phoneOk, userExists and
 * newVersion and the userSession field, and continueFlow reads them to pick the next step. When a
 * login is needed, phoneLogin starts AccountKitActivity for a result. onActivityResult trades the
 * returned code for a phone number, stores it through saveMsisdn or createUser, and calls
 * continueFlow again. Static AppConfig fields (country, userData, confirmationData, userCreated)
 * are written along the way.
 */
package com.oblelia.app.jokesphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import backend.common.sdk.services.network.ApiClient;
import backend.common.sdk.services.network.ApiSettings;
import backend.common.sdk.services.users.UserStore;
import com.oblelia.app.jokesphone.models.UserRequest;
import com.oblelia.app.jokesphone.permissions.PermissionChecker;
import com.oblelia.app.jokesphone.services.ConfirmationStore;
import com.oblelia.app.jokesphone.services.FcmTokenSender;
import com.oblelia.app.jokesphone.utils.AppConfig;
import com.oblelia.app.jokesphone.utils.AppUtils;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the EasyPermissions callbacks so that permission results forwarded from
 * onRequestPermissionsResult land in onPermissionsGranted and onPermissionsDenied.
 */
public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {


    /**
     * Points at the most recently created splash; openConfirmScreen and the worker threads in
     * onActivityResult use it for the intent, device id and messages.
     */
    public static SplashActivity instance = null;

    /**
     * Milliseconds waited after loadUserStatus has finished before continueFlow runs, so the
     * screen stays up for loading time plus two seconds.
     */
    private  long splashDelay = 2000;

    /**
     * Passed to startActivityForResult in phoneLogin and matched in onActivityResult; results with
     * any other code are not handled there.
     */
    public static int accountKitRequestCode = 99;
    Context appContext;
    ProgressBar progressBar;
    /**
     * True means no phone login is needed. loadUserStatus sets it false when the status answer has
     * sms_fb_adr true, and back to true when the user's tags hold an msisdn. If the status lookup
     * fails, it keeps its default of true.
     */
    private boolean phoneOk = true;
    /** Set once phoneLogin has started the login, whose result comes back in onActivityResult. */
    private boolean loginStarted = false;
    /**
     * False once UserStore.loadUser finds no user; createUser sets it true on a non-KO answer.
     * continueFlow creates the user only while it is false, and it survives recreation through the
     * saved state.
     */
    boolean userExists = true;
    int attempts = 0;
    /**
     * Built by loadUserStatus and null until that has run; saveMsisdn and the login result handler
     * reload it when it is still null.
     */
    UserRequest userSession = null;
    /**
     * Both are filled from the dynamic link in initialize and stay empty without one. deepLink
     * goes to ConfirmActivity, and recommender is sent by createUser.
     */
    String deepLink = "";
    String recommender = "";
    /**
     * Set when the user's "v" tag differs from the app's lastVersion; forwarded as the
     * "new_version" extra and kept in the saved state.
     */
    boolean newVersion = false;
    LinearLayout buyLayout, splashLayout;
    /**
     * Opened in initialize from the private "jokesphone_prefs" file, where countryConfig is read.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        splashLayout = (LinearLayout)findViewById(R.id.splashLayout);
        appContext = this;
        // Set before setup starts because worker threads started by setup read it.
        SplashActivity.instance = this;
        // onSaveInstanceState stores accountKitResult as true only once the phone login was
        // started; a splash recreated then relies on onActivityResult to move the flow on, any
        // other recreated splash reruns setup.
        if (savedInstanceState != null) {
            userExists = savedInstanceState.getBoolean("userExists");
            newVersion = savedInstanceState.getBoolean("new_version");
            loginStarted = savedInstanceState.getBoolean("accountKitResult");

            if (savedInstanceState.getBoolean("accountKitResult") == false) {
                startSetup();
            }
        }
        else {
            startSetup();
        }


    }



    public void startSetup(){
        initialize();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {


        super.onActivityResult(requestCode, resultCode, data);

        // Clears the Facebook access token and profile for every result, before the request code
        // is checked.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);

        if (requestCode == SplashActivity.accountKitRequestCode) { // confirm that this response matches your request
            // The login result is read under the key the login screen uses for its parcel, and its
            // error or authorization code decides the branch.
            final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");


            if (loginResult.getError() != null) {
                String error = "Error in AccountKit's response " + loginResult.getAuthorizationCode() + " " + ((userSession != null) ? userSession.userId : "");
                com.b.a.a_2.a(AppUtils.buildException(error));
                AppUtils.showMessage(this, this.getResources().getString(R.string.cantGetMaintenacenData));
                // phoneOk is still false, so this starts the phone login again.
                continueFlow();
            }
            else {
                // The exchange runs on a worker thread because ApiClient.post returns its answer
                // directly. continueFlow is then called from this thread.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            JSONObject parms = new JSONObject();
                            parms.put("code",loginResult.getAuthorizationCode());
                            // Sends the authorization code from the phone login. A usable answer
                            // is a JSONObject whose "content" carries phone_number and
                            // country_prefix, and "res" equal to KO marks a failure.
                            Object respuesta = ApiClient.post("/lua/jokesphone/facebook/user_data.lua", parms);
                            if (respuesta != null) {
                                JSONObject json = (JSONObject) respuesta;
                                if (json.optString("res").equalsIgnoreCase("KO")) {
                                    //El error no se ha podido recuperar
                                    String error = "Error in AccountKit's response (KO) " + loginResult.getAuthorizationCode() + " " + ((userSession != null) ? userSession.userId : "");
                                    com.b.a.a_2.a(AppUtils.buildException(error));
                                    AppUtils.showMessage(SplashActivity.instance, SplashActivity.this.getResources().getString(R.string.cantGetMaintenacenData));
                                } else {
                                    // optString yields an empty string for a missing field, but a
                                    // missing "content" object throws JSONException, which is
                                    // handled in the catch below.
                                    String phone_number = json.getJSONObject("content").optString("phone_number");
                                    String country_prefix = json.getJSONObject("content").optString("country_prefix");

                                    //Tenemos la sesión de userSession a null?
                                    if (userSession == null) { loadUserStatus(); } //Esperamos a que termine de cargar el msisdn

                                    if (userExists)
                                        //Si el usuario ya existia solamente actualizamos el MSISDN
                                        saveMsisdn(country_prefix, phone_number);
                                    else {
                                        //Si el usuario no existia lo actualizamos cuando lo creemos
                                        userSession.setMsisdn(country_prefix + phone_number);
                                        // createUser runs here on this same thread, so userExists
                                        // is already true when continueFlow runs at the end, and
                                        // continueFlow does not create the user a second time.
                                        createUser();
                                    }
                                    // On a KO or null answer or a JSONException phoneOk keeps
                                    // its value, which is false whenever login was started. In
                                    // that case continueFlow starts the phone login again.
                                    phoneOk = true;


                                }
                            }
                        }
                        catch (JSONException e) {
                            String error = "Error in AccountKit's response";
                            com.b.a.a_2.a(AppUtils.wrapException(e,error,loginResult.getAuthorizationCode()+" "+((userSession != null)?userSession.userId : "")));
                            com.b.a.a_2.a(e);
                            AppUtils.showMessage(SplashActivity.instance, SplashActivity.this.getResources().getString(R.string.cantGetMaintenacenData));
                        }

                        // Reached after success, a KO answer, a null answer or a JSONException, so
                        // the flow always moves on from here in those cases.
                        continueFlow();

                    }
                };
                t.start();
            }


        }
    }

    // Request Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to the permissions helper
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Permissions granted callback
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granted permissions are only logged; nothing else waits for this callback.
        Log.d("Splash", "onPermissionsGranted:" + requestCode + ":" + perms.size());

    }

    // Permissions denied callback
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("Splash", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // The builder chain runs only when at least one denied permission is marked never to be
        // asked again. It receives the permissions_required, aviso, ok and rechazar texts and the
        // value 125.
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



    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("JokesPhone", "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so app events are logged while the splash is in
        // the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    /**
     * Setup runs in a fixed order: crash handler, analytics, link lookups, resources, locale,
     * views, country and API name. The last step is the worker thread that loads status and
     * schedules continueFlow.
     */
    public void initialize() {
        prefs = this.getSharedPreferences("jokesphone_prefs",Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //Definimos el gestor de crashes
        c.a.a.a.c_2.a(this, new com.b.a.a_2());
        //Inicializamos el objeto de analytics
        FirebaseAnalytics.getInstance(this);
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                }
        );

        //Obtenemos el deeplink que se pasa por parametro
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        // data is null when the app was opened without a dynamic link, and then
                        // deepLink and recommender stay empty.
                        if (data != null) {
                            String t = data.getLink().toString().replace("http://","");

                            String[] campaignIds = t.split("_");

                            if (campaignIds.length >= 0) {
                                SplashActivity.this.deepLink = campaignIds[0];
                            }

                            if (campaignIds.length > 1) {
                                SplashActivity.this.recommender = t.split("_")[1];
                            }

                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("", "getDynamicLink:onFailure", e);
                    }
                });

        //Creamos el directorio con los recursos

        try {
            // A failure here is only printed, and setup continues.
            AppUtils.prepareResources(appContext, false, "Splash");
        } catch (Exception e) {
            //Excepción creando los archivos si no existen todavia
            e.printStackTrace();
        }


        //Definimos el idioma

        Log.v("Language", "Language :" + Locale.getDefault().toString());
        Log.v("Language", "Country :" + Locale.getDefault().getISO3Country());

        // The saved choice combines with the device country code. An empty choice takes the
        // country's first language.
        String laOpcion = AppUtils.getSavedLanguage(appContext);

        // For "us": an empty or "us" choice gives Locale("us"), and "es" gives Locale("es"). For
        // "ca": an empty or "ca" choice gives "ca", and "fr" gives "fr". Any other pair leaves the
        // locale unchanged. This check uses AppUtils.getCountryCode, not AppConfig.country, which
        // is only set further down.
        if ((AppUtils.getCountryCode(appContext)).equalsIgnoreCase("us")){
            if(laOpcion.equalsIgnoreCase("") || (laOpcion.equalsIgnoreCase("us"))){
                Locale locale = new Locale("us");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;

                // Updating the base context's resources makes strings loaded afterwards through
                // them follow the chosen locale.
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
            else if(laOpcion.equalsIgnoreCase("es")) {
                Locale locale = new Locale("es");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;

                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }

        }
        else if ((AppUtils.getCountryCode(appContext)).equalsIgnoreCase("ca")){
            if(laOpcion.equalsIgnoreCase("") || (laOpcion.equalsIgnoreCase("ca"))){
                Locale locale = new Locale("ca");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;

                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }

            else if(laOpcion.equalsIgnoreCase("fr")) {
                Locale locale = new Locale("fr");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;

                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }

        //Los elementos de la actividad se crean en este punto, mientras tanto también se realiza la carga de la información:
        buyLayout = (LinearLayout) findViewById(R.id.btnComprarLyt);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        // The progress bar stays visible until openConfirmScreen finishes the activity.
        progressBar.setVisibility(View.VISIBLE);



        // Here the request object is used only for its mcc value.
        UserRequest ur = new UserRequest(getApplicationContext());
        // Country is chosen in order: the countryConfig preference, then the mcc table below, then
        // the SIM country. An mcc outside the table leaves AppConfig.country unchanged.
        if (!prefs.getString("countryConfig","").equalsIgnoreCase("")) {
            //Tenemos el país fijado en las prefs, lo usamos
            AppConfig.country = prefs.getString("countryConfig","");
            if(AppUtils.getCountryCode(this).equalsIgnoreCase("es"));
        } else {
            //País según el MCC
            if (ur.mcc == 214) AppConfig.country="es";
            else if(ur.mcc == 334) AppConfig.country="mx";
            else if(ur.mcc == 732) AppConfig.country="co";
            else if(ur.mcc == 222) AppConfig.country="it";
            else if(ur.mcc == 208) AppConfig.country="fr";
            else if(ur.mcc == 310 || ur.mcc == 311 || ur.mcc == 316) AppConfig.country="us";
        }


        if (AppConfig.country.equalsIgnoreCase("")) {
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM ISO code is lowercased, for example "US" becomes "us". Any exception, a
                // null one included, resets the country to an empty string.
                AppConfig.country = tm.getSimCountryIso().toLowerCase();
            } catch (Exception e) {
                AppConfig.country = "";
            }

        }


        // Set before the worker thread below starts making ApiClient and UserStore calls.
        ApiSettings.setAppName("jokesphone");




        // loadUserStatus runs off the main thread. Only after it returns is continueFlow posted to
        // the main looper. Example: loading that takes 1.5 s puts continueFlow about 3.5 s after
        // the thread starts.
        Thread t = new Thread() {


            public void run() {

                loadUserStatus();

                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // A splash destroyed meanwhile (e.g. rotated) leaves the flow
                                // to the splash recreated in its place.
                                if (!isDestroyed())
                                    continueFlow();
                            }
                        },
                        splashDelay
                );

            }
        };

        t.start();

        Log.v("State", "Entrando por el onCreate");

    }



    /**
     * Fills userSession and the shared flags. It is called by the setup thread and, when
     * userSession is null, again from saveMsisdn and the login result thread.
     */
    private void loadUserStatus() {

        try {

            //Generamos la sesión de usuario
            UserRequest ur = new UserRequest(this.getApplicationContext());

            // A missing or empty appName falls back to "jokesphone" before the request is
            // serialised.
            if ((ur.appName == null) || (ur.appName.isEmpty())) {
                ur.appName = "jokesphone";
            }
            try {
                String idAdId = AppUtils.getDeviceId(this);
                // The device is linked using the request's own userId before that id is replaced
                // with the device id below. Any failure is ignored.
                UserStore.linkDevice(ur.userId, idAdId, null);
            } catch (Exception e) {
            }
            try {
                ur.userId = AppUtils.getDeviceId(this);
                JSONObject json = ur.toJson();
                // A null result means the server has no such user, which is what sets userExists
                // false further down.
                JSONObject usr = UserStore.loadUser(json);
                JSONObject parms = null;



                try {
                    parms = new JSONObject();
                    parms.put("c",AppConfig.country);
                    parms.put("uid",AppUtils.getDeviceId(this.getBaseContext()));
                    parms.put("mcc", ur.mcc);
                    Log.v("Status json",parms.toString());
                    // The status answer only decides phoneOk. A null answer or any exception
                    // leaves phoneOk as it was.
                    Object query = ApiClient.query("/lua/jokesphone/get_status.lua", parms);
                    if (query != null) {
                        JSONObject status = (JSONObject) query;
                        //Comprobamos que el usuario posea MSISDN
                        if ((status.optBoolean("sms_fb_adr"))) {
                            phoneOk = false;
                        } else {
                            phoneOk = true;
                        }
                    }
                } catch (Exception e) {

                }

                if (usr == null) {
                    userExists = false;
                } else {
                    JSONObject tags = null;
                    // The local tags get the current country as "lnf" and are pushed to the stored
                    // user. The server's user object is kept in AppConfig.userData.
                    tags = json.getJSONObject("tags");

                    tags.put("lnf", AppConfig.country);



                    AppConfig.userData = usr.getJSONObject("usr");
                    JSONObject fuser = UserStore.updateTags(usr.getJSONObject("usr"), tags, false);
                    String res = "";


                    // The scan runs after the status query, so an "msisdn" tag turns phoneOk back
                    // to true even when the status asked for a login. A "v" tag that does not
                    // match lastVersion marks newVersion.
                    JSONArray xTags = AppConfig.userData.getJSONArray("tags");
                    for (int i = 0; i < xTags.length(); i++) {
                        JSONObject row = xTags.getJSONObject(i);
                        if (row.getString("k").equalsIgnoreCase("msisdn")) {
                            res = row.getString("v");
                            ur.setMsisdn(res.toLowerCase());
                            phoneOk = true;
                        } else if ((row.getString("k").equalsIgnoreCase("v")) && (!ur.lastVersion.equals(row.getString("v")))) {
                            newVersion = true;
                        }
                    }
                    // The "loc-country" tag is used only while no country was found earlier, and
                    // the first match wins.
                    if (AppConfig.country.equalsIgnoreCase("")) {
                        for (int i = 0; i < xTags.length(); i++) {
                            JSONObject row = xTags.getJSONObject(i);
                            if (row.getString("k").equalsIgnoreCase("loc-country")) {
                                AppConfig.country = row.getString("v").toLowerCase();
                                break;
                            }

                        }

                    }


                }

            } catch (Exception e) {
                // An exception here skips the remaining steps, but the request is still stored in
                // userSession below.
                Log.v("Exception", e.toString());
            }
            // Stored even when the lookups above failed. Later callers then skip their reload,
            // because they only check for null.
            userSession = ur;

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Hands over to ConfirmActivity and ends the splash.
     */
    private void openConfirmScreen() {

        //Cargamos el store de las tracking Confirmations
        AppConfig.confirmationData = ConfirmationStore.load(AppUtils.getDeviceId(instance),instance);

        final Intent in = new Intent().setClass(this, ConfirmActivity.class);
        if (!deepLink.isEmpty()) {
            in.putExtra("deepLink",deepLink);
        }
        //Añadir parametro para el newVersion
        in.putExtra("new_version", newVersion);

        // Extras from the intent that launched the splash are added after deepLink and
        // new_version. Incoming extras with the same keys replace the values put above.
        Bundle extras = instance.getIntent().getExtras();

        if (extras != null)
            in.putExtras(extras);

        in.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES",ImageAssets.images);

        startActivity(in);
        // Finishing removes the splash from the back stack.
        finish();

    }

    /**
     * With phoneOk true, a missing user is created on a new thread and its FCM token is sent after
     * creation. An existing user's token is sent at once. openConfirmScreen runs right away in
     * both cases, without waiting for the creation thread. With phoneOk false, the phone login
     * starts.
     */
    public void continueFlow() {

        if (phoneOk == true) {
            if (userExists == false) {
                Thread t = new Thread() {
                    public void run() {
                        createUser();
                        //Registramos el token FCM
                        uploadFcmToken();

                    }
                };
                t.start();
            }
            else {
                //El usuario ya existía, registramos el token FCM
                uploadFcmToken();
            }


            openConfirmScreen();
        }
        else {
            startPhoneLogin();
        }
    }

    /**
     * Posts to the main looper, so it can be called from worker threads as well. The token is read
     * only when PermissionChecker.hasPermissions passes, and it is sent on a separate thread.
     * Exceptions are printed and dropped.
     */
    void uploadFcmToken() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                //Comprobar los permisos
                if (PermissionChecker.hasPermissions(appContext)) {
                    try {
                        //Obtener el Token
                        final String token = FirebaseInstanceId.getInstance().getToken();
                        Log.v("SplashActivity","FCM Token obtained");

                        Thread t = new Thread()
                        {
                            public void run() {
                                //Enviar el Token
                                FcmTokenSender.send(AppUtils.getDeviceId(SplashActivity.this.appContext),token);
                            }
                        };
                        t.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Needs userSession from loadUserStatus; with a null session it ends in the catch block and
     * only logs.
     */
    private void createUser(){

        try {

            JSONObject parms = null;
            String idAdId = "";
            UserRequest ur = userSession;
            JSONObject json = ur.toJson();


            JSONObject usr = UserStore.loadUser(json);


            idAdId = AppUtils.getDeviceId(this);
            //Definimos los valores para enviarlos a la api

            parms = new JSONObject();
            // The request carries the app name, the "adr" device type, the device id and the
            // session's tags.
            parms.put("uv", "jokesphone");
            parms.put("dtype", "adr");
            parms.put("did", idAdId);
            //Agregamos los tags que queremos obtener
            parms.put("tags", ur.toJson().getJSONObject("tags"));

            //Obtener los datos del dispositivo: Rooted / IMEI / IMSI

            //rooted
            try {
                // Each device probe sits in its own try block, so one failure only leaves out its
                // own key.
                parms.put("root", AppUtils.isRooted());
            } catch (Exception e) {
                e.printStackTrace();
            }
            //IMEI
            try {
                parms.put("imeiex", AppUtils.isPackageInstalled("com.vivek.imeichanger", appContext));
            } catch (Exception e){
                e.printStackTrace();
            }
            //IMSI
            try {
                parms.put("imsi", AppUtils.getImsi(appContext));
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Obtenemos el nombre y el codigo de versión del paquete
            String codeV = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            parms.put("version", codeV);
            parms.put("version_num", v);
            parms.put("recommender", recommender);

            // The body is sent as UTF-8.
            Object resp = ApiClient.postWithCharset("/lua/jokesphone/user/create.lua", parms, "utf-8");
            if (resp != null) {
                // A KO answer is treated like no answer: userExists and AppConfig.userCreated stay
                // unchanged. Only a non-KO answer sets both.
                if (((JSONObject)resp).optString("res").equalsIgnoreCase("KO"))
                {
                    resp = null;
                }
                else
                    userExists = true;
            }

            if (resp == null) {
                Log.v("User Creation Exception", "createUser return null");
            } else {
                AppConfig.userCreated = true;
            }

            ur.userId = AppUtils.getDeviceId(this);

            JSONObject json1 = ur.toJson();

            JSONObject usr1 = UserStore.loadUser(json);

        }
        catch (Exception e) {
            Log.v("Exception", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The keys written here must match those read in onCreate: "accountKitResult", "userExists"
     * and "new_version".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // True once the phone login was started. onCreate reads it to skip setup when the
        // activity is recreated.
        savedInstanceState.putBoolean("accountKitResult",loginStarted);
        savedInstanceState.putBoolean("userExists", userExists);
        savedInstanceState.putBoolean("new_version", newVersion);
        //Guardar el deeplink
        if (!deepLink.isEmpty()) {
            savedInstanceState.putString("deepLink",deepLink);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The msisdn is the plain concatenation of prefix and number; prefix "1" with number "5550100"
     * gives "15550100". It is stored as an "msisdn" tag next to the current country under "lnf".
     * Only JSONException is caught here.
     */
    public void saveMsisdn(String country_prefix, String phone_number){
        String msisdn = country_prefix+phone_number;
        try {
            if (userSession == null) {
                loadUserStatus();
            }
            UserRequest ur = userSession;
            JSONObject json = ur.toJson();
            JSONObject usr = UserStore.loadUser(json);
            JSONObject tags = json.getJSONObject("tags");
            tags.put("lnf", AppConfig.country);
            tags.put("msisdn",msisdn);

            JSONObject fuser = UserStore.updateTags(usr.getJSONObject("usr"), tags, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void startPhoneLogin() {
        // The splash layout is passed as the view argument.
        View alertLayout = findViewById(R.id.splashLayout);
        phoneLogin(alertLayout);
    }

    /**
     * Asks for a phone login with a CODE response, so the result carries an authorization code,
     * which onActivityResult exchanges for the phone number.
     */
    public void phoneLogin(final View view) {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.CODE);
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        // Set before the login screen opens, so a state save during the login records it and the
        // recreated splash skips setup.
        loginStarted = true;
        startActivityForResult(intent, accountKitRequestCode);
    }



}
