/*
 * Fetches a user's dialplan items, filtered by saved country, selected country and an optional
 * language or country code, and maps each JSON entry into a DialplanItem.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialplanDao {

	private static final String NEW_DIALPLAN_LIST = "/lua/jokesphone/user/get_dialplan.lua";

	public static final List<DialplanItem> getDialplanList(String did,
			String country, Context context) {
		List<DialplanItem> items = new ArrayList<DialplanItem>();
		try {

			JSONObject request = new JSONObject();
			request.put("c", Utils.getCountrySaved(context));
			request.put("sc", Utils.getCountrySelectedSaved(context));
			request.put("uid", did);

			if (country != null && !country.isEmpty()) {
				request.put("chc", country);

			}

			// A reply that is not a JSONArray throws here and the whole call returns null; a null
			// reply instead yields the empty list.
			Object resObj = Request.postRequestCrypt(NEW_DIALPLAN_LIST,
					request, context);
			if (resObj != null) {
				JSONArray jsonArr = (JSONArray) resObj;
				int arrSize = jsonArr.length();

				for(int i = 0; i < arrSize; i++) {

					// Each entry is parsed on its own, so a malformed one is skipped without
					// losing the rest.
					try {
						JSONObject jsonItem = jsonArr.getJSONObject(i);
						DialplanItem _item = new DialplanItem();
						_item.itemId = jsonItem.optString("_id");
						_item.description = jsonItem.optString("desc");
						_item.hits = jsonItem.optInt("hits");

						String itemImageUrl = jsonItem.optString("image_url");
						// Every "/pub/" segment becomes "/pub/jor/", so "/img/pub/a.png" becomes
						// "/img/pub/jor/a.png".
						itemImageUrl = itemImageUrl.replace("/pub/", "/pub/jor/");

						_item.image_url = itemImageUrl;
						// The dialplan id is the same "_id" as itemId. Missing text fields become
						// "", hits becomes 0 and enabled becomes false.
						_item.dialplan = jsonItem.optString("_id");
						_item.titulo = jsonItem.optString("titulo");
						_item.example = jsonItem.optString("example");
						_item.enabled = jsonItem.optBoolean("enabled");
						_item.iaMode = jsonItem.optString("IA");
						_item.hint = jsonItem.optString("hint");

						// Labels fall back to null instead of "", so callers can tell an absent
						// label from an empty one.
						_item.label_1 = jsonItem.optString("label_1", null);
						_item.label_2 = jsonItem.optString("label_2", null);
						_item.label_3 = jsonItem.optString("label_3", null);
						_item.country = jsonItem.optString("cou");
						items.add(_item);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			return items;

		} catch (Exception ex) {
			ex.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(
					new Exception("Error_DialplanDao: "
							+ ex.getLocalizedMessage()));
			return null;
		}
	}

	public static final List<DialplanItem> getDialplanList(String did,
			Context context) {
		// Sends the saved country as "chc", which the other overload includes only when it is
		// non-empty.
		return getDialplanList(did, Utils.getCountrySaved(context), context);
	}

}
