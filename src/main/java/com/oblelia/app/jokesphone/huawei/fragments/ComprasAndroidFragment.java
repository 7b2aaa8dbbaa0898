/*
 * A shop screen that lists in-app products in a two-column grid and launches a purchase on tap.
 * onCreateView starts a performance trace and asks DataStore for the status that toggles the promo
 * banner. It also asks PurchaseUtilsFacturacion for "inapp" products, sorts them by price and
 * binds them to ComprasAndroidAdapter on the UI thread. A successful purchase records a review
 * trigger and returns the host ViewPager to page 0; a failed one shows a toast. The trace runs
 * from creation or resume until pause, and the billing helper is destroyed in onDestroy.
 */
package com.oblelia.app.jokesphone.huawei.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.adapter.ComprasAndroidAdapter;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.PurchaseUtilsFacturacion;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComprasAndroidFragment extends Fragment {
    private final String TAG = "ComprasFragment";

    //Variables Generales
    private Context context;
    private Activity activity;
    /**
     * Null until the product callback fills it; both adapters read this same list.
     */
    private List<SkuDetails> itemsToBuy;
    private ArrayList<String> itemsToBuyIDs;
    private LinearLayout layout_promo;
    private PurchaseUtilsFacturacion purchase_utils;
    private ProgressBar progressBar;

    /**
     * Null means no trace is running: onPause stops and clears it, and onResume starts a new one
     * only in that case.
     */
    private Trace comprasTrace;

    public static ComprasAndroidFragment newInstance() {
        return new ComprasAndroidFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.compras_activity, container, false);

        comprasTrace = FirebasePerformance.getInstance().newTrace("Screen_Shop");
        comprasTrace.start();

        context = getContext();
        activity = getActivity();

        progressBar = view.findViewById(R.id.progressBar1);
        layout_promo = view.findViewById(R.id.promo_banner);
        RecyclerView recycler = view.findViewById(R.id.recyclerCompras);
        int spanCount = 2;
        GridLayoutManager manager = new GridLayoutManager(context, spanCount);
        recycler.setLayoutManager(manager);
        recycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Runs on every layout pass and turns nested scrolling off when all items are laid out at
        // once. For example, 4 children for 4 items disables it, and 6 children for 10 items
        // enables it.
        recycler.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            GridLayoutManager lManager = (GridLayoutManager) recycler.getLayoutManager();
            if (lManager == null) return;
            if (lManager.getChildCount() >= lManager.getItemCount()) {
                recycler.setNestedScrollingEnabled(false);
            } else {
                recycler.setNestedScrollingEnabled(true);
            }
        });

        //Mostramos el ProgressBar
        progressBar.setVisibility(View.VISIBLE);
        // The banner change goes through runOnUiThread so the view is touched on the UI thread,
        // whichever thread delivers the status.
        DataStore.get_status(context, status -> {
            final Boolean promo = status.isHas_promo();
            status.isAdmob();
            activity.runOnUiThread(() -> {
                layout_promo.setVisibility(promo ? View.VISIBLE : View.GONE);
            });
        });
        Utils.sendEventAnalytics(context, "MKT_Compras");
        purchase_utils = new PurchaseUtilsFacturacion(activity);
        purchase_utils.getPurchases("inapp", activity, (itemsToPurchase, result) -> {
            // On a non-OK response or a null list only an error is logged, and the progress bar
            // stays visible.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && itemsToPurchase != null) {
                // Ascending by price in micros, so 990000 (0.99) comes before 4990000 (4.99);
                // Long.compare avoids the overflow a subtraction could cause.
                Collections.sort(itemsToPurchase, (o1, o2) -> Long.compare(o1.getPriceAmountMicros(), o2.getPriceAmountMicros()));
                itemsToBuy = itemsToPurchase;
                activity.runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    ComprasAndroidAdapter rvAdapter = new ComprasAndroidAdapter(this.itemsToBuy, skuDetails -> {
                        purchase_utils.launchPurchase(activity, skuDetails, sError -> {
                            if (!sError) {

                                Utils.setReview(context, "Compra");
                                Log.e(TAG, "Llamando a goToListFragment desde el fragment");
                                // After 300 ms the activity's ViewPager scrolls smoothly to page
                                // 0; if the activity has no such view, nothing happens.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    ViewPager viewPager = activity.findViewById(R.id.viewpager);
                                    if (viewPager != null) {
                                        viewPager.setCurrentItem(0, true);
                                    }
                                }, 300);
                            } else Toast.makeText(context, R.string.compra_fallida, Toast.LENGTH_SHORT).show();
                        });
                    });
                    recycler.setAdapter(rvAdapter);
                });
            } else {
                Log.e(TAG, "Error al cargar productos: " + result.getDebugMessage());
            }
        });

        // Defaults to false; when set, the review prompt is shown each time this view is created.
        Boolean showReview = context.getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE)
                .getBoolean("showReview", false);
        if (showReview) Utils.showReview(activity);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the restart on the first resume, because onCreateView already started a trace.
        if (comprasTrace == null) {
            comprasTrace = FirebasePerformance.getInstance().newTrace("Screen_Shop");
            comprasTrace.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (comprasTrace != null) {
            comprasTrace.stop();
            comprasTrace = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the view was never created, since the helper is only built in onCreateView.
        if (purchase_utils != null) {
            purchase_utils.destroy();
        }
    }

    /**
     * A list adapter over the same itemsToBuy list, with a tap-to-buy flow that only records the
     * review trigger on success and does not switch pages.
     */
    private class HAdapter extends BaseAdapter {

        Activity activity;
        PurchaseUtilsFacturacion purchase_utils;

        public HAdapter(Activity activity, PurchaseUtilsFacturacion purchase_utils) {
            this.activity = activity;
            this.purchase_utils = purchase_utils;
        }

        @Override
        public int getCount() {
            // Reports zero items while the product list has not arrived.
            if (itemsToBuy != null) {
                return itemsToBuy.size();
            } else return 0;
        }

        @Override
        public Object getItem(int position) {
            return itemsToBuy.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compra_pack, null);
            TextView title = v.findViewById(R.id.popular);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            SkuDetails skuDetails = itemsToBuy.get(position);

            // Positions follow the price-sorted order, so the third item is labelled popular and
            // the sixth best price. Other rows use INVISIBLE rather than GONE, so the label's
            // space is kept and rows keep the same height.
            if (position == 2 || position == 5) {
                title.setVisibility(View.VISIBLE);
                title.setText(position == 2 ? R.string.popular : R.string.bestPrice);
            } else title.setVisibility(View.INVISIBLE);

            v.setOnClickListener(view -> {
                purchase_utils.launchPurchase(activity, skuDetails, sError -> {
                    if (!sError) {
                        Utils.setReview(context, "Compra");
                    } else Toast.makeText(context, R.string.compra_fallida, Toast.LENGTH_SHORT).show();
                });
            });

            return v;
        }
    }
}
