/*
 * Asks the server for a device's membership details and returns them as a three-item list, or null
 * on any failure, with exceptions reported to Crashlytics under one fixed message.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("all")
public class MembershipDAO {

    public static final ArrayList<String> GetMembershipInfoTask(String DID, Context context) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("did", DID);
            Object res = Request.postRequestCrypt("/lua/jokesphone/user/getMembershipInfo", jsonParams, context);
            // A null reply or a "res" other than "ok" (in any letter case) gives null, and a reply
            // with no "res" key throws and lands in the catch instead.
            if (res != null && ((JSONObject) res).getString("res").equalsIgnoreCase("ok")) {
                // All three keys must be present, because a missing one makes getString throw and
                // the method returns null through the catch.
                String srl = ((JSONObject) res).getString("srl");
                String msrl = ((JSONObject) res).getString("msrl");
                String deeplink = ((JSONObject) res).getString("deeplink");
                // Callers rely on this order: index 0 is srl, 1 is msrl and 2 is deeplink.
                ArrayList<String> array = new ArrayList<>();
                array.add(srl);
                array.add(msrl);
                array.add(deeplink);
                return array;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_MembershipDao"));
            return null;
        }
    }

}
