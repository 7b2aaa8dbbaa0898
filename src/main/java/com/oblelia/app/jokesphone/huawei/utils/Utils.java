/*
 * Static helpers used across the app. They read and write values in the "jokesphone_prefs" and
 * "prefs" SharedPreferences files, build the user id (DID) and country that tag analytics events,
 * Crashlytics keys and server requests, and fetch remote status and credit in the background.
 * fetch_status and refreshCredits make their server calls off the main thread and return results
 * through a callback or onPostExecute. loadAndInitLanguages fetches a language list and wires a
 * picker dialog to a button. The in-memory country lives in DataStore and is filled lazily from
 * the SIM or locale when a caller finds it empty, and the credit heartbeat animation keeps its
 * handler, runnable and flag in static fields.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.LanguageAdapter;
import com.oblelia.app.jokesphone.huawei.dao.CreditDao;
import com.oblelia.app.jokesphone.huawei.dao.DialplanIdiomaDao;
import com.oblelia.app.jokesphone.huawei.dao.UserDAO;
import com.oblelia.app.jokesphone.huawei.data.LanguageCountry;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.user.MyUserEntity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the three credit-animation fields below are shared by every
 * caller in the process. The running flag stops a second heartbeat loop from starting while one is
 * active.
 */
public class Utils {
    // Nuestro key para guardar la preferencia
    private static final String SELECTED_LANGUAGE = "selected_language";

    /**
     * Main-looper handler that schedules each heartbeat. A new one is created each time a loop
     * starts, and only resetCreditAnimation sets it back to null.
     */
    private static Handler creditAnimHandler;

    /**
     * The self-rescheduling heartbeat task; it keeps the TextView passed to the refreshCredits
     * call that created it.
     */
    private static Runnable creditAnimRunnable;

    /**
     * Set true when a loop starts and false when credit drops to zero or below or on
     * resetCreditAnimation.
     */
    private static boolean isCreditAnimRunning = false;


    /**
     * A null context counts as online, so callers go on to attempt their request. Otherwise any
     * active default network counts; its connected state is not checked.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null)
            return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void setNotificationChannel(Context ctx) {
        // Below Android 8.0 channels don't exist, so the body is skipped. Creating a channel whose
        // id already exists doesn't add a second one, so calling this on every start leaves one
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications posted to "jp_adr_channel" get this high importance, white light,
            // badge and public lock-screen visibility.
            NotificationChannel mChannel = new NotificationChannel("jp_adr_channel", "jpc", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mChannel.setLightColor(Color.WHITE);
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Writes the process-wide country field in DataStore; nothing is written to preferences here.
     */
    public static void setCountry(String country) {
        DataStore.country = country;
    }

    /**
     * Returns "" rather than null when no country is set. fetch_status and the getCountry*Saved
     * methods test for "" to decide whether to detect the country from the device.
     */
    public static String getCountry() {
       if (DataStore.country != null)
           return DataStore.country;

       return "";
    }

    public static void setCurrency(String currency) {
        DataStore.CURRENCY = currency;
    }

    /**
     * Same null-to-empty rule as getCountry, applied to the currency kept in DataStore.
     */
    public static String getCurrency() {
        if (DataStore.CURRENCY != null) {
            return DataStore.CURRENCY;
        }

        return "";
    }

    /**
     * The ConnectivityManager null check only short-circuits to false. The roaming answer itself
     * comes from TelephonyManager for the network the phone is registered on.
     */
    public static boolean isRoaming(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
    }

