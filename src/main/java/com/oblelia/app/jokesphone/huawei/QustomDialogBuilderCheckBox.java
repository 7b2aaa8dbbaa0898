/*
 * Builds an AlertDialog from a custom layout with a title, a message, a link that opens
 * TermsActivity and a switch. The title and message setters write into the layout's own TextViews
 * instead of the default dialog fields. show hides the title panel when no title text was set, and
 * callers read the switch through isSwitchChecked.
 */
package com.oblelia.app.jokesphone.huawei;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.oblelia.app.jokesphone.R;

public class QustomDialogBuilderCheckBox extends AlertDialog.Builder{

    private final TextView mTitle;
    private final TextView mMessage;
    private final TextView mCheckboxText;
    private final TextView mLink;
    private final Switch mSwitch;
    private final View mDialogView;

    QustomDialogBuilderCheckBox(Context context) {
        super(context);

        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout_checkbox, null);

        setView(mDialogView);

        mTitle = mDialogView.findViewById(R.id.alertTitle);
        mMessage =  mDialogView.findViewById(R.id.message);
        mCheckboxText =  mDialogView.findViewById(R.id.textCheckbox);
        mLink =  mDialogView.findViewById(R.id.idLink);

        // The link starts TermsActivity directly from the given context, leaving the dialog open
        // beneath it.
        mLink.setOnClickListener(v -> {
            context.startActivity(new Intent().setClass(context, TermsActivity.class));
        });

        mSwitch =  mDialogView.findViewById(R.id.checkbox);
    }

    @Override
    public QustomDialogBuilderCheckBox setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }
    /**
     * Reads the switch at call time, so it gives the user's choice only when called after the user
     * has acted, such as from a button handler.
     */
    boolean isSwitchChecked(){
        return mSwitch.isChecked();
    }
    @Override
    public QustomDialogBuilderCheckBox setMessage(int message) {
        mMessage.setText(message);
        return this;
    }

    @Override
    public QustomDialogBuilderCheckBox setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    public QustomDialogBuilderCheckBox setLink(CharSequence link) {

        mLink.setText(link);

        return this;
    }




    QustomDialogBuilderCheckBox setCustomView(int resId, Context context) {
        View customView = View.inflate(context, resId, null);
        return this;
    }


    @Override
    public AlertDialog show() {
        // When the title text equals the empty string, the whole top panel is hidden so that no
        // blank header appears.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }

        return super.show();
    }

}
