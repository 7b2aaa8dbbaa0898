/*
 * Creates a task on the server from a caller-built JSON object after deriving a short order id
 * from the current time and the user id. The request gains that id, the effective language and the
 * original device id, while the joke name moves from the request into shared preferences keyed by
 * the id. An OK reply also stores the destination number and, for non-recorded tasks, a false flag
 * under the id.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.Ascii85Coder;
import com.oblelia.app.jokesphone.huawei.utils.Base64;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CreateTaskDao {

	private static final String NEW_URL = "/lua/jokesphone/user/create_task.lua";

	public static final JSONObject createTask(JSONObject params,
			Context context, boolean _tst) {

		try {
			String oId = "";
			try {
				String _uId = params.getString("uid");

				String date = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				// The seed is the 14-digit local timestamp followed by "uid", so two tasks for one
				// user get different seeds only if created in different seconds.
				oId = date + _uId;

				java.security.MessageDigest md = java.security.MessageDigest
						.getInstance("MD5");
				md.update(oId.getBytes(), 0, oId.length());

				byte[] plain = oId.getBytes();
				byte[] digest = new byte[16];

				// The MD5 of the seed's bytes in the platform default charset fills the 16-byte
				// digest that the id is encoded from.
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(plain, 0, plain.length);
				messageDigest.digest(digest, 0, digest.length);

				{
					String strResult = Ascii85Coder
							.encodeBytesToAscii85(digest);
					strResult = strResult.replaceAll("(\\r|\\n)", "");
					if (strResult.startsWith("<~") && strResult.endsWith("~>")) {
						strResult = strResult.substring(2,
								strResult.length() - 2);
						strResult = strResult.trim();
					}
					if (strResult.length() >= 20) {
						strResult = strResult.substring(0,
								strResult.length() - 1);
						strResult = strResult.trim();
					}

				}
				{
					String strResult = Base64.encodeWebSafe(digest, false);
					// When the web-safe Base64 text has 20 or more characters, only its first 19
					// are kept; spaces are then stripped to give the final id.
					if (strResult.length() >= 20) {
						strResult = strResult.substring(0, 19);
						strResult = strResult.trim();
					}
					oId = strResult;
					oId = oId.replace(" ", "");

				}

			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ex);

				return null;
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);

				return null;
			}
			String _lan = Utils.getEffectiveLanguage(context);

			if (_lan != null && !_lan.isEmpty()) {
				params.put("chc", _lan);
			}

			String originalDID = Utils.getOriginalDID(context);
			params.put("odid", originalDID);
			params.put("_id", oId);

			SharedPreferences.Editor editor = context.getSharedPreferences(
					"jokesphone_prefs", Context.MODE_PRIVATE).edit();
			String jokeText = "";
			jokeText = params.getString("nombre");

			editor.putString("jokename" + oId, jokeText);

			// The name is kept only locally and is removed from the params object itself, so the
			// caller's object comes back changed.
			params.remove("nombre");
			Object res = Request.postRequestCrypt(NEW_URL, params, context);

			if (res != null) {
				JSONObject resObj = (JSONObject) res;

				// Nothing staged on the editor, including the name, is saved unless this OK
				// branch, compared ignoring case, reaches commit.
				if (resObj.optString("res").equalsIgnoreCase("OK")) {
					String number = params.getString("dst");
					editor.putString("jokenumber" + oId, number);
					boolean _rec = params.getBoolean("rec");
					// When "rec" is false, the order id itself becomes a preference key mapped to
					// false.
					if (!_rec) {
						editor.putBoolean(oId, false);
					}
					editor.commit();

				}
				// Any non-null reply is returned, OK or not; null means no reply or an exception.
				return resObj;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(ex);

			return null;
		}
		return null;
	}

}
