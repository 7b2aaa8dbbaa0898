/*
 * Wraps the Play Billing client to list six in-app joke packs, start a purchase and settle each
 * purchase with the app's server. Every public entry point goes through createBillingClient, which
 * connects the client, reports setup to a callback and then replays the in-app purchases the store
 * still reports as owned. Purchases from that replay or from purchasesUpdatedListener pass a
 * signature check, then handlePurchase records the token in SharedPreferences, posts the receipt
 * on a worker thread and consumes the purchase once the server answers OK. purchaseCallback, set
 * by launchPurchase, receives the error flag from the later steps, and pricesMap, filled by
 * getSkus, supplies the price sent with each receipt.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.oblelia.app.jokesphone.huawei.dao.MyPurchaseDAO;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtilsFacturacion {

    private static final String paquete_test = "android.test.purchased";

    private static final boolean TESTING = false;
    private static final boolean CONSUMEALL = false;

    /**
     * Set only by launchPurchase and read from billing and worker threads. While it is null,
     * several outcomes are recorded to Crashlytics and analytics instead of being reported. In the
     * server-call path and in AddPurchaseTask, nothing is reported at all while it is null.
     */
    private PurchaseFinishedCallback purchaseCallback;
    /**
     * Built lazily by createBillingClient and reused while it reports ready. After destroy it
     * stays non-null but not ready, so the next connection attempt builds a new client.
     */
    private BillingClient billingClient = null;

    /**
     * These six product ids are the whole list that getSkus queries. handlePurchase sends the
     * first sku of a purchase to the server as prod_id.
     */
    private final String bromas_1 = "bromas1";
    private final String bromas_3 = "bromas3";
    private final String bromas_7 = "bromas7";
    private final String bromas_15 = "bromas15";
    private final String bromas_30 = "bromas30";
    private final String bromas_60 = "bromas60";
    /**
     * Caps reconnect attempts after a disconnect. numIntentos is set to zero only in the
     * constructor, so the ten attempts are shared by every call made on this instance.
     */
    private final int numMaxIntentos = 10;
    private final Context context;
    private final Set<String> purchasesHandled = new HashSet<>();

    private int numIntentos = 0;

    public static List<com.android.billingclient.api.SkuDetails> skuDetailsListSubs_cache;
    public static List<com.android.billingclient.api.SkuDetails> skuDetailsListPurchases_cache;
    /**
     * Maps a sku to its price in micros as a decimal string. For example, a price of 1.99 is
     * stored as "1990000". Written by getSkus and read when a receipt is built.
     */
    Map<String, String> pricesMap = new HashMap<String, String>();

    /**
     * The stored context is used for SharedPreferences and analytics, even in methods that receive
     * a different context argument.
     */
    public PurchaseUtilsFacturacion(Context context){
        numIntentos = 0;
        this.context = context;
    }

    /**
     * Connects the billing client and, on every setup callback, first notifies the caller and then
     * replays owned in-app purchases through the same signature check and handlePurchase path used
     * for new purchases. startConnection is called on each invocation, including when an existing
     * ready client is reused. A disconnect schedules a retry on a new thread, and that retry
     * reruns this method with the same callback, so the callback can fire more than once.
     */
    private void createBillingClient(Context context, BillingClientCallBack callback){

        try {
            // A client that is still ready is kept, which also keeps its listener. A missing or
            // disconnected client is replaced by a new one wired to purchasesUpdatedListener.
            if ((billingClient == null) || (billingClient.isReady() == false)) {
                billingClient = BillingClient
                        .newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(purchasesUpdatedListener)
                        .build();
            }

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult billingResult) {

                    // The caller is notified before the setup result is inspected, so callers
                    // receive failed setups too. getPurchases, for example, will still try to
                    // query products on a failed setup.
                    callback.billingClientCreated(billingResult);

                    // This replays purchases the store still lists as owned, such as ones bought
                    // earlier and never consumed. The token record in handlePurchase keeps each
                    // token from being posted to the server twice.
                    billingClient.queryPurchasesAsync(
                            BillingClient.SkuType.INAPP,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult responseCode, List<com.android.billingclient.api.Purchase> purchases) {
                                    Log.d("aqui","aqui");

                                    // Response code 0 is BillingResponseCode.OK. Any other code,
                                    // or a null list, skips the replay silently.
                                    if (responseCode.getResponseCode() == 0 && purchases != null) {
                                        for (com.android.billingclient.api.Purchase purchase : purchases) {

                                            // The first purchase that fails the signature check
                                            // reports an error and stops the loop. Purchases after
                                            // it in the list are not handled on this pass.
                                            if (! PurchaseSecurity.verifyValidSignature( purchase.getOriginalJson(), purchase.getSignature())) {

                                                PurchaseFinishedCallback purchablecallback = purchaseCallback;

                                                if ((purchablecallback != null)) {
                                                    purchaseCallback.onPurchaseFinished(true);
                                                } else {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdatedNull: "+ responseCode.getDebugMessage()));
                                                    try {
                                                        JSONObject jsonObj = new JSONObject();
                                                        jsonObj.put("Error_Message",responseCode.getDebugMessage());
                                                        Utils.sendEventAnalyticsWithParams(context,"Purchase_PurchaseUpdatedNull", jsonObj);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                break;
                                            }
                                            handlePurchase(purchase);
                                        }
                                    }
                                }
                            });

                    // The purchase history result is only logged and is not passed on to
                    // handlePurchase.
                    billingClient.queryPurchaseHistoryAsync(
                            BillingClient.SkuType.INAPP,
                            new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult responseCode, List<PurchaseHistoryRecord> purchases) {
                                    Log.d("aqui","aqui");
                                }
                            });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    try {
                        // Each retry waits 500 ms on its own thread, increments the shared counter
                        // and reconnects. Once numIntentos reaches 10, only an analytics event is
                        // sent and no further reconnection is tried.
                        if (numIntentos < numMaxIntentos) {
                            // Retry the connection after a short delay
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        sleep(500);
                                        numIntentos += 1;
                                        createBillingClient(context, callback);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_CreateBillingDiscThread: "+ e.getLocalizedMessage()));
                                        try {
                                            JSONObject jsonObj = new JSONObject();
                                            jsonObj.put("Error_Message",e.getLocalizedMessage());
                                            Utils.sendEventAnalyticsWithParams(context,"Error_Purchase_CreateBillingDiscThread", jsonObj);
                                        } catch (JSONException es) {
                                            es.printStackTrace();
                                        }
                                    }
                                }
                            }.start();
                        } else {
                            Utils.sendEventAnalytics(context,"Purchase_CreateBillingDiscMax");

                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_CreateBillingDisc: "+ e.getLocalizedMessage()));
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("Error_Message",e.getLocalizedMessage());
                            Utils.sendEventAnalyticsWithParams(context,"Purchase_CreateBillingDisc", jsonObj);
                        } catch (JSONException es) {
                            es.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_CreateBillingError: "+ e.getLocalizedMessage()));
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Error_Message",e.getLocalizedMessage());
                Utils.sendEventAnalyticsWithParams(context,"Error_Purchase_CreateBilling", jsonObj);
            } catch (JSONException es) {
                es.printStackTrace();
            }
        }


    }

    /**
     * Queries details for the six packs of the given sku type, such as
     * BillingClient.SkuType.INAPP. It needs a connected billingClient, which is why it is called
     * only from a setup callback. Prices are cached into pricesMap before the callback runs. When
     * the store returns a null list, the callback is never invoked and the failure goes only to
     * Crashlytics and the "Compra_Fallida" event.
     */
    private void getSkus(String tipo, final SkuReceivedCallBack callback) {
        //InApps
        List<String> skuList = new ArrayList<>();
        skuList.add(bromas_1);
        skuList.add(bromas_3);
        skuList.add(bromas_7);
        skuList.add(bromas_15);
        skuList.add(bromas_30);
        skuList.add(bromas_60);

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(tipo);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                        if (skuDetailsList!=null) {
                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                com.android.billingclient.api.SkuDetails skuDetails = skuDetailsList.get(i);
                                if (null != skuDetails) {

                                    // getPriceAmountMicros is the price times 1,000,000, stored as
                                    // a string. For example, 0.99 is stored as "990000".
                                    pricesMap.put(skuDetails.getSku(), Long.toString(skuDetails.getPriceAmountMicros()));
                                    Log.v("", "Sku details: " + skuDetails);
                                }
                            }

                            // A list is passed on even when the response code is not OK, so
                            // callers must check the BillingResult themselves.
                            if (callback!=null) {
                                callback.skuReceived(skuDetailsList, responseCode);
                            }
                        }
                        else{
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_SkuListNull: "+ responseCode.getDebugMessage()));

                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("Error_Message",responseCode.getDebugMessage());
                                Utils.sendEventAnalyticsWithParams(context,"Compra_Fallida", jsonObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    /**
     * Connects, fetches product details of the given type and hands them to callback. If a
     * disconnect retry later sets up the client again, the whole query runs again and callback can
     * receive a second result.
     */
    public void getPurchases(final String inapp, Context context, final QueryProductsCallback callback) {

        createBillingClient(context, new BillingClientCallBack() {
            @Override
            public void billingClientCreated(BillingResult result) {
                getSkus(inapp, new SkuReceivedCallBack() {
                    @Override
                    public void skuReceived(List<com.android.billingclient.api.SkuDetails> skuList, BillingResult result) {
                        callback.onProductsReceived(skuList, result);
                    }
                });
            }
        });

    }

    /**
     * The empty callback means this call only connects the client and replays owned in-app
     * purchases through handlePurchase.
     */
    public void checkPurchases(Context context) {

        createBillingClient(context,new BillingClientCallBack(){

            @Override
            public void billingClientCreated(BillingResult result) {
            }
        });

    }

    /**
     * Settles one purchase at most once per stored token. A PURCHASED purchase is posted to the
     * server on a new thread, reported to purchaseCallback and consumed on an OK reply. Any other
     * state is only recorded to Crashlytics and analytics.
     */
    private void handlePurchase(final com.android.billingclient.api.Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();

        // Verificar en SharedPreferences si ya se procesó esta compra
        if (isPurchaseAlreadyHandled(purchaseToken)) {
            Log.e("ContentValues", "Compra ya procesada previamente (SharedPreferences), ignorando duplicado");
            return;
        }

        // Marcar como procesada en SharedPreferences
        markPurchaseAsHandled(purchaseToken);
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
            // The server call and every callback in this branch run on this worker thread. UI code
            // receiving onPurchaseFinished must switch threads itself.
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject receipt = new JSONObject();
                        // If building the receipt fails, the error is recorded and the request is
                        // still sent with whatever the receipt holds.
                        try {
                            receipt.put("SignedData", purchase.getOriginalJson());
                            receipt.put("Signature", purchase.getSignature());
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleReceipt: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("OriginalPurchase", purchase.getOriginalJson());
                                jsonObj.put("SignaturePurchase", purchase.getSignature());

                                Utils.sendEventAnalyticsWithParams(context, "Error_Purchase_HandleReceipt", jsonObj);
                            } catch (JSONException es) {
                                es.printStackTrace();
                            }
                        }

                        JSONObject request = new JSONObject();
                        request.put("uv", "jokesphone");
                        // Only the first sku of the purchase is reported. An empty sku list throws
                        // here and ends in the outer catch.
                        request.put("prod_id", purchase.getSkus().get(0));
                        request.put("did", Utils.getDID(context));
                        request.put("method", "gplay");
                        request.put("receipt", receipt);
                        // If getSkus has not cached this sku, pricesMap returns null and
                        // JSONObject.put removes the key. price_micro is then absent, and
                        // optString later yields "".
                        request.put("price_micro", pricesMap.get(purchase.getSkus().get(0)));
                        request.put("currency", DataStore.CURRENCY);

                        final JSONObject jsonResponse = (JSONObject) Request.postRequestCrypt("/lua/jokesphone/user/purchase", request, context);
                        if (jsonResponse != null) {
                            // optString returns "" when "res" is missing, so only an explicit OK,
                            // in any letter case, counts as success.
                            if (jsonResponse.optString("res").equalsIgnoreCase("OK")) {
                                if ((purchaseCallback != null)) {
                                    // Success is reported here, and
                                    // consumePurchaseResponseListener reports again after
                                    // consumption. A callback can therefore receive two results
                                    // for one purchase.
                                    purchaseCallback.onPurchaseFinished(false);
                                }

                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("OriginalPurchase", purchase.getOriginalJson());
                                    jsonObj.put("SignaturePurchase", purchase.getSignature());

                                    Utils.sendEventAnalyticsWithParams(context,"Purchase_HandleReceiptOK", jsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("MKT_Paquete", purchase.getSkus().get(0));
                                    Log.d("Purchase", "Purchase_HandleReceiptOK: "+purchase.getSkus().get(0));
                                    // The sku becomes part of the event name. For example, a
                                    // purchase of bromas7 sends
                                    // "MKT_Compra_Exitosa_Bromas_bromas7".
                                    Utils.sendEventAnalyticsWithParams(context,"MKT_Compra_Exitosa_Bromas_"+purchase.getSkus().get(0), jsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("MKT_Paquete", purchase.getSkus().get(0));
                                    jsonObj.put("MKT_Universo", "jokesphone");
                                    jsonObj.put("MKT_Moneda", request.optString("currency"));
                                    jsonObj.put("MKT_Valor", request.optString("price_micro"));
                                    Utils.sendEventAnalyticsWithParams(context,"MKT_Compra", jsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Consumption runs only after the server accepts the receipt. It
                                // frees the in-app product so it can be bought again, and a
                                // rejected purchase stays owned and unconsumed.
                                consumePurchase(purchase);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleReceiptKO: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("OriginalPurchase", purchase.getOriginalJson());
                                    jsonObj.put("SignaturePurchase", purchase.getSignature());

                                    Utils.sendEventAnalyticsWithParams(context,"Purchase_HandleReceiptKO", jsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if ((purchaseCallback != null)) {
                                    purchaseCallback.onPurchaseFinished(true);
                                }
                            }

                        } else {

                            // When the server returns nothing, the failure is only recorded and
                            // purchaseCallback is not called.
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_ReceivedNull: json: " + purchase.getOriginalJson() + " signatura: " + purchase.getSignature()));
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("OriginalPurchase", purchase.getOriginalJson());
                                jsonObj.put("SignaturePurchase", purchase.getSignature());

                                Utils.sendEventAnalyticsWithParams(context,"Error_Purchase_ReceivedNull", jsonObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception e){
                        // Any exception in the request path lands here, including a JSON error
                        // while building the request or a failed post. It is recorded, but no
                        // result reaches purchaseCallback.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleReceiptCatch: json: "+ purchase.getOriginalJson()+" signatura: "+ purchase.getSignature() + " error:" + e.getLocalizedMessage()));
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("OriginalPurchase",  purchase.getOriginalJson());
                            jsonObj.put("SignaturePurchase", purchase.getSignature());
                            jsonObj.put("Error_Message",e.getLocalizedMessage());
                            Utils.sendEventAnalyticsWithParams(context,"Error_Purchase_HandleReceiptCatch", jsonObj);
                        } catch (JSONException es) {
                            es.printStackTrace();
                        }

                    }
                }
            }.start();
        }
        else {
            // Non-purchased states, such as a pending purchase, are recorded and not reported to
            // purchaseCallback. Their token has already been marked as handled.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_HandleNotPurchased: json: "+ purchase.getOriginalJson()+" signatura: "+ purchase.getSignature()));
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("OriginalPurchase",  purchase.getOriginalJson());
                jsonObj.put("SignaturePurchase", purchase.getSignature());

                Utils.sendEventAnalyticsWithParams(context,"Purchase_HandleNotPurchased", jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Asks the store to consume the purchase by its token. The outcome arrives in
     * consumePurchaseResponseListener.
     */
    private void consumePurchase(com.android.billingclient.api.Purchase purchase) {

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, consumePurchaseResponseListener);
    }

    private final ConsumeResponseListener consumePurchaseResponseListener =
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if ((purchaseCallback != null) ){
                        // The error flag is true for any response code other than OK. Without a
                        // callback, the result goes to Crashlytics and analytics together with the
                        // token.
                        purchaseCallback.onPurchaseFinished(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK);
                    }

                    else
                    {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_ConsumeResponseNull: "+ billingResult.getDebugMessage()+ " token: "+ purchaseToken));
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("Error_Message",billingResult.getDebugMessage());
                            jsonObj.put("Token",purchaseToken);
                            Utils.sendEventAnalyticsWithParams(context,"Error_Purchase_ConsumeResponseNull", jsonObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };



    /**
     * Acknowledges a purchase without consuming it. The result reaches purchaseCallback with the
     * same error-flag convention as consumption.
     */
    private void acknowledgePurchase(com.android.billingclient.api.Purchase purchase) {

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        AcknowledgePurchaseResponseListener listener =
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {

                        if ((purchaseCallback != null)) {
                            purchaseCallback.onPurchaseFinished(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK);
                        }
                        else
                        {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_AcknowlCallNull:  "+ billingResult.getDebugMessage()));
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("Error_Message",billingResult.getDebugMessage());
                                Utils.sendEventAnalyticsWithParams(context,"Purchase_AcknowlCallNull", jsonObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Ends the connection and clears the in-memory set. The persisted tokens in
     * "processed_purchases" are kept, so settled purchases stay skipped after a reconnect.
     */
    public void destroy(){
        if (billingClient != null) {
            billingClient.endConnection();

        }
        purchasesHandled.clear();
    }

    /**
     * Connects, stores callback as purchaseCallback and opens the store's purchase screen for
     * product. The outcome arrives later in purchasesUpdatedListener. A null product sets the
     * callback but shows nothing and reports nothing.
     */
    public void launchPurchase(final Activity activity, final com.android.billingclient.api.SkuDetails product, final PurchaseFinishedCallback callback){
        createBillingClient(activity,new BillingClientCallBack(){
            @Override
            public void billingClientCreated(final BillingResult result) {
                try
                {
                    // The callback is stored before the flow starts, so the listeners that fire
                    // after the purchase can reach it.
                    purchaseCallback=callback;

                    if (product != null) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(product)
                                .build();
                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }

                }
                catch (Exception e){

                    // result is the setup result, so the report pairs the connection message with
                    // the exception from launching the flow.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_BillingCreatCatch:  "+ result.getDebugMessage() + " "+e.getLocalizedMessage()));
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("Error_Message", result.getDebugMessage());
                        jsonObj.put("Token", e.getLocalizedMessage());
                        Utils.sendEventAnalyticsWithParams(context,"Error_Purchase_BillingCreatCatch", jsonObj);
                    } catch (JSONException es) {
                        es.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Registered on every client built by createBillingClient and called by the library after a
     * purchase flow. A successful list goes through the same signature check and handlePurchase
     * path as the replay in createBillingClient.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, final List<com.android.billingclient.api.Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {


                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    // The first purchase with an invalid signature reports an error and ends the
                    // loop. Later purchases in the same update are not handled.
                    if (!PurchaseSecurity.verifyValidSignature(purchase.getOriginalJson(),purchase.getSignature()))
                    {

                        PurchaseFinishedCallback purchablecallback = purchaseCallback;

                        if ((purchablecallback!= null)){
                            purchaseCallback.onPurchaseFinished(true);
                        }

                        else
                        {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdatedNull: "+ billingResult.getDebugMessage()));
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("Error_Message",billingResult.getDebugMessage());
                                Utils.sendEventAnalyticsWithParams(context,"Purchase_PurchaseUpdatedNull", jsonObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                    handlePurchase(purchase);

                }

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // User cancelled the purchase: nothing to report
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                // A user cancel reports nothing, and an already owned item is only recorded to
                // Crashlytics. In both cases purchaseCallback is not called, so a waiting screen
                // gets no result from this listener.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdatedAlready: "+ billingResult.getDebugMessage()));

            } else {
                // All other response codes are recorded to Crashlytics and analytics with the
                // library's debug message.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Purchase_PurchaseUpdated: "+ billingResult.getDebugMessage()));
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Error_Message",billingResult.getDebugMessage());
                    Utils.sendEventAnalyticsWithParams(context,"Purchase_PurchaseUpdated", jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Receives the product list from getPurchases. The list can be non-null even when response is
     * not OK.
     */
    public interface QueryProductsCallback {
        void onProductsReceived(List<com.android.billingclient.api.SkuDetails>  products,BillingResult response);
    }

    /**
     * error is true for failure and false for success. One purchase can produce more than one
     * call.
     */
    public interface PurchaseFinishedCallback {
        void onPurchaseFinished(boolean error);
    }



    /**
     * Internal hand-off from getSkus. It runs only when the store returns a non-null list.
     */
    interface SkuReceivedCallBack{
        void skuReceived(List<com.android.billingclient.api.SkuDetails>  skuList,BillingResult result);
    }

    /**
     * Internal hand-off from createBillingClient, called on each billing setup whatever its result
     * code.
     */
    interface BillingClientCallBack{
        void billingClientCreated(BillingResult result);
    }

    /**
     * Posts a receipt through MyPurchaseDAO in the background and reports the inverted DAO result
     * to purchaseCallback on the main thread. onPostExecute calls purchaseCallback without a null
     * check, so it expects launchPurchase to have set it.
     */
    private class AddPurchaseTask  extends AsyncTask<Void,Void,Void>
    {
        private final String product_id;
        private final String sku;
        private final String orderID;
        private JSONObject receipt;
        private boolean mResult = false;
        private final com.android.billingclient.api.Purchase mPurchase;

        public AddPurchaseTask( final String product_id, JSONObject receipt,final com.android.billingclient.api.Purchase purchase, float price, String mSku, String mOrderID) {
            this.product_id = product_id;
            this.receipt = receipt;
            this.mPurchase = purchase;
            this.sku = mSku;
            this.orderID = mOrderID;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try
            {

                String did = Utils.getDID(context);
                // The debug flag is switched on just to log the receipt and then left false,
                // whatever its earlier value.
                DataStore.DBG = true;
                if (DataStore.DBG) Log.v("receipt", receipt.toString());

                DataStore.DBG = false;
                // The price is looked up by sku in pricesMap, and the value is null if getSkus
                // never cached it. An exception leaves mResult false, which is reported as an
                // error.
                mResult = MyPurchaseDAO.addPurchase(did, "gplay", receipt, product_id, pricesMap.get(sku), DataStore.CURRENCY, context);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Integer.valueOf throws NumberFormatException for null, empty or non-numeric input. For
         * example, "42" gives true while "4.2" and "" give false.
         */
        public boolean isInteger(String s) {
            try {
                Integer.valueOf(s);
            } catch(NumberFormatException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("jokesphone_prefs",Context.MODE_PRIVATE);
            int count = sharedPreferences.getInt("purchaseChecksCounter",0);

            // mResult true means the DAO stored the purchase, so the error flag is its negation.
            purchaseCallback.onPurchaseFinished(!mResult);
        }
    }

    /**
     * The default of false means an unseen token is treated as not yet handled.
     */
    private boolean isPurchaseAlreadyHandled(String purchaseToken) {
        SharedPreferences prefs = context.getSharedPreferences("processed_purchases", Context.MODE_PRIVATE);
        return prefs.getBoolean(purchaseToken, false);
    }

    private void markPurchaseAsHandled(String purchaseToken) {
        SharedPreferences prefs = context.getSharedPreferences("processed_purchases", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk later. A following
        // isPurchaseAlreadyHandled in the same process already sees the token.
        prefs.edit().putBoolean(purchaseToken, true).apply();
    }

}
