/*
 * Asks the server to generate an existing task, identified by its order id, with the gnt flag set.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class GenerateTaskDao {

	private static final String NEW_URL = "/lua/jokesphone/user/generate_task.lua";

	public static final boolean GenerateTask(String oId, Context context) {
		try {

			JSONObject request = new JSONObject();
			request.put("oid", oId);
			request.put("gnt", true);
			// The reply is ignored; true only means the request raised no exception.
			Request.postRequestCrypt(NEW_URL, request, context);

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_GenerateTaskDao"));
			return false;
		}
	}

}
