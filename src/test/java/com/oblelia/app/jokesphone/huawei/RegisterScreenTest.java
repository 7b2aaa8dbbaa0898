/*
 * Opens RegisterScreen for a user just created on the backend and drives its two paths: typing a
 * number with a country code, and skipping the registration. Dialogs are matched by collecting the
 * text of every TextView under the latest AlertDialog's window and searching it for a substring.
 * Each test clears DataStore.country and initialises Firebase before opening the screen. Outcomes
 * are read from the dialogs shown and from whether loadingFragment is added or was started.
 */
package com.oblelia.app.jokesphone.huawei;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.FirebaseApp;
import com.hbb20.CountryCodePicker;
import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Registering the phone number or skipping it. Hidden strings keep the status mode at the SMS
 * code (0) and stop userRegister at its hidden "tags" key, so the tests run up to there.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {
    /**
     * The application context, used for resources and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // country is static and outlives a test, so it is cleared before each one.
        DataStore.country = null;
        FirebaseApp.initializeApp(app); // as at the process start, which the splash leads
    }

    /** The screen as the splash opens it for a user it has just created. */
    private RegisterScreen open(String name) throws Exception {
        // The user is created with dtype "adr" before the screen opens, as the splash leaves it.
        String did = TestSupport.device(name);
        TestSupport.post("/lua/jokesphone/user/create.lua", "{\"did\":\"" + did + "\",\"dtype\":\"adr\",\"tags\":{}}");
        RegisterScreen screen = Robolectric.buildActivity(RegisterScreen.class).setup().get();
        // Polls up to 20 until the next button exists, so the screen's layout is in place.
        assertTrue(TestSupport.idleUntil(() -> screen.findViewById(R.id.siguienteBtn) != null, 20));
        return screen;
    }

    /** Waits for a shown dialog whose texts hold the given text. */
    private static AlertDialog dialogWith(String text) throws InterruptedException {
        // Polls first, then checks again with the text as the message, so a failure names the text
        // expected.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(text), 20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text, dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text));
        return dialog;
    }

    private static String texts(View view) {
        // Walks the tree depth first, adding each TextView's text and a newline; other views add
        // nothing themselves.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void aTypedNumberIsShownForCheckingAndGoesToPhoneVerification() throws Exception {
        RegisterScreen screen = open("register-number");
        ((CountryCodePicker) screen.findViewById(R.id.countrycodepicker)).setCountryForNameCode("ES");
        ((EditText) screen.findViewById(R.id.usernameET)).setText("600111222");

        // With Spain picked and "600111222" typed, the check dialog shows the full number
        // "34600111222".
        screen.findViewById(R.id.siguienteBtn).performClick();
        dialogWith("34600111222").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The phone-auth stand-in reports its failure, as on a phone without the service.
        dialogWith(app.getString(R.string.nohasidoposibleobtenerelcodigo));
        // After the failure the loading fragment must be gone, leaving the screen usable.
        assertFalse(screen.loadingFragment.isAdded());
    }

    @Test
    public void aMissingNetworkAndAnEmptyNumberAreReported() throws Exception {
        // A null active network makes the device look offline before the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RegisterScreen screen = open("register-offline");
        // The offline warning is shown as soon as the screen opens.
        dialogWith(app.getString(R.string.not_connectivity));

        screen.findViewById(R.id.siguienteBtn).performClick();
        // Tapping next with no number typed is reported.
        dialogWith(app.getString(R.string.no_phone_register));
    }

    @Test
    public void skippingIsConfirmedAndStartsTheRegistrationWithoutANumber() throws Exception {
        RegisterScreen screen = open("register-skip");

        // A one-element array lets the anonymous callback record a result the test can read.
        boolean[] loading = {false};
        screen.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                // The OR keeps the flag true once the loading fragment has started, even after it
                // is removed.
                loading[0] |= fragment == screen.loadingFragment;
            }
        }, false);
        screen.findViewById(R.id.saltarBtn).performClick();
        dialogWith(app.getString(R.string.avisoSaltarRegistro)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The loading fragment must have started after the skip was confirmed.
        assertTrue(TestSupport.idleUntil(() -> loading[0], 5));
        // Its hidden "tags" key stops it: the loading dialog goes and the screen is usable again.
        assertTrue(TestSupport.idleUntil(() -> !screen.loadingFragment.isAdded(), 10));
    }
}
