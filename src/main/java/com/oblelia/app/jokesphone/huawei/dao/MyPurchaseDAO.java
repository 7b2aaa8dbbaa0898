/*
 * Reports a store purchase to the server. getGPlayReceipt wraps the signed order data and its
 * signature into the receipt object that addPurchase sends along with the device id, payment
 * method, product and price. addPurchase reduces the server's reply to one success flag, and it
 * logs and reports every failure instead of throwing.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class MyPurchaseDAO {

    /**
     * Returns null only when JSONObject.put rejects a value, and a null argument leaves that key
     * out because put with null removes the mapping.
     */
    public static JSONObject getGPlayReceipt(String orderData, String signature) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SignedData", orderData);
            jsonObject.put("Signature", signature);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    public static boolean addPurchase(String did, String method, JSONObject receipt, String prod_id, String price_amount_micros, String price_currency_code, Context context) {
        boolean result = false;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("uv", "jokesphone");
            jsonParams.put("prod_id", prod_id);
            jsonParams.put("did", did);
            jsonParams.put("method", method);
            // The receipt is nested as an object, not a string, and the price in micros is sent as
            // the caller's string together with its currency code.
            jsonParams.put("receipt", receipt);

            jsonParams.put("price_micro", price_amount_micros);
            jsonParams.put("currency", price_currency_code);

            Object res = Request.postRequestCrypt("/lua/jokesphone/user/purchase", jsonParams, context);

            Log.d("ComprasActivity", "mypurchasedao did:" + did);
            Log.d("ComprasActivity", "mypurchasedao method:" + method);
            Log.d("ComprasActivity", "mypurchasedao resp:" + res);

            if (res != null) {
                JSONObject scrt_res = (JSONObject) res;
                // Success needs a "res" field equal to "ok" in any letter case, so any other reply
                // or a null one leaves result false.
                if (scrt_res != null && scrt_res.has("res") && scrt_res.optString("res").equalsIgnoreCase("ok")) {
                    result = true;
                } else {
                    Log.d("ComprasActivity", "PurchaseDAO.addPurchase(): " + res);
                }
            }
        } catch (Exception e) {
            // Every exception ends here, including a reply that is not a JSONObject, and the
            // method then returns false.
            e.printStackTrace();
            Log.d("ComprasActivity", "DAO Exception: " + e.getLocalizedMessage());
            Exception execptionCrash = new Exception("Error_MyPurchaseDao");
            FirebaseCrashlytics.getInstance().recordException(execptionCrash);
        }
        return result;
    }

}
