/*
 * Builds and immediately shows a notification dialog whose layout and view ids are all passed in
 * by the caller. Each full constructor inflates the layout and looks up the panels, web view,
 * title, body and button. It wires the button to dismiss the dialog, stores the title, body and
 * content type, then calls setAttributesVisibility and show in that order. The variant taking a
 * RichNotificationWC hands that client this dialog so its onPageFinished can hide the progress
 * panel, while the other installs an inline client that does the same. The two-argument
 * constructor only applies the theme, leaving every view field null.
 */
package com.oblelia.app.jokesphone.huawei.gcm;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class NotificationDialog extends Dialog {
  protected RelativeLayout mRelativeLayoutProgress;
  protected RelativeLayout mRelativeLayoutWebView;
  protected RelativeLayout mRelativeLayoutText;
  protected WebView mWebView;

  protected TextView mTitle;
  protected TextView mBody;
  protected Button mButton;
  private NotificationDialog mNotificationDialog = null;
  protected String dialogTitle;
  protected String dialogBody;
  protected String notContentType;

  public NotificationDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  public NotificationDialog(Context context, int themeResId, String notTitle, String notBody, String notContentType,
      int ressourceId, int rl_wv_id, int rl_text_id, int rl_pb, int webview_id, int textview_1_id, int textview_2_id,
      int buton_id) {

    super(context, themeResId);
    // The button's click listener below goes through this reference, so it is assigned before that
    // listener is attached.
    mNotificationDialog = this;

    // setContentView must run first because each findViewById below searches the inflated layout;
    // an id absent from it leaves the field null, and the later calls on mWebView or mButton would
    // then throw.
    this.setContentView(ressourceId);

    this.mRelativeLayoutProgress = this.findViewById(rl_pb);
    this.mRelativeLayoutWebView = this.findViewById(rl_wv_id);
    this.mRelativeLayoutText = this.findViewById(rl_text_id);

    this.mWebView = this.findViewById(webview_id);
    // The inline client keeps default URL handling, so links load inside the web view, and it
    // hides the progress panel once a page finishes.
    this.mWebView.setWebViewClient(new WebViewClient() {

      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
      }

      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
      }
    });
    this.mWebView.getSettings().setJavaScriptEnabled(true);

    this.mTitle = this.findViewById(textview_1_id);
    this.mBody = this.findViewById(textview_2_id);

    this.mButton = this.findViewById(buton_id);

    this.mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mNotificationDialog.dismiss();
      }
    });

    // setAttributesVisibility reads these fields, so they must be set before it is called.
    this.dialogTitle = notTitle;
    this.dialogBody = notBody;
    this.notContentType = notContentType;

    this.setAttributesVisibility();

    // A failure from show() is printed and swallowed, so the constructor still returns and the
    // dialog may not be on screen.
    try {
      this.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public NotificationDialog(Context context, int themeResId, String notTitle, String notBody, String notContentType,
      int ressourceId, int rl_wv_id, int rl_text_id, int rl_pb, int webview_id, int textview_1_id, int textview_2_id,
      int buton_id, RichNotificationWC richNotificationWebClient) {

    super(context, themeResId);
    this.mNotificationDialog = this;

    this.setContentView(ressourceId);

    this.mRelativeLayoutProgress = this.findViewById(rl_pb);
    this.mRelativeLayoutWebView = this.findViewById(rl_wv_id);
    this.mRelativeLayoutText = this.findViewById(rl_text_id);

    this.mWebView = this.findViewById(webview_id);
    // The client receives this dialog before any page is loaded, so its onPageFinished can reach
    // mRelativeLayoutProgress.
    richNotificationWebClient.setNotifDialog(this.mNotificationDialog);
    this.mWebView.setWebViewClient(richNotificationWebClient);

    this.mWebView.getSettings().setJavaScriptEnabled(true);

    this.mTitle = this.findViewById(textview_1_id);
    this.mBody = this.findViewById(textview_2_id);

    this.mButton = this.findViewById(buton_id);

    this.mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mNotificationDialog.dismiss();
      }
    });
    this.dialogTitle = notTitle;
    this.dialogBody = notBody;
    this.notContentType = notContentType;

    this.setAttributesVisibility();
    try {
      this.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows either the plain text layout or the web view, depending on the content type.
   */
  protected void setAttributesVisibility() {
    // The checks are substring matches, so a type such as "text/plain; charset=utf-8" still takes
    // the text branch; a type matching neither leaves all panels as the layout defines them.
    if (this.notContentType.contains("text/plain")) {
      this.mTitle.setText(this.dialogTitle);
      this.mBody.setText(this.dialogBody);
      this.mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
      this.mRelativeLayoutText.setVisibility(View.VISIBLE);
    } else if (this.notContentType.contains("url/ext")) {
      // In this branch dialogBody is used as the URL, and the progress panel stays visible until
      // the web view client's onPageFinished hides it.
      this.mWebView.loadUrl(dialogBody);
      this.mRelativeLayoutWebView.setVisibility(View.VISIBLE);
    }
  }

}
