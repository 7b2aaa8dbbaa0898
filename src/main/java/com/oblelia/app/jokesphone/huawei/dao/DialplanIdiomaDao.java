/*
 * Loads the languages or countries a user can pick dialplans in and maps each reply entry into a
 * LanguageCountry.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.data.LanguageCountry;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialplanIdiomaDao {


	private static final String NEW_URL = "/lua/jokesphone/user/get_dialplan_list";

	public static final List<LanguageCountry> getDialplanByLanguage(
			Context context, String did) {
		List<LanguageCountry> items = new ArrayList<LanguageCountry>();
		try {

			JSONObject params = new JSONObject();
			params.put("did", did);
			// The reply must be a JSONArray; anything else throws and the method returns null,
			// while a null reply gives an empty list.
			Object resObj = Request.postRequestCrypt(NEW_URL, params, context);
			if (resObj != null) {
				JSONArray jsonArray = (JSONArray) resObj;
				int size = jsonArray.length();

				for(int i = 0; i < size; i++) {
					try {
						JSONObject item = jsonArray.getJSONObject(i);
						LanguageCountry language = new LanguageCountry();
						language._id = item.optString("_id", "");
						language.tname = item.optString("tname", "");
						language.order_multi = item.optInt("order_multi", 0);
						// code repeats "_id". Absent fields default to "", and order_multi
						// defaults to 0.
						language.code = item.optString("_id", "");
						items.add(language);

					} catch (Exception e) {
						// A bad entry is recorded to Crashlytics and skipped, keeping the
						// remaining entries.
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().recordException(e);
					}

				}

			}
			return items;
		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_DialplanIdiomaDao"));
			return null;
		}
	}
}
