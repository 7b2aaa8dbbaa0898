/*
 * Runs the app's launch screen: it reads any incoming deep link, sets the locale and country, and
 * looks up or creates the device's user on the server. It then asks for the notification
 * permission and opens ConfirmActivity or RegisterScreen. Control goes from onCreate to startApp,
 * which may wait for a Firebase dynamic-link lookup before it calls continueStartApp. That method
 * starts a worker thread for initUser, which calls createUser for an unknown device or reads the
 * server record and calls initialLoadTask. The permission step ends in continueInit, whose status
 * callback picks the next screen. Fields such as authenticated, new_version, deepLink and mainUser
 * are written on the worker thread and read when the next screen starts.
 */
package com.oblelia.app.jokesphone.huawei;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.dao.DialplanDao;
import com.oblelia.app.jokesphone.huawei.dao.FCMDAO;
import com.oblelia.app.jokesphone.huawei.dao.UserDAO;
import com.oblelia.app.jokesphone.huawei.gcm.GCMUtils;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.user.MyUserEntity;
import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream.ModelConstants;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.DialogUtils;
import com.oblelia.app.jokesphone.huawei.utils.PurchaseUtilsFacturacion;
import com.oblelia.app.jokesphone.huawei.utils.SplashUtils;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that denials forwarded from
 * onRequestPermissionsResult come back through onPermissionsDenied, which carries on with startup
 * without the permission.
 */
