/*
 * Builds every dialog through createDialog, which sets the layout, title and message and makes the
 * dialog uncancellable. Each show method then wires one or two buttons to the caller's callback
 * and shows the dialog. The callbacks receive the dialog itself so that they can dismiss it. The
 * one- and two-button forms take their button texts as arguments, while the switch form keeps the
 * texts the layout defines.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.oblelia.app.jokesphone.R;

/**
 * Shows the app's own dialogs. The caller passes the layout, which must hold the views
 * dialogTitle, dialogMessage and dialogPositive, plus dialogNegative for two buttons and
 * dialogSwitch for the switch. The dialogs cannot be cancelled with back or an outside touch, so
 * they close only through the callbacks, which must dismiss them.
 */
public class DialogUtils {

    /**
     * Receives the press of the only button.
     */
    public interface OneButtonCallback {
        void onClick(Dialog dialog);
    }

    /**
     * Receives a press of either button of showCustomDialog; both methods get the same dialog.
     */
    public interface DialogCallback {
        void onPositive(Dialog dialog);
        void onNegative(Dialog dialog);
    }

    /**
     * switchOn is the state of the switch when the accept button was pressed.
     */
    public interface DialogSwitchCallback {
        void onAccept(Dialog dialog, boolean switchOn);
        void onCancel(Dialog dialog);
    }

    public static void showOneButtonDialog(Context context, @LayoutRes int layoutId, CharSequence title, CharSequence message,
                                           String buttonText, final OneButtonCallback callback) {
        // A layout without dialogPositive makes the next lines throw NullPointerException, because
        // findViewById then returns null.
        final Dialog dialog = createDialog(context, layoutId, title, message);

        Button positive = dialog.findViewById(R.id.dialogPositive);
        positive.setText(buttonText);
        positive.setOnClickListener(v -> callback.onClick(dialog));

        dialog.show();
    }

    /**
     * A null title hides the title view. The message may be Spanned text.
     */
    public static void showCustomDialog(Context context, @LayoutRes int layoutId, CharSequence title, CharSequence message,
                                        String positiveText, String negativeText, final DialogCallback callback) {
        final Dialog dialog = createDialog(context, layoutId, title, message);

        Button positive = dialog.findViewById(R.id.dialogPositive);
        positive.setText(positiveText);
        positive.setOnClickListener(v -> callback.onPositive(dialog));

        // Here the layout must also hold dialogNegative, which showOneButtonDialog does not need.
        Button negative = dialog.findViewById(R.id.dialogNegative);
        negative.setText(negativeText);
        negative.setOnClickListener(v -> callback.onNegative(dialog));

        dialog.show();
    }

    /**
     * htmlMessage is read as HTML, and its links open when tapped. The switch starts as
     * switchChecked.
     */
    public static void showDialogWithSwitch(Context context, @LayoutRes int layoutId, CharSequence title, String htmlMessage,
                                            boolean switchChecked, final DialogSwitchCallback callback) {
        final Dialog dialog = createDialog(context, layoutId, title, Utils.fromHtml(htmlMessage));

        TextView messageView = dialog.findViewById(R.id.dialogMessage);
        // Without a movement method the links in the message would show but not respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        final CompoundButton switchView = dialog.findViewById(R.id.dialogSwitch);
        switchView.setChecked(switchChecked);

        Button positive = dialog.findViewById(R.id.dialogPositive);
        // The switch is read when accept is pressed, so any toggling done in the dialog reaches
        // the callback.
        positive.setOnClickListener(v -> callback.onAccept(dialog, switchView.isChecked()));

        Button negative = dialog.findViewById(R.id.dialogNegative);
        negative.setOnClickListener(v -> callback.onCancel(dialog));

        dialog.show();
    }

    /**
     * Builds the dialog from the layout and fills its title and message. It is not shown yet.
     */
    private static Dialog createDialog(Context context, @LayoutRes int layoutId, CharSequence title, CharSequence message) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because Android accepts window features only before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(false);

        TextView titleView = dialog.findViewById(R.id.dialogTitle);
        // The title view is hidden rather than left empty, so it takes no space.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        TextView messageView = dialog.findViewById(R.id.dialogMessage);
        messageView.setText(message);

        return dialog;
    }
}
