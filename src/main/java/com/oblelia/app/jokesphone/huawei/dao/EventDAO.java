/*
 * Reports a named event for this device to the server and tells the caller whether it was
 * accepted.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class EventDAO {

	private static final String EVENT_URL = "/lua/jokesphone/user/send_event";

	public static final boolean SendEvent(Context context, String _event) {
		try {
			JSONObject params = new JSONObject();
			// The device id comes from Utils.getDID rather than a parameter, so callers pass only
			// the event name.
			String _did = Utils.getDID(context);
			params.put("did", _did);
			params.put("event", _event);

			Object res = Request.postRequestCrypt(EVENT_URL, params, context);
			if (res != null) {
				JSONObject resultado = (JSONObject) res;
				String _respuesta = resultado.getString("res");
				Log.d("EventDao", "Respuesta: " + _respuesta);
				// True only when "res" equals "ok", ignoring case; a missing "res" throws and is
				// handled below as false.
				return _respuesta.equalsIgnoreCase("ok");

			} else {
				Log.d("EventDao", "Respuesta Null: ");
				return false;
			}

		} catch (Exception ex) {
			Log.d("EventDao", "Respuesta: " + ex.getLocalizedMessage());

			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_EventDao"));
			return false;
		}
	}
}