public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    Context context;
    ProgressBar progressBar;
    LinearLayout btnComprarLyt;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Starts true, so a device with no server record, which goes through createUser, reaches
     * ConfirmActivity. initUser sets it false for a found user and back to true only on an msisdn
     * tag or an old creat_t.
     */
    private boolean authenticated = true;
    public static final int PHONE_STATE_PERMISSION_REQUEST = 200;
    /**
     * Set false when getUser returns nothing and true once createUser succeeds.
     * onSaveInstanceState saves it, and onCreate restores it on recreation.
     */
    boolean userExists = true;
    LinearLayout splashLayout;
    /**
     * Holds the user entity built in initUser. createUser reads it, so initUser must assign it
     * before it calls createUser.
     */
    MyUserEntity mainUser = null;
    /**
     * Empty means no link. goToMainActivity and onSaveInstanceState test it with isEmpty, so it
     * must never be set to null.
     */
    String deepLink = "";
    /**
     * The part after the first underscore of a dynamic link. It is also stored through
     * Utils.setRecommender, and createUser later reads it back from there.
     */
    String recommender = "";
    /**
     * True when the server's v tag differs from the local user version. Passed on to
     * ConfirmActivity.
     */
    boolean new_version = false;
    private ImageView imageView2;
    /**
     * Request code checked in onActivityResult. A result carrying it reruns the permission check.
     */
    private static final int RC_SETTINGS_SCREEN = 125;
    /**
     * Set when the server reports that the user was created or already exists. It is a field and
     * is never reset to false.
     */
    private boolean userCreado = false;

    /**
     * Created in each onResume and stopped in onPause, so each foreground period is timed as a
     * separate trace.
     */
    private Trace splashTrace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        hideSystemUI();


        android.util.Log.d("DEBUG", "BASE_URL utilizada al inicio: https://api.example");

        context = this;
        setContentView(R.layout.activity_splash_screen);

        // Firebase is initialized before App Check is installed and before startApp uses
        // Analytics, Crashlytics and Dynamic Links.
        FirebaseApp.initializeApp(/*context=*/ this);


        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        // Installs Play Integrity as the App Check provider, so later Firebase backend requests
        // carry attestation tokens.
        firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());

        // Purchase checking runs on its own thread, alongside the rest of startup. Nothing here
        // waits for it or reads its result.
        Thread thread = new Thread() {
            @Override
            public void run() {
                PurchaseUtilsFacturacion purchaceUtils = new PurchaseUtilsFacturacion(SplashActivity.this);
                purchaceUtils.checkPurchases(SplashActivity.this);
            }
        };
        thread.start();

        // Both branches call startApp. A recreated activity first restores userExists and
        // new_version from the saved bundle.
        if (savedInstanceState != null) {
            userExists = savedInstanceState.getBoolean("userExists");
            new_version = savedInstanceState.getBoolean("new_version");
            startApp();
        } else {
            startApp();
        }

        // The splash layout is looked up after startApp has begun. initialLoadTask checks it for
        // null before hiding it.
        splashLayout = findViewById(R.id.splashLayout);

        imageView2 = findViewById(R.id.imageView2);
        RequestOptions options = new RequestOptions()
                .override(1024, 1024)  // ⚡ Más bajo para evitar crashes
                .fitCenter();           // Ajusta sin recortar

        Glide.with(this)
                .load(R.drawable.monigote)
                .apply(options)
                .into(imageView2);
    }

    /**
     * Hides the navigation bar in sticky immersive mode. LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION
     * lay content out as if the bar were absent, so the layout does not jump when a swipe briefly
     * shows the bar.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION      // Oculta la barra de navegación
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY   // Modo inmersivo para evitar que vuelvan a aparecer
        );
    }
    /**
     * Decides whether startup can go on, based on the notification permission. initUser,
     * onActivityResult and a granted request all call it. Below Android 13 there is no runtime
     * notification permission, so it goes straight to continueInit. On 13 and up it continues when
     * the permission is held, or when a rationale would be shown. Otherwise it swaps the splash
     * for a full-screen overlay and requests the permission.
     */
    @AfterPermissionGranted(PHONE_STATE_PERMISSION_REQUEST)
    public void initialLoadTask() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
                continueInit();

            } else {
                // Do not have permissions, request them now

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    continueInit();
                } else {
                    // The UI changes and the request are posted to the main looper because
                    // initUser calls this method from a worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (splashLayout != null) {
                            splashLayout.setVisibility(View.GONE);
                        }

                        // The overlay is added to android.R.id.content, the activity's content
                        // root, so it covers the hidden splash while the system permission dialog
                        // is up.
                        ViewGroup rootView = findViewById(android.R.id.content);

                        FrameLayout overlay = new FrameLayout(this);
                        overlay.setBackgroundColor(Color.parseColor("#BB232D"));
                        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));

                        // Texto arriba
                        TextView texto = new TextView(this);
                        texto.setText(getResources().getText(R.string.permsNotifsInfo));
                        texto.setTextColor(Color.WHITE);
                        texto.setTextSize(18);
                        texto.setPadding(40, 100, 40, 20);
                        texto.setGravity(Gravity.CENTER);
                        FrameLayout.LayoutParams textoParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        textoParams.gravity = Gravity.TOP;
                        texto.setLayoutParams(textoParams);

                        // Loader en el centro
                        ProgressBar loader = new ProgressBar(this);
                        loader.setIndeterminate(true);
                        loader.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
                        FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        loaderParams.gravity = Gravity.CENTER;
                        loader.setLayoutParams(loaderParams);

                        // Agregar todo al layout
                        overlay.addView(texto);
                        overlay.addView(loader);
                        // Nothing here removes the overlay. It stays until the activity moves on
                        // to another screen.
                        rootView.addView(overlay);



                        // The request code is PHONE_STATE_PERMISSION_REQUEST.
                        // onRequestPermissionsResult checks it, and
                        // @AfterPermissionGranted matches on it.
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},PHONE_STATE_PERMISSION_REQUEST);
                    });
                }

            }
        }else{
            continueInit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SETTINGS_SCREEN) {
            // Re-check permissions after returning from the app settings screen
            initialLoadTask();
        }
    }

    @Override
    public void onStart() {
        super.onStart();


    }



    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Handles the notification request made in initialLoadTask. On a grant it calls
     * initialLoadTask again, which now finds the permission and calls continueInit. On a denial it
     * records a Crashlytics event and forwards the arrays to EasyPermissions. EasyPermissions
     * reports the denial through onPermissionsDenied, so startup still goes on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHONE_STATE_PERMISSION_REQUEST){
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                initialLoadTask();
            }else{
                FirebaseCrashlytics.getInstance().recordException(new Exception("Denied_Perms"));
                new Handler(Looper.getMainLooper()).post(() -> {
                        // Forward results to EasyPermissions
                        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                    });
            }
        }
    }
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d("Splash", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d("Splash", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // A denied notification permission does not stop startup. It goes on to the status check
        // and navigation.
        continueInit();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("JokesPhone", "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new trace is made on every resume, so a splash that is paused and resumed produces
        // several traces.
        splashTrace = FirebasePerformance.getInstance().newTrace("Screen_Splash");
        splashTrace.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the trace started in the matching onResume, so its duration covers the time the
        // splash is in the foreground.
        if (splashTrace != null) splashTrace.stop();
    }
    /**
     * Sets up preferences and Crashlytics, then reads a deep link from the launch intent's URI.
     * When that URI has no query, or there is no URI, it waits for the Firebase Dynamic Links
     * lookup before calling continueStartApp. Otherwise it calls continueStartApp at once.
     */
    public void startApp() {
        // continueStartApp later reads countryConfig from these preferences, so settings must be
        // assigned before that method runs.
        settings = this.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();

        // [START get_firebase_analytics]
        FirebaseAnalytics.getInstance(this);
        if (Utils.getDID(this) != null)
            FirebaseCrashlytics.getInstance().setUserId(Utils.getDID(this));

        // [END get_firebase_analytics]

        // Dynamic Links
        String host = "";
        String query = "";
        if ((getIntent() != null) && (getIntent().getData() != null)) {
            Uri data = getIntent().getData();
            if (data != null) {
                String url = data.toString();
                String scheme = data.getScheme();
                host = data.getHost();
                int port = data.getPort();
                String path = data.getPath();
                query = data.getQuery();
                String params = data.getQueryParameter("param1");

                Log.d("deeplink", "url:" + url);
                Log.d("deeplink", "scheme:" + scheme);
                Log.d("deeplink", "host:" + host);
                Log.d("deeplink", "port:" + port);
                Log.d("deeplink", "path:" + path);
                Log.d("deeplink", "query:" + query);
                Log.d("deeplink", "params:" + params);
                // Only the four listed hosts are accepted. getHost returns null for a URI without
                // an authority, hence the null check, and path is checked because the replace
                // calls below would fail on null.
                if ((host != null) && ((host.equals("links-main.example")) || (host.equals("app-domain.example")) || (host.equals("mobi-domain.example")) || (host.equals("calls-domain.example"))) && path != null) {
                    if (path.toLowerCase().contains("goaudio") || path.toLowerCase().contains("gojoke")) {
                        if ((query != null) && (!query.isEmpty())) {
                            // Every slash is removed, and for goaudio or gojoke paths a non-empty
                            // query is kept after a question mark. For example, path /goAudio/7
                            // with query s=1 gives goAudio7?s=1. The match ignores case, but the
                            // stored text keeps the original case.
                            deepLink = path.replace("/", "") + "?" + query;
                        } else {
                            deepLink = path.replace("/", "");
                        }
                    } else {
                        // Other paths on these hosts keep only the slash-free path and drop any
                        // query.
                        deepLink = path.replace("/", "");
                    }
                    // Logs the full URL as an analytics event. A JSON error only skips the event.
                    try {
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("MKT_URL", url);
                        Utils.sendEventAnalyticsWithParams(context, "DEV_OpenFromMgm", eventParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The test uses the intent URI's query whatever its host, so any launch URI with a query
        // skips the dynamic-link lookup.
        if ((query == null) || (query.equals(""))) {
            // The listeners are bound to this activity, and the Task API removes them when it
            // stops. If the activity stops before the result arrives, continueStartApp is not
            // called from here.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingData) {
                            // Get deep link from result (may be null if no link is found)
                            if (pendingData != null) {
                                Uri deepLinkData = pendingData.getLink();
                                String info = deepLinkData.toString();
                                info = info.replace("http://", "").replace("www.web-domain.example/", "").replace("https://", "").replace("links-main.example/", "").replace("links-short.example/", "").replace("app-domain.example/", "").replace("mobi-domain.example/", "");
                                Log.d("deeplink", "info: " + pendingData.getExtensions().toString());
                                // Joke and reactions links are kept whole, including any
                                // underscores in them.
                                if ((info.toLowerCase().contains("gojoke")) || (info.toLowerCase().contains("goreactions"))) {
                                    deepLink = info;
                                } else {
                                    Log.d("deeplink", "info: " + info);
                                    // Other links are read as code_recommender: promo_ab12 gives
                                    // deepLink promo and recommender ab12, and anything after a
                                    // second underscore is ignored. With no underscore, the whole
                                    // text becomes the deep link and recommender is left as it
                                    // was.
                                    String[] parts = info.split("_");
                                    if (parts.length >= 0) {
                                        deepLink = info.split("_")[0];
                                    }
                                    if (parts.length > 1) {
                                        recommender = info.split("_")[1];
                                        Utils.setRecommender(SplashActivity.this, recommender);
                                    }
                                }

                            }
                            // Reached whether or not a link was found, so startup continues either
                            // way. The failure listener below also calls continueStartApp.
                            continueStartApp();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w("", "getDynamicLink:onFailure", e);
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                            continueStartApp();
                        }
                    });
        } else {
            continueStartApp();
        }
    }

    /**
     * Continues startup on the main thread. It applies a locale override, shows the progress bar
     * and resolves the country. It then starts initUser on a worker thread, because initUser makes
     * server calls whose responses it waits for.
     */
    private void continueStartApp() {
        Utils.sendEventAnalytics(this, "MKT_Splash");
        String country = Utils.getCountrySelectedSaved(context);

        // Only the saved countries us and ca get an override. For us, an empty or us selection
        // gives locale us, and es gives es. For ca, an empty or ca selection gives ca, and fr
        // gives fr. Any other combination keeps the current locale.
        if (Utils.getCountrySaved(context).equalsIgnoreCase("us")) {
            if ((country.equalsIgnoreCase("")) || (country.equalsIgnoreCase("us"))) {
                Locale locale = new Locale("us");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // updateConfiguration changes the base context's resources in place, so strings
                // loaded after this use the chosen locale.
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else if (country.equalsIgnoreCase("es")) {
                Locale locale = new Locale("es");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        } else if (Utils.getCountrySaved(context).equalsIgnoreCase("ca")) {
            if ((country.equalsIgnoreCase("")) || (country.equalsIgnoreCase("ca"))) {
                Locale locale = new Locale("ca");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else if (country.equalsIgnoreCase("fr")) {
                Locale locale = new Locale("fr");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }

        btnComprarLyt = findViewById(R.id.btnComprarLyt);

        progressBar = findViewById(R.id.progressBar1);
        try {
            // The progress bar is touched only while the activity is not finishing. Any exception
            // here is ignored so that startup goes on.
            if (!((Activity) context).isFinishing()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
        MyUserEntity user = new MyUserEntity(getApplicationContext());



        // A stored countryConfig takes priority. Without one, the mobile country code picks the
        // country; for example, 310, 311 and 316 all map to us. A code not listed leaves the
        // country unset.
        if (settings.getString("countryConfig", "").equalsIgnoreCase("")) {
            if (user.mcc == 214) {
                Utils.setCountry("es");
            } else if (user.mcc == 334) {
                Utils.setCountry("mx");
            } else if (user.mcc == 732) {
                Utils.setCountry("co");
            } else if (user.mcc == 222) {
                Utils.setCountry("it");
            } else if (user.mcc == 208) {
                Utils.setCountry("fr");
            } else if ((user.mcc == 310) || (user.mcc == 311) || (user.mcc == 316)) {
                Utils.setCountry("us");
            } else if (user.mcc == 234) {
                Utils.setCountry("gb");
            }
        } else {
            Utils.setCountry(settings.getString("countryConfig", ""));
        }
        // If the country is still empty, the SIM's ISO code in lower case is used. If reading it
        // throws, the country falls back to us.
        if (Utils.getCountry().equalsIgnoreCase("")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Utils.setCountry(telephonyManager.getSimCountryIso().toLowerCase());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Splash_GetCountry"));
                Utils.setCountry("us");
            }
        }
        ModelConstants.setUV("jokesphone");

        // initUser runs off the main thread because it waits on server calls. Everything it
        // triggers afterwards, including initialLoadTask, starts from that thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                initUser();
            }
        };
        thread.start();

        Log.v("State", "Entrando por el onCreate");

    }
    /**
     * Registers the device, then looks the user up on the server. With no record it calls
     * createUser. With a record it stores the server data in DataStore, syncs tags, derives
     * authenticated and new_version, and calls initialLoadTask. It runs on a worker thread, and
     * createUser calls it again after a creation. If the activity is finishing, the app is
     * reported as cloned, or a step throws, it returns without calling initialLoadTask, so that
     * call starts no navigation.
     */
    private void initUser() {
        android.util.Log.d("DEBUG", "initUser(): inicio");
        try {
            MyUserEntity user = new MyUserEntity(getApplicationContext());
            android.util.Log.d("DEBUG", "User cargado: " + user.did);
            // An empty universe value defaults to jokesphone before the entity is serialized.
            if (user.uv == null || user.uv.isEmpty()) {
                user.uv = "jokesphone";
            }
            // Device registration is best effort. A failure is only recorded, and the lookup below
            // still runs.
            try {
                JSONObject userJson = user.jsonize();
                final String did = Utils.getDID(context);
                UserDAO.addUserDeviceByDID(user.did, did, userJson, context);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
            }

            try {
                // The lookup uses the current DID, which replaces the DID the entity was loaded
                // with.
                user.did = Utils.getDID(context);
                JSONObject userJson = user.jsonize();
                FirebaseCrashlytics.getInstance().setCustomKey("data:" + userJson, "new_user_info");
                android.util.Log.d("DEBUG", "Llamando a speakertUser");

                JSONObject response = UserDAO.getUser(userJson, context);
                android.util.Log.d("DEBUG", "Respuesta getUser: " + (response != null));

                // mainUser is still kept on this early exit, but nothing further runs.
                if (this.isFinishing() || this.isDestroyed()) {
                    // Cancela el procesamiento si la Activity ha sido cerrada.
                    mainUser = user;
                    return;
                }

                SplashUtils splashUtils = new SplashUtils();
                boolean cloned = splashUtils.isAppCloned(context);
                // A cloned app stops here, with no user creation and no permission step.
                if (cloned) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("UserCloning"));
                    return;
                }

                if (!cloned) {
                    JSONObject pathAux = new JSONObject();
                    pathAux.put("did", user.did);
                    // Assigned before createUser, which reads it for its tags and its mcc.
                    mainUser = user;
                    if (response == null) {
                        userExists = false;
                        createUser();
                    } else {
                        // An existing user starts unauthenticated. The msisdn tag or an old
                        // creat_t below sets it back to true. If neither does, continueInit opens
                        // RegisterScreen instead of goToMainActivity.
                        authenticated = false;
                        // The local entity's tags are the ones sent through updateUserTags. The
                        // lnf value is added to them first.
                        JSONObject tags = userJson.getJSONObject("tags");

                        /* Primero añadimos las variables obligatorias a los tags que estén añadidas localmente */
                        // Pais
                        if (Utils.getCountry().equals("")) {
                            Utils.setCountry(Utils.getCountryIsoCode(context));
                        }

                        // LNF
                        tags.put("lnf", Utils.getLNF());

                        // The server's usr object becomes the shared user data. A response without
                        // usr or its tags array throws here, and the catch below ends initUser.
                        DataStore.myUserData = response.getJSONObject("usr");
                        JSONArray usrTags = DataStore.myUserData.getJSONArray("tags");
                        boolean notagupdate = false;

                        // If notagupdate appears more than once, the last occurrence decides.
                        for(int i=0; i<usrTags.length(); i++) {
                            JSONObject tag = usrTags.getJSONObject(i);
                            if (tag.getString("k").equalsIgnoreCase("notagupdate")) {
                                notagupdate = tag.getBoolean("v");
                            }
                        }
                        // Local tags are pushed only when the server has not set notagupdate and
                        // the device is not roaming.
                        if (!notagupdate && !Utils.isRoaming(context)) {
                            UserDAO.updateUserTags(response.getJSONObject("usr"), tags, false, context);
                        }

                        // Añadimos el msisdn como parámetro
                        for (int tagp = 0; tagp < usrTags.length(); tagp++) {
                            JSONObject tag = usrTags.getJSONObject(tagp);
                            // Any msisdn tag marks the user authenticated and copies the number in
                            // lower case.
                            if (tag.getString("k").equalsIgnoreCase("msisdn")) {
                                user.setMsisdn(tag.getString("v").toLowerCase());
                                authenticated = true;
                            }
                            if (tag.getString("k").equalsIgnoreCase("v")) { // obtenemos el tag de la version por si está actualizada
                                String myUserVersion = user.version;
                                // This is a plain string comparison, so any difference sets
                                // new_version, not only a newer server value.
                                if (!myUserVersion.equals(tag.getString("v"))) {
                                    new_version = true;
                                }
                            }
                        }
                        // Añadimos el loc-country al ser premium
                        if (Utils.getCountry().equalsIgnoreCase("")) {
                            // Only the first loc-country tag is used.
                            for (int ctags = 0; ctags < usrTags.length(); ctags++) {
                                JSONObject tag = usrTags.getJSONObject(ctags);
                                if (tag.getString("k").equalsIgnoreCase("loc-country")) {
                                    Utils.setCountry(tag.getString("v").toLowerCase());
                                    break;
                                }
                            }
                        }

                        if (response.has("usr")) {
                            JSONObject dataTag = response.getJSONObject("usr");
                            if (dataTag.has("creat_t")) {
                                // A creat_t below the fixed cutoff authenticates the user even
                                // without an msisdn tag. For example, 1600000000 passes and
                                // 1700000000 does not.
                                Integer creatime = dataTag.getInt("creat_t");
                                if (creatime < 1600992000) { // 25/09
                                    authenticated = true;
                                }
                            }
                        }

                        // Called on this worker thread. initialLoadTask posts its UI work to the
                        // main looper, but its other branches call continueInit directly on this
                        // thread.
                        initialLoadTask();
                    }
                }
            } catch (Exception e) {
                // Failures here are only logged, and initialLoadTask is not reached.
                android.util.Log.e("DEBUG", "Error en initUser: " + e.getMessage(), e);
                Log.v("Exception",e.toString());
            }
            try {
                // Keeps the loaded entity in mainUser even after a failure above.
                mainUser = user;
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
        }
    }




    /**
     * Loads the dialplan list into DataStore, then starts ConfirmActivity and finishes this
     * activity. deepLink is added only when non-empty. The launch intent's extras are copied
     * afterwards, so an incoming extra with the same key, such as deepLink or new_version,
     * replaces the value set here.
     */
    private void goToMainActivity() {
        // Go to MainActivity
        DataStore.mDialplanItems = DialplanDao.getDialplanList(Utils.getDID(context), context);
        Intent intent = new Intent().setClass(SplashActivity.this, ConfirmActivity.class);
        if (!deepLink.isEmpty())
            intent.putExtra("deepLink", deepLink);
        intent.putExtra("new_version", new_version);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("es.mrcl.app.com.oblelia.app.jokesphone.IMAGES", Constants.IMAGES);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }

    /**
     * Last startup step, reached once the notification permission is settled or skipped. It sets
     * the notification channel, starts saving the FCM token and records the first-run date when
     * needed. It then asks DataStore for the service status, which decides the next screen.
     */
    public void continueInit() {

        Utils.setNotificationChannel(context);
        saveFCM();

        // When checkFirstDate reports true, the date is saved and setReview is given the value
        // Time.
        if (Utils.checkFirstDate(context)) {
            Utils.saveFirstDate(context);
            Utils.setReview(context, "Time");

        }

        // An enabled status navigates: on to ConfirmActivity when authenticated, otherwise to
        // RegisterScreen. A disabled status shows a dialog that ends the process once it is
        // accepted.
        DataStore.get_status(this, status -> {

                if (status.isEnabled()) {
                    if (authenticated) {
                        goToMainActivity();
                    } else {
                        startActivity(new Intent(SplashActivity.this, RegisterScreen.class));
                        finish();
                    }
                } else {
                    // ❌ Mostrar mensaje antes de salir
                    Utils.sendEventAnalytics(this,"Error_MCC_Not_Allowed");
                    // runOnUiThread puts the dialog on the main thread whichever thread delivers
                    // the status callback.
                    runOnUiThread(() -> {
                         DialogUtils.showOneButtonDialog(
                                SplashActivity.this,
                                R.layout.dialog_one_button_red,
                                getString(R.string.cancelled),
                                getString(R.string.notallowed),
                                getString(R.string.aceptar),
                                dialog -> System.exit(0) // 🔴 Salimos solo después de que el usuario pulse "Aceptar"
                        );
                    });
                }

        });
    }


    /**
     * Fetches the FCM token and saves it on the server from a new thread. Without Google Play
     * Services it records an event and returns, and continueInit goes on either way. A failed
     * fetch reaches both the completion listener and the failure listener, so it records two
     * Crashlytics events. A cancelled fetch reaches both the completion listener and the cancel
     * listener.
     */
    private void saveFCM() {
        // 📍 Verificar si Google Play Services está disponible
        if (!GCMUtils.checkPlayServices(this)) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_SaveFCM_NotPS"));
            Log.e("FCM", "Google Play Services no disponibles");
            return;
        }

        // 📥 Solicitar token FCM usando Firebase Messaging SDK
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Exception error = task.getException();
                        FirebaseCrashlytics.getInstance().recordException(
                                new Exception("SaveFCMNotSuccess: " + Utils.getDID(this), error)
                        );
                        Log.e("FCM", "Error al obtener token FCM", error);
                        return;
                    }

                    // ✅ Token obtenido correctamente
                    String token = task.getResult();
                    Log.d("FCM", "Token FCM obtenido: " + token);

                    // 🔄 Guardar token en servidor
                    new Thread(() -> {
                        // The save runs on a new thread rather than on the main thread, which
                        // delivers these listeners. Its errors are recorded and then dropped.
                        try {
                            FCMDAO.SaveFCMTask(Utils.getDID(this), token, this, false);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(
                                    new Exception("SaveFCMTask Error: " + e.getLocalizedMessage(), e)
                            );
                            Log.e("FCM", "Error al guardar token FCM", e);
                        }
                    }).start();
                })
                .addOnFailureListener(e -> {
                    FirebaseCrashlytics.getInstance().recordException(
                            new Exception("Error_SaveFCM: " + e.getLocalizedMessage(), e)
                    );
                    Log.e("FCM", "Fallo en getToken()", e);
                })
                .addOnCanceledListener(() -> {
                    Log.w("FCM", "Obtención de token cancelada");
                    FirebaseCrashlytics.getInstance().recordException(
                            new Exception("SaveFCM_OnCancel")
                    );
                });
    }





    /**
     * Builds a creation payload from mainUser's tags plus the app identity, device flags, version
     * and recommender, posts it encrypted and handles the reply. It must run after initUser has
     * set mainUser, and it runs on initUser's worker thread. A KO reply saying user found, or a
     * successful creation, leads back into initUser to load the server record. Other KO replies
     * show a dialog that exits the process when accepted. A null reply stops here with no
     * navigation.
     */
    private void createUser() {
        try {



            final MyUserEntity user = mainUser;
            final String did = Utils.getDID(SplashActivity.this);
            JSONObject object = new JSONObject();
            object.put("uv", "jokesphone");
            object.put("dtype", "adr");
            object.put("did", did);
            object.put("route", "jo_1");
            // Starts from the entity's own tags and adds the class tag.
            JSONObject tags = user.jsonize().getJSONObject("tags");
            tags.put("class", "Jokesphone_o");
            object.put("tags", tags);
            // Each device check has its own try block, so a failure only leaves that key out of
            // the payload.
            try {
                object.put("root", Utils.isRooted());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));

            }
            try {
                object.put("imeiex", Utils.isPackageInstalled("com.vivek.imeichanger", context));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));

            }
            object.put("version", this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

            object.put("version_num", this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

            object.put("recommender", Utils.getRecommender(this));

            android.util.Log.d("DEBUG", "======= INICIO createUser =======");
            android.util.Log.d("DEBUG", "URL = https://api.example/lua/jokesphone/user/create.lua");
            android.util.Log.d("DEBUG", "Payload JSON a enviar: " + object.toString(2));

            // The reply is cast to JSONObject below. A reply of another type throws, and the outer
            // catch handles it.
            Object response = Request.postRequestCrypt("/lua/jokesphone/user/create.lua", object, this);

            android.util.Log.d("DEBUG", "📡 createUser(): respuesta cruda => " + response);

            if (response != null) {
                android.util.Log.d("DEBUG", "Respuesta recibida: " + response);
            }  else {
                android.util.Log.d("DEBUG", "⚠ La respuesta recibida es NULL");
            }

            if (response != null) {
                JSONObject responseJson = (JSONObject) response;
                // optString returns an empty string when res is absent, so a reply without res is
                // treated as a success.
                if (responseJson.optString("res").equalsIgnoreCase("KO")) {
                    JSONObject content = responseJson.optJSONObject("content");
                    // The content object is matched as lower-cased text, so the phrase may appear
                    // anywhere in it.
                    if (content != null && content.toString().toLowerCase().contains("user found")) {
                        android.util.Log.d("DEBUG", "Usuario ya existe, reintentando getUser...");
                        // ⚠️ Usuario ya existe, reintentamos getUser
                        userCreado = true;
                        // Returns right after initUser, so DataStore.newUser and the final
                        // initUser call are skipped on this path.
                        initUser();
                        return;
                    } else if (content != null && content.toString().toLowerCase().contains("not allowed mcc")) {
                        JSONObject params = new JSONObject();
                        params.put("Error_Message", content.toString());
                        params.put("MKT_MCC", user.mcc.toString());

                        Utils.sendEventAnalyticsWithParams(context, "Error_MCC_Not_Allowed", params);

                        // 🔥 Mostrar el mensaje en la UI
                        runOnUiThread(() -> {
                            DialogUtils.showOneButtonDialog(
                                    SplashActivity.this,
                                    R.layout.dialog_one_button_red,
                                    getString(R.string.cancelled),
                                    getString(R.string.notallowed),
                                    getString(R.string.aceptar),
                                    dialog -> System.exit(0)
                            );
                        });
                    } else {
                        JSONObject params = new JSONObject();
                        // String.valueOf turns a missing content into the text null instead of
                        // throwing.
                        params.put("Error_Message", String.valueOf(content));
                        params.put("MKT_MCC", user.mcc.toString());

                        Utils.sendEventAnalyticsWithParams(context, "ErrorCreateUser", params);

                        runOnUiThread(() -> {
                            DialogUtils.showOneButtonDialog(
                                    SplashActivity.this,
                                    R.layout.dialog_one_button_red,
                                    getString(R.string.cancelled),
                                    getString(R.string.unableConnect),
                                    getString(R.string.aceptar),
                                    dialog -> System.exit(0)
                            );
                        });
                    }

                } else {
                    // ✅ Usuario creado correctamente
                    userExists = true;
                    // Together with userExists above, this makes the final block rerun initUser.
                    userCreado = true;

                    JSONObject params = new JSONObject();
                    params.put("MKT_MCC", user.mcc.toString());
                    params.put("MKT_MNC", user.mnc.toString());
                    params.put("MKT_Universo", "jokesphone");
                    params.put("MKT_Idioma", user.language);
                    params.put("MKT_Version", String.valueOf(this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));

                    Utils.sendEventAnalyticsWithParams(context, "MKT_Usuario", params);
                }
            }

            if (response == null) {
                Log.v("User Creation Exception", "createUser return null");
            } else {
                // Any non-null reply sets DataStore.newUser, including KO replies other than user
                // found.
                DataStore.newUser = true;
            }

            user.did = Utils.getDID(SplashActivity.this);

            // After a successful creation userCreado is true here, so initUser runs again to load
            // the new record and go on to initialLoadTask.
            if (userCreado) {
                initUser();
            }

        } catch (Exception e) {
            android.util.Log.e("ERROR", "Excepción en createUser: " + e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));}
    }
    /**
     * Saves userExists, and deepLink when it is non-empty. onCreate restores userExists from this
     * bundle before it calls startApp again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {


        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putBoolean("accountKitResult", true);
        savedInstanceState.putBoolean("userExists",userExists);
        if (!deepLink.isEmpty())
            savedInstanceState.putString("deepLink", deepLink);
        super.onSaveInstanceState(savedInstanceState);
    }


}
