/*
 * Maps navigations in a web view to action hooks that subclasses override. Each hook returns false
 * by default, which lets the web view load the URL itself. NotificationDialog passes itself in
 * through setNotifDialog so that page completion can hide its progress panel.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class RichNotificationWC extends WebViewClient {
  protected NotificationDialog notifDialog = null;

  public RichNotificationWC() {
  }

  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    // Keywords are tested as substrings in this order and only the first match runs, so a URL
    // containing both "goMgm" and "goExit" calls goMgm alone.
    if (url.contains("goMgm"))
      return this.goMgm();
    else if (url.contains("goConf"))
      return this.goConf();
    else if (url.contains("goPromo"))
      return this.goPromo();
    else if (url.contains("goLink"))
      return this.goLink();
    else if (url.contains("goApp"))
      return this.goApp();
    else if (url.contains("goExit"))
      return this.goExit();

    return false;
  }

    protected boolean goConf() {
        return false;
    }

    protected boolean goMgm() {
        return false;
    }

    protected boolean goPromo() {
        return false;
    }

    protected boolean goLink() {
        return false;
    }

    protected boolean goApp() {
        return false;
    }

    protected boolean goExit() {
        return false;
    }

  protected void setNotifDialog(NotificationDialog notifDialog) {
    this.notifDialog = notifDialog;
  }

  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // Both checks let the client work without a dialog, or before the dialog's progress panel has
    // been found.
    if (this.notifDialog != null) {
      if (this.notifDialog.mRelativeLayoutProgress != null)
        this.notifDialog.mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
    }
  }
}
