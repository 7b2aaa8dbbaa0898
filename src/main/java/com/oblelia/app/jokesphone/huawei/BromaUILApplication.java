/*
 * Sets up app-wide services once per process: multidex, the mobile ads SDK, an install conversion
 * report and the shared image loader. It also lazily creates one analytics Tracker per TrackerName
 * key and caches it for later callers.
 */
package com.oblelia.app.jokesphone.huawei;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.oblelia.app.jokesphone.R;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class BromaUILApplication extends Application
{
	public static enum TrackerName
	{
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}
	/**
	 * Filled only by getTracker, at most one Tracker per key.
	 */
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate()
	{
		// MultiDex is installed before the SDK calls and before super.onCreate so classes in
		// secondary dex files can load.
		MultiDex.install(this);
		MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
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
		// LIFO ordering serves the newest image requests first; the memory cache keeps one size
		// per image, and disk cache files are named by MD5 hash.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}
	
	synchronized public Tracker getTracker(TrackerName trackerId)
	{
		// Every key is built from the same global_tracker configuration. The method is
		// synchronized so concurrent first calls for a key create only one Tracker.
		if (!trackers.containsKey(trackerId))
		{
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}
}
