/*
 * Handles link clicks in a notification web view by mapping marker words in the URL to app
 * actions, and optionally sends an event with a fixed name each time a URL is intercepted. The
 * handlers mirror the new-user client but dismiss the inherited notifDialog without an isShowing
 * check, most pager moves are delayed, and the audio handler asks ListFragment to scroll to and
 * play the requested item. The boolean from the chosen handler goes back to the WebView: true
 * consumes the URL, false lets it load. mUrl is written by the dispatcher and read by goLink.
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
import com.oblelia.app.jokesphone.huawei.dao.EventDAO;
import com.oblelia.app.jokesphone.huawei.fragments.ListFragment;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MyWebViewClient extends RichNotificationWC {
    private Context mContext;
    private Activity activity;
    /**
     * May be null; every pager use is guarded by a null check.
     */
    private final ViewPager mViewPager;
    /**
     * Url que se abre con goLink
     **/
    private String mUrl = null;
    /**
     * Stays empty when the constructor receives null, which turns event reporting off.
     */
    private String mNameEvent = "";

    public MyWebViewClient(Context context, ViewPager viewpager, Activity act, String nameEvent) {
        mContext = context;
        activity= act;
        mViewPager = viewpager;
        if(nameEvent != null) {
            mNameEvent = nameEvent;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if(mNameEvent!=null && !mNameEvent.equals("")) {

            // A new thread sends the event for every intercepted URL, including ones that match no
            // marker and return false, so EventDAO.SendEvent runs off the thread that called this
            // method.
            Thread thread = new Thread() {
                public void run() {
                    Log.v("MFMS", "shouldOverride sendevent: "+  mNameEvent + " " + url);
                    // we store the impression.
                    EventDAO.SendEvent(mContext, mNameEvent);
                }
            };
            thread.start();
        }

        // The first matching marker wins because the checks are ordered and use contains;
        // goRecommend is reachable directly here as well as through goMgm.
        if (url.contains("goMgm") || url.contains("gomgm") || url.contains("goMgM")) {
            return goMgm();
        } else if (url.contains("goConf") || url.contains("goconf")) {
            return goConf();
        } else if (url.contains("goPromo") || url.contains("gopromo")) {
            return goPromo();
        } else if (url.contains("goLink") || url.contains("golink")) {
            mUrl = url.replace("goLink:", "");
            mUrl = mUrl.replace("golink:", "");
            return goLink();
        } else if (url.contains("goApp") || url.contains("goapp")) {
            return goApp();
        } else if (url.contains("goExit") || url.contains("goexit")) {
            return goExit();
        } else if (url.contains("goTyc") || url.contains("gotyc") || url.contains("goTyC")) {
            return goTyc();
        } else if (url.contains("goEjemplos") || url.contains("goejemplos")) {
            return goExamples();
        } else if (url.contains("goAudio")){
            return goAudio(url.replace("goAudio:",""));
        } else if (url.contains("goaudio")){
            return goAudio(url.replace("goaudio:",""));
        } else if (url.contains("gojoke") || url.contains("goJoke")) {
            // Both prefixes and every pair of single quotes are removed before the name is stored.
            return goJoke(url.replace("gojoke:","").replace("goJoke:","").replace("''",""));
        }
        else if (url.contains("goRecommend") || url.contains("gorecommend")) {
            return goRecommend();
        }
        else if (url.contains("goLogin") || url.contains("gologin")) {
            return goLogin();
        }
        else {
            return false;
        }
    }

    @Override
    protected boolean goMgm() {
        // Each handler dismisses first; an IllegalArgumentException from dismiss is recorded
        // instead of aborting the action.
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return goRecommend();
    }

    protected boolean goTyc() {
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        final Intent intent = new Intent().setClass(mContext, TermsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The NEW_TASK flag allows starting the activity from a non-Activity context.
        mContext.startActivity(intent);
        return true;
    }


    @Override
    protected boolean goConf() {
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return goConfiguration();

    }

    @Override
    protected boolean goPromo() {
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // After 200 ms on the main looper, selects page 2 if a pager was given.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {

                 if(mViewPager!=null) {
                    mViewPager.setCurrentItem(2, true);
                }
            }
        }, 200);

        return true;
    }

    /**
     * Only closes the dialog; returning true stops the WebView from loading the login marker URL.
     */
    protected boolean goLogin() {
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return true;
    }

    /**
     * Muestra la pestaña de configuracion
     */
    protected boolean goConfiguration() {
        // When reached through goConf the dialog has already been dismissed once; the switch to
        // page 3 waits 200 ms.
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
              if(mViewPager!=null) {
                  mViewPager.setCurrentItem(3, true);
              }
            }
        }, 200);

        return true;
    }

    protected boolean goRecommend() {
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // The status comes through DataStore.get_status, and the callback hops back to the UI
        // thread before choosing the activity, so which screen opens is decided when the status
        // arrives, after this method has returned.
        activity.runOnUiThread(() ->  DataStore.get_status(mContext, result -> {
            String method = result.getMgm_method();

            activity.runOnUiThread(() -> {
                // The exact value a selects MGMActivity; null or anything else selects
                // RecommendActivity.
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

        return true;
    }

    protected boolean goExamples() {
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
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
        try {

            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Unlike the new-user client, goApp here also moves to page 2 after 200 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
             if (mViewPager!=null)
               mViewPager.setCurrentItem(2, true);
        }, 200);
        return true;
    }

    @Override
    protected boolean goLink() {
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Opens the stripped goLink target with ACTION_VIEW; nothing happens while mUrl is still
        // null.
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
        // Only closes the dialog and consumes the URL.
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    protected boolean goAudio(final String audio_to_play){
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The name is stored before the pager jumps to page 0 at once.
        DataStore.audio_to_play = audio_to_play;
        if(mViewPager!=null)
            mViewPager.setCurrentItem(0, true);
        // 700 ms later the list fragment, if one exists, scrolls to and plays the item; when
        // ListFragment.instance() is null only the DataStore value remains.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ListFragment listFragment = ListFragment.instance();
            if(listFragment != null)
                listFragment.scrollAndPlay(audio_to_play);
        }, 700);
        return true;
    }

    protected boolean goJoke(final String joke_to_play){
        try {
            notifDialog.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Stores the joke name, then after 700 ms moves to page 1 if a pager was given.
        DataStore.joke_to_play = joke_to_play;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ListFragment listFragment = ListFragment.instance();
            if (mViewPager != null)
                mViewPager.setCurrentItem(1, true);
        }, 700);
        return true;
    }
}