    /**
     * Sends the country, user id and MCC to get_status.lua on a new thread and passes the parsed
     * Status to callback on that worker thread, not the main thread, so view work in the callback
     * has to be posted. When the response is null the callback is never invoked; only a
     * Crashlytics exception and the Error_SetStatusNull event are recorded.
     */
    public static void fetch_status(final Context ctx, final StatusCallbackInterface callback) {
        // Config server
        try {
            // MyUserEntity supplies the MCC and DID. mcc is unboxed with intValue(), so a null mcc
            // throws here and ends in the catch below.
            MyUserEntity myUserEntity = new MyUserEntity(ctx);
            // Firebase Custom Key
            FirebaseCrashlytics.getInstance().setCustomKey("MCC", myUserEntity.mcc.intValue());
            // Firebase Custom Key
            FirebaseCrashlytics.getInstance().setCustomKey("DID", myUserEntity.did);

            final JSONObject data = new JSONObject();
            // Fills the shared country lazily so the request carries the SIM or locale country
            // when one is available. This detection runs on the calling thread, before the worker
            // starts.
            if (getCountry().equals("")) {
                setCountry(Utils.getCountryIsoCode(ctx));
            }

            data.put("c", Utils.getCountry());
            data.put("uid", getDID(ctx));
            data.put("mcc", myUserEntity.mcc);
            // Firebase Custom Key
            FirebaseCrashlytics.getInstance().setCustomKey("DID", myUserEntity.did);
            // Firebase Custom Key
            FirebaseCrashlytics.getInstance().setCustomKey("Country_Code", getCountry());
            // Firebase Custom Key
            FirebaseCrashlytics.getInstance().setCustomKey("MCC", myUserEntity.mcc.intValue());

            Log.v("Status json", data.toString());

            new Thread() {
                public void run() {
                    // Blocks only this worker thread until the POST returns. Anything thrown on
                    // this thread is outside the try/catch that wraps the setup code.
                    JSONObject outJMessage = (JSONObject) Request.postRequestCrypt("/lua/jokesphone/get_status.lua", data, ctx);
                    if (outJMessage != null) {
                        // optBoolean, optInt and optString give false, 0 and "" for missing keys,
                        // so a partial response still yields a Status built with those defaults.
                        boolean rec_local_adr = outJMessage.optBoolean("rec_local_adr");
                        int mgm_freejokes_user = outJMessage.optInt("mgm_freejokes_user");
                        int mgm_freejokes_friend = outJMessage.optInt("mgm_freejokes_friend");
                        boolean admob = outJMessage.optBoolean("admob");
                        boolean hasPromo = outJMessage.optBoolean("has_promo");
                        boolean showreaction_adr = outJMessage.optBoolean("showreaction_adr");
                        boolean login_fb_adr = outJMessage.optBoolean("login_fb_adr");
                        boolean enable = outJMessage.optBoolean("enabled");
                        String register_adr = outJMessage.optString("register_adr");
                        String amd = outJMessage.optString("amd");
                        // Unlike the other flags, showlegal and multi_lang_adr default to true
                        // when their key is absent, which is why they use explicit has() checks.
                        boolean showlegal = true;
                        if (outJMessage.has("showlegal")) {
                            showlegal = outJMessage.optBoolean("showlegal");
                        }

                        // Only an amd value of exactly "full" (case-sensitive) sets isRedundance;
                        // a missing key gives "" and leaves it false.
                        boolean isRedundance = false;
                        if (amd != null && amd.equals("full")) {
                            isRedundance = true;
                        }

                        boolean multi_lang_adr = true;
                        if (outJMessage.has("multi_lang_adr")) {
                            multi_lang_adr = outJMessage.optBoolean("multi_lang_adr");
                        }

                        String mgm_method = outJMessage.optString("mgm_method");

                        // Firebase Custom Key
                        FirebaseCrashlytics.getInstance().setCustomKey("Country_Code", getCountry());
                        // Firebase Custom Key
                        FirebaseCrashlytics.getInstance().setCustomKey("Promo", outJMessage.optBoolean("has_promo"));
                        FirebaseCrashlytics.getInstance().setCustomKey("Mgm_method", outJMessage.optString("mgm_method"));
                        FirebaseCrashlytics.getInstance().setCustomKey("mgm_friend", outJMessage.optInt("mgm_freejokes_friend"));
                        FirebaseCrashlytics.getInstance().setCustomKey("mgm_user", outJMessage.optInt("mgm_freejokes_user"));
                        FirebaseCrashlytics.getInstance().setCustomKey("show_reaction", outJMessage.optBoolean("showreaction_adr"));
                        FirebaseCrashlytics.getInstance().setCustomKey("multi_lang_adr", outJMessage.optBoolean("multi_lang_adr"));

                        FirebaseCrashlytics.getInstance().setCustomKey("Rec", outJMessage.optBoolean("rec_local_adr"));


                        // Argument order must match the Status constructor. mgm_method comes
                        // fourth, before admob, not in the order the values were read.
                        final Status status = new Status(rec_local_adr, mgm_freejokes_user, mgm_freejokes_friend, mgm_method, admob, hasPromo, register_adr, showreaction_adr,
                                login_fb_adr, enable, isRedundance, showlegal,multi_lang_adr);
                        callback.callback(status);
                    } else {
                        //Firebase Log
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Status" + getDID(ctx)));
                        sendEventAnalytics(ctx, "Error_SetStatusNull");
                    }
                }
            }.start();

        } catch (Exception e) {
            // Reached only by failures on the calling thread, such as building the JSON or
            // MyUserEntity. start() is the last statement in the try, so the request thread has
            // never started when this runs.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("setRecLocal: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Status" + getDID(ctx) + e.getLocalizedMessage()));
            try {
                // Analytics
                JSONObject infoAnalytics = new JSONObject();
                infoAnalytics.put("Error_Message", e.getLocalizedMessage());
                sendEventAnalyticsWithParams(ctx, "Error_Status", infoAnalytics);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    public static String getDID(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
            String facebookId = prefs.getString("facebookId", "");
            if (!facebookId.equalsIgnoreCase("")) {
                return facebookId;
            } else {
                @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) + "@jokesphone";
                return android_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("Utils", "Utils.getDid error: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns the countryConfig preference when it is set. When it is empty, it falls back to the
     * in-memory country, detecting it first if needed, and does not save that fallback to
     * preferences.
     */
    public static String getCountrySaved(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        String country = prefs.getString("countryConfig", "");
        if (country != null && country.equalsIgnoreCase("")) {
            if (getCountry().equals("")) {
                setCountry(Utils.getCountryIsoCode(ctx));
            }
            return getCountry();
        } else {
            return country;
        }
    }

    /**
     * Stored so resubscribeToTopic can rejoin the same topic later; apply() writes asynchronously.
     */
    private static void saveSubscriptionStatus(Context ctx, int topic) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("fcm_topic", topic).apply();
        Log.v("FCM", "Save Subscribe Status: " + topic);
    }

    public static int getSubscribedTopic(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);

        // 0 means no subscription has succeeded yet, because subscribeToTopic only saves topics 1
        // to 10.
        return prefs.getInt("fcm_topic", 0);
    }

    public static void subscribeToTopic(Context ctx) {
        int range = 10;
        // Math.random() is in [0,1), so times 10 and truncated it gives 0 to 9, and plus 1 gives 1
        // to 10. For example, 0.37 becomes 3.7, then 3, then topic 4 and the topic name
        // "fcm_awake_4".
        int topic = (int) (Math.random() * range) + 1;
        FirebaseMessaging.getInstance().subscribeToTopic("fcm_awake_" + topic).addOnCompleteListener(task -> {
            // The topic is saved only on success, so a failed attempt leaves the earlier topic, or
            // 0, in place. Success is also sent to Crashlytics as a non-fatal exception so it is
            // recorded there.
            if (task.isSuccessful()) {
                // Log
                saveSubscriptionStatus(ctx, topic);
                Log.v("FCM", "Subscribe Status: " + topic);
                FirebaseCrashlytics.getInstance().recordException(new Exception("SubscribeTopic_" + topic));
            } else {
                // Log
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_SubscribeTopic_" + topic + ": " + task.getException()));
            }
        });
    }

    public static void resubscribeToTopic(Context ctx) {
        // Rejoins the saved topic number. If nothing was saved this is 0, giving "fcm_awake_0", a
        // topic subscribeToTopic never picks.
        int topic = getSubscribedTopic(ctx);
        FirebaseMessaging.getInstance().subscribeToTopic("fcm_awake_" + topic).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Log
                saveSubscriptionStatus(ctx, topic);
                Log.v("FCM", "RESubscribe Status: " + topic);
                FirebaseCrashlytics.getInstance().recordException(new Exception("ReSubscribeTopic_" + topic));

                try {
                    JSONObject infoAnalytics = new JSONObject();
                    // MKT_Valor goes in as a number; sendEventAnalyticsWithParams turns it into a
                    // string, e.g. 4 becomes "4".
                    infoAnalytics.put("MKT_Valor", topic);
                    sendEventAnalyticsWithParams(ctx, "ReSubscribeTopic", infoAnalytics);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            } else {
                // Log
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_ReSubscribeTopic_" + topic + ": " + task.getException()));
            }
        });
    }

    /**
     * Stores the reference time in milliseconds since the epoch; checkFirstDate calls this the
     * first time it finds no stored value.
     */
    public static void saveFirstDate(Context ctx) {
        long current = System.currentTimeMillis();
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("firstDate", current).apply();
    }


    /**
     * The first call stores the current time and returns false. Later calls return true once at
     * least 7 days have passed since that stored time.
     */
    public static boolean checkFirstDate(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        long first_date = prefs.getLong("firstDate", 0);
        if (first_date == 0) {
            saveFirstDate(ctx);

            return false;
        } else {
            long current = System.currentTimeMillis();
            long diff = current - first_date;
            // 24*3600*1000*7 = 604,800,000 ms, which still fits in an int (max 2,147,483,647), so
            // the int product doesn't overflow. If the clock is earlier than the stored time, diff
            // is negative and the result is false.
            if (diff >= (24 * 3600 * 1000 * 7)) {
                // han pasado 7 días
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, and its success result is not checked.
     * getFcm returns "" until this has run.
     */
    public static void setFcm(final Context ctx, String fcm) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tokenFcm", fcm);
        editor.commit();
    }

    public static String getFcm(final Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        return prefs.getString("tokenFcm", "");
    }

    /**
     * Only ever writes true, so once set, getTipShowed keeps returning true for these preferences.
     */
    public static void setTipShowed(final Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tipShowed", true);
        editor.commit();
    }

    public static boolean getTipShowed(final Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("tipShowed", false);
    }

    /**
     * getRecommender returns "" until this has stored a value.
     */
    public static void setRecommender(final Context ctx, String recommender) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recommender", recommender);
        editor.commit();
    }

    public static String getRecommender(final Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        return prefs.getString("recommender", "");
    }

    /**
     * Same fallback as getCountrySaved but reads countrySelectedConfig. The two preferences can
     * hold different countries while sharing one detected default.
     */
    public static String getCountrySelectedSaved(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        String country = prefs.getString("countrySelectedConfig", "");
        if (country != null && country.equalsIgnoreCase("")) {
            if (getCountry().equals("")) {
                setCountry(Utils.getCountryIsoCode(ctx));
            }
            return getCountry();
        } else {
            return country;
        }
    }

    /**
     * True for any non-empty stored facebookId, the same value getDID then returns instead of the
     * Android ID.
     */
    public static boolean isFacebookSaved(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        String facebookId = prefs.getString("facebookId", "");
        if (facebookId != null && !facebookId.equalsIgnoreCase(""))
            return true;
        else
            return false;
    }

    /**
     * Returns "" when identifier has never been stored; no method in this class writes it.
     */
    public static String getIdentifier(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        return prefs.getString("identifier", "");
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24+ keeps the parsing of the one-argument fromHtml, which is
     * used on older devices and is deprecated from API 24.
     */
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            result = Html.fromHtml(html);

        return result;
    }

    public static boolean isDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    //Validate Rooted Device.
    public static boolean isRooted() {
        // get from build info
        String buildTags = android.os.Build.TAGS;
        // Checks run cheapest first and return on the first hit: build tags, a Superuser.apk file,
        // su in known folders, and last, running which su. That last step starts external
        // processes and blocks until they exit.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        // check if /system/app/Superuser.apk is present
        try {
            // Any exception from the file check, such as a SecurityException, is ignored and the
            // next check runs.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            // ignore
        }

        if (findBinary("su")) {
            return true;
        }

        // Joined with || so later paths run only when earlier ones fail, and each
        // canExecuteCommand call waits for its process to end.
        if (canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su")
                || canExecuteCommand("which su")) {
            return true;
        }

        return false;
    }

    /**
     * Stops at the first of the eight folders that holds a file with this name. Only existence is
     * tested, not whether the file can be run.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/",
                "/data/local/"};
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Counts as success only when the process exits with 0, as "which su" does when it finds su.
     */
    private static boolean canExecuteCommand(String command) {
        boolean executedSuccesfully;
        try {
            // exec throws IOException when the command can't be started, which counts as failure.
            // waitFor blocks the calling thread until the process ends.
            Process process = Runtime.getRuntime().exec(command);
            executedSuccesfully = process.waitFor() == 0;
            process.destroy();
        } catch (Exception e) {
            executedSuccesfully = false;
        }

        return executedSuccesfully;
    }

    /**
     * NameNotFoundException is the only "not installed" signal. On Android 11 and later, a package
     * not made visible to this app through manifest queries also reports false.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getISOString(String str) {
        // Encodes to ISO-8859-1 bytes, where characters outside that set become '?', then decodes
        // with the platform default charset.
        String ISOPrefix = new String(str.getBytes(StandardCharsets.ISO_8859_1));

        // Strips every non-digit, e.g. "+34 (ES)" gives "34". If no digits remain the original
        // string is returned unchanged, so "ES" stays "ES".
        ISOPrefix = ISOPrefix.replaceAll("\\D+", "");
        if (ISOPrefix.equalsIgnoreCase("")) return str;
        return ISOPrefix;
    }

    /**
     * On API 24+ a user can set several locales, so the first of the list is used; before that
     * only the single, now deprecated, locale field exists.
     */
    public static Locale getCurrentLocale(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * A SIM country wins and is returned upper-cased, e.g. "ES". Without one, it takes the default
     * locale's country, or else the configuration locale's, lower-cased, e.g. "cl". That code is
     * returned at once if countries_codes holds it; otherwise the server is asked. A "KO" reply or
     * any exception yields "us", while a null or other reply returns the lower-cased code, which
     * can be "".
     */
    public static String getCountryIsoCode(@NonNull final Context context){
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getSimCountryIso().toUpperCase();
        final String[] countryCodes = context.getResources().getStringArray(R.array.countries_codes);
        if (countryCode.isEmpty()){
            String countryLocale = Locale.getDefault().getCountry();
            if(countryLocale.isEmpty()) countryLocale = getCurrentLocale(context).getCountry();
            countryCode=countryLocale;
            countryCode=countryCode.toLowerCase();
            for(String s:countryCodes){
                if(s.equalsIgnoreCase(countryCode)) return countryCode;
            }
            try {
                JSONObject data = new JSONObject();
                data.put("cou", countryCode);
                // This request runs on the calling thread, and getCountrySaved,
                // getCountrySelectedSaved and fetch_status all reach it when the in-memory country
                // is empty.
                Object o = Request.postRequestCrypt("/lua/jokesphone/get_country_config.lua", data, context);
                if (o != null) {
                    JSONObject outJMessage = (JSONObject) o;
                    if (outJMessage.optString("res").equalsIgnoreCase("KO")) {
                        return "us";
                    }
                }
            }catch (Exception e){
                return "us";
            }
        }else{
            return countryCode;
        }
        return countryCode;
    }

    public static String getOriginalDID(Context ctx) {
        // Always the Android ID form, ignoring any stored facebookId. Analytics uses it to report
        // the device id next to the facebookId-based one.
        @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) + "@jokesphone";
        return android_id;
    }

    public static Typeface getLatoFontRegular(Context ctx) {
        // Builds a new Typeface from the asset on every call rather than reusing one.
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/Lato-Regular.ttf");
    }

    /**
     * Returns true at once below API 23 or when every permission is granted. Otherwise it requests
     * only the missing ones and returns false, and the answer arrives later in the activity's
     * onRequestPermissionsResult with REQ_CODE. In that case context must be an Activity or the
     * cast throws ClassCastException.
     */
    public static boolean hasPermissions(Context context, String[] PERMISSIONS,int REQ_CODE) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission);
                }
            }
            String[] permissionsNeeded = listPermissionsNeeded.toArray(new String[0]);
            if (permissionsNeeded.length > 0) {
                ActivityCompat.requestPermissions((Activity) context, permissionsNeeded, REQ_CODE);
                return false;
            }
        }
        return true;
    }

    public static void readContacts(Context myContext) {
        // Checks READ_CONTACTS on a new thread through hasPermissionsWithoutRequest, so no
        // permission dialog is shown.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS};
                hasPermissionsWithoutRequest(myContext, PERMISSIONS);
            }
        };
        thread.start();
    }

    /**
     * Same check as hasPermissions without the request: false if any permission is missing, true
     * below API 23 or when all are granted. An empty array gives true.
     */
    public static boolean hasPermissionsWithoutRequest(Context context, String[] PERMISSIONS) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission);
                }
            }
            String[] permissionsNeeded = listPermissionsNeeded.toArray(new String[0]);
            if (permissionsNeeded.length > 0) {
                return false;
            }
        }
        return true;
    }

    public static void cerrarTeclado(Context context, EditText editText) {
        // Clears focus, then hides the soft keyboard using the window token of the window that
        // holds editText.
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void abrirTeclado(Context context, EditText editText) {
        // requestFocus comes first because showSoftInput acts on the focused view. SHOW_IMPLICIT
        // marks the request as not made directly by the user, so the system may decline it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void sendEventAnalytics(Context ctx, String event) {
        if (ctx != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("MKT_Pais", Utils.getCountry());
            if (event.equals("MKT_Splash")) {
                String userId = getDID(ctx);
                String userOriginalId = getOriginalDID(ctx);

                if (userId.equalsIgnoreCase(userOriginalId)) {
                    analyticsBundle.putString("MKT_idUsuario", userId);
                } else {
                    analyticsBundle.putString("MKT_idUsuario", userOriginalId + " - FB: " + userId);
                }
            } else if (event.equals("MKT_Usuario") || event.equals("MKT_Login_Into_Google")) {
                String userOriginalId = getOriginalDID(ctx);

                analyticsBundle.putString("MKT_idUsuario", userOriginalId);
            } else {
                analyticsBundle.putString("MKT_idUsuario", getDID(ctx));
            }
            analyticsBundle.putString("MKT_SO", "ADR");
            mFirebaseAnalytics.logEvent(event, analyticsBundle);
        } else {
            Log.d("", "");
        }
    }

    /**
     * Builds the same base bundle as sendEventAnalytics, then copies each params key as a string,
     * so numbers are converted, e.g. 4 becomes "4". Params are added last, so a params key such as
     * MKT_Pais replaces the base value.
     */
    public static void sendEventAnalyticsWithParams(Context ctx, String event, JSONObject params) {
        if (ctx != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("MKT_Pais", Utils.getCountry());
            if (event.equals("MKT_Splash")) {
                String userId = getDID(ctx);
                String userOriginalId = getOriginalDID(ctx);

                if (userId.equalsIgnoreCase(userOriginalId)) {
                    analyticsBundle.putString("MKT_idUsuario", userId);
                } else {
                    analyticsBundle.putString("MKT_idUsuario", userOriginalId + " - FB: " + userId);
                }
            } else if (event.equals("MKT_Usuario") || event.equals("MKT_Login_Into_Google")) {
                String userOriginalId = getOriginalDID(ctx);

                analyticsBundle.putString("MKT_idUsuario", userOriginalId);
            } else {
                analyticsBundle.putString("MKT_idUsuario", getDID(ctx));
            }
            analyticsBundle.putString("MKT_SO", "ADR");

            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = params.getString(key);
                    analyticsBundle.putString(key, value);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            mFirebaseAnalytics.logEvent(event, analyticsBundle);
        } else {
            Log.d("", "");
        }
    }

    /**
     * Marks a rating prompt as pending and records where it was triggered; apply() writes
     * asynchronously. The complete listener in showReview clears both values.
     */
    public static void setReview(final Context ctx, String fuenteValoracion) {
        // Set Valoracion flag
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showReview", true);
        editor.putString("fuenteValoracion", fuenteValoracion);
        editor.apply();
    }

    public static String getFuenteValoracion(final Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
        return prefs.getString("fuenteValoracion", "");
    }

    /**
     * Asks Play for rating info and, on success, launches the flow over ctx. When the request
     * fails, the else branch of this complete listener logs Valoracion_KO and the failure listener
     * queues another showReview 5000 ms later on the main looper. This repeats for as long as
     * requests keep failing.
     */
    public static void showReview(final Context ctx) {
        Log.e("ReviewManager", "Show Review");
        // Inicializa el ReviewManager
        ReviewManager manager = ReviewManagerFactory.create(ctx.getApplicationContext());

        // Solicita el flujo de revisión
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {

                if (task.isSuccessful()) {
                    Log.e("ReviewManager", "Task Success");
                    // Obtiene el objeto ReviewInfo
                    ReviewInfo reviewInfo = task.getResult();

                    // ctx is cast to Activity here, so a non-Activity context throws
                    // ClassCastException.
                    Task<Void> flow = manager.launchReviewFlow((Activity) ctx, reviewInfo);

                    // Complete fires for success and failure alike, so MKT_Valoracion is logged
                    // and the flags are reset even when launching fails. The failure listener
                    // below only adds Valoracion_KO and a Crashlytics record.
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.e("ReviewManager", "Task Complete");

                            try {
                                // Analytics
                                JSONObject infoAnalytics = new JSONObject();
                                infoAnalytics.put("MKT_Fuente", getFuenteValoracion(ctx));
                                sendEventAnalyticsWithParams(ctx, "MKT_Valoracion", infoAnalytics);
                            } catch (JSONException jsonException) {
                                FirebaseCrashlytics.getInstance().recordException(jsonException);
                            }

                            // Reset Valoracion flag
                            SharedPreferences prefs = ctx.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("showReview", false);
                            editor.putString("fuenteValoracion", "");
                            editor.commit();
                        }
                    });

                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("ReviewManager", "Task Failure: " + e.getLocalizedMessage());
                            Utils.sendEventAnalytics(ctx, "Valoracion_KO");
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Valoracion:" + e.getLocalizedMessage()));
                        }
                    });

                    flow.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.e("ReviewManager", "Task Success");
                        }
                    });


                } else {
                    Log.e("ReviewManager", "Task Not Success");
                    Utils.sendEventAnalytics(ctx, "Valoracion_KO");
                    if (task.getException() != null && task.getException().getLocalizedMessage() != null) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Valoracion:" + task.getException().getLocalizedMessage()));
                    }
                }
            }
        });
        // A failed request reaches both this listener and the else branch above, so each failure
        // sends Valoracion_KO once and queues one retry.
        request.addOnFailureListener(e -> {
            Log.e("ReviewManager", "Retrying after failure: " + e.getLocalizedMessage());
            // Reintenta después de unos segundos
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showReview(ctx);
            }, 5000);
        });
    }

    /**
     * Reads the "prefs" file, not "jokesphone_prefs", and returns null until saveLanguage has run.
     */
    public static String getSelectedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString(SELECTED_LANGUAGE, null);
    }

    public static void saveLanguage(Context context, String code) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putString(SELECTED_LANGUAGE, code).apply();
    }

    /**
     * When nothing or only whitespace is saved, falls back to the device locale as
     * language_COUNTRY, e.g. "es_CL", or "es_" when the locale has no country. The fallback is not
     * stored.
     */
    public static String getEffectiveLanguage(Context context) {
        String selected = getSelectedLanguage(context);
        if (selected == null || selected.trim().isEmpty()) {
            return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        }
        return selected;
    }

    /**
     * Device language only, such as "es"; returns "en" when the locale has none.
     */
    public static String getLNF() {
        String deviceLang = Locale.getDefault().getLanguage();
        return (deviceLang == null || deviceLang.isEmpty()) ? "en" : deviceLang;
    }

    /**
     * Clears creditText, then off the main thread fetches user info and credit. Back on the main
     * thread it shows the credit and starts or stops the heartbeat. -99 marks no network or a
     * failed fetch; then nothing is updated and the text stays empty from onPreExecute.
     */
    public static void refreshCredits(@NonNull Context context, @NonNull TextView creditText) {
        if (context == null) return; // safety check

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                try {
                    creditText.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                int newCredit = -99;

                if (Utils.isNetworkAvailable(context)) {
                    try {
                        MyUserEntity entityUser = new MyUserEntity(context);
                        // The DID is set before jsonize() so the user-info request carries the
                        // same id used for the credit lookup.
                        entityUser.did = Utils.getDID(context);

                        // Get user info from server
                        JSONObject res = UserDAO.getUserNoUvInfo(entityUser.jsonize(), context);
                        // A null reply keeps the previous DataStore.myUserData rather than
                        // clearing it.
                        if (res != null) {
                            DataStore.myUserData = res;
                        }

                        // Get latest credit
                        newCredit = CreditDao.getUserCredit(Utils.getDID(context), context);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                return newCredit;
            }

            @Override
            protected void onPostExecute(Integer credit) {
                // Runs on the main thread, the same looper the heartbeat handler posts to.
                if (credit != -99) {
                    creditText.setText(String.valueOf(credit));
                    DataStore.lastCredit = credit;

                    // Animate if credit is positive
                    if (credit > 0) {
                        // Skipping while a loop runs keeps a second runnable from doubling the
                        // beat. The running loop stays bound to the TextView from the call that
                        // started it, so after the view is replaced resetCreditAnimation must run
                        // before the next refresh.
                        if (!isCreditAnimRunning) {
                            isCreditAnimRunning = true;
                            creditAnimHandler = new Handler(Looper.getMainLooper());

                            creditAnimRunnable = new Runnable() {
                                // Counts beats within one double-beat cycle; as a field of the
                                // runnable it survives between posts.
                                int beatCount = 0;

                                @Override
                                public void run() {
                                    // Each beat scales up to 1.6 over 300 ms and, with one REVERSE
                                    // repeat, back to 1.0 over another 300 ms, 600 ms in all.
                                    ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(creditText, "scaleX", 1.0f, 1.6f);
                                    ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(creditText, "scaleY", 1.0f, 1.6f);
                                    scaleXUp.setDuration(300);
                                    scaleYUp.setDuration(300);
                                    scaleXUp.setRepeatMode(ValueAnimator.REVERSE);
                                    scaleXUp.setRepeatCount(1);
                                    scaleYUp.setRepeatMode(ValueAnimator.REVERSE);
                                    scaleYUp.setRepeatCount(1);

                                    scaleXUp.start();
                                    scaleYUp.start();

                                    beatCount++;
                                    // Beat 1 waits 600 ms, just as its pulse ends; beat 2 waits
                                    // 1600 ms and resets the count. The result is two pulses then
                                    // a pause, a cycle of 600 + 1600 = 2200 ms.
                                    int nextDelay = (beatCount < 2) ? 600 : 1600;
                                    if (beatCount >= 2) beatCount = 0;

                                    // Reposting itself keeps the loop going until
                                    // removeCallbacksAndMessages clears the handler's queue.
                                    creditAnimHandler.postDelayed(this, nextDelay);
                                }
                            };
                            creditAnimHandler.post(creditAnimRunnable);
                        }
                    } else {
                        // Stop animation cleanly
                        if (creditAnimHandler != null) {
                            // Credit of 0 or below stops the loop. The handler is left in place
                            // and replaced by a new one when credit next turns positive.
                            creditAnimHandler.removeCallbacksAndMessages(null);
                            isCreditAnimRunning = false;
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Stops the heartbeat and drops the handler and runnable, so the next positive refresh builds
     * a new loop bound to the current TextView. When nothing is running it just leaves the fields
     * null.
     */
    public static void resetCreditAnimation() {
        isCreditAnimRunning = false;

        if (creditAnimHandler != null) {
            creditAnimHandler.removeCallbacksAndMessages(null);
            creditAnimHandler = null;
        }

        creditAnimRunnable = null;
    }

    /**
     * Fetches the language list on a new thread, then on the UI thread saves a detected language
     * if none is stored and wires btnSelector to open the picker. If the list is null or empty the
     * thread returns early and the button gets no click listener.
     */
    public static void loadAndInitLanguages(Activity activity, ImageButton btnSelector) {
        new Thread(() -> {
            String did = Utils.getDID(activity);
            List<LanguageCountry> languageList = DialplanIdiomaDao.getDialplanByLanguage(activity, did);

            if (languageList == null || languageList.isEmpty()) return;

            activity.runOnUiThread(() -> {
                // Si no hay idioma guardado, intentar detectarlo automáticamente
                String savedLanguage = Utils.getSelectedLanguage(activity);
                // Detection runs only when nothing or only whitespace is saved, so an earlier
                // choice is kept.
                if (savedLanguage == null || savedLanguage.trim().isEmpty()) {

                    String langCountryCode = Locale.getDefault().getCountry().toLowerCase();   // "cl"
                    String langLanguageCode = Locale.getDefault().getLanguage().toLowerCase();  // "es"

                    String detectedCode = null;

                    // 1. Buscar coincidencia completa con countryCode
                    for (LanguageCountry lang : languageList) {
                        // The country match wins over a language match: with a locale of es_CL, an
                        // entry whose _id is "cl" is taken before one whose _id is "es".
                        if (lang._id.equalsIgnoreCase(langCountryCode)) {
                            detectedCode = lang._id;
                            break;
                        }
                    }

                    // 2. Si no se encontró, buscar solo por código de idioma (ej: "es" de es_CL)
                    if (detectedCode == null) {
                        for (LanguageCountry lang : languageList) {
                            if (lang._id.equalsIgnoreCase(langLanguageCode)) {
                                detectedCode = lang._id;
                                break;
                            }
                        }
                    }

                    // 3. Si se encontró, guardarlo
                    if (detectedCode != null) {
                        // Saves the entry's _id, while the picker below compares the saved value
                        // with each entry's code, so preselection depends on those two matching.
                        Utils.saveLanguage(activity, detectedCode);
                        Log.d("Idioma", "Idioma detectado y guardado: " + detectedCode);
                    } else {
                        Log.w("Idioma", "No se detectó idioma compatible en la lista.");
                    }
                }

                btnSelector.setOnClickListener(v -> {
                    // Analytics
                    Utils.sendEventAnalytics(activity, "MKT_Open_Language_Selection");

                    // A new dialog and adapter are built on each click, so filter text from an
                    // earlier opening is not carried over.
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.alert_dialog_language, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(dialogView);

                    AlertDialog dialog = builder.create();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerViewLanguages);
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity));

                    // buscador
                    EditText searchBox = dialogView.findViewById(R.id.searchLanguageTxtBox);

                    ImageButton btnCloseDialog = dialogView.findViewById(R.id.buttonCloseDialog);

                    // Only null triggers the device-locale default here, and it is saved at once,
                    // so opening the picker stores a language even if the user closes without
                    // choosing.
                    String savedLang = Utils.getSelectedLanguage(activity);
                    if (savedLang == null) {
                        savedLang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                        Utils.saveLanguage(activity, savedLang);
                    }

                    // The code is saved before recreate() so the rebuilt activity reads it. The
                    // credit animation is reset because the old TextView goes away with the
                    // recreated activity.
                    LanguageAdapter adapter = new LanguageAdapter(languageList, savedLang, selectedLanguage -> {
                        // Analytics
                        try {
                            JSONObject infoAnalytics = new JSONObject();
                            infoAnalytics.put("MKT_Contenido", selectedLanguage.code);
                            Utils.sendEventAnalyticsWithParams(activity, "MKT_Language_Selected", infoAnalytics);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Utils.saveLanguage(activity, selectedLanguage.code);
                        dialog.dismiss();
                        activity.recreate();
                        Utils.resetCreditAnimation();
                    });

                    recyclerView.setAdapter(adapter);
                    dialog.show();

                    btnCloseDialog.setOnClickListener(view -> {
                        dialog.dismiss();
                    });

                    // Each change passes the full current text to the adapter's filtrar; the other
                    // two callbacks are required by TextWatcher and do nothing.
                    searchBox.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            adapter.filtrar(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // Stays at the first row when no entry's code equals the saved language,
                    // ignoring case.
                    int indexToShow = 0;

                    for (int i = 0; i < languageList.size(); i++) {
                        if (languageList.get(i).code.equalsIgnoreCase(savedLang)) {
                            indexToShow = i;
                            break;
                        }
                    }

                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int finalIndex = indexToShow;
                    // Posted so it runs after the RecyclerView has been laid out and has a height.
                    // The offset is integer division, so any list shorter than 5000 px gets 0 and
                    // the saved language is scrolled to the top edge.
                    recyclerView.post(() -> {
                        if (lm != null) {
                            int offset = recyclerView.getHeight() / 5000;
                            lm.scrollToPositionWithOffset(finalIndex, offset);
                        }
                    });
                });
            });
        }).start();
    }

}
