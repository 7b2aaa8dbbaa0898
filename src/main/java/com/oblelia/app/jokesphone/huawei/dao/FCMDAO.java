/*
 * Registers a push token for a user with the server and logs analytics about how it relates to the
 * token returned by Utils.getFcm. The first block only reports one of four cases and never stops
 * the save. The later check decides whether a request is sent, and only an OK reply records the
 * new token with Utils.setFcm.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMDAO {

    private static final String ADD_ADR_TOKEN_URL = "/lua/jokesphone/user/add_adr_token";

    public static final boolean SaveFCMTask(String did, String token, Context context, boolean awake) {

        // There are four cases. A stored token that differs gives an "Updated" event, with or
        // without "_Awake", and a topic resubscribe. No stored token gives "New", and an equal
        // token gives "Same" or "Same_Awake". A null token with a stored one falls in the first
        // case.
        if (!Utils.getFcm(context).isEmpty() && !Utils.getFcm(context).equals(token)) {
            if (awake) {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Token", token);
                    Utils.sendEventAnalyticsWithParams(context, "MKT_Token_Updated_Awake", jsonObject);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("MKT_Token_Updated_Awake: " + token));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Token", token);
                    Utils.sendEventAnalyticsWithParams(context, "MKT_Token_Updated", jsonObject);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("MKT_Token_Updated: " + token));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Resubscription happens before the server save below and whatever its outcome.
            Utils.resubscribeToTopic(context);
        } else if (Utils.getFcm(context).isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Token", token);
                Utils.sendEventAnalyticsWithParams(context, "MKT_Token_New", jsonObject);
                FirebaseCrashlytics.getInstance().recordException(new Exception("MKT_Token_New: " + token));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (awake) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Token", token);
                Utils.sendEventAnalyticsWithParams(context, "MKT_Token_Same_Awake", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Token", token);
                Utils.sendEventAnalyticsWithParams(context, "MKT_Token_Same", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Nothing is sent for a null or empty token or one equal to the stored token, so repeated
        // calls with the same token only log analytics.
        if (token == null || token.isEmpty() || token.equals(Utils.getFcm(context))) {

            return false;
        }

        try {
            JSONObject request = new JSONObject();
            request.put("uid", did);
            request.put("token", token);
            request.put("service", "fcm");
            // The awake key is added only when true; otherwise it is absent rather than false.
            if (awake) {
                request.put("awake", true);

            }
            Object resObj = Request.postRequestCrypt(ADD_ADR_TOKEN_URL,
                    request, context);
            Log.v("FCM", "SaveFCMTask: " + token);

            if (resObj != null) {
                JSONObject response = ((JSONObject) resObj);
                // Success is "res" equal to "ok" after lower-casing. Any other reply, like a null
                // one, skips setFcm and is recorded to Crashlytics under its own name.
                if (response.has("res") && response.getString("res").toLowerCase().equals("ok")) {
                    Utils.setFcm(context, token);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                            new Exception("Error_AddAdrToken_Fail"));
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(
                        new Exception("Error_AddAdrToken_Nil"));
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(new Exception(ex));
            return false;
        }
        // True means a request was sent without an exception, not that the server accepted the
        // token.
        return true;
    }
}
