/*
 * Shows a list of in-app products sorted by price and starts a purchase when a row is tapped.
 * onCreate sets up the toolbar and asks DataStore for status flags that show or hide the promo
 * block and the ad clause. It also asks PurchaseUtilsFacturacion for product details; an OK answer
 * is sorted, stored in itemsToBuy and handed to the inner HAdapter, which reads that shared list
 * for every row. A tap calls launchPurchase, and on success a preference flag is set and the
 * screen closes. The purchase helper created in onCreate is released in onDestroy.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.PurchaseUtilsFacturacion;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import io.michaelrocks.paranoid.Deobfuscator$jokesphone$JokesphoneandroidRelease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Billing
public class ComprasAndroidActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so the callbacks and the inner adapter can reach a Context without
     * capturing a separate reference.
     */
    private final Context context = this;
    private final String TAG = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158140332698866L);

    ProgressBar progressBar;
    LinearLayout layout_promo;
    TextView text_ad_clause;

    PurchaseUtilsFacturacion purchase_utils = null;
    /**
     * Stays null until the billing answer arrives; the adapter is created only after this is set,
     * so getCount and getView never see null.
     */
    private List<SkuDetails> itemsToBuy;
    private ArrayList<String> itemsToBuyIDs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compras_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        layout_promo = findViewById(R.id.layout_promo);
        text_ad_clause = findViewById(R.id.text_ad_clause);

        // The status answer arrives through a callback, so the visibility changes are posted with
        // runOnUiThread and the views are touched on the main thread whichever thread delivers it.
        DataStore.get_status(this, status -> {
            boolean hasPromo = status.isHas_promo();
            boolean admob = status.isAdmob();
            runOnUiThread(() -> {
                if(hasPromo) {
                    layout_promo.setVisibility(View.VISIBLE);
                }else{
                    layout_promo.setVisibility(View.GONE);
                }

                if(admob) {
                    text_ad_clause.setVisibility(View.VISIBLE);
                }else{
                    text_ad_clause.setVisibility(View.GONE);
                }
            });
        });

        Utils.sendEventAnalytics(this, Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158209052175602L));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        purchase_utils = new PurchaseUtilsFacturacion(this);
        // Only an OK response with a non-null list fills the screen; on any other answer the
        // progress bar keeps spinning and no adapter is set.
        purchase_utils.getPurchases(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158260591783154L), this, (skuDetailsList, billingResult) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                // Sorts ascending by price in micros, e.g. 990000 (0.99) comes before 4990000
                // (4.99), so row positions follow price rank and the labels placed at positions 2
                // and 5 in getView depend on this order.
                Collections.sort(skuDetailsList, (first, second) -> Long.compare(first.getPriceAmountMicros(), second.getPriceAmountMicros()));
                itemsToBuy = skuDetailsList;
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    ListView listView = findViewById(R.id.list_items);
                    listView.setAdapter(new HAdapter(ComprasAndroidActivity.this, purchase_utils));
                });
            }
        });

        // Shows the review prompt when a stored boolean is true; it defaults to false when the key
        // is missing.
        SharedPreferences prefs = context.getSharedPreferences(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158286361586930L), Context.MODE_PRIVATE);
        boolean needToShowReview = prefs.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-158359376030962L), false);
        if(needToShowReview){
            Utils.showReview(this);
        }
    }


    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the shared DataStore.active marker to 3 on every resume; the result screen sets its
        // own value of 5.
        DataStore.active = 3;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The purchase helper is assigned in onCreate, but the null check still avoids a crash if
        // the activity is destroyed before that assignment ran.
        if (purchase_utils != null) {
            purchase_utils.destroy();
        }
    }

    //action bar
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the menu is enabled but holds no items.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed and nothing else happens.
        if (id == R.id.action_settings) {
            return true;
        }

        // The up arrow goes to the parent activity in the same task instead of simply popping this
        // one.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapts the shared itemsToBuy list to rows; the row count and each row's content come from
     * that outer field, not from a copy.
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
            Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1498580446450L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1567299923186L) + itemsToBuy.size());
            return itemsToBuy.size();
        }

        @Override
        public Object getItem(int i) {
            return itemsToBuy.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so callers must rely on the position and not the id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1764868418802L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1833587895538L) + i);
            String s = itemsToBuy.get(i).getTitle();
            Log.d(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1880832535794L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1949552012530L) + s);
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // A new row is inflated for each call and the recycled view passed in is ignored.
            view = inflater.inflate(R.layout.item_list_productos, null);

            final RelativeLayout layout = view.findViewById(R.id.caja);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            // Each row is set to a tenth of the display height, e.g. 1920 px tall gives 192 px
            // rows.
            int heightLayout = (int) (height * 0.1);

            AbsListView.LayoutParams paramsLayout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightLayout);

            layout.setLayoutParams(paramsLayout);
            TextView item_escudos = view.findViewById(R.id.item_escudos);
            item_escudos.setText(s);

            try {
                // When IDs are present, a substring is removed from the product ID and the rest is
                // parsed as a count to build the row text; a parse failure is caught, and the row
                // keeps the product title set above.
                if (itemsToBuyIDs != null) {
                    String key = itemsToBuyIDs.get(i).replace(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-1983911750898L), Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-2018271489266L));
                    key = key.trim();
                    int numero = Integer.parseInt(key);
                    // A count of exactly 1 takes the singular string, and any other number takes
                    // the plural, e.g. 10 gives "10" plus the plural word.
                    if (numero == 1) {
                        item_escudos.setText(key + Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-2022566456562L) + getResources().getString(R.string.broma));
                    }else{
                        item_escudos.setText(key + Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-2031156391154L) + getResources().getString(R.string.bromas));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView item_value = view.findViewById(R.id.item_price);
            item_value.setText(itemsToBuy.get(i).getPrice());
            TextView item_popular = view.findViewById(R.id.item_popular);
            // Only the third and sixth cheapest rows get a visible label; the other rows use
            // INVISIBLE, which keeps the label's space so all rows stay aligned.
            if(i == 2 || i == 5) {
                item_popular.setVisibility(View.VISIBLE);
                if(i == 2) {
                    item_popular.setText(context.getResources().getText(R.string.popular));
                } else {
                    item_popular.setText(context.getResources().getText(R.string.bestPrice));
                }
            } else {
                item_popular.setVisibility(View.INVISIBLE);
            }
            // The row position is stored as a tag under the view's id and read back in the click
            // listener to pick the product.
            view.setTag(view.getId(), i);
            view.setOnClickListener(v -> {
                int position = (int) v.getTag(v.getId());
                final SkuDetails item = itemsToBuy.get(position);
                // The callback gets a failure flag: on success a preference flag is saved and the
                // screen closes, and on failure a short toast is shown.
                purchase_utils.launchPurchase(ComprasAndroidActivity.this, item, failed -> {
                    if (!failed) {
                        SharedPreferences prefs = context.getSharedPreferences(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-2039746325746L), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-2112760769778L), true);
                        // commit writes synchronously, so the flag is stored before finish()
                        // closes the screen.
                        editor.commit();
                        activity.finish();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.compra_fallida), Toast.LENGTH_SHORT).show();
                    }
                });
            });
            return view;
        }
    }
}
