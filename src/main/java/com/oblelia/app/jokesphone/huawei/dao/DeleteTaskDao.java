/*
 * Hides or deletes a task on the server by order id, both through the modify_task endpoint with
 * different flags.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class DeleteTaskDao {

	private static final String NEW_URL = "/lua/jokesphone/user/modify_task.lua";

	public static final boolean DeleteTask(String oId, Context context) {
		try {

			JSONObject request = new JSONObject();
			request.put("oid", oId);
			request.put("visible", false);

			// The reply is ignored, so true means only that the request was made without an
			// exception.
			Request.postRequestCrypt(NEW_URL, request, context);
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_DeleteTaskDao"));
			return false;
		}
	}

	public static final Object DeleteTask2(String oId, Context context) {
		try {

			JSONObject request = new JSONObject();
			request.put("oid", oId);
			request.put("visible", true);
			request.put("onlydelete", true);

			// Returns the server's reply object as is, or Boolean false when the reply is null or
			// anything throws, so callers must check the type.
			Object res = Request.postRequestCrypt(NEW_URL, request, context);
			if (res != null) {
				return res;
			} else {
				return false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_DeleteTaskDao2"));
			return false;
		}
	}
}
