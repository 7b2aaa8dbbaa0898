/*
 * Intercepts link loads inside a rich notification's web view and turns marker words in the URL
 * into app actions, such as opening an activity, switching a ViewPager page or storing a joke or
 * audio name in DataStore. shouldOverrideUrlLoading picks one handler per URL and returns its
 * result, so true stops the WebView from loading the link and false lets it load normally. Most
 * handlers first dismiss the inherited notifDialog if it is still showing, recording dismissal
 * IllegalArgumentExceptions in Crashlytics, and only then act. mUrl carries the stripped target
 * from the dispatcher to goLink.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.oblelia.app.jokesphone.huawei.MGMActivity;
import com.oblelia.app.jokesphone.huawei.RecommendActivity;
import com.oblelia.app.jokesphone.huawei.TermsActivity;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MyNewUserWebViewClient extends RichNotificationWC {
    private Context mContext;
    private Activity activity;
    /**
     * May be null; every pager move below checks it before use.
     */
    private final ViewPager mViewPager;
    /**
     * Url que se abre con goLink
     **/
    private String mUrl = null;

    public MyNewUserWebViewClient(Context context, Activity act, ViewPager viewPager) {
        mContext = context;
        activity= act;
        mViewPager = viewPager;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.v("shouldOverride", "Url is:" + url);
        // Checks run in this order and use contains, so the first marker found anywhere in the URL
        // wins; only the listed spellings are recognised, and an unmatched URL returns false so
        // the WebView loads it.
        if (url.contains("goMgm") || url.contains("gomgm") || url.contains("goMgM")) {
            return goMgm();
        }
        else if (url.contains("goConf") || url.contains("goconf")) {
            return goConf();
        } else if (url.contains("goPromo") || url.contains("gopromo")) {
            Log.d("deeplink", "aqui:");
            return goPromo();
        } else if (url.contains("goLink") || url.contains("golink")) {
            // Both prefix spellings are removed, so goLink:X becomes X; mUrl keeps that value
            // until the next goLink URL replaces it.
            mUrl = url.replace("goLink:", "");
            mUrl = mUrl.replace("golink:", "");
            return goLink();
        } else if (url.contains("goApp") || url.contains("goapp")) {
            return goApp();
        } else if (url.contains("goTyc") || url.contains("gotyc") || url.contains("goTyC")) {
            return goTyc();
        } else if (url.contains("goEjemplos") || url.contains("goejemplos")) {
            return goExamples();
        } else if (url.contains("goExit") || url.contains("goexit")) {
            return goExit();
        } else if (url.contains("goJoke") || url.contains("gojoke")) {
            // Both prefixes and every pair of single quotes are stripped, so gojoke:''abc''
            // becomes abc.
            return goJoke(url.replace("gojoke:", "").replace("goJoke:", "").replace("''", ""));
        } else if (url.contains("goAudio") || url.contains("goaudio")) {
            return goAudio(url.replace("goAudio:","").replace("goaudio:",""));
        } else if (url.contains("goLogin") || url.contains("gologin")) {
            return goLogin();
        } else {
            return false;
        }
    }

    @Override
    protected boolean goMgm() {

        // Dismisses without the isShowing guard used by the other handlers, then hands over to
        // goRecommend, which checks again before dismissing.
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return goRecommend();
    }

    protected boolean goJoke(String joke_to_play) {

        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Stored for other code to read; this handler does not change the pager itself.
        DataStore.joke_to_play = joke_to_play;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {

            }
        }, 200);

        return true;
    }

    @Override
    protected boolean goConf() {

        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return goConfiguration();
    }

    /**
     * Only closes the dialog; returning true keeps the WebView from loading the URL.
     */
    protected boolean goLogin() {

        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return true;
    }

    protected boolean goTyc() {

        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // FLAG_ACTIVITY_NEW_TASK lets mContext start the activity even when it is not an Activity
        // context.
        final Intent intent = new Intent().setClass(mContext, TermsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    @Override
    protected boolean goPromo() {
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Posted 200 ms later on the main looper, so the page change runs on the UI thread after
        // the dismiss call has returned; here it selects page 2 with smooth scrolling.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (mViewPager != null)
                mViewPager.setCurrentItem(2, true);
        } , 200);

        return true;
    }

    /**
     * Unlike goPromo and goExamples, this switches the page immediately rather than after a delay.
     */
    protected boolean goConfiguration() {

        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Configuration is page 3 of the pager.
        if (mViewPager != null)
            mViewPager.setCurrentItem(3, true);

        return true;
    }

    protected boolean goRecommend() {
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        // get_status reports through a callback; the inner runOnUiThread makes sure the activity
        // start runs on the UI thread, whatever thread the callback arrives on.
        activity.runOnUiThread(() ->  DataStore.get_status(mContext, result -> {
            String method = result.getMgm_method();

            activity.runOnUiThread(() -> {
                // Only the exact value a opens MGMActivity; null or any other method falls through
                // to RecommendActivity.
                if(method != null && method.equals("a") ) {
                    // Start
                    final Intent intent = new Intent().setClass(mContext,
                            MGMActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                } else {
                    // Start MGM Dialog
                    final Intent intent = new Intent().setClass(mContext,
                            RecommendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        }));

        // Returns true at once, before the status arrives and either activity starts.
        return true;
    }

    protected boolean goExamples() {
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {

                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Moves to page 1 after 200 ms, in the same way as goPromo's delayed switch.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {

                if(mViewPager!=null) {
                    mViewPager.setCurrentItem(1, true);
                }
            }
        }, 200);

        return true;
    }

    @Override
    protected boolean goApp() {
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Only closes the dialog; the URL is consumed with no further action.
        return true;
    }

    @Override
    protected boolean goLink() {
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // mUrl is null only when no goLink URL has been seen, and then nothing is opened;
        // otherwise the stripped text is parsed and opened with ACTION_VIEW.
        if (mUrl != null) {
            Intent navIntent = new Intent(Intent.ACTION_VIEW);
            navIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            navIntent.setData(Uri.parse(mUrl));
            mContext.startActivity(navIntent);
        }

        return true;
    }

    @Override
    protected boolean goExit() {
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return true;
    }

    protected boolean goAudio(String audio_to_play){
        if(notifDialog != null&&notifDialog.isShowing()) {
            try {
                notifDialog.dismiss();
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Records the audio name, then moves the pager to page 1 after 200 ms.
        DataStore.audio_to_play = audio_to_play;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {

                if(mViewPager!=null) {
                    mViewPager.setCurrentItem(1, true);
                }
            }
        }, 200);

        return true;
    }
}
