/*
 * Asks Google Play services whether this device can use them and turns the answer into a boolean:
 * true only on SUCCESS, false for any other status or any exception, which is reported as an
 * analytics event instead of being thrown.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMUtils {

    /**
     * Request code handed to getErrorDialog, under which the activity would receive the resolution
     * result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        try {
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    // The cast means a context that is not an Activity throws ClassCastException
                    // here, which the catch below turns into a CheckPlayServices event and a false
                    // result.
                    googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                } else {
                    Log.i("GCMUtils", "This device is not supported.");
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Error_Message", e.getLocalizedMessage());
                Utils.sendEventAnalyticsWithParams(context, "CheckPlayServices", jsonObject);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

}
