// Stand-in for play-services-analytics' Tracker: it keeps the screens it was given, in order.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final int configResId;
    private final List<String> screens = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        // The library's setScreenName only sets the name for later hits; this stub keeps every
        // name it is given.
        screens.add(screenName);
        Log.d("Tracker", configResId + " screen " + screenName);
    }
}
