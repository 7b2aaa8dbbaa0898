/*
 * Notification dialog variant that decides what to show from the inherited content type: plain
 * text closes the dialog at once, while a url/ext body is loaded into the inherited web view as a
 * web address, and that view's layout is made visible. All constructor arguments go straight to
 * NotificationDialog.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import android.content.Context;
import android.view.View;

public class MyNewUserNotificationdialog extends NotificationDialog {
    private final Context mContext;

    public MyNewUserNotificationdialog(Context context, int themeResId, String notTitle, String notBody,
                                       String notContentType, int ressourceId, int rl_wv_id, int rl_text_id,
                                       int rl_pb, int webview_id, int textview_1_id, int textview_2_id,
                                       int buton_id,
                                       RichNotificationWC webClient) {
        super(context, themeResId, notTitle, notBody, notContentType, ressourceId, rl_wv_id,
                rl_text_id, rl_pb, webview_id, textview_1_id, textview_2_id,
                buton_id, webClient);
        mContext = context;
    }

    @Override
    protected void setAttributesVisibility() {
        // Content types that contain neither substring change nothing here.
        if (notContentType.contains("text/plain")) {
            dismiss();
        } else if (notContentType.contains("url/ext")) {
            mWebView.loadUrl(dialogBody);
            mRelativeLayoutWebView.setVisibility(View.VISIBLE);
        }
    }
}
