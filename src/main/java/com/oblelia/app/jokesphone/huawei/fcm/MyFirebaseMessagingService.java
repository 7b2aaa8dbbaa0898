/*
 * Handles Firebase Cloud Messaging events for the app, either saving the push token or turning a
 * data message into a system notification. A new token, or a data message whose "payload" JSON has
 * a "name" starting with "fcm_awake", leads to saveFCM. saveFCM fetches the current token and
 * hands it, with the device id, to FCMDAO on a worker thread. Any other data message is flattened
 * into a JSON string and passed to generateNotification. generateNotification parses that string
 * through NotificationDAO and posts the notification under id 0, so a newer push replaces the one
 * before it. The context field is the service itself and is shared by the token callbacks, the
 * analytics calls and the notification builder.
 */
package com.oblelia.app.jokesphone.huawei.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.SplashActivity;
import com.oblelia.app.jokesphone.huawei.dao.FCMDAO;
import com.oblelia.app.jokesphone.huawei.dao.NotificationDAO;
import com.oblelia.app.jokesphone.huawei.gcm.GCMUtils;
import com.oblelia.app.jokesphone.huawei.gcm.NotificationEntity;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM";

    /**
     * Activity class handed to generateNotification for the tap intent; the component set there
     * later decides the actual target.
     */
    Class<?> notificationActivityClass = SplashActivity.class;
    /**
     * Refers to the service instance, so background threads and task callbacks can reach a Context
     * without capturing the outer class by name.
     */
    private final Context context = this;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // false marks a token refresh rather than an awake push; the flag travels unchanged into
        // FCMDAO.SaveFCMTask.
        saveFCM(false);
    }

    /**
     * The Play Services check runs on the main thread, the token request on a new thread, and the
     * DAO save on a further thread started from the completion callback. The caller returns at
     * once and gets no result back.
     */
    void saveFCM(final boolean isFromAwake) {
        // Always create a Handler on the MAIN looper.
        // This Handler will be used to dispatch the posted Runnable to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Without Play Services no token is requested; only a non-fatal Crashlytics report
                // is recorded.
                if (GCMUtils.checkPlayServices(context)) {
                    try {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The success and cancel listeners do nothing; the outcome is
                                    // handled in onComplete, which runs for success, failure and
                                    // cancellation. A failed fetch is therefore reported both by
                                    // the failure listener and by the not-successful branch below.
                                    FirebaseMessaging.getInstance().getToken()
                                            .addOnSuccessListener(token -> {
                                            })
                                            .addOnFailureListener(e -> FirebaseCrashlytics.getInstance()
                                                    .recordException(new Exception("SaveFCMFailure: " + e.getLocalizedMessage())))
                                            .addOnCanceledListener(()-> {
                                            })
                                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                                @Override
                                                public void onComplete(Task<String> task) {
                                                    try {
                                                        // Covers both failure and cancellation; the report
                                                        // carries the device id instead of an error message.
                                                        if (!task.isSuccessful()) {
                                                            FirebaseCrashlytics.getInstance()
                                                                    .recordException(new Exception("SaveFCMNotSuccess: " + Utils.getDID(context)));
                                                        } else {
                                                            // Task listeners added without an executor run on
                                                            // the main thread, so the DAO save is moved to its
                                                            // own thread.
                                                            new Thread() {
                                                                @Override
                                                                public void run() {
                                                                    Log.v(TAG, "SaveFCM: " + task.getResult());
                                                                    FCMDAO.SaveFCMTask(Utils.getDID(context), task.getResult(), context, isFromAwake);
                                                                }
                                                            }.start();
                                                        }
                                                    } catch (Exception e) {
                                                        Log.v(TAG, "FCM Token error:" + e.getMessage());
                                                        FirebaseCrashlytics.getInstance()
                                                                .recordException(new Exception("SaveFCM: " + e.getLocalizedMessage()));
                                                    }
                                                }
                                            });
                                } catch (Exception e) {
                                    Log.v(TAG, "FCM Token error:" + e.getMessage());
                                    Log.v("SplashActivity", "FCM Token error:" + e.getMessage());
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.v("SplashActivity", "FCM Token error:" + e.getMessage());
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMNotPlayService"));
                }
            }
        };
        handler.post(runnable);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data entries only; the notification part of the message is logged and not used further.
        Map<String, String> notification_data = remoteMessage.getData();
        JSONObject json = new JSONObject();

        if (remoteMessage.getNotification() != null) {
            Log.v(TAG, "MyFirebaseMessagingService getNotification: " + remoteMessage.getNotification().toString());
        }
        Log.v(TAG, "MyFirebaseMessagingService getCollapseKey: " + remoteMessage.getCollapseKey());
        Log.v(TAG, "MyFirebaseMessagingService remoteMessage: " + remoteMessage);
        // Takes the first value in the map's iteration order, whatever its key. A push with no
        // data entries has none, and the handler goes on with an empty json.
        String other = notification_data.isEmpty() ? null : notification_data.values().toArray(new String[0])[0];
        Log.v(TAG, "MyFirebaseMessagingService other: " + other);
        Log.v(TAG, "MyFirebaseMessagingService data: " + notification_data);
        String eventInters = "";
        // The second value, again by iteration order, is read for an event name. For
        // "...event=promo" eventInters becomes "promo". A value without "event=" leaves it empty.
        if (notification_data.values().size() > 1) {
            String data = notification_data.values().toArray(new String[0])[1];
            if (data.contains("event=")) {
                // With limit -1 the split keeps empty pieces, and index 1 is the text between the
                // first "event=" and any later one; "a&event=x&event=y" gives "x&".
                eventInters = data.split("event=", -1)[1];
                Log.v(TAG, "MyFirebaseMessagingService eventInters: " + eventInters);
            }
        }

        String payload = remoteMessage.toString();
        Log.v(TAG, "MyFirebaseMessagingService payload: " + payload);

        // Copies every data entry into json and mirrors each non-null value as a Crashlytics
        // custom key; an entry that put rejects is left out.
        for (String key : notification_data.keySet()) {
            try {
                json.put(key, JSONObject.wrap(notification_data.get(key)));
                if (notification_data.get(key) != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey(key, notification_data.get(key));
                }
            } catch (JSONException ex) {
            }
        }
        Log.v(TAG, "MyFirebaseMessagingService json: " + json);
        // The "payload" entry alone decides between the awake path and showing a notification.
        String control = notification_data.get("payload");

        // Recorded for each incoming data message, before any branch is taken.
        FirebaseCrashlytics.getInstance().recordException(new Exception("NotifReceived"));
        try {
            JSONObject params = new JSONObject();
            // MKT_URL carries the whole RemoteMessage string, not a URL taken from the data.
            params.put("MKT_URL", payload);
            Utils.sendEventAnalyticsWithParams(context, "DEV_NotifReceived", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (control != null && !control.isEmpty()) {
            try {
                JSONObject payLoadObj = new JSONObject(control);
                // getString throws when "name" is absent, which lands in the catch below and shows
                // a notification instead.
                String name = payLoadObj.getString("name");
                Log.v(TAG, "control: " + name);
                if (name != null) {
                    // Prefix match, so "fcm_awake" and "fcm_awake_daily" both take this path; no
                    // notification is shown here, only analytics, topic resubscription and a token
                    // save with isFromAwake true.
                    if (name.startsWith("fcm_awake")) {
                        Log.v(TAG, "fcm_awake: " + json);
                        try {
                            JSONObject params = new JSONObject();
                            params.put("MKT_URL", payload);
                            Utils.sendEventAnalyticsWithParams(context, "DEV_FcmAwake", params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Utils.resubscribeToTopic(context);
                        saveFCM(true);
                    } else {
                        generateNotification(this, json.toString(), "JokesPhone", notificationActivityClass, eventInters);
                    }
                } else {
                    generateNotification(this, json.toString(), "JokesPhone", notificationActivityClass, eventInters);
                }
            } catch (JSONException e) {
                generateNotification(this, json.toString(), "JokesPhone", notificationActivityClass, eventInters);
            }
        } else {
            generateNotification(this, json.toString(), "JokesPhone", notificationActivityClass, eventInters);
        }
    }

    /**
     * Does nothing when NotificationDAO cannot build an entity from data. Otherwise the tap intent
     * carries caption, body, content type and event name as extras.
     */
    public static void generateNotification(Context context, String data, String title, Class<?> notificationActivity, String eventInters) {
        //Creamos los datos a mostrar
        NotificationEntity notifEntity = NotificationDAO.getNotifEntity(data);
        if (notifEntity != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Prepare intent which is triggered if the
            // notification is selected
            Intent intent = new Intent(context, notificationActivity);
            intent.setPackage("com.oblelia.app.jokesphone");
            intent.setAction("MyFirebaseMessagingService");
            // setComponent replaces the class given to the constructor, so the tap opens
            // MainActivity.
            intent.setComponent(new ComponentName(context.getApplicationContext(), MainActivity.class));
            intent.putExtra("caption", notifEntity.getCaption());
            intent.putExtra("body", notifEntity.getNotificationBody());
            intent.putExtra("content-type", notifEntity.getNotifContentType());
            intent.putExtra("eventName", eventInters);
            intent.setData(Uri.parse(title + "://" + SystemClock.elapsedRealtime()));

            PendingIntent pIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE keeps the extras fixed after creation; Android 12 and later
                // require an explicit mutability flag.
                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }

            // Prepare
            // Bigtext notification
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.setBigContentTitle(title);
            bigText.bigText(notifEntity.getCaption());

            //Generamos el icono redondo de la app
            Bitmap bmpLauncherRound = null;
            try {
                // If decoding fails, the large icon stays null and the notification is built
                // without it.
                bmpLauncherRound = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_2_round);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            // This tag marks notifications posted here, so the loop after build can recognise
            // earlier ones still showing.
            bundle.putString("_notif_identifier", "fcm_notif");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // On Android 8 and later the channel's own settings replace the priority, defaults and
            // sound set on this builder.
            builder.setChannelId("jp_adr_channel");
            builder.setSmallIcon(R.drawable.small_notif);
            builder.setAutoCancel(true);
            builder.setLargeIcon(bmpLauncherRound);
            builder.setContentIntent(pIntent);
            builder.setPriority(Notification.PRIORITY_MAX); // this is deprecated in API 26 but you can still use for below 26
            builder.addExtras(bundle);
            builder.setDefaults(Notification.DEFAULT_SOUND
                    | Notification.DEFAULT_VIBRATE);
            builder.setContentTitle(title);
            builder.setContentText(notifEntity.getCaption());
            builder.setStyle(bigText);
            try {
                // The sound URI is built from the package name and a fixed path; a parse error is
                // only printed and the default sound setting stays.
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689513"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Before the new notification is posted, one "fcm_notification_shown" event is
                // sent for each active notification carrying the tag. The notify call below then
                // replaces the one under id 0.
                StatusBarNotification[] notifs = notificationManager.getActiveNotifications();
                for (int i = 0; i < notifs.length; i++) {
                    if (notifs[i].getNotification().extras.getString("_notif_identifier", "").equals("fcm_notif")) {
                        Utils.sendEventAnalytics(context, "fcm_notification_shown");
                    }
                }
            }
            //Lanzamos la notificación
            notificationManager.notify(0, notification);
        }
    }
}
