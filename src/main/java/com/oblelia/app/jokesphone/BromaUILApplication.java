package com.oblelia.app.jokesphone;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.c.a.a.a.b.c_2;
import com.c.a.b.a.g;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.oblelia.app.jokesphone.util.AppConfig;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class BromaUILApplication extends Application
{
	public static enum TrackerId
	{
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}
	/**
	 * Cache filled lazily by getTracker, one tracker per id.
	 */
	HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();
	
	@TargetApi(9)
	@Override
	public void onCreate()
	{
		// Runs before the SDK initialisations below so that classes in secondary dex files can be
		// loaded by them.
		MultiDex.install(this);
		MobileAds.initialize(getApplicationContext(), AppConfig.admobAppId);
		Log.v("Application","admob: "+this.getResources().getString(R.string.banner_ad_unit_id));
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID",
			"YOUR_INSTALL_CONVERSION_LABEL", "0.00", false);
		
		super.onCreate();
		
		initImageLoader(getApplicationContext());
	}
	
	/**
	 * Configura e inicializa el cargador de imágenes
	 * 
	 * @param context
	 */
	public static void initImageLoader(Context context)
	{
		e_2 config = new e_2.a_2(context).a(3).a().a(new c_2()).a(g.LIFO).b().c();
		d_2.a().a(config);
	}
	
	/**
	 * Synchronized so that two threads asking for the same id cannot both miss the cache and put
	 * two trackers. Every id gets a tracker built from the same global_tracker configuration.
	 */
	synchronized public Tracker getTracker(TrackerId trackerId)
	{
		if (!trackers.containsKey(trackerId))
		{
			Tracker t = GoogleAnalytics.getInstance((Context)this).newTracker(R.xml.global_tracker);
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}
}
