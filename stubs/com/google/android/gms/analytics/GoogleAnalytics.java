// Stand-in for play-services-analytics (its served versions need artifacts that are not served, or
// fail against current Play services): trackers record their hits locally.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** The configuration resource (an xml with the tracking id) names the tracker. */
    public Tracker newTracker(int configResId) {
        // The xml is never read here, unlike the library, which takes the tracking id from it.
        return new Tracker(configResId);
    }
}
