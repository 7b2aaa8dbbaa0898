/*
 * Runs the in-app purchase screen for joke packs. Billing setup in onCreate first queries the
 * purchases the user already owns (ownedListener). Each owned purchase is handed to PurchaseTask,
 * which registers its receipt with the server. The screen then queries store details for the six
 * SKUs (inventoryListener) and shows them through ProductAdapter. A tapped row starts the purchase
 * flow; its result comes back through onActivityResult to purchaseListener, which also runs
 * PurchaseTask. On a verified purchase the task consumes it, reports analytics and closes the
 * screen. The listeners share skuDetails, itemsToBuyIds, skuPrices, progressDialog and
 * awaitingInventory.
 */
package com.oblelia.app.jokesphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblelia.app.jokesphone.api.ApiRequests;
import com.oblelia.app.jokesphone.util.AppConfig;
import com.oblelia.app.jokesphone.util.AppUtils;
import com.oblelia.app.jokesphone.util.BillingHelper;
import com.oblelia.app.jokesphone.util.BillingInventory;
import com.oblelia.app.jokesphone.util.BillingPurchase;
import com.oblelia.app.jokesphone.util.BillingResult;
import com.oblelia.app.jokesphone.util.ProductDetails;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComprasActivity extends AppCompatActivity
{
	private final Context context = this;
	
	private final Activity activity = this;
	
	/**
	 * Taken from the launching intent's "position" extra and sent back in the result intent when
	 * the error dialog is dismissed; being static, it keeps the last value when a launch has no
	 * extras.
	 */
	private static int selectedPosition;
	
	LinearLayout promoLayout;
	
	/**
	 * Request code for launchPurchaseFlow, incremented after each tap, so the first launch uses 0,
	 * the next 1, and so on.
	 */
	private int purchaseCount = 0;
	
	/**
	 * Result code sent back to the caller through setResult when the error dialog's OK button
	 * closes the screen.
	 */
	private final int resultCode = 200;
	
	private ProgressDialog progressDialog;
	
	private BillingHelper billingHelper;
	
	private final String logTag = "ComprasActivity";
	
	/**
	 * Set true once billing setup succeeds and set false when the owned-purchase query returns;
	 * consumeListener re-queries owned purchases only while it is true.
	 */
	private boolean awaitingInventory = false;
	
	/**
	 * The number after "bromas" is the pack size that ProductAdapter shows, e.g. "bromas15"
	 * becomes "15".
	 */
	private final String sku1Id = "bromas1", sku3Id = "bromas3", sku7Id = "bromas7",
		sku15Id = "bromas15", sku30Id = "bromas30", sku60Id = "bromas60";
	
	/**
	 * SKU to price in micros as returned by the store, filled by inventoryListener and read by
	 * PurchaseTask for registration and for converting to currency units.
	 */
	Map<String, String> skuPrices = new HashMap<String, String>();
	
	//Detalles de los elementos en la tienda
	private ArrayList<ProductDetails> skuDetails;
	
	//Almacena los identificadores de los productos que se deben comprar
	private ArrayList<String> itemsToBuyIds;
	
	TextView adClauseText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.compras_activity);
		
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
		}
		
		// The toolbar's navigation icon behaves like the back button.
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		//Recibir la posición seleccionada
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// With no extras the static selectedPosition keeps whatever value an earlier launch
			// stored.
			selectedPosition = extras.getInt("position");
		}
		
		promoLayout = (LinearLayout)findViewById(R.id.layout_promo);
		if (AppConfig.showPromo)
		{
			promoLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			promoLayout.setVisibility(View.GONE);
		}
		
		//Mostrar la flecha en el Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		try
		{
			AppUtils.logScreen(context, false, "Compras");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		//Inicialización del helper de In-App Billing
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		// Setup is asynchronous; nothing else touches billingHelper until onSetupFinished reports
		// success.
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);
		
		// debug logging off
		billingHelper.enableDebugLogging(false);
		
		billingHelper.startSetup(new BillingHelper.SetupListener()
		{
			
			@Override
			public void onSetupFinished(BillingResult result)
			{
				if (!result.isSuccess())
				{
					//Fallo en la instalación de in-app billing
					Log.d(logTag, "Problem setting up In-app Billing: " + result);
				}
				else
				{
					//Conexión exitosa
					Log.d(logTag, "Hooray, IAB is fully set up!");
					
					// Marks the phase where owned purchases are being checked before the store
					// list is loaded.
					awaitingInventory = true;
					
					// Non-cancelable wait dialog that stays up until an inventory query finishes.
					// ownedListener dismisses it only on failure; otherwise inventoryListener
					// dismisses it.
					progressDialog = ProgressDialog.show(context, "", context.getResources()
						.getString(R.string.esperando)
						+ "...", true);
					
					//Consultar primero los productos que ya tiene el usuario
					List<String> skusToQuery = new ArrayList<String>();
					
					skusToQuery.add(sku1Id);
					skusToQuery.add(sku3Id);
					skusToQuery.add(sku7Id);
					skusToQuery.add(sku15Id);
					skusToQuery.add(sku30Id);
					skusToQuery.add(sku60Id);
					
					// The true flag asks for details of the listed SKUs; the result goes to
					// ownedListener, which then triggers the store query.
					billingHelper.queryInventoryAsync(true, skusToQuery, ownedListener);
				}
			}
		});
		
		adClauseText = (TextView)findViewById(R.id.text_ad_clause);
		if (AppConfig.showAdClause)
		{
			adClauseText.setVisibility(View.VISIBLE);
		}
		else
		{
			adClauseText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Records this screen as section 3 in AppConfig every time it comes to the foreground.
		AppConfig.currentSection = 3;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			if (billingHelper != null)
			{
				billingHelper.dispose();
				// Nulling the field lets listeners that check billingHelper == null, such as
				// ownedListener, stop after the activity is destroyed.
				billingHelper = null;
			}
		}
		catch (Exception e)
		{
			//Ignore
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
		if (id == android.R.id.home)
		{
			// Navigates to the parent activity declared for this screen instead of just finishing.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode
			+ "," + data);
		if (billingHelper == null)
			return;
		
		// The billing helper gets the result first because the purchase flow started from
		// ProductAdapter returns here and is forwarded to purchaseListener; results it does not
		// recognise go to the default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(logTag, "onActivityResult handled by IABUtil.");
		}
	}
	
	/**
	 * Muestra un dialog con el mensaje de error obtenido
	 * 
	 * @param message
	 */
	private void showErrorDialog(String message)
	{
		// Shows a non-cancelable dialog whose only button returns selectedPosition with resultCode
		// 200 and finishes the activity, so every error shown here ends the screen.
		final String messageToShow = String.format("%s", message);
		
		AlertDialog.Builder alertDialog;
		// Uses the light device-default theme on API 14 and above, and the plain builder below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			alertDialog =
				new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		else
		{
			alertDialog = new AlertDialog.Builder(this);
		}
		
		alertDialog.setTitle("Error");
		alertDialog.setMessage(messageToShow);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//Devolver la posición y cerrar la actividad
				Intent intent = new Intent();
				intent.putExtra("position", selectedPosition);
				setResult(resultCode, intent);
				finish();
			}
		});
		
		try
		{
			// The positive button is looked up only after show(), and the cast and color change
			// sit in the try so a failure there leaves the dialog displayed.
			AlertDialog alert = alertDialog.create();
			alert.show();
			((Button)alert.findViewById(android.R.id.button1))
				.setTextColor(getResources().getColor(android.R.color.white));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Consulta los productos disponibles para comprar
	 */
	private void queryInventory()
	{
		// Rebuilds the SKU list in a fixed order from 1 to 60. inventoryListener walks this list
		// to fill skuDetails, and ProductAdapter reads both lists by the same position.
		itemsToBuyIds = new ArrayList<String>();
		itemsToBuyIds.add(sku1Id);
		itemsToBuyIds.add(sku3Id);
		itemsToBuyIds.add(sku7Id);
		itemsToBuyIds.add(sku15Id);
		itemsToBuyIds.add(sku30Id);
		itemsToBuyIds.add(sku60Id);
		
		// The result is delivered to inventoryListener, which fills the list on screen.
		billingHelper.queryInventoryAsync(true, itemsToBuyIds, inventoryListener);
		
		new Thread()
		{
			@Override
			public void run()
			{}
		}.start();
	}
	
	//Realizado cuando se obtienen los productos del usuario
	private BillingHelper.InventoryListener ownedListener = new BillingHelper.InventoryListener()
	{
		@Override
		public void onInventoryReceived(BillingResult result,
				BillingInventory i)
		{
			Log.d(logTag, "Query my inventory finished.");
			
			//Have we been disposed of in the meantime? If so, quit.
			if (billingHelper == null)
				return;
			
			//Is it a failure?
			if (result.isFailure())
			{
				Log.d(logTag, "Failed to query my inventory. Code:" + result.getResponse()
						+ " Message: " + result.getMessage());
				
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				
				showErrorDialog("Failed to query inventory. Code:" + result.getResponse()
						+ " Message: " + result.getMessage());
			}
			else
			{
				Log.d(logTag, "Query my inventory was successful.");
				
				// With nothing owned the store list is loaded at once.
				if (i.getAllOwnedSkus().isEmpty())
				{
					Log.d(logTag,
							"La lista de productos del usuario est\ufffd vac\ufffda");
					
					//Ahora si consultar los productos de la tienda
					awaitingInventory = false;
					queryInventory();
				}
				else
				{
					Log.d(logTag, "Hay items que consumir");
					
					// Each owned SKU gets its own PurchaseTask: the JSON productId is passed as
					// sku, the SKU as productId (the key into skuPrices), and the order id as the
					// analytics title.
					for (int j = 0; j < i.getAllOwnedSkus().size(); j++)
					{
						BillingPurchase purchased = i.getPurchase(i.getAllOwnedSkus().get(j));
						
						try
						{
							JSONObject jsonObject =
								new JSONObject(purchased.getOriginalJson());
							String productId =
								jsonObject.optString("productId");
							
							//Resultado no usado
							productId.equals("android.test.purchased");
							
							JSONObject receiptJson =
								ApiRequests.buildReceipt(purchased.getOriginalJson(), purchased.getSignature());
							
							new PurchaseTask(productId, receiptJson, purchased, 0, purchased.getSku(), purchased.getOrderId())
								.execute();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					// The store query starts right away and does not wait for the PurchaseTasks
					// started above.
					awaitingInventory = false;
					queryInventory();
				}
			}
		}
	};
	
	//Realizado cuando se encuentran los elementos a la venta en la tienda
	private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener()
	{
		
		@Override
		public void onInventoryReceived(BillingResult result, BillingInventory i)
		{
			//Si el progressDialog está activo, cerrarlo
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			if (result.isFailure())
			{
				//Si hubo error en la consulta
				Log.d(logTag, "Failed to query inventory. Code:" + result.getResponse()
						+ " Message: " + result.getMessage());
				
				showErrorDialog(getResources().getString(
					R.string.error_obtain_elements));
			}
			else
			{
				Log.d(logTag, "Query inventory succeed");
				
				skuDetails = new ArrayList<ProductDetails>();
				
				//Almacenar en variables los datos de los productos por su SKU
				for (int j = 0; j < itemsToBuyIds.size(); j++)
				{
					Log.d(logTag, "itemsToBuyIDs[" + j + "] = "
							+ itemsToBuyIds.get(j));
					// SKUs the store does not return are skipped. AppConfig.currencyCode is
					// overwritten by each found SKU, so the last one found decides it.
					ProductDetails skuDetail = i.getSkuDetails(itemsToBuyIds.get(j));
					
					if (skuDetail != null)
					{
						AppConfig.currencyCode = skuDetail.getCurrencyCode();
						// Stores the price as a micros string, e.g. "990000" for 0.99, which
						// finishPurchase divides by 1e6.
						skuPrices.put(itemsToBuyIds.get(j), skuDetail.getPriceMicros());
						Log.v("", "Sku details: " + skuDetail.toString());
						skuDetails.add(skuDetail);
					}
				}
				
				//Mostrar los productos a la venta en la lista
				try
				{
					ListView lv = (ListView)findViewById(R.id.list_items);
					lv.setAdapter(new ProductAdapter());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Builds one row per entry in skuDetails, showing the pack size, the store price and an
	 * optional badge, and starts the purchase of that row's SKU on tap.
	 */
	private class ProductAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			Log.d(logTag, "getCount(): N\ufffdmero de elementos de la lista: " + skuDetails.size());
			return skuDetails.size();
		}
		
		@Override
		public Object getItem(int arg0)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Log.d(logTag, "Position: " + position);
			String title = skuDetails.get(position).getTitle();
			
			title = skuDetails.get(position).getTitle();
			Log.d(logTag, "Title: " + title);
			//Inflar el layout XML
			LayoutInflater inflater =
					LayoutInflater.from(parent.getContext());
			// A new row is inflated on every call, so each row gets its own click listener bound
			// to its position.
			convertView = inflater.inflate(R.layout.item_list_productos, null);
			
			RelativeLayout caja =
					(RelativeLayout)convertView.findViewById(R.id.caja);
			// Row height is 9% of the screen height, e.g. 1920 px gives (int)(172.8) = 172 px.
			Display display = getWindowManager().getDefaultDisplay();
			int heightScreen = 0;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				final Point size = new Point();
				display.getSize(size);
				heightScreen = size.y;
			}
			else
			{
				heightScreen = display.getHeight();
			}
			
			AbsListView.LayoutParams layoutParams =
					new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							(int)(heightScreen * 0.09));
			caja.setLayoutParams(layoutParams);
			
			//Colocar la cantidad de bromas y el precio
			TextView itemEscudos =
					(TextView)convertView.findViewById(R.id.item_escudos);
			itemEscudos.setText(title);
			try
			{
				// Turns the SKU into the pack size: "bromas1" gives "1 " plus the singular string,
				// "bromas7" gives "7 " plus the plural. If parsing throws, the store title set
				// just above stays.
				String packCantidad = itemsToBuyIds.get(position).replace("bromas", "").trim();
				
				if (Integer.parseInt(packCantidad) == 1)
				{
					itemEscudos.setText(packCantidad + " "
							+ getResources().getString(R.string.broma));
				}
				else
				{
					itemEscudos.setText(packCantidad + " "
							+ getResources().getString(R.string.bromas));
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			TextView itemPrice =
					(TextView)convertView.findViewById(R.id.item_price);
			itemPrice.setText(skuDetails.get(position).getPrice());
			
			//Colocar la etiqueta de popular
			TextView itemPopular =
					(TextView)convertView.findViewById(R.id.item_popular);
			// Position 2 gets the popular label and position 5 the best-price label. Other rows
			// use INVISIBLE rather than GONE, so the label still takes up its space.
			if (position == 2 || position == 5)
			{
				itemPopular.setVisibility(View.VISIBLE);
				
				if (position == 2)
				{
					itemPopular.setText(context.getResources().getText(
						R.string.popular));
				}
				else if (position == 5)
				{
					itemPopular.setText(context.getResources().getText(
						R.string.bestPrice));
				}
			}
			else
			{
				itemPopular.setVisibility(View.INVISIBLE);
			}
			
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The purchase outcome arrives later in purchaseListener through
						// onActivityResult; any exception here is only logged.
						billingHelper.launchPurchaseFlow((Activity)context, itemsToBuyIds.get(position), purchaseCount++, purchaseListener);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * On success it builds the receipt and runs PurchaseTask with the purchased SKU as both sku
	 * and productId and the order id as title. Failures other than -1005 show the error dialog,
	 * which closes the screen.
	 */
	private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener()
	{
		
		@Override
		public void onPurchaseFinished(BillingResult result,
			final BillingPurchase purchase)
		{
			Log.d(logTag, "Purchase finished");
			//Si se presentó error durante la compra
			if (result.isFailure())
			{
				Log.d(logTag, "Error purchasing. Code:" + result.getResponse()
					+ " Message: " + result.getMessage());
				
				//No mostrar error para el código -1005
				if (result.getResponse() != -1005)
				{
					//Mostrar mensaje de error
					showErrorDialog(getResources().getString(
						R.string.purchase_fail));
				}
			}
			else
			{
				//Preparar los datos a mandar en la petición
				JSONObject receiptJson =
					ApiRequests.buildReceipt(purchase.getOriginalJson(), purchase.getSignature());
				
				new PurchaseTask(purchase.getSku(), receiptJson, purchase, 0, purchase.getSku(), purchase.getOrderId()).execute();
			}
		}
	};
	
	/**
	 * Registers a purchase receipt with the server in doInBackground, then decides on the main
	 * thread in finishPurchase whether to consume the purchase, retry later through
	 * PurchaseRecovery, or give up and consume.
	 */
	private class PurchaseTask extends AsyncTask<Void, Void, Void>
	{
		private JSONObject receiptJson = null;

		private boolean verified = false;

		private String sku;
		
		private String productId;
		
		private String title;
		
		private BillingPurchase purchase;
		
		/**
		 * The float price argument is not stored. pTitle ends up as the transaction and item name
		 * in the analytics hits.
		 */
		public PurchaseTask(String pSku, JSONObject pReceiptJson, BillingPurchase pPurchase,
			float price, String pProductId, String pTitle)
		{
			sku = pSku;
			receiptJson = pReceiptJson;
			purchase = pPurchase;
			productId = pProductId;
			title = pTitle;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				//Registrar la compra
				String consumerId = AppUtils.getConsumerId(context);
				
				AppConfig.debug = true;
				if (AppConfig.debug)
				{
					Log.v("receipt", receiptJson.toString());
				}
				AppConfig.debug = false;
				// verified stays false if registerPurchase returns false or any step above throws.
				verified =
					ApiRequests.registerPurchase(consumerId, "gplay", receiptJson,
						sku, skuPrices.get(productId), AppConfig.currencyCode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params)
		{
			finishPurchase(params);
		}
		
		/**
		 * The verified branch consumes, reports and finishes. An unverified purchase is consumed
		 * anyway once purchaseChecksCounter reaches 100 and the counter is reset to 0. Otherwise a
		 * toast is shown and PurchaseRecovery is started.
		 */
		protected void finishPurchase(Void params)
		{
			SharedPreferences prefs =
				context.getSharedPreferences("jokesphone_prefs",
					Context.MODE_PRIVATE);
			// Read from the "jokesphone_prefs" file and defaults to 0; this method only ever
			// writes it back as 0.
			int purchaseChecksCounter =
				prefs.getInt("purchaseChecksCounter", 0);
			
			//Si el registro de la compra fue exitoso, consumir la compra
			if (this.verified)
			{
				try
				{
					if (billingHelper != null)
					{
						billingHelper.flagEndAsync();
					}
					
					billingHelper.consumeAsync(purchase, consumeListener);
					
				}
				catch (Exception e)
				{
					//Evitar que la app crashee por excepción
				}
				
				// FACEBOOK
				double priceAmount =
						Integer.parseInt(skuPrices.get(productId)) / 1e6;
				double convertionCoeff = 0.70;
				double faceBookPriceAmount = convertionCoeff * priceAmount;
				
				try
				{
					AppEventsLogger logger =
							AppEventsLogger.newLogger(context);
					logger.logPurchase(BigDecimal.valueOf(priceAmount),
						Currency.getInstance(AppConfig.currencyCode));
					
					//OBJETO TRANSACCION
					Map<String, String> transaction =
							new HitBuilders.TransactionBuilder()
									.a(title)
									.b("Google Play")
									.a(faceBookPriceAmount)
									.c(AppConfig.currencyCode)
									.build();
					// The same transaction and item maps go to both the app and ecommerce trackers
					// via trackPurchase.
					trackPurchase(transaction);
					
					//OBJETO ITEM
					Map<String, String> item =
							new HitBuilders.ItemBuilder()
									.a(title)
									.b(productId)
									.c(productId)
									.setPrice(priceAmount).setQuantity(1L)
									.d(AppConfig.currencyCode)
									.build();
					trackPurchase(item);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				//GOOGLE ADWORDS
				try
				{
					AdWordsConversionReporter.reportWithConversionId(activity.getApplication(),
							"YOUR_CONVERSION_ID", "YOUR_PURCHASE_CONVERSION_LABEL", String.valueOf(faceBookPriceAmount),
							true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				//Indicar que el usuario ya realizó compras
				AppConfig.hasPurchased = true;
				AppConfig.showAdClause = false;
				
				//Cerrar la actividad
				finish();
			}
			else if (!this.verified && purchaseChecksCounter >= 100)
			{
				//Demasiados intentos de comprobación: consumir la compra y reiniciar el contador
				if (billingHelper != null)
				{
					billingHelper.flagEndAsync();
				}
				
				billingHelper.consumeAsync(purchase, consumeListener);
				
				// Resetting the counter lets the next failed verification go through the toast and
				// recovery path again.
				SharedPreferences.Editor prefsEditor = getSharedPreferences("jokesphone_prefs", Context.MODE_PRIVATE).edit();
				prefsEditor.putInt("purchaseChecksCounter", 0);
				prefsEditor.commit();
			}
			else //verificación remota fallida
			{
				Toast.makeText(context,
					getResources().getString(R.string.purchase_fail),
					Toast.LENGTH_SHORT).show();
				
				// Recovery receives this activity, which stays open in this branch.
				PurchaseRecovery.start(ComprasActivity.this);
			}
		}
	}
	
	//CALLBACK PARA EL CONSUMO
	private BillingHelper.PurchaseListener consumeListener = new BillingHelper.PurchaseListener()
	{
		@Override
		public void onConsumeFinished(BillingPurchase purchase, BillingResult result)
		{
			Log.d(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			if (result.isSuccess())
			{
				//Ahora que consumimos satisfactoriamente, recuperamos
				Log.d(logTag,
					"Consumption of " + purchase.getSku() + " successful");
				
				if (purchase.getSku().contains("bromas"))
				{
					purchase.getSku().replace("bromas", "")
						.trim();
				}
				
				try
				{
					JSONObject jsonObject =
						new JSONObject(purchase.getOriginalJson());
					String productId =
						jsonObject.optString("productId");
					//Resultado no usado
					productId.equals("android.test.purchased");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				if (awaitingInventory)
				{
					//Ahora consultar si el usuario tiene alguna compra pendiente
					try
					{
						// This overload queries without SKU details, since ownedListener only
						// reads owned SKUs and their purchases.
						billingHelper.queryInventoryAsync(ownedListener);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				Log.d(logTag, "Error while consuming. Code:" + result.getResponse()
						+ " Message: " + result.getMessage());
			}
		}
	};
	
	//Envía el hit de ecommerce a los trackers de la app y de ecommerce
	private void trackPurchase(Map<String, String> item)
	{
		Tracker appTracker =
				((BromaUILApplication) activity.getApplication())
						.getTracker(BromaUILApplication.TrackerId.APP_TRACKER);
		Tracker ecommerceTracker =
				((BromaUILApplication) activity.getApplication())
						.getTracker(BromaUILApplication.TrackerId.ECOMMERCE_TRACKER);
		
		appTracker.send(item);
		ecommerceTracker.send(item);
	}
}
