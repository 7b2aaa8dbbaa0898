/*
 * Registers the device with its Facebook and Twitter ids plus app version details and hands back
 * the server's JSON reply.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class FacebookDao {

	private static final String NEW_URL = "/lua/jokesphone/user/registerFacebookAndroid.lua";

	public static final JSONObject RegisterFacebookTask(String did,
			String fbadId, String twitterId, String promo, int completApp,
			Context context) {
		try {
			JSONObject params = new JSONObject();
			params.put("did", did);
			params.put("fbid", fbadId);
			params.put("tbid", twitterId);
			// promo travels as "version" and completApp as "version_num".
			params.put("version", promo);
			params.put("version_num", completApp);

			Object res = Request.postRequestCrypt(NEW_URL, params, context);

			if (res != null) {
				// Returns null for a null reply; a reply that is not a JSONObject throws and is
				// reported before returning null.
				return (JSONObject) res;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_FacebookDao"));
			return null;
		}
		return null;
	}

}
