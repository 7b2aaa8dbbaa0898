/*
 * Sends account deletion and reactivation requests for a device id through
 * Request.postRequestCrypt and reduces each encrypted reply to a boolean. Both methods post the
 * same one-field body, {"did": did}, each to its own path, and read the reply the same way.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class CancelUserDAO {

	private static final String NEW_CANCEL_URL = "/lua/jokesphone/user/delete_user";
	private static final String NEW_REACTVATE_URL = "/lua/jokesphone/user/reactivate_user";

	public static final boolean DeleteAccount(String did, Context context) {
		try {

			JSONObject request = new JSONObject();
			request.put("did", did);
			Object resObj = Request.postRequestCrypt(NEW_CANCEL_URL, request,
					context);
			if (resObj != null) {
				JSONObject response = ((JSONObject) resObj);
				if (response.has("res")) {
					// The comparison is case-sensitive. Only "res" exactly equal to "OK" counts as
					// success; a reply without "res", with another value, or null gives false.
					if (response.getString("res").equals("OK")) {
						return true;
					}
				}
			}
			return false;

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a reply that is not a JSONObject, is reported under a fixed
			// name and becomes false.
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_CancelUserDao"));
			return false;
		}
	}
	
	public static final boolean ReactivateAccount(String did, Context context) {
		try {

			JSONObject request = new JSONObject();
			request.put("did", did);
			Object resObj = Request.postRequestCrypt(NEW_REACTVATE_URL, request,
					context);
			if (resObj != null) {
				JSONObject response = ((JSONObject) resObj);
				if (response.has("res")) {
					if (response.getString("res").equals("OK")) {
						return true;
					}
				}
			}
			return false;

		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_ReactivateAccount"));
			return false;
		}
	}

}
