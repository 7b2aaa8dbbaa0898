// Stand-in for the AdWords conversion tracking library (an ad service, not rebuilt here): it only logs.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean repeatable) {
        // Only logs; the library sends the conversion to the ad service.
        Log.d("AdWordsConversion", conversionId + " " + label + " " + value + " " + repeatable);
    }
}
