/*
 * Turns a push message string into a NotificationEntity with its body and content type filled in.
 * getNotifEntity unwraps an optional "payload" field, then takes the body from the unicast text
 * or, if that is empty, downloads the entity's link through getBodyAndContentTypeFromExtUrl. Both
 * download helpers reopen the connection after each failure with a larger random timeout, and they
 * give up once it reaches 60 seconds.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.os.StrictMode;

import com.oblelia.app.jokesphone.huawei.gcm.NotificationEntity;
import es.zalridex.modumapi.models.helpers.StreamsHelper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

@SuppressWarnings("all")
public class NotificationDAO {

    private static final String TAG = "NotificationDAO";

    public static NotificationEntity getNotifEntity(String msgData) {
        NotificationEntity msgEntity = null;
        try {
            JSONObject jsonMsg = null;
            // A "payload" value is itself a JSON string, so it is parsed a second time, and
            // without that key the whole message is the entity's JSON.
            if (new JSONObject(msgData).has("payload"))
                jsonMsg = new JSONObject(new JSONObject(msgData).optString("payload"));
            else
                jsonMsg = new JSONObject(msgData);
            msgEntity = NotificationEntity.fromJSON(jsonMsg);
            // Unicast text takes priority over the link, so a message with both never triggers a
            // download.
            if (!msgEntity.getUnicastText().equals("")) {
                msgEntity.setNotificationBody(msgEntity.getUnicastText());
                msgEntity.setNotifContentType("url/ext");
            } else if (!msgEntity.getLink().equals("")) {
                // If every download attempt fails the helper returns null, indexing it throws, and
                // the catch turns the whole result into null.
                String[] bodyAndContentType = getBodyAndContentTypeFromExtUrl(msgEntity.getLink());
                msgEntity.setNotificationBody(bodyAndContentType[0]);
                msgEntity.setNotifContentType(bodyAndContentType[1]);
            }
        } catch (Exception e) {
            // Any parse or download failure yields null rather than a half-filled entity.
            msgEntity = null;
        }
        return msgEntity;
    }

    public static String getBodyFromExtUrl(String urlString) {
        String bodyResult = null;
        Random r = new Random();
        // Retry with a growing random timeout until it reaches 60 seconds
        int timeOut = r.nextInt(11001) + 5000;
        // nextInt(11001) gives 0 to 11000, so the first timeout and each increment are 5000 to
        // 16000 ms. For example, 16000, 32000 and 48000 are tried, then 64000 ends the loop after
        // three attempts, and steps of 5000 allow at most eleven (5000 up to 55000).
        while (timeOut < 60000) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestProperty("connection", "close");
                // The same value serves as both connect and read timeout, so each later attempt
                // waits longer in both phases.
                urlConnection.setConnectTimeout(timeOut);

                urlConnection.setReadTimeout(timeOut);
                bodyResult = StreamsHelper.readStream(urlConnection.getInputStream());
                // The first successful read is kept, and if every attempt fails the method returns
                // null.
                break;
            } catch (Exception e) {
                timeOut += r.nextInt(11001) + 5000;
            } finally {
                // Each attempt releases its connection, an error reply's stream included.
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
        return bodyResult;
    }

    public static String[] getBodyAndContentTypeFromExtUrl(String urlString) {
        // Permitting everything in the calling thread's StrictMode policy lets the network calls
        // below run even on the main thread, and the policy stays set after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String[] bodyAndContentTypeResult = new String[2];
        Random r = new Random();
        int timeOut = r.nextInt(11001) + 5000;
        while (timeOut < 60000) {
            HttpURLConnection urlConnection = null;
            try {
                java.net.URL url = new java.net.URL(urlString);
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestProperty("connection", "close");

                urlConnection.setConnectTimeout(timeOut);
                urlConnection.setReadTimeout(timeOut);
                bodyAndContentTypeResult[0] = StreamsHelper.readStream(urlConnection.getInputStream());
                // The content type comes from the same response as the body and is null when the
                // server sends no Content-Type header.
                bodyAndContentTypeResult[1] = urlConnection.getContentType();
                return bodyAndContentTypeResult;
            } catch (Exception e) {
                timeOut += r.nextInt(11001) + 5000;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
        // Null here means every attempt failed.
        return null;
    }

}
