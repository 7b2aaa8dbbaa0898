/*
 * Builds an AlertDialog whose content is one inflated layout. The constructor installs that layout
 * as the dialog's view and keeps its title and message views, and setTitle and setMessage write
 * straight into them. show hides the title panel when the title is empty, so the setters must run
 * before show.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.oblelia.app.jokesphone.R;

/**
 * AlertDialog builder with a custom layout: a title and a message.
 */
public class QustomDialogBuilder extends AlertDialog.Builder{

    private final TextView mTitle;
    private final TextView mMessage;
    private final View mDialogView;

    public QustomDialogBuilder(Context context) {
        super(context);

        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);

        setView(mDialogView);

        mTitle = mDialogView.findViewById(R.id.alertTitle);
        mMessage =  mDialogView.findViewById(R.id.message);
    }

    /**
     * Fills the layout's own title view instead of calling the superclass, so the stock
     * AlertDialog title stays unset and only this layout's header shows.
     */
    @Override
    public QustomDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    QustomDialogBuilder setCustomView(int resId, Context context) {
        View customView = View.inflate(context, resId, null);
        return this;
    }


    @Override
    public AlertDialog show() {
        // When no title was set, the whole top panel is hidden instead of showing an empty header.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }

        return super.show();
    }

}
