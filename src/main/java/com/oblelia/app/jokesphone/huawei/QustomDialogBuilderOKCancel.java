/*
 * Narrows the return types of the three setters to this subclass, each delegating to
 * QustomDialogBuilder, so a chain begun here keeps this type for later calls.
 */
package com.oblelia.app.jokesphone.huawei;

import android.content.Context;

/**
 * The QustomDialogBuilder dialog, for dialogs with OK and cancel buttons (and a neutral one) that
 * callers add with the inherited setters. Its setters return this type, so calls chain.
 */
public class QustomDialogBuilderOKCancel extends QustomDialogBuilder {

    QustomDialogBuilderOKCancel(Context context) {
        super(context);
    }

    @Override
    public QustomDialogBuilderOKCancel setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public QustomDialogBuilderOKCancel setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    /**
     * Same narrowing for setCustomView, which stays package-private like the method it overrides.
     */
    @Override
    QustomDialogBuilderOKCancel setCustomView(int resId, Context context) {
        super.setCustomView(resId, context);
        return this;
    }
}
