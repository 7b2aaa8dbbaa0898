package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.network.Request;

import org.json.JSONObject;

public class CreditDao {

	private static final String USER_CREDIT = "/lua/jokesphone/user/getCredit.lua";
	private static final String USER_MICROCREDIT = "/lua/jokesphone/user/getMicrocredit.lua";
	private static final String CONVERT_MICROCREDIT = "/lua/jokesphone/user/convertMicrocredit.lua";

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

	/**
	 * Returns "microcredit" when "res" equals "ok", ignoring case. -99 marks a null reply, another
	 * result, or any exception, including a missing "res".
	 */
	public static final int getUserMicrocredit(String did, Context context) {
		try {
			JSONObject request = new JSONObject();
			request.put("did", did);

			Object resObj = Request.postRequestCrypt(USER_MICROCREDIT, request,
					context);
			if (resObj != null) {
				JSONObject jsonObj = (JSONObject) resObj;
				if (jsonObj.getString("res").equalsIgnoreCase("ok")) {
					return jsonObj.getInt("microcredit");
				}
			}
			return -99;
		} catch (Exception e) {
			e.printStackTrace();
			return -99;
		}

	}

	/**
	 * Asks the server to turn the user's microcredits into credit. True only when "res" equals
	 * "ok", ignoring case; a null reply, another result or any exception gives false.
	 */
	public static final boolean convertMicrocredit(String did, Context context) {
		try {
			JSONObject request = new JSONObject();
			request.put("did", did);

			Object resObj = Request.postRequestCrypt(CONVERT_MICROCREDIT, request,
					context);
			if (resObj != null) {
				JSONObject jsonObj = (JSONObject) resObj;
				return jsonObj.getString("res").equalsIgnoreCase("ok");
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

}
