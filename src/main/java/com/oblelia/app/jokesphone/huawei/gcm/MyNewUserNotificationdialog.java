package com.oblelia.app.jokesphone.huawei.gcm;

import android.content.Context;
import android.view.View;

/**
 * Dialog variant for new users. Only plain-text and external-URL content types change anything
 * here.
 */
public class MyNewUserNotificationdialog extends NotificationDialog {
    private final Context mContext;

    public MyNewUserNotificationdialog(Context context, int notifId, String notifContentType, String notifBody,
                                       String notifnUrl, int maxWidthDP, int maxHeightDP, int horizontalMarginDP,
                                       int verticalMarginDP, int dialogBackground, int textColor, int textSize,
                                       int notifButtonBackgroundDP,
                                       RichNotificationWC webClient) {
        super(context, notifId, notifContentType, notifBody, notifnUrl, maxWidthDP, maxHeightDP,
                horizontalMarginDP, verticalMarginDP, dialogBackground, textColor, textSize,
                notifButtonBackgroundDP, webClient);
        mContext = context;
    }

    @Override
    protected void setAttributesVisibility() {
        // Plain-text content closes the dialog at once. url/ext loads the body as a URL and
        // reveals the web view. Any other type leaves visibility unchanged.
        if (notContentType.contains("text/plain")) {
            dismiss();
        } else if (notContentType.contains("url/ext")) {
            mWebView.loadUrl(dialogBody);
            mRelativeLayoutWebView.setVisibility(View.VISIBLE);
        }
    }
}
