/*
 * Notification dialog that times how long it stays up with a Firebase Performance trace and
 * reports each creation as an analytics event. The trace starts in the constructor and stops in
 * dismiss, so the timing only closes when the dialog ends through dismiss. Content handling
 * matches the new-user dialog, except that plain text is dismissed only while the dialog is
 * showing.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import android.content.Context;
import android.view.View;

import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotificationdialog extends NotificationDialog{

    /**
     * Set to null once stopped, so a second dismiss does not stop it again.
     */
    private Trace interstitialTrace;

    public MyNotificationdialog(Context context, int themeResId, String notTitle, String notBody,
                                String notContentType, int ressourceId, int rl_wv_id, int rl_text_id,
                                int rl_pb, int webview_id, int textview_1_id, int textview_2_id,
                                int buton_id,
                                RichNotificationWC webClient) {
        super(context, themeResId, notTitle, notBody, notContentType, ressourceId, rl_wv_id,
                rl_text_id, rl_pb, webview_id, textview_1_id, textview_2_id,
                buton_id, webClient);
        interstitialTrace = FirebasePerformance.getInstance().newTrace("Popup_Interstitial");
        interstitialTrace.start();
        // Bodies containing pal_notif are counted under a separate event name; both events carry
        // the whole body as MKT_Contenido.
        if (notBody.contains("pal_notif")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("MKT_Contenido", notBody);
                Utils.sendEventAnalyticsWithParams(context, "DEV_NotifShowedPaluego", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("MKT_Contenido", notBody);
                Utils.sendEventAnalyticsWithParams(context, "DEV_NotifShowed", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setAttributesVisibility() {
        if (notContentType.contains("text/plain")) {
            if(isShowing()){
                dismiss();
            }
        } else if (notContentType.contains("url/ext")) {
            mWebView.loadUrl(dialogBody);
            mRelativeLayoutWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dismiss() {
        try {
            // super.dismiss is skipped when the dialog is hidden or its window has no token, and
            // an IllegalArgumentException from a detached window is recorded rather than thrown.
            if (isShowing() && getWindow()!=null &&
                    getWindow().getDecorView().getWindowToken() != null)
                super.dismiss();
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The trace stops even when the guard above skipped the real dismissal.
        if(interstitialTrace!=null) {
            interstitialTrace.stop();
            interstitialTrace = null;
        }
    }
}
