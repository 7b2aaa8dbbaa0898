/*
 * Checks the user's in-app purchases through IabHelper, reports each owned item to a server,
 * consumes it when the report succeeds, and loads the six products' prices. Control runs from
 * setup to an owned-inventory query (mGotInventoryListener), then one AddPurchaseTask per owned
 * item, then consumption (mConsumeFinishedListener), which queries owned items again only while
 * firstChecking is still set. Both inventory paths end in queryItemsForPurchase, which fills
 * pricesMap and itemsToBuy from the store's SkuDetails. checkPurchases repeats the check every ten
 * seconds, at most ten times, and adds unfinished rounds to the purchaseChecksCounter preference.
 * Once that counter reaches 100, AddPurchaseTask consumes a purchase even when reporting it fails.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.oblelia.app.jokesphone.huawei.dao.MyPurchaseDAO;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.IabHelper;
import com.oblelia.app.jokesphone.huawei.utils.IabResult;
import com.oblelia.app.jokesphone.huawei.utils.Inventory;
import com.oblelia.app.jokesphone.huawei.utils.Purchase;
import com.oblelia.app.jokesphone.huawei.utils.SkuDetails;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtils {
    private final String TAG = "ComprasActivity";
    private IabHelper mHelper;
    private final Activity activity;
    /**
     * Set true when setup succeeds and cleared once an owned-inventory result has been handled.
     * While it is true, each successful consumption starts another owned-inventory query.
     */
    private boolean firstChecking = false;
    public PurchaseUtils(Activity activity) {
        this.activity = activity;
    }
    /**
     * Filled by mQueryFinishedListener only with products the store returned details for. It stays
     * null until the first successful price query.
     */
    private ArrayList<SkuDetails> itemsToBuy;
    private ArrayList<String> itemsToBuyIDs;
    /**
     * Maps product id to the price in micros as a string, so a 0.99 price is stored as 990000.
     * AddPurchaseTask looks prices up by sku, and a sku missing from the map yields null.
     */
    Map<String, String> pricesMap = new HashMap<>();

    private final String bromas_1 = "bromas1_huawei";
    private final String bromas_3 = "bromas3_huawei";
    private final String bromas_7 = "bromas7_huawei";
    private final String bromas_15 = "bromas15_huawei";
    private final String bromas_30 = "bromas30_huawei";
    private final String bromas_60 = "bromas60_huawei";
    /**
     * Called only when the owned inventory came back empty. A failed setup, a failed query or a
     * non-empty inventory never calls it.
     */
    CallBackCheckFinished checkFinishedListener;
    interface CallBackCheckFinished{
        void onCheckFinished();
    }

    private final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(@NonNull IabResult result,
                                                     Inventory inventory) {
                    // On failure itemsToBuy and pricesMap keep whatever an earlier query left in
                    // them.
                    if (result.isFailure()) {
                        Log.d(TAG, "Failed to query inventory. Code:" + result.getResponse() + " Message: " + result.getMessage());
                    } else {
                        Log.d(TAG, "Query inventory succeed");
                        itemsToBuy = new ArrayList<>();
                        // Walks the requested ids in order and keeps only those the store knows.
                        // The shared currency is overwritten by each product found, so the last
                        // one wins.
                        for (int i = 0; i < itemsToBuyIDs.size(); i++) {
                            Log.d(TAG, "itemsToBuyIDs["+i+"] = " + itemsToBuyIDs.get(i));
                            SkuDetails skuDetails = inventory.getSkuDetails(itemsToBuyIDs.get(i));

                            if (skuDetails != null) {
                                Utils.setCurrency(skuDetails.getCurrencyCode());
                                pricesMap.put(itemsToBuyIDs.get(i), skuDetails.getPriceMicros());
                                Log.v("", "Sku details: " + skuDetails);
                                itemsToBuy.add(skuDetails);
                            }
                        }
                    }
                }
            };

    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    Log.d(TAG, "Query my inventory finished.");
                    if (mHelper == null) return;
                    if (result.isFailure()) {
                        Log.d(TAG, "Failed to query my inventory. Code:" + result.getResponse() + " Message: " + result.getMessage());
                    } else {
                        Log.d(TAG, "Query my inventory was successful.");
                        // An empty inventory ends the check: prices are loaded and the finished
                        // callback fires. In checkPurchases that callback stops further rounds and
                        // resets the counter.
                        if (inventory.getAllOwnedSkus().isEmpty()) {
                            Log.d(TAG, "La lista de productos del usuario est\ufffd vac\ufffda");
                            firstChecking = false;
                            queryItemsForPurchase();
                            if(checkFinishedListener != null){
                                checkFinishedListener.onCheckFinished();
                            }
                        } else {
                            // check for items to consume
                            Log.d(TAG, "Hay items que consumir");
                            // Each owned purchase is sent to the server on its own AsyncTask, with
                            // a receipt built from its original JSON and signature. A purchase
                            // whose JSON does not parse is skipped for this round.
                            for (int i = 0; i < inventory.getAllOwnedSkus().size(); i++) {
                                Purchase purchaseX = inventory.getPurchase(inventory.getAllOwnedSkus().get(i));
                                String product_id = "";
                                try {
                                    JSONObject jsonObject = new JSONObject(purchaseX.getOriginalJson());
                                    product_id = jsonObject.optString("productId");
                                    JSONObject jsonObject1 = MyPurchaseDAO.getGPlayReceipt(purchaseX.getOriginalJson(), purchaseX.getSignature());
                                    AddPurchaseTask addPurchaseTaskX = new AddPurchaseTask(product_id,jsonObject1, purchaseX,0,purchaseX.getSku(),purchaseX.getOrderId());
                                    addPurchaseTaskX.execute();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Cleared here, so a consumption that finishes after this point starts
                            // no further owned-inventory query. The finished callback is not
                            // called on this path, so checkPurchases keeps scheduling rounds.
                            firstChecking = false;
                            queryItemsForPurchase();
                        }
                    }
                }
            };
    private final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    if (result.isSuccess()) {
                        Log.d(TAG, "Consumption of " + purchase.getSku() + " successful");
                        String purchase_type = "";
                        if (purchase.getSku().contains("bromas")) {

                            purchase_type = purchase.getSku().replace("bromas", "");
                            purchase_type = purchase_type.trim();
                        }
                        String product_id = "";
                        try {
                            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                            product_id = jsonObject.optString("productId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // While the first check is still active, each consumption queries owned
                        // items again so that any remaining ones get processed. Exceptions from
                        // the query are only printed.
                        if(firstChecking) {
                            try {
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    } else {
                        Log.d(TAG, "Error while consuming. Code:" + result.getResponse() + " Message: " + result.getMessage());
                    }

                }
            };

    public void initCheckingPurchases(CallBackCheckFinished checkFinishedListener, Activity activity) {
        this.checkFinishedListener = checkFinishedListener;
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(activity, base64EncodedPublicKey ).
                enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(@NonNull IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                }
                else {
                    Log.d(TAG, "Hooray, IAB is fully set up!");
                    // Marks the first check as active before the owned-inventory query, which also
                    // asks for details of the six product ids.
                    firstChecking = true;
                    List<String> skuList = new ArrayList<>();
                    skuList.add(bromas_1);
                    skuList.add(bromas_3);
                    skuList.add(bromas_7);
                    skuList.add(bromas_15);
                    skuList.add(bromas_30);
                    skuList.add(bromas_60);
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            }
        });
    }

    /**
     * Loads store details for the same six product ids. The result only fills itemsToBuy and
     * pricesMap and starts nothing else.
     */
    private void queryItemsForPurchase() {
        itemsToBuyIDs = new ArrayList<>();
        itemsToBuyIDs.add(bromas_1);
        itemsToBuyIDs.add(bromas_3);
        itemsToBuyIDs.add(bromas_7);
        itemsToBuyIDs.add(bromas_15);
        itemsToBuyIDs.add(bromas_30);
        itemsToBuyIDs.add(bromas_60);
        mHelper.queryInventoryAsync(true, itemsToBuyIDs, mQueryFinishedListener);
    }

    /**
     * Reports one owned purchase to the server in the background. Back on the main thread it
     * consumes the purchase if the report succeeded, or if purchaseChecksCounter has reached 100,
     * so a purchase whose report keeps failing is consumed after enough unfinished check rounds.
     */
    private class AddPurchaseTask extends AsyncTask<Void, Void, Void> {
        private boolean mResult = false;
        private final String product_id;
        private JSONObject receipt;
        private final Purchase mPurchase;
        private final String sku;
        private final String orderID;

        public AddPurchaseTask(String product_id, JSONObject receipt, Purchase mPurchase, float mtext, String sku, String orderID) {
            this.product_id = product_id;
            this.receipt = receipt;
            this.mPurchase = mPurchase;
            this.sku = sku;
            this.orderID = orderID;
        }

        protected Void doInBackground(Void... args) {
            try {
                String did = Utils.getDID(activity);
                // Turns debug logging on just long enough to log the receipt, then off again
                // before the DAO call.
                DataStore.DBG = true;
                if (DataStore.DBG) Log.v("receipt", receipt.toString());
                DataStore.DBG = false;
                // Any exception leaves mResult false, which onPostExecute handles the same way as
                // a failed report.
                mResult = MyPurchaseDAO.addPurchase(did, "gplay", receipt, product_id, pricesMap.get(sku), Utils.getCurrency(), activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(Void result) {
            SharedPreferences prefs = activity.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
            // The counter totals the check rounds that checkPurchases ran without finishing. Ten
            // sessions that each end after ten unfinished rounds bring it to 100.
            int counter = prefs.getInt("purchaseChecksCounter", 0);
            if (mResult) {
                try {
                    // flagEndAsync clears the helper's in-progress flag, so consumeAsync is not
                    // rejected while another async operation is still marked as running.
                    if (mHelper != null) mHelper.flagEndAsync();
                    mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
                    int item_value = Integer.parseInt(pricesMap.get(sku));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Set after any successful report, even when the consumption step threw.
                DataStore.fromPurchase = true;
            } else {
                if(!mResult && (counter >= 100)) {
                    if (mHelper != null) mHelper.flagEndAsync();
                    mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
                    SharedPreferences.Editor editor = activity.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).edit();
                    // Resetting to 0 means the next forced consumption needs another 100
                    // unfinished rounds.
                    editor.putInt("purchaseChecksCounter", 0);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Schedules a check every 10 seconds, starting at once. Each tick only posts work to the UI
     * thread, where IabHelper setup and the callbacks run.
     */
    public static void checkPurchases(Activity activity){
        ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            // Counts the rounds started by this schedule. It lives in the Runnable, so each
            // checkPurchases call counts on its own.
            private int purchasesCheckedCounter = 0;
            public void run()
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks at 0 through 90 seconds each create a fresh PurchaseUtils and
                        // start a full check. The tick at 100 seconds shuts the schedule down and
                        // adds its 10 rounds to the stored counter.
                        if (purchasesCheckedCounter < 10) {
                            PurchaseUtils utils = new PurchaseUtils(activity);
                            utils.initCheckingPurchases(new CallBackCheckFinished() {
                                @Override
                                public void onCheckFinished() {
                                    // A check that found no owned items stops the schedule and
                                    // resets the stored counter to 0.
                                    scheduleTaskExecutor.shutdown();
                                    SharedPreferences prefs = activity.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE);
                                    prefs.edit().putInt("purchaseChecksCounter", 0).apply();
                                }
                            }, activity);
                            purchasesCheckedCounter++;
                        }else{
                            scheduleTaskExecutor.shutdown();
                            int previousCounter = activity.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).getInt("purchaseChecksCounter", 0);
                            // commit writes the new total synchronously before the tick returns.
                            SharedPreferences.Editor editor = activity.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).edit();
                            editor.putInt("purchaseChecksCounter", previousCounter+purchasesCheckedCounter);
                            editor.commit();
                        }
                    }
                });
            }
        }, 0, 10, TimeUnit.SECONDS);


    }
}
