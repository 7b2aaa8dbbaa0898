/*
 * Gives the screen tests their shared steps. It puts the process in the state a fresh start has,
 * opens MainActivity under Robolectric and waits until its pager has created and laid out the
 * wanted fragment. It also picks intents of one activity type out of the shadow's started queue,
 * and finds a showing dialog by the text one of its views displays. openMain calls app itself, so
 * Firebase is initialised and the DataStore fields are reset before the activity is built.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.FirebaseApp;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the screen tests: the main screen on a page, started activities, shown dialogs. */
final class ScreenHelp {
    private ScreenHelp() {
    }

    /** Firebase as the splash initialises it, and the process state a fresh start has. */
    static Context app() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(context);
        // Both static fields are set back so that values an earlier test left in the same JVM do
        // not carry into this one.
        DataStore.newUser = false;
        DataStore.audio_to_play = "";
        return context;
    }

    /** Opens the main screen with this intent and waits until its pager shows the page's fragment. */
    static <T extends Fragment> T openMain(Intent intent, Class<T> page) throws Exception {
        app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The condition needs both the fragment and its view, since a fragment can be attached
        // before its view exists. After 30 seconds the wait gives up without failing, and the
        // return below may then be null.
        TestSupport.idleUntil(() -> fragment(main, page) != null && fragment(main, page).getView() != null, 30);
        return fragment(main, page);
    }

    /**
     * Returns the first fragment in the activity's support manager that is this type or a subtype,
     * or null. Only that manager's own fragments are searched, not child fragments.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The next activity the screen started of this type (others are skipped), or null. */
    static Intent started(Activity activity, Class<?> type) {
        // Each getNextStartedActivity call removes the intent from the shadow's queue, so intents
        // skipped here are gone for later calls too. An intent with no component never matches.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** A showing dialog with a view that shows this text, or null. */
    static Dialog dialogWith(CharSequence text) {
        // Looks at every dialog shown so far but keeps only those still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && shows(d.getWindow().getDecorView(), text.toString())) return d;
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // The match is exact on the whole text, and the search goes depth-first through every
        // child of each ViewGroup.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
