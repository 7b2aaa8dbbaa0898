package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;

import org.json.JSONObject;

public class CreditDao {

	private static final String USER_CREDIT = "/lua/jokesphone/user/getCredit.lua";

	/**
	 * Returns "credit" when "res" equals "ok", ignoring case. -99 marks a null reply, another
	 * result, or any exception, including a missing "res".
	 */
	public static final int getUserCredit(String did, Context context) {
		try {
			JSONObject request = new JSONObject();
			request.put("did", did);

			Object resObj = Request.postRequestCrypt(USER_CREDIT, request,
					context);
			if (resObj != null) {
				JSONObject jsonObj = (JSONObject) resObj;
				if (jsonObj.getString("res").equalsIgnoreCase("ok")) {
					return jsonObj.getInt("credit");
				}
			}
			return -99;
		} catch (Exception e) {
			e.printStackTrace();
			return -99;
		}

	}

}
